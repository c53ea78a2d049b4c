/*
 * Acts as a client-side proxy for the Admin operations. Each public method packs its arguments
 * into an Object array and names the target operation with a signature string. It hands both to
 * the inherited two-argument execute, then casts whatever comes back to the declared return type.
 * Primitive arguments are boxed before the call, and boxed results are cast and unboxed on return.
 * Every method sorts failures the same way: the exception types it declares, plus RemoteException
 * and EJBException, are rethrown as the same object, and any other exception is wrapped in a new
 * EJBException. The class holds no fields of its own, so any state between calls lives in what the
 * inherited execute keeps.
 */
package zenvizo.server.system.superviser;

import zenvizo.server.JrmpExecution;

/**
 * Admin_JRMP does no work locally beyond packing arguments and unpacking results; execute(String,
 * Object[]) from JrmpExecution is its only route to the operation, and every method here funnels
 * through it.
 */
public class Admin_JRMP extends JrmpExecution implements Admin {
    /**
     * Sends the array, offset and length as three elements: the array reference goes in unchanged
     * at index 0, and off and len are boxed as Integer at indices 1 and 2. Any result from execute
     * is discarded.
     */
    public void write(byte[] b, int off, int len)
                    throws java.lang.IllegalStateException, java.io.IOException, java.rmi.RemoteException {
        // The signature string gives the method name and its parameter types in declaration form,
        // with String fully qualified and primitives and arrays bare. It is the only thing naming
        // the operation passed to execute, so it has to change together with the parameter list
        // and the array layout below.
        String sign = "write(byte[],int,int)";
        Object[] params = new Object[3];
        params[0] = b;
        params[1] = new Integer(off);
        params[2] = new Integer(len);

        try {
            execute(sign, params);
        } catch (java.lang.Exception e) {
            // IllegalStateException is unchecked, so rethrowing it unchanged keeps its exact type
            // for the caller instead of hiding it as the cause of an EJBException.
            if (e instanceof java.lang.IllegalStateException)
                throw (java.lang.IllegalStateException)e;
            // RemoteException extends IOException. In methods that test IOException before
            // RemoteException, a remote failure therefore leaves through this branch. The same
            // object is thrown either way, so callers see no difference.
            if (e instanceof java.io.IOException)
                throw (java.io.IOException)e;
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            // An EJBException is rethrown as is, so one that already arrived wrapped is not
            // wrapped a second time.
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            // Whatever is left, checked or unchecked (for example a NullPointerException or an
            // undeclared checked exception), becomes the cause of a new EJBException. This keeps
            // every checked exception that escapes within the method's throws clause.
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Passes adapter and pname as two String elements in that order. Nothing is checked here, so
     * null values travel as null elements. Only IllegalArgumentException is let through unwrapped
     * beyond the remote and EJB types.
     */
    public void start(java.lang.String adapter, java.lang.String pname)
                    throws java.lang.IllegalArgumentException, java.rmi.RemoteException {
        String sign = "start(java.lang.String,java.lang.String)";
        Object[] params = new Object[2];
        params[0] = adapter;
        params[1] = pname;

        try {
            execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.lang.IllegalArgumentException)
                throw (java.lang.IllegalArgumentException)e;
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Mirrors start: same two arguments, same array layout and same exception sorting. Only the
     * signature string differs, and that string alone selects the operation.
     */
    public void stop(java.lang.String adapter, java.lang.String pname)
                    throws java.lang.IllegalArgumentException, java.rmi.RemoteException {
        String sign = "stop(java.lang.String,java.lang.String)";
        Object[] params = new Object[2];
        params[0] = adapter;
        params[1] = pname;

        try {
            execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.lang.IllegalArgumentException)
                throw (java.lang.IllegalArgumentException)e;
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Takes no arguments and casts the reply to byte[]. A null reply is returned as null; a reply
     * of another type raises ClassCastException inside the try, which is then wrapped in
     * EJBException.
     */
    public byte[] read()
                    throws java.lang.IllegalStateException, java.rmi.RemoteException {
        String sign = "read()";
        // Every no-argument method in this class passes null rather than an empty array to stand
        // for no arguments.
        Object[] params = null;

        try {
            return (byte[]) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.lang.IllegalStateException)
                throw (java.lang.IllegalStateException)e;
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Casts the reply to Integer and auto-unboxes it to int. Both steps run inside the try, so a
     * null reply throws NullPointerException there and reaches the caller as an EJBException
     * rather than as a bare NullPointerException.
     */
    public int available()
                    throws java.lang.IllegalStateException, java.io.IOException, java.rmi.RemoteException {
        String sign = "available()";
        Object[] params = null;

        try {
            return (Integer) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.lang.IllegalStateException)
                throw (java.lang.IllegalStateException)e;
            // In this method IOException is tested before RemoteException, so a RemoteException is
            // rethrown from this branch as the same object.
            if (e instanceof java.io.IOException)
                throw (java.io.IOException)e;
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * The reply is cast to Long and unboxed to long. As with available, a null or non-Long reply
     * surfaces as an EJBException. Only RemoteException and EJBException pass through unchanged.
     */
    public long getLastModified(java.lang.String adapter, java.lang.String pname)
                    throws java.rmi.RemoteException {
        String sign = "getLastModified(java.lang.String,java.lang.String)";
        Object[] params = new Object[2];
        params[0] = adapter;
        params[1] = pname;

        try {
            return (Long) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * This three-String overload does not call itself. The call below has a String and an Object[]
     * argument, so it binds to the inherited two-argument execute. The three strings are sent in
     * the order fname, rpcmode, xml.
     */
    public void execute(java.lang.String fname, java.lang.String rpcmode, java.lang.String xml)
                    throws java.lang.IllegalArgumentException, java.rmi.RemoteException {
        String sign = "execute(java.lang.String,java.lang.String,java.lang.String)";
        Object[] params = new Object[3];
        params[0] = fname;
        params[1] = rpcmode;
        params[2] = xml;

        try {
            // Binds to the inherited execute(String, Object[]) because params is an Object[], not
            // a String. The overload resolution depends only on these argument types.
            execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.lang.IllegalArgumentException)
                throw (java.lang.IllegalArgumentException)e;
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * The flag is boxed as Boolean at index 0 and nothing is returned. A failure reaches the
     * caller only as RemoteException or EJBException.
     */
    public void setDebug(boolean flag)
                    throws java.rmi.RemoteException {
        String sign = "setDebug(boolean)";
        Object[] params = new Object[1];
        params[0] = new Boolean(flag);

        try {
            execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * IllegalAccessException is a checked exception that the final wrap would otherwise turn into
     * an EJBException. Because deleteEntry declares it, it is tested first and rethrown unchanged,
     * followed by IOException.
     */
    public void deleteEntry(java.lang.String adapter, java.lang.String pname)
                    throws java.lang.IllegalAccessException, java.io.IOException, java.rmi.RemoteException {
        String sign = "deleteEntry(java.lang.String,java.lang.String)";
        Object[] params = new Object[2];
        params[0] = adapter;
        params[1] = pname;

        try {
            execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.lang.IllegalAccessException)
                throw (java.lang.IllegalAccessException)e;
            if (e instanceof java.io.IOException)
                throw (java.io.IOException)e;
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Sends no arguments and ignores any reply. Since only RemoteException is declared, a refusal
     * from execute can reach the caller only as RemoteException, as EJBException, or wrapped
     * inside an EJBException.
     */
    public void checkAdminPermission ()
                    throws java.rmi.RemoteException {
        String sign = "checkAdminPermission()";
        Object[] params = null;

        try {
            execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Same shape as checkAdminPermission with a different signature string. A failed check shows
     * up only as an exception, never through a return value.
     */
    public void checkSuperviserPermission ()
                    throws java.rmi.RemoteException {
        String sign = "checkSuperviserPermission()";
        Object[] params = null;

        try {
            execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Same shape as the other permission checks. No argument is sent and any reply is dropped.
     */
    public void checkBusinessPermission ()
                    throws java.rmi.RemoteException {
        String sign = "checkBusinessPermission()";
        Object[] params = null;

        try {
            execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Sends one id and casts the reply to String[]. A null reply comes back as null.
     * IllegalArgumentException is the one extra exception type kept unwrapped.
     */
    public java.lang.String[] getProcessAsString(java.lang.String id)
                    throws java.lang.IllegalArgumentException, java.rmi.RemoteException {
        String sign = "getProcessAsString(java.lang.String)";
        Object[] params = new Object[1];
        params[0] = id;

        try {
            return (java.lang.String[]) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.lang.IllegalArgumentException)
                throw (java.lang.IllegalArgumentException)e;
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Sends the filter string, which may be null here, and returns the reply cast to String. A
     * non-String reply ends up wrapped in EJBException.
     */
    public java.lang.String getDestinationInfo(java.lang.String propertyFilter)
                    throws java.rmi.RemoteException {
        String sign = "getDestinationInfo(java.lang.String)";
        Object[] params = new Object[1];
        params[0] = propertyFilter;

        try {
            return (java.lang.String) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Returns an int unboxed from an Integer reply. A null reply becomes a wrapped
     * NullPointerException, so callers cannot receive null in place of a count.
     */
    public int getMessageCount(java.lang.String cond)
                    throws java.rmi.RemoteException {
        String sign = "getMessageCount(java.lang.String)";
        Object[] params = new Object[1];
        params[0] = cond;

        try {
            return (Integer) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * first and last are boxed at indices 1 and 2 with no check between them. For example, first
     * 10 and last 5 are sent exactly as given, and any range handling is left to the receiving
     * side.
     */
    public java.lang.String[] listDestinationContent(java.lang.String types, int first, int last)
                    throws java.rmi.RemoteException {
        String sign = "listDestinationContent(java.lang.String,int,int)";
        Object[] params = new Object[3];
        params[0] = types;
        params[1] = new Integer(first);
        params[2] = new Integer(last);

        try {
            return (java.lang.String[]) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Sends propId then propFilter and casts the reply to String[]. Swapping the two elements
     * would still match the signature string, because both are String.
     */
    public java.lang.String[] getMessageProperties(java.lang.String propId, java.lang.String propFilter)
                    throws java.rmi.RemoteException {
        String sign = "getMessageProperties(java.lang.String,java.lang.String)";
        Object[] params = new Object[2];
        params[0] = propId;
        params[1] = propFilter;

        try {
            return (java.lang.String[]) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Declares three checked types. IllegalAccessException and IOException are each tested before
     * RemoteException, so a RemoteException leaves through the IOException branch unchanged.
     */
    public java.lang.String[] getFileContent(java.lang.String id, java.lang.String adapter)
                    throws java.lang.IllegalAccessException, java.io.IOException, java.rmi.RemoteException {
        String sign = "getFileContent(java.lang.String,java.lang.String)";
        Object[] params = new Object[2];
        params[0] = id;
        params[1] = adapter;

        try {
            return (java.lang.String[]) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.lang.IllegalAccessException)
                throw (java.lang.IllegalAccessException)e;
            if (e instanceof java.io.IOException)
                throw (java.io.IOException)e;
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * The lines array is placed in params as the same reference; no copy is made here. Its three
     * elements follow the signature order: id, adapter, lines.
     */
    public void setFileContent(java.lang.String id, java.lang.String adapter, java.lang.String[] lines)
                    throws java.lang.IllegalAccessException, java.io.IOException, java.rmi.RemoteException {
        String sign = "setFileContent(java.lang.String,java.lang.String,java.lang.String[])";
        Object[] params = new Object[3];
        params[0] = id;
        params[1] = adapter;
        params[2] = lines;

        try {
            execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.lang.IllegalAccessException)
                throw (java.lang.IllegalAccessException)e;
            if (e instanceof java.io.IOException)
                throw (java.io.IOException)e;
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * from and to are boxed as Long at indices 1 and 2, between type and status. The array order
     * must match the order of types in the signature string.
     */
    public int getRecoveryCount(java.lang.String type, long from, long to, java.lang.String status)
                    throws java.rmi.RemoteException {
        String sign = "getRecoveryCount(java.lang.String,long,long,java.lang.String)";
        Object[] params = new Object[4];
        params[0] = type;
        params[1] = new Long(from);
        params[2] = new Long(to);
        params[3] = status;

        try {
            return (Integer) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Six elements: type, from, to and status as in getRecoveryCount, then first and last boxed as
     * Integer at indices 4 and 5.
     */
    public java.lang.String[] listRecovery(java.lang.String type, long from, long to, java.lang.String status, int first, int last)
                    throws java.rmi.RemoteException {
        String sign = "listRecovery(java.lang.String,long,long,java.lang.String,int,int)";
        Object[] params = new Object[6];
        params[0] = type;
        params[1] = new Long(from);
        params[2] = new Long(to);
        params[3] = status;
        params[4] = new Integer(first);
        params[5] = new Integer(last);

        try {
            return (java.lang.String[]) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * The two bounds are boxed as Long in the order smin, smax. The call returns nothing and
     * declares only RemoteException.
     */
    public void deleteRecovery(long smin, long smax)
                    throws java.rmi.RemoteException {
        String sign = "deleteRecovery(long,long)";
        Object[] params = new Object[2];
        params[0] = new Long(smin);
        params[1] = new Long(smax);

        try {
            execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Same argument layout as deleteRecovery. Only the signature string tells the two operations
     * apart.
     */
    public void recover(long smin, long smax)
                    throws java.rmi.RemoteException {
        String sign = "recover(long,long)";
        Object[] params = new Object[2];
        params[0] = new Long(smin);
        params[1] = new Long(smax);

        try {
            execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Ten elements follow the signature order exactly. For example, status is boxed as Integer at
     * index 5 and direction as Integer at index 9, while the two booleans sit at indices 0 and 8.
     */
    public int getActivityCount(boolean inout, java.lang.String pattern, long smin, long smax, java.lang.String user, int status, java.lang.String repository, java.lang.String sortprop, boolean sortreverse, int direction)
                    throws java.rmi.RemoteException {
        String sign = "getActivityCount(boolean,java.lang.String,long,long,java.lang.String,int,java.lang.String,java.lang.String,boolean,int)";
        Object[] params = new Object[10];
        params[0] = new Boolean(inout);
        params[1] = pattern;
        params[2] = new Long(smin);
        params[3] = new Long(smax);
        params[4] = user;
        params[5] = new Integer(status);
        params[6] = repository;
        params[7] = sortprop;
        params[8] = new Boolean(sortreverse);
        params[9] = new Integer(direction);

        try {
            return (Integer) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Thirteen elements. Unlike getActivityCount, first and last sit at indices 6 and 7 between
     * status and repository, so repository moves to index 8 and direction ends at index 12.
     */
    public java.lang.String[] listActivity(boolean inout, java.lang.String pattern, long smin, long smax, java.lang.String user, int status, int first, int last, java.lang.String repository, java.lang.String sortprop, boolean sortreverse, boolean groupprocess, int direction)
                    throws java.rmi.RemoteException {
        String sign = "listActivity(boolean,java.lang.String,long,long,java.lang.String,int,int,int,java.lang.String,java.lang.String,boolean,boolean,int)";
        Object[] params = new Object[13];
        params[0] = new Boolean(inout);
        params[1] = pattern;
        params[2] = new Long(smin);
        params[3] = new Long(smax);
        params[4] = user;
        params[5] = new Integer(status);
        params[6] = new Integer(first);
        params[7] = new Integer(last);
        params[8] = repository;
        params[9] = sortprop;
        params[10] = new Boolean(sortreverse);
        params[11] = new Boolean(groupprocess);
        params[12] = new Integer(direction);

        try {
            return (java.lang.String[]) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Four longs boxed in the order smina, smaxa, sminp, smaxp. The reply is cast to String[].
     */
    public java.lang.String[] getActivity(long smina, long smaxa, long sminp, long smaxp)
                    throws java.rmi.RemoteException {
        String sign = "getActivity(long,long,long,long)";
        Object[] params = new Object[4];
        params[0] = new Long(smina);
        params[1] = new Long(smaxa);
        params[2] = new Long(sminp);
        params[3] = new Long(smaxp);

        try {
            return (java.lang.String[]) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Sends three Strings in the order repository, type, id. Nothing is returned, and only
     * RemoteException is declared.
     */
    public void deleteProcess(java.lang.String repository, java.lang.String type, java.lang.String id)
                    throws java.rmi.RemoteException {
        String sign = "deleteProcess(java.lang.String,java.lang.String,java.lang.String)";
        Object[] params = new Object[3];
        params[0] = repository;
        params[1] = type;
        params[2] = id;

        try {
            execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * application at index 0 is followed by the two bounds boxed as Long. The reply is cast to
     * String[].
     */
    public java.lang.String[] getExecutionData(java.lang.String application, long smina, long smaxa)
                    throws java.rmi.RemoteException {
        String sign = "getExecutionData(java.lang.String,long,long)";
        Object[] params = new Object[3];
        params[0] = application;
        params[1] = new Long(smina);
        params[2] = new Long(smaxa);

        try {
            return (java.lang.String[]) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Same first three elements as getExecutionData, with the data array appended by reference at
     * index 3. Nothing is returned.
     */
    public void setExecutionData(java.lang.String application, long smina, long smaxa, java.lang.String[] data)
                    throws java.rmi.RemoteException {
        String sign = "setExecutionData(java.lang.String,long,long,java.lang.String[])";
        Object[] params = new Object[4];
        params[0] = application;
        params[1] = new Long(smina);
        params[2] = new Long(smaxa);
        params[3] = data;

        try {
            execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * The two bounds are boxed as Long and the reply is cast to String[]. A null reply is returned
     * as null.
     */
    public java.lang.String[] getAttachmentList(long smina, long smaxa)
                    throws java.rmi.RemoteException {
        String sign = "getAttachmentList(long,long)";
        Object[] params = new Object[2];
        params[0] = new Long(smina);
        params[1] = new Long(smaxa);

        try {
            return (java.lang.String[]) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Sends the two bounds, type boxed as Integer at index 2, then data by reference at index 3.
     */
    public void setTextAttachmentData(long smina, long smaxa, int type, java.lang.String[] data)
                    throws java.rmi.RemoteException {
        String sign = "setTextAttachmentData(long,long,int,java.lang.String[])";
        Object[] params = new Object[4];
        params[0] = new Long(smina);
        params[1] = new Long(smaxa);
        params[2] = new Integer(type);
        params[3] = data;

        try {
            execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Same first three elements as setTextAttachmentData, without the data array. The reply is
     * cast to String[].
     */
    public java.lang.String[] getTextAttachmentData(long smina, long smaxa, int type)
                    throws java.rmi.RemoteException {
        String sign = "getTextAttachmentData(long,long,int)";
        Object[] params = new Object[3];
        params[0] = new Long(smina);
        params[1] = new Long(smaxa);
        params[2] = new Integer(type);

        try {
            return (java.lang.String[]) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Declares the most exception types in the class. They are tested in the order
     * IllegalAccessException, IllegalStateException, IllegalArgumentException, IOException, then
     * RemoteException and EJBException, and only unlisted types are wrapped. The Integer reply is
     * unboxed to int inside the try.
     */
    public int startTransfert(java.lang.String appId, int compression, java.lang.String purge)
                    throws java.lang.IllegalAccessException, java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.io.IOException, java.rmi.RemoteException {
        String sign = "startTransfert(java.lang.String,int,java.lang.String)";
        Object[] params = new Object[3];
        params[0] = appId;
        params[1] = new Integer(compression);
        params[2] = purge;

        try {
            return (Integer) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.lang.IllegalAccessException)
                throw (java.lang.IllegalAccessException)e;
            if (e instanceof java.lang.IllegalStateException)
                throw (java.lang.IllegalStateException)e;
            if (e instanceof java.lang.IllegalArgumentException)
                throw (java.lang.IllegalArgumentException)e;
            if (e instanceof java.io.IOException)
                throw (java.io.IOException)e;
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Returns the reply as a plain Object with no cast. Whatever execute yields, including null,
     * reaches the caller unchanged, and no ClassCastException can arise in this method.
     */
    public java.lang.Object commitTransfert()
                    throws java.io.IOException, java.rmi.RemoteException {
        String sign = "commitTransfert()";
        Object[] params = null;

        try {
            return execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.io.IOException)
                throw (java.io.IOException)e;
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Sends the ids string unchanged. IllegalArgumentException is kept unwrapped, alongside the
     * remote and EJB types.
     */
    public void startPurgeHistory(java.lang.String ids)
                    throws java.lang.IllegalArgumentException, java.rmi.RemoteException {
        String sign = "startPurgeHistory(java.lang.String)";
        Object[] params = new Object[1];
        params[0] = ids;

        try {
            execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.lang.IllegalArgumentException)
                throw (java.lang.IllegalArgumentException)e;
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * No arguments; the reply is cast to String, and a null reply is returned as null.
     */
    public java.lang.String purgeHistory()
                    throws java.rmi.RemoteException {
        String sign = "purgeHistory()";
        Object[] params = null;

        try {
            return (java.lang.String) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Same shape as purgeHistory, with a different signature string and the same String cast.
     */
    public java.lang.String getCurrentPurgeHistory()
                    throws java.rmi.RemoteException {
        String sign = "getCurrentPurgeHistory()";
        Object[] params = null;

        try {
            return (java.lang.String) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Same shape as getCurrentPurgeHistory. Only RemoteException is declared, so other failures
     * arrive as EJBException.
     */
    public java.lang.String getCurrentPurgeStatus()
                    throws java.rmi.RemoteException {
        String sign = "getCurrentPurgeStatus()";
        Object[] params = null;

        try {
            return (java.lang.String) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * The Integer reply is unboxed to int inside the try, so a null reply reaches the caller as an
     * EJBException.
     */
    public int endPurgeHistory()
                    throws java.rmi.RemoteException {
        String sign = "endPurgeHistory()";
        Object[] params = null;

        try {
            return (Integer) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
    /**
     * Casts the reply to Admin. CreateException is checked and declared, so it is tested first and
     * rethrown unchanged rather than wrapped.
     */
    public Admin ejbCreate ()
                    throws javax.ejb.CreateException, java.rmi.RemoteException {
        String sign = "ejbCreate()";
        Object[] params = null;

        try {
            return (Admin) execute(sign, params);
        } catch (java.lang.Exception e) {
            if (e instanceof javax.ejb.CreateException)
                throw (javax.ejb.CreateException)e;
            if (e instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)e;
            if (e instanceof javax.ejb.EJBException)
                throw (javax.ejb.EJBException)e;
            throw new javax.ejb.EJBException(e);
        }
    }
}
