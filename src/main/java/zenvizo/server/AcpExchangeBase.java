/*
 * Runs the server end of a record exchange over a pair of data streams. initiateService reads a
 * call header into the shared execution context, and write and read then turn beans, collections,
 * maps and records into typed records whose metadata is cached per direction by the subclass. Each
 * write is buffered in pendingWrite until the next call decides the next-type field of its header,
 * and reads first consume any units the call header left pending. State 2 or 16, set from incoming
 * control flags, blocks ordinary traffic until a matching control reply is written. Each frame
 * sent is built in a reusable byte buffer and goes out after a header giving size, item count,
 * type and next type, flags and device.
 */
package zenvizo.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownServiceException;
import java.util.Collection;
import java.util.Map;

import javax.transaction.NotSupportedException;

import zenvizo.connector.AcpDelegate;
import zenvizo.connector.AcpProtocol;
import zenvizo.util.LogRecord;

/**
 * Subclasses supply the metadata cache, tracing, timeouts and the execution id. The streams and
 * the context must be set before initiateService, because every path uses them.
 */
abstract public class AcpExchangeBase implements AcpProtocol {
	protected DataInputStream inp = null;
	protected DataOutputStream out = null;
	/**
	 * Each frame body is written here first so its byte count can go into the header before the
	 * body is copied to out. The buffer is reset at the start of every frame.
	 */
	ByteArrayOutputStream byteStream = null;
	DataOutputStream byteDataStream = null;

	String transactionId;
	/**
	 * Set when a received record carries a transaction id, and cleared at the start of each
	 * read(Object).
	 */
	boolean inTransaction = false;

	/**
	 * Units of the last read frame that are not yet consumed. initiateService leaves here the call
	 * units beyond its 18 header items.
	 */
	protected int pendingRead = 0;
	/**
	 * Control flags of that frame, from which state is derived when the units are read.
	 */
	int pendingReadCtrl = 0;
	/**
	 * Record accepted by writeRecord but not yet sent; the next write, read, flush or close sends
	 * it once the next-type value is known.
	 */
	AcpClientRecord pendingWrite;
	/**
	 * Shared type 8 control record, reused for start notices, confirm replies and forced error
	 * replies.
	 */
	AcpClientRecord ctrlRec;

	short currType;
	short flags;
	boolean started = false;
	boolean closed;
	boolean checkDataTypes;
	boolean fixedInput;
	boolean fixedOutput;
	/**
	 * 0 when free, 2 after a confirm request and 16 after a commit request has arrived. While it
	 * is not 0, reads are refused and only the matching control replies may be written.
	 */
	int state;

	static final int INPUT = 0;
	static final int OUTPUT = 1;

	/**
	 * Last description sent, indexed by INPUT and OUTPUT, so that an equal description is not sent
	 * again.
	 */
	AcpClientMetaData[] sentIODescription;

	/**
	 * While false, writeData and writeDescription append an execution id item to the frame;
	 * initiateService and clear reset it.
	 */
	protected boolean executionIdSent;

	protected SimpleExecutionContext context;

	ExecutionWarning warning;

	protected int traceLevel = 0;
	protected PrintWriter traceWriter;

	/**
	 * When true, readRecord answers an incoming confirm request at once with a confirm-reply-ok
	 * record.
	 */
	boolean autoConfirm = true;
	boolean callOk = false;
	boolean binary;

	public AcpExchangeBase() {
		sentIODescription = new AcpClientMetaData[2];
		byteStream = new ByteArrayOutputStream();
		byteDataStream = new DataOutputStream(byteStream);
		ctrlRec = createControlRecord(2);
	}

	public void closeSession() {
		try {
			inp.close();
		} catch (java.io.IOException x) {
		}
		try {
			out.close();
		} catch (java.io.IOException x) {
		}
	}

	/**
	 * Skips frames until one of type 10 or 11 arrives and copies its 18 header items into the
	 * context; a type 5 frame ends the wait with EOFException. ClientIOException is rethrown as
	 * EOFException carrying the linked exception text. callOk becomes true only after every item
	 * has been taken over.
	 */
	public void initiateService() throws IOException {
		callOk = false;
		AcpClientRecord call = new AcpClientRecord();

		if (traceLevel > 0) {
			call.setTraceLevel(traceLevel);
			call.setTraceWriter(traceWriter);
		}

		int type = 0;

		do
		// read some incorrect items (if not at the beginning )
		{
			try {
				call.read(inp, 18, false);
			} catch (ClientIOException ciox) {
				throw new EOFException(ciox.getLinkedException().toString());
			} catch (IOException iox) {
				throw iox;
			} catch (RuntimeException rx) {
				throw rx;
			}

			type = call.getType();

			if (type == 5)
				throw new EOFException("Conversation finished");
		} while (type != 11 && type != 10);

		// 1-18: Call Header, including the initial fixed ones

		context.clear();
		// Cleared so that the first frame sent for this call carries an execution id again.
		executionIdSent = false;

		Object oval;

		Long oid = (Long) call.get(0);
		context.osId = oid.longValue();

		byte[] bval = new byte[4];

		// The low four bytes of the id, high byte first, are each offset by the character '0', so
		// osId 0x01020304 yields the bytes '1','2','3','4' and os becomes "1234".
		for (int i = 0; i < 4; i++)
			bval[i] = (byte) (((context.osId >> (3 - i) * 8) & 0xFFL) + '0');

		context.os = new String(bval, 0, 4);

		long ival = ((Long) call.get(1)).longValue();

		// Any of the bits 0x200, 0x400 or 0x1000 rejects the call before any context option is
		// set.
		if ((ival & 0x1600L) > 0)
			throw new UnknownServiceException("channel maintainance");

		// The remaining bits each switch one option on; a clear bit leaves the option as
		// context.clear left it.
		if ((ival & 1L) == 1L)
			context.outputDescription = true;
		if ((ival & 0x20L) == 0x20L)
			context.inputDescription = true;
		if ((ival & 4L) == 4L)
			context.spooled = true;
		if ((ival & 8L) == 8L)
			context.secured = true;
		if ((ival & 0x80L) == 0x80L)
			context.compress = true;
		if ((ival & 0x100L) == 0x100L)
			context.crypt = true;

		if ((ival & 0x2000L) == 0x2000L)
			context.javaDescription = true;

		oval = call.get(2);

		String val = null;

		if (oval != null)
			val = oval.toString();

		if (val != null && val.length() > 0) {
			StringBuffer sb = new StringBuffer(Integer.toString(Integer.parseInt(val.substring(0, 2), 16)));
			sb.append('.');
			sb.append(Integer.toString(Integer.parseInt(val.substring(2, 4), 16)));
			sb.append('.');
			sb.append(Integer.toString(Integer.parseInt(val.substring(4, 6), 16)));
			sb.append('.');
			sb.append(Integer.toString(Integer.parseInt(val.substring(6), 16)));

			try {
				context.clientAddress = InetAddress.getByName(sb.toString());
			} catch (Exception x) {
			}
		}

		Long pid = (Long) call.get(3);

		if (pid != null)
			context.clientId = pid.longValue();

		context.userName = (String) call.get(4);

		context.password = (String) call.get(5);

		String calledService = (String) call.get(6);

		// Items 7 to 16 fill slots 0 to 9. Null or empty items leave their slot null, and if all
		// ten are empty the array itself becomes null.
		boolean up = false;
		context.userParameters = new String[10];
		for (int i = 7; i < 17; i++) {
			val = (String) call.get(i);
			if (val != null && val.length() > 0) {
				up = true;
				context.userParameters[i - 7] = val;
			}
		}
		if (!up)
			context.userParameters = null;

		context.secPar = (String) call.get(17);

		// The units after the 18 header items are kept in pendingRead, together with the frame's
		// control flags, for readContext or readRecord.
		if (call.getType() == 11 || call.getType() == 10) {
			pendingRead = call.getUnits() - 18;
			pendingReadCtrl = call.getControl();
		} else {
			pendingRead = 0;
			pendingReadCtrl = 0;
		}

		context.setService(calledService);

		callOk = true;
	}

	/**
	 * <p>
	 * Set whatever the data interchange should be in binary format, meaning
	 * that all string data is transmitted as unformated bytes, not via UTF-8
	 * coding.
	 * </p>
	 * <p>
	 * This has to be called immediately before reading or writing any records
	 * in order to affect significant elements.
	 * </p>
	 */

	public void setBinary(boolean how) {
		// Only reads consult this flag: readRecord and physicalRead pass it to the record before
		// reading, and writeData never uses it.
		binary = how;
	}

	/**
	 * Metadata cache keyed by direction (INPUT or OUTPUT) and record or class name. write and read
	 * look an entry up here before filling new metadata, and store what they fill.
	 */
	public abstract void putMetaData(int direction, String name, AcpClientMetaData metaData);

	public abstract AcpClientMetaData getMetaData(int direction, String name);

	public abstract void writeTrace(String event, boolean flush);

	/**
	 * Wraps o in a record and hands it to writeRecord. Records of type 3 or 6 take cached metadata
	 * by name or fill it from their own contents, and with fixedOutput they all share the name
	 * fixed-output. Collections and maps go into a nameless type 3 record without metadata, and
	 * any other object into a type 3 record named after its class. Metadata borrowed from the
	 * cache is detached from the caller's record after writing.
	 */
	public void write(Object o) throws IOException, ClientApplicationException {
		boolean metaSet = false;
		AcpClientRecord ar = null;

		if (o instanceof AcpClientRecord) {
			ar = (AcpClientRecord) o;

			int type = ar.getType();

			if (type == 3 || type == 6) {
				AcpClientMetaData md = ar.getClientMetaData();

				String name = ar.getRecordName();

				if (fixedOutput) {
					md = null;
					name = "fixed-output";
				}

				// A record without metadata takes the cached entry, while a record with its own
				// metadata registers it only if the name has no entry yet.
				if (md == null && name != null) {
					ar.setClientMetaData(getMetaData(OUTPUT, name));
					metaSet = true;
				} else if (md != null && name != null) {
					if (getMetaData(OUTPUT, name) == null)
						putMetaData(OUTPUT, name, md);
				}

				// If nothing was cached or the record has no name, the metadata is built from the
				// record's own contents.
				if (ar.getClientMetaData() == null) {
					md = new AcpClientMetaData();

					AcpDelegate.fill(md, o);

					if (name != null)
						putMetaData(OUTPUT, name, md);

					ar.setClientMetaData(md);
				}
			}
		} else {
			if (o instanceof Collection || o instanceof Map)
				ar = createRecord(null);
			else {
				String name = o.getClass().getName();

				ar = createRecord(name);

				ar.setClientMetaData(getMetaData(OUTPUT, name));

				if (ar.getClientMetaData() == null) {
					AcpClientMetaData md = new AcpClientMetaData();

					AcpDelegate.fill(md, o);

					putMetaData(OUTPUT, name, md);
					ar.setClientMetaData(md);
				}

				metaSet = true;
			}

			ar.add(o);
		}

		writeRecord(ar);

		if (metaSet)
			ar.setClientMetaData(null);
	}

	public Object read() throws IOException, ClientApplicationException, NotSupportedException {
		return read(null);
	}

	/**
	 * Alternate methods to read data from the stream, this one can use a Bean
	 * to hold the data decoded
	 * 
	 * @param o
	 *            a Java Bean, a collection or null (for records)
	 * @return the o parameter or a Bean of the correct class for object and
	 *         bean types
	 */

	public Object read(Object o) throws IOException, ClientApplicationException, NotSupportedException {
		boolean nullArg = false;
		boolean metaSet = false;

		inTransaction = false;

		if (traceLevel > 0) {
			traceWriter.println("READ ----------------------------------------");
			traceWriter.flush();
		}

		// Saved before it may be switched off below, and restored in the finally block even when
		// the read fails.
		boolean realInputDescription = context.inputDescription;

		// With no argument, a bare record is read with input descriptions switched off. The
		// setting is restored after the read.
		if (o == null) {
			o = new AcpClientRecord();
			nullArg = true;
			context.inputDescription = false;
		}

		AcpClientRecord ar = null;

		if (o instanceof AcpClientRecord) {
			ar = (AcpClientRecord) o;

			AcpClientMetaData md = ar.getClientMetaData();

			String name = ar.getRecordName();

			if (fixedInput) {
				md = null;
				name = "fixed-input";
			}

			if (md == null && name != null) {
				ar.setClientMetaData(getMetaData(INPUT, name));
				metaSet = true;
			} else if (md != null && name != null) {
				if (getMetaData(INPUT, name) == null)
					putMetaData(INPUT, name, md);
			}

			// The fresh record of a no-argument read has no contents to describe, so it is read
			// without metadata.
			if (ar.getClientMetaData() == null && !nullArg) {
				md = new AcpClientMetaData();

				AcpDelegate.fill(md, o);

				if (name != null)
					putMetaData(INPUT, name, md);

				ar.setClientMetaData(md);
			}
		} else {
			// Collections and maps become the single value of a nameless record, with no metadata
			// lookup.
			if (o instanceof Collection || o instanceof Map) {
				ar = new AcpClientRecord();
				ar.add(o);
			} else {
				// Bean that potentially could be put back
				String name = o.getClass().getName();

				ar = createRecord(name);

				ar.setClientMetaData(getMetaData(INPUT, name));

				if (ar.getClientMetaData() == null) {
					AcpClientMetaData md = new AcpClientMetaData();

					AcpDelegate.fill(md, o);

					putMetaData(INPUT, name, md);
					ar.setClientMetaData(md);
				}

				metaSet = true;
				ar.add(o);
			}
		}

		try {
			readRecord(ar);
		} finally {
			context.inputDescription = realInputDescription;
		}

		// For a frame holding one value, read() returns that value itself; with two values it
		// returns the record.
		if (nullArg && ar.size() == 1) {
			o = ar.get(0);
			return o;
		}

		if (metaSet && o instanceof AcpClientRecord) {
			((AcpClientRecord) o).setClientMetaData(null);
		}

		return o;
	}

	/**
	 * Reads and discards the units the call header left pending, first setting state from their
	 * control flags, with 2 taking precedence over 16. An exception is printed and leaves
	 * pendingRead as it was.
	 */
	void flushInput() {
		if (pendingRead == 0)
			return;

		try {
			state = 0;
			if ((pendingReadCtrl & 2) == 2)
				state = 2;
			else if ((pendingReadCtrl & 0x10) == 0x10)
				state = 16;

			AcpClientRecord rec = new AcpClientRecord();

			if (traceLevel > 0) {
				rec.setTraceLevel(traceLevel);
				rec.setTraceWriter(traceWriter);
			}

			rec.setType(1); // we don't really care at this time the type
							// of data
			rec.setUnits(pendingRead);
			rec.setControl(pendingReadCtrl);
			rec.read(inp, 0, true);
			pendingRead = 0;
			// we don't need to keep a tally of pending controls here

			writeTrace("io-acp-pending-read", true);
		} catch (Exception rx) {
			rx.printStackTrace();
		}
	}

	/**
	 * Acts only when exactly one unit is pending: it reads that unit, moves any transaction id
	 * into the context and clears pendingRead. Other counts are left for readRecord.
	 */
	void readContext() throws IOException, NotSupportedException {

		if (pendingRead == 1) {
			AcpClientRecord rec = new AcpClientRecord();
			if (traceLevel > 0) {
				rec.setTraceLevel(traceLevel);
				rec.setTraceWriter(traceWriter);
			}

			rec.setType(1); // we don't really care at this time the type
							// of data
			rec.setUnits(pendingRead);
			rec.setControl(pendingReadCtrl);
			rec.read(inp, 0, true);

			transactionId = rec.getTransactionId();

			if (transactionId != null) {
				context.setTxId(transactionId);
				inTransaction = true;
			}

			pendingRead = 0;

			writeTrace("io-acp-read-context", true);
		}
	}

	/**
	 * Refuses to read when the session is closed or a request awaits a reply. It then sends the
	 * buffered write, with next type 9 when an input description follows and 1 otherwise, and
	 * reads any pending units, returning them if they held values. Next it sends the input
	 * description or, when started and nothing else was sent, a control 1 frame carrying the
	 * expected size. Finally it reads one frame.
	 */
	protected AcpClientRecord readRecord(AcpClientRecord rec) throws IOException, ClientApplicationException, NotSupportedException {

		boolean writeStateChange = true;

		if (closed)
			throw new IllegalStateException(LogRecord.getServerString("container.session-closed-error"));

		if (state != 0) {
			String err = null;

			if (state == 2)
				err = new String("confirm-request");
			else if (state == 16)
				err = new String("commit-request");

			throw new IllegalStateException(err);
		}

		boolean needsInputDescription = needsDescription(INPUT, rec.getClientMetaData());

		if (pendingWrite != null) {
			if (needsDescription(OUTPUT, pendingWrite.getClientMetaData()))
				writeDescription(OUTPUT, pendingWrite.getClientMetaData());

			if (needsInputDescription)
				writeData(pendingWrite, 9);
			else
				writeData(pendingWrite, 1);
			pendingWrite = null;
			// Sending the buffered write has already announced what comes next, so no separate
			// start notice follows.
			writeStateChange = false;
		}

		// read what is left of the previous read:

		if (pendingRead != 0) {
			// A pending frame that holds no values resets state to 0 below and falls through to a
			// normal read.
			state = 0;

			if ((pendingReadCtrl & 2) == 2)
				state = 2;
			else if ((pendingReadCtrl & 0x10) == 0x10)
				state = 16;

			if (traceLevel > 0) {
				rec.setTraceLevel(traceLevel);
				rec.setTraceWriter(traceWriter);
			}

			rec.setType(1); // we don't really care at this time the type
							// of data
			rec.setUnits(pendingRead);
			rec.setControl(pendingReadCtrl);
			if (binary)
				rec.setBinary(true);
			rec.read(inp, 0, true);

			transactionId = rec.getTransactionId();

			if (transactionId != null) {
				context.setTxId(transactionId);
				inTransaction = true;
			}

			pendingRead = 0;

			writeTrace("io-acp-pending-read", true);
			if (rec.size() > 0)
				return rec;

			state = 0;
		}

		if (needsInputDescription) {
			writeDescription(INPUT, rec.getClientMetaData());
			writeStateChange = false;
		}

		// The announced size is 0 when the record has no metadata.
		if (writeStateChange && started) {
			ctrlRec.setControl(1);
			AcpClientMetaData amd = rec.getClientMetaData();
			int sz = 0;
			if (amd != null)
				sz = amd.getTotalSize();
			ctrlRec.set(0, new Integer(sz));
			writeData(ctrlRec, 1); // just tell the other side that
			// we start that, no description
		}

		rec = physicalRead(rec);

		// writeRecord accepts this control 4 record because state is 2, and resets state to 0. The
		// record's control is then cleared so the caller sees no outstanding request.
		if (state == 2 && autoConfirm) {
			ctrlRec.setControl(4);
			ctrlRec.set(0, null);
			writeRecord(ctrlRec);

			StringBuffer sb = new StringBuffer(rec.getRecordShortDescription());
			sb.append(" confirm-reply-ok");
			rec.setRecordShortDescription(sb.toString());
			rec.setControl(0);
		}

		// Info frame: item 1 as text and item 0 as code become a chained warning, the record is
		// emptied, and null is returned.
		if (rec.getType() == 4) {
			addWarning(new ExecutionWarning(((String) rec.get(1)), rec.get(0).toString()));

			rec.setClientMetaData(null);
			rec.clearValues();
			return null;
		} else
			return rec;
	}

	/**
	 * While a request is outstanding, only the matching replies pass (confirm 4, 8 or 256; commit
	 * 32, 64 or 128); they are sent at once with next type 3 and clear the state. Otherwise the
	 * reply and commit controls 4, 8, 32, 64 and 128 are refused. A buffered record goes out
	 * first, with this record's type as its next type. Records with control 0 are buffered as a
	 * clone, and records with any other control are sent now.
	 */
	protected void writeRecord(AcpClientRecord rec) throws IOException, ClientApplicationException {
		if (closed)
			throw new IllegalStateException(LogRecord.getServerString("container.session-closed-error"));

		int ctrl = rec.getControl();

		if (state != 0) {
			String err = null;

			int type = rec.getType();

			if (state == 2) {
				if (!(type == 8 && (ctrl == 4 || ctrl == 8 || ctrl == 256)))
					err = new String("confirm-request");
			} else if (state == 16) {
				if (!(type == 8 && (ctrl == 32 || ctrl == 64 || ctrl == 128)))
					err = new String("commit-request");
			}

			if (err != null)
				throw new IllegalStateException(err);

			state = 0;

			writeData(rec, 3);

			return;
		}

		// we cannot send reply, commit or forced errors here

		if (ctrl == 4 || ctrl == 8 || ctrl == 32 || ctrl == 64 || ctrl == 128)
			throw new IllegalStateException(LogRecord.getServerString("container.session-reply-error"));

		// write what we have written in the previously:

		if (pendingWrite != null) {
			if (pendingWrite.getType() == 3 && needsDescription(OUTPUT, pendingWrite.getClientMetaData()))
				writeDescription(OUTPUT, pendingWrite.getClientMetaData());

			// After the buffered record is sent, a record whose control is not 0, 2 or 16 takes
			// its place in the buffer and waits for the next call.
			writeData(pendingWrite, rec.getType());

			if (ctrl != 0)
				rec.setControl(ctrl);

			// check what we have and what we got

			if ((ctrl != 0) && (ctrl != 2) && (ctrl != 16)) {
				pendingWrite = rec;
				return;
			} else
				pendingWrite = null;
		}

		if (ctrl != 0) {
			int type = rec.getType();

			if (type == 3 && needsDescription(OUTPUT, rec.getClientMetaData()))
				writeDescription(OUTPUT, rec.getClientMetaData());

			// Control frames of type 8 announce next type 0, all other frames 1.
			writeData(rec, type == 8 ? 0 : 1);

			if (ctrl == 2 || ctrl == 16) {
				String errString = null;

				// Check responses

				try {
					// For controls 2 and 16 the peer's answer is read at once. A type 8 answer
					// with a control other than 4, or any type 4 answer, raises
					// ClientApplicationException; physicalRead may already throw for controls 8
					// and 256.
					AcpClientRecord answ = physicalRead(null);

					type = answ.getType();

					if (type == 8) {
						// We (normallly) get errors only on control records

						if (answ.getControl() != 4)
							errString = "0";
					} else if (type == 4) {
						Object err = answ.get(0);

						if (err instanceof Number)
							errString = err.toString();
						else
							errString = (String) err;
					}

					if (errString != null)
						throw new ClientApplicationException("confirm-err", errString);
				} catch (NotSupportedException x) {
					throw new IOException(x.toString());
				}

			}
		} else {
			int type = rec.getType();
			if (type == 3 && needsDescription(OUTPUT, rec.getClientMetaData()))
				writeDescription(OUTPUT, rec.getClientMetaData());

			// clone it, we don't know what the other side does with it

			pendingWrite = (AcpClientRecord) rec.clone();
		}
	}

	/**
	 * Reads one whole frame into rec, after emptying it, or into a new record. Type 12 throws
	 * ClientApplicationException built from items 1 and 0. Type 5 marks the session closed and
	 * throws EOFException with item 0 as code, or "0". Otherwise state is recomputed from the
	 * control: 2 and 16 set it, 8 and 256 throw, and any other value leaves it 0.
	 */
	private AcpClientRecord physicalRead(AcpClientRecord rec) throws IOException, ClientApplicationException, NotSupportedException {
		if (rec == null)
			rec = new AcpClientRecord();
		else
			rec.clearValues();

		if (binary)
			rec.setBinary(true);

		if (traceLevel > 0) {
			rec.setTraceLevel(traceLevel);
			rec.setTraceWriter(traceWriter);
		}

		rec.read(inp);

		transactionId = rec.getTransactionId();

		if (transactionId != null) {
			context.setTxId(transactionId);
			inTransaction = true;
		}

		writeTrace("io-acp-read", true);

		int type = rec.getType();

		if (type == 12)
			throw new ClientApplicationException((String) rec.get(1), rec.get(0).toString());
		else if (type == 5) {
			String code = "0";
			if (rec.size() > 0 && rec.get(0) != null)
				code = rec.get(0).toString();
			closed = true;
			throw new EOFException(code);
		} else
			state = 0;

		int ctrl = rec.getControl();

		switch (ctrl) {
		case 2:
			state = 2;
			break;
		case 8:
			throw new ClientApplicationException("confirm-reply-error");
		case 16:
			state = 16;
			break;
		case 256:
			throw new ClientApplicationException((String) rec.get(1), (String) rec.get(0));
		default:
		}

		return rec;
	}

	public void setAutoConfirm(boolean how) {
		autoConfirm = how;
	}

	public abstract void setTimeout(int timeout);

	public void setClientTimeout(int to) {
	}

	public void close(int code) throws IOException {
		close(code, false);
	}

	/**
	 * When a confirm request is outstanding and force is set, a control 256 record is sent first,
	 * which clears the state. Without force, or when a commit request is outstanding,
	 * IllegalStateException is thrown. A buffered write carries the code as an extra value and
	 * goes out with next type 5, with type 3 turned into 6 and type 4 into 7; otherwise a bare
	 * type 5 frame holding the code is sent. A second call does nothing.
	 */
	protected void close(int code, boolean force) throws IOException {
		if (closed)
			return;

		// to ensure the other side is listening to us

		if (state != 0) {
			String err = null;

			if (state == 2)
				if (force) {
					ctrlRec.setControl(256);
					ctrlRec.set(0, null);
					try {
						writeRecord(ctrlRec);
					} catch (ClientApplicationException cex) {
					}
				} else
					err = new String("confirm-request");
			else if (state == 16)
				err = new String("commit-request");

			if (err != null)
				throw new IllegalStateException(err);
		}

		if (pendingWrite != null) {
			int ptype = pendingWrite.getType();

			if (ptype == 3 && needsDescription(OUTPUT, pendingWrite.getClientMetaData()))
				writeDescription(OUTPUT, pendingWrite.getClientMetaData());

			// multipart closing:

			if (ptype == 3)
				ptype = 6;
			else if (ptype == 4)
				ptype = 7;

			pendingWrite.setType(ptype);
			pendingWrite.size();
			pendingWrite.add(new Integer(code));

			writeData(pendingWrite, 5);
		} else {
			AcpClientRecord rec = new AcpClientRecord(1);
			rec.setType(5);
			rec.add(new Integer(code));

			writeData(rec, 0);
		}

		closed = true;
	}

	/**
	 * Sends the buffered write with next type 5. When nothing is buffered, the pending input units
	 * are dropped without being read.
	 */
	void flush() throws IOException {
		if (pendingWrite != null) {
			if (pendingWrite.getType() == 3 && needsDescription(OUTPUT, pendingWrite.getClientMetaData()))
				writeDescription(OUTPUT, pendingWrite.getClientMetaData());

			writeData(pendingWrite, 5);

			pendingWrite = null;
		} else
			pendingRead = 0;
	}

	public int getState() {
		return state;
	}

	public AcpClientRecord createRecord(String name) {
		AcpClientRecord r = new AcpClientRecord();
		r.setType(3);
		r.setRecordName(name);
		return r;
	}

	/**
	 * Control 256 with one null value; when such a frame is received, physicalRead throws using
	 * items 1 and 0.
	 */
	public AcpClientRecord createErrorRecord() {
		AcpClientRecord r = new AcpClientRecord();
		r.setType(8);
		r.setControl(256);
		r.add(null);
		return r;
	}

	protected AcpClientRecord createFatalErrorRecord() {
		AcpClientRecord r = new AcpClientRecord();
		r.setType(12);
		r.add(null);
		return r;
	}

	/**
	 * readRecord turns a received frame of this kind into a warning, with info as text and code as
	 * item 0.
	 */
	public AcpClientRecord createInfoRecord(int code, String info) {
		AcpClientRecord r = new AcpClientRecord(2);
		r.setType(4);
		r.add(new Integer(code));
		r.add(info);
		return r;
	}

	AcpClientRecord createControlRecord(int ctrl) {
		AcpClientRecord r = new AcpClientRecord();
		r.setType(8);
		r.setControl(ctrl);

		// Confirm request, reply-ok and reply-error records carry one null value, and other
		// controls carry none.
		if (ctrl == 4 || ctrl == 8 || ctrl == 2)
			r.add(null);

		return r;
	}

	public AcpClientRecord createControlRecord(String ctrl) {
		if ("confirm-request".equals(ctrl))
			return createControlRecord(2);
		else if ("confirm-reply-ok".equals(ctrl))
			return createControlRecord(4);
		else if ("confirm-reply-error".equals(ctrl))
			return createControlRecord(8);
		else
			throw new IllegalArgumentException(ctrl);
	}

	/**
	 * A description is due only when md exists, the context asks for descriptions in that
	 * direction, and md differs from the last one sent; two records with equal metadata therefore
	 * send it once.
	 */
	private boolean needsDescription(int which, AcpClientMetaData md) {
		if (md == null)
			return false;

		if (which == INPUT) {
			if (!context.inputDescription)
				return false;
		} else if (!context.outputDescription)
			return false;

		if (sentIODescription[which] != null && md.equals(sentIODescription[which]))
			return false;

		return true;
	}

	/**
	 * Uses the same header layout as writeData: type 2 with next type 3 for output (2 + 3 × 256 =
	 * 770), or type 9 with next type 1 for input, then flags 0x2000 or 0 and device 0. A copy of
	 * md is kept so that needsDescription can skip repeats.
	 */
	private void writeDescription(int which, AcpClientMetaData md) throws IOException {

		if (!context.javaDescription)
			md.enableJavaDataDescription(false);
		else
			md.enableJavaDataDescription(true);

		byteStream.reset();

		if (traceLevel > 0) {
			AcpDelegate.setTraceLevel(md, traceLevel);
			AcpDelegate.setTraceWriter(md, traceWriter);
			traceWriter.println("\t<type>" + frameTypes[(short) which == OUTPUT ? 2 : 9] + "</type>");
		}

		AcpDelegate.write(md, byteDataStream);

		int nit = AcpDelegate.getUnits(md);

		if (!executionIdSent) {
			if (writeExecutionId(byteDataStream))
				nit++;
		}

		writeTrace("io-acp-description", true);

		byteDataStream.flush();

		int sz = byteStream.size();

		out.writeInt(sz);
		out.writeShort(nit);

		short type = (short) which == OUTPUT ? (short) 2 : (short) 9;
		short next = (short) which == OUTPUT ? (short) 3 : (short) 1;

		out.writeShort(type + (next << 8));

		if (context.javaDescription)
			out.writeShort(0x2000);
		else
			out.writeShort(0);

		out.writeShort(0);

		// Write our data out after the headers:

		byteStream.writeTo(out);
		out.flush();

		sentIODescription[which] = (AcpClientMetaData) md.clone();
	}

	/**
	 * Serializes data into the buffer with 0x2000 added to its control while javaDescription is
	 * on, and restores the control even if writing fails. Then it writes the header and the body.
	 * next goes into the high byte of the type field, so type 3 with next type 1 gives 3 + 256 =
	 * 259.
	 */
	private void writeData(AcpClientRecord data, int next) throws IOException {
		data.getClientMetaData();

		byteStream.reset();

		if (traceLevel > 0) {
			data.setTraceLevel(traceLevel);
			data.setTraceWriter(traceWriter);
		}

		int savedCtrl = data.getControl();

		if (context.javaDescription)
			data.setControl(savedCtrl | 0x2000);

		try {
			data.write(byteDataStream);
		} finally {
			data.setControl(savedCtrl);
		}

		int nit = data.getUnits();

		// For type 3 records with output descriptions enabled, a unit count that differs from the
		// metadata total size adds a warning rather than failing.
		if (context.outputDescription && data.getType() == 3) {
			try {
				if (nit != data.getClientMetaData().getTotalSize())
					addWarning(new ExecutionWarning("Output data and description don't match", ""));
			} catch (Exception szx) {
			}
		}

		if (!executionIdSent && data.getType() != 12) { // do not send
			// with fatal
			// errors
			if (writeExecutionId(byteDataStream))
				nit++;
		}

		byteDataStream.flush();

		int sz = byteStream.size();

		if (traceLevel > 0) {
			traceWriter.println("\t<header>");
			traceWriter.println("\t\t<type>" + frameTypes[data.getType()] + "</type>");
			traceWriter.println("\t\t<next-type>" + frameTypes[next] + "</next-type>");
			traceWriter.println("\t\t<flags>" + data.getControl() + "</flags>");
			traceWriter.println("\t\t<mess-size>" + sz + "</mess-size>");
			traceWriter.println("\t\t<items>" + nit + "</items>");
			traceWriter.println("\t</header>");
			traceWriter.flush();

			if (pendingWrite != null)
				writeTrace("io-acp-pending-write", false);
			else
				writeTrace("io-acp-write", false);

			writeTrace(null, true);
		}

		out.writeInt(sz);
		out.writeShort(nit);
		out.writeShort(data.getType() + (next << 8));
		if (context.javaDescription)
			out.writeShort(data.getControl() | 0x2000);
		else
			out.writeShort(data.getControl());
		out.writeShort(data.getDevice());

		// Write our data out after the headers:

		byteStream.writeTo(out);
		out.flush();
	}

	/**
	 * Pads the id to an even length. A length of 5 writes size 6, type 83, five bytes and one pad
	 * byte; a length of 4 writes size 6, type 83 | 0x200, four bytes and two pad bytes. Returns
	 * false, adding nothing, when no id is created.
	 */
	protected boolean writeExecutionId(DataOutputStream out) throws IOException {
		String id = createExecutionId();

		if (id == null)
			return false;

		int len = id.length();
		short type = 83;

		// increase the length to the next word
		int delta = 1;

		if (len % 2 == 0) {
			type |= 0x200;
			delta = 2;
		}

		if (traceLevel > 0) {
			traceWriter.println("\t<execution-handler>" + id + "</execution-handler>");
			traceWriter.flush();
		}

		out.writeShort(((short) len + delta));
		out.writeShort(type);
		out.write(id.getBytes(), 0, len);
		out.write(PAD, 0, delta);

		return true;
	}

	protected abstract String createExecutionId();

	/**
	 * Resets the exchange state of the session; binary, traceLevel, autoConfirm and the context
	 * keep their values.
	 */
	void clear() {
		for (int i = 0; i < 2; i++)
			sentIODescription[i] = null;

		currType = flags = 0;

		started = closed = executionIdSent = false;

		state = 0;

		pendingRead = 0;
		pendingReadCtrl = 0;
		pendingWrite = null;
		warning = null;
	}

	/**
	 * Appends at the end of the linked chain, so warnings are reported in the order they arrived.
	 */
	void addWarning(ExecutionWarning w) {
		if (warning == null)
			warning = w;
		else {
			ExecutionWarning ew = warning;

			while (true) {
				if (ew.getLinkedWarning() == null) {
					ew.setLinkedWarning(w);
					return;
				} else
					ew = ew.getLinkedWarning();
			}
		}
	}

	public ExecutionWarning getWarnings() {
		return warning;
	}

	public void clearWarnings() {
		warning = null;
	}

	protected void setStarted(boolean how) {
		started = how;
	}

	private void setTransactionId(String tid) {
		transactionId = tid;
	}

	boolean isCallOk() {
		return callOk;
	}

	/**
	 * The context's object handler, a colon and the current thread name, such as "h1:worker-3".
	 */
	public String getExecutionId() {
		StringBuffer sb = new StringBuffer(context.getObjectHandler());

		sb.append(':').append(Thread.currentThread().getName());

		return sb.toString();
	}

	void setTracer(Object tracer) {
	}

	boolean isInTransaction() {
		return inTransaction;
	}
}
