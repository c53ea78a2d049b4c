/*
 * Builds a JTA transaction id from a TxId once, in the constructor; the accessors return the
 * stored arrays. The global id is the URL bytes followed by the 8-byte tid. The branch qualifier
 * is the branch id without its leading zero bytes.
 */
package zenvizo.server.transaction;

import java.io.Serializable;
import java.util.Arrays;

import javax.transaction.xa.Xid;

import zenvizo.transaction.TxId;

/**
 *
 * JTA Transaction Id
 */
public class XidImpl implements Xid, Serializable {

	static final byte[] fid = { 'J', 'B', 'O', 'P' };
	int formatId;
	byte[] brqual;
	byte[] gtid;
	TxId tx;

	/**
	 * Creates a XidImpl object 
	 */
	public XidImpl(TxId id) {
		tx = id;

		// Sums the four bytes shifted left by 3, 2, 1 and 0 bits.
		for (int i = 0; i < 4; i++)
			formatId += (fid[i] << (3 - i));

		String uid = id.getUrl();
		int l = uid.length();
		gtid = new byte[64];
		// URL length plus 8 must not exceed 64.
		System.arraycopy(uid.getBytes(), 0, gtid, 0, l);
		int k = l;
		long tid = id.getTid();
		// Writes tid big-endian right after the URL; the unused tail stays zero.
		for (int j = 7; j >= 0; j--)
			gtid[k++] = (byte) (tid >>> (j * 8));

		brqual = new byte[64];
		long brid = id.getBrid();
		boolean first = true;

		// leading zero bytes of the branch id are skipped
		for (int i = 0, j = 7; j >= 0; j--) {
			byte val = (byte) (brid >>> (j * 8));

			if (first && val == 0)
				continue;

			first = false;
			// Example: brid 0x0102 gives brqual[0]=1, brqual[1]=2; brid 0 leaves all 64 bytes
			// zero.
			brqual[i++] = (byte) (brid >>> (j * 8));
		}
	}

	public int getFormatId() {
		return formatId;
	}
	public byte[] getBranchQualifier() {
		return brqual;
	}
	public byte[] getGlobalTransactionId() {
		return gtid;
	}

	public int hashCode() {
		return toString().hashCode();
	}
	public boolean equals(Object x) {
		try {
			// A null or non-Xid argument throws here or on the call below, yielding false.
			Xid xx = (Xid) x;
			return xx.getFormatId() == formatId
					&& Arrays.equals(xx.getGlobalTransactionId(), gtid)
					&& Arrays.equals(xx.getBranchQualifier(), brqual);
		} catch (Throwable t) {
			return false;
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(formatId).append(':');
		sb.append(new String(gtid)).append(':');
		sb.append(new String(brqual));
		return sb.toString();
	}
}
