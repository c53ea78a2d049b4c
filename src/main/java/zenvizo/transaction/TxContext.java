package zenvizo.transaction;

/**
 * The call context of the current thread: transaction, user, password, session id, protocol and
 * execution context. The static getters read the current thread's values and the setters of any
 * instance write them, so new TxContext().set(id) changes only the transaction.
 */
public class TxContext {

    static ThreadLocal holders = new ThreadLocal() {
        protected Object initialValue() {
            return new Holder();
        }
    };

    /**
     * The values of one thread.
     */
    static class Holder {
        TxId txId;
        String user;
        String password;
        String sessId;
        String protocol;
        Object context;
        ClassLoader classLoader;

        /**
         * The password is left out.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer("[tx=");
            sb.append(txId).append(" user=").append(user);
            sb.append(" sess-id=").append(sessId);
            sb.append(" protocol=").append(protocol).append(']');
            return sb.toString();
        }
    }

    public TxContext() {
    }

    static Holder holder() {
        return (Holder) holders.get();
    }

    /**
     * The current transaction or null.
     */
    public static TxId get() {
        return holder().txId;
    }

    public static String getUser() {
        return holder().user;
    }

    public static String getPassword() {
        return holder().password;
    }

    public static String getSessId() {
        return holder().sessId;
    }

    /**
     * The values of the current thread, for traces.
     */
    public static Object getHolder() {
        return holder();
    }

    /**
     * The execution context of the current call.
     */
    public static Object getContext() {
        return holder().context;
    }

    /**
     * Makes id the current transaction; null leaves the thread without one.
     */
    public void set(TxId id) {
        holder().txId = id;
    }

    public void setUser(String user) {
        holder().user = user;
    }

    public void setPassword(String password) {
        holder().password = password;
    }

    public void setSessId(String sessId) {
        holder().sessId = sessId;
    }

    public void setProtocol(String protocol) {
        holder().protocol = protocol;
    }

    public void setContext(Object context) {
        holder().context = context;
    }

    /**
     * The class loader of the bean running on this thread.
     */
    public void setContextClassLoader(ClassLoader cl) {
        holder().classLoader = cl;
    }

    /**
     * A session id received from the caller: further calls from this thread carry it on.
     */
    public void propagateSessId(String sessId) {
        holder().sessId = sessId;
    }
}
