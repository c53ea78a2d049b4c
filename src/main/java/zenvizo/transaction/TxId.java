package zenvizo.transaction;

import java.io.Serializable;

/**
 * Identity of a transaction: the transaction manager's id and the url of the server that began it
 * (empty for a transaction begun without a protocol). Its string form, "tid@url", travels in ACP
 * calls and is read back by the (factory, String) constructor; a TxId equals its string form too.
 */
public class TxId implements Serializable {

    long tid;

    /**
     * Branch id: 0, every enlisted resource works on the same branch of the transaction.
     */
    long brid = 0;

    String url;

    /**
     * How the holder completes the transaction; local to the VM that set it, never sent.
     */
    transient TxProxy txProxy;

    public TxId(long tid, TxProxy proxy, String url) {
        this.tid = tid;
        txProxy = proxy;
        setUrl(url);
    }

    /**
     * Rebuilds the id from its string form.
     *
     * @param factory the transaction manager the id was received for
     * @param id "tid@url"
     * @exception NumberFormatException if id does not start with a number
     */
    public TxId(Object factory, String id) {
        int at = id.indexOf('@');
        if (at < 0) {
            tid = Long.parseLong(id);
            setUrl(null);
        } else {
            tid = Long.parseLong(id.substring(0, at));
            setUrl(id.substring(at + 1));
        }
    }

    public long getTid() {
        return tid;
    }

    public long getBrid() {
        return brid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        if (url == null) {
            url = "";
        }
        this.url = url;
    }

    public TxProxy getTxProxy() {
        return txProxy;
    }

    public void setTxProxy(TxProxy proxy) {
        txProxy = proxy;
    }

    /**
     * Same tid, whatever the url (BeanUserTransaction.create resets it after the id is stored in
     * the transaction manager); a String is compared with the string form.
     */
    public boolean equals(Object o) {
        if (o instanceof TxId) {
            TxId x = (TxId) o;
            return tid == x.tid;
        }
        if (o instanceof String) {
            return toString().equals(o);
        }
        return false;
    }

    public int hashCode() {
        return (int) (tid ^ (tid >>> 32));
    }

    public String toString() {
        return Long.toString(tid) + '@' + url;
    }
}
