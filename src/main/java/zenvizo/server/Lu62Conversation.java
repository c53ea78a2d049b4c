package zenvizo.server;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;

import zenvizo.connector.convert.CharacterSet;

/**
 * Conversation whose records carry a single data field. The character set comes from the JNDI
 * entry java:/comp/env/Charset, and warnings from the base class are raised as exceptions by read.
 */
public class Lu62Conversation extends ConversationImpl
{
	AcpClientMetaData md;
	CharacterSet characterSet;
	String charset = "IBM297";
	
	static final String[] charsetName = {"IBM297", "IBM285", "IBM037"};
	static final String[] charsetClass =
		{"zenvizo.connector.convert.EbcdicIsoFR",
		 "zenvizo.connector.convert.EbcdicIsoGB",
		 "zenvizo.connector.convert.EbcdicIsoUS"};
		 
	/**
	 * Each entry is "NAME code", separated by whitespace. The static block maps the code string to
	 * the name, so an entry with fewer than two tokens fails class initialisation, and a repeated
	 * code keeps the later name.
	 */
	static final String[] errors = {
		"CM_OK 0",
		"CM_ALLOCATE_FAILURE_NO_RETRY 1",
		"CM_ALLOCATE_FAILURE_RETRY 2",
		"CM_CONVERSATION_TYPE_MISMATCH 3",
		"CM_PIP_NOT_SPECIFIED_CORRECTLY 5",
		"CM_SECURITY_NOT_VALID 6",
		"CM_SYNC_LVL_NOT_SUPPORTED_SYS 7",
		"CM_SYNC_LVL_NOT_SUPPORTED_PGM 8",
		"CM_TPN_NOT_RECOGNIZED 9",
		"CM_TP_NOT_AVAILABLE_NO_RETRY 10",
		"CM_TP_NOT_AVAILABLE_RETRY 11",
		"CM_DEALLOCATED_ABEND 17",
		"CM_DEALLOCATED_NORMAL 18",
		"CM_PARAMETER_ERROR 19",
		"CM_PRODUCT_SPECIFIC_ERROR 20",
		"CM_PROGRAM_ERROR_NO_TRUNC 21",
		"CM_PROGRAM_ERROR_PURGING 22",
		"CM_PROGRAM_ERROR_TRUNC 23",
		"CM_PROGRAM_PARAMETER_CHECK 24",
		"CM_PROGRAM_STATE_CHECK 25",
		"CM_RESOURCE_FAILURE_NO_RETRY 26",
		"CM_RESOURCE_FAILURE_RETRY 27",
		"CM_UNSUCCESSFUL 28",
		"CM_DEALLOCATED_ABEND_SVC 30",
		"CM_DEALLOCATED_ABEND_TIMER 31",
		"CM_SVC_ERROR_NO_TRUNC 32",
		"CM_SVC_ERROR_PURGING 33",
		"CM_SVC_ERROR_TRUNC 34",
		"CM_OPERATION_INCOMPLETE 35",
		"CM_SYSTEM_EVENT 36",
		"CM_OPERATION_NOT_ACCEPTED 37",
		"CM_CONVERSATION_ENDING 38",
		"CM_SEND_RCV_MODE_NOT_SUPPORTED 39",
		"CM_BUFFER_TOO_SMALL 40",
		"CM_EXP_DATA_NOT_SUPPORTED 41",
		"CM_DEALLOC_CONFIRM_REJECT 42",
		"CM_ALLOCATION_ERROR 43",
		"CM_RETRY_LIMIT_EXCEEDED 44",
		"CM_NO_SECONDARY_INFORMATION 45",
		"CM_SECURITY_NOT_SUPPORTED 46",
		"CM_SECURITY_MUTUAL_FAILED 47",
		"CM_CALL_NOT_SUPPORTED 48",
		"CM_PARM_VALUE_NOT_SUPPORTED 49",
		"CM_UNKNOWN_MAP_NAME_REQUESTED 50",
		"CM_UNKNOWN_MAP_NAME_RECEIVED 51",
		"CM_MAP_ROUTINE_ERROR 52",
		"CM_CONVERSATION_CANCELLED 53",
		"CM_TAKE_BACKOUT 100",
		"CM_DEALLOCATED_ABEND_BO 130",
		"CM_DEALLOCATED_ABEND_SVC_BO 131",
		"CM_DEALLOCATED_ABEND_TIMER_BO 132",
		"CM_RESOURCE_FAIL_NO_RETRY_BO 133",
		"CM_RESOURCE_FAILURE_RETRY_BO 134",
		"CM_DEALLOCATED_NORMAL_BO 135",
		"CM_CONV_DEALLOC_AFTER_SYNCPT 136",
		"CM_INCLUDE_PARTNER_REJECT_BO 137"
	};
	
	static HashMap errorText = new HashMap();
	static
	{
		for (int i = 0; i < errors.length; i++)
		{
			StringTokenizer st = new StringTokenizer(errors[i]);
			String text = st.nextToken();
			String code = st.nextToken();
			errorText.put(code, text);
		}
	}
	
	Lu62Conversation(AcpExchange acp, ServiceContainer cont) throws Exception
	{
		super(acp, cont);
		
		md = new AcpClientMetaData();
		// Shared meta-data: one field at index 0 named "data", with an empty default and a size of
		// 32768.
		md.setAcpDataDescription(0, "data", new byte[0], 32768, null);
		
		// Any lookup failure, such as no naming context, no entry or a non-String value, is
		// swallowed and the initial "IBM297" stays in place.
		try
		{
			Context ctx = new InitialContext();
			
			charset = (String)ctx.lookup("java:/comp/env/Charset");
		
			if (charset == null)
				charset = "IBM297";
		}
		catch (Exception x) {}
		
		// The match is exact and case-sensitive. Index i of charsetName must pair with index i of
		// charsetClass, so both arrays need the same length and order. An unknown name throws
		// IllegalArgumentException carrying that name.
		for (int i = 0; i < charsetName.length; i++)
			if (charset.equals(charsetName[i]))
			{
				characterSet = (CharacterSet)Class.forName(charsetClass[i]).newInstance();
				return;
			}
		
		throw new IllegalArgumentException(charset);
	}
	
	/** 
	 *  Read the next input record.
	 *  @return the data of the record read, or null at end of data.
	 */
	public Object read() throws IOException, ClientApplicationException
	{
		AcpClientRecord in = createRecord("in");
		
		in.setClientMetaData(md);
		
		return read(in);
	}
	
	/** 
	 *  Read the next input record.
	 *  The AcpClientRecord is solely used as input data.
	 *  @param o An AcpClientRecord or a record created by createRecord(). 
	 *  @return the data of the record read, or null at end of data.
	 */
	public Object read(Object o) throws IOException, ClientApplicationException
	{
		AcpClientRecord in = (AcpClientRecord)o;
		
		if (o == null)
			throw new NullPointerException();

		// The caller's meta-data is swapped for md only for the read, and the finally block
		// restores it even when the read fails.
		AcpClientMetaData orig = in.getClientMetaData();
		
		in.setClientMetaData(md);
		
		// Called on super because this class's own clearWarnings does nothing.
		super.clearWarnings();
		
		try
		{
			in = (AcpClientRecord)super.read(in);
		}
		catch (IOException x)
		{
			throw x;
		}
		catch (ClientApplicationException x)
		{
			throw x;
		}
		catch (RuntimeException x)
		{
			throw x;
		}
		finally
		{
			in.setClientMetaData(orig);
		}
		
		ExecutionWarning warn = super.getWarnings();
		
		if (warn != null)
		{
			// Cleared before throwing so the next read does not report the same warning again.
			super.clearWarnings();
			
			throw new ClientApplicationException("application-err", warn.getErrorCode());
		}
		
		// A type 8 record while getState() is CONFIRM_REQUESTED is reported as end of data: its field is removed
		// and null is returned.
		if (in.getType() == 8 && getState() == Conversation.CONFIRM_REQUESTED)
		{
			in.remove(0);
			
			return null;
		}
		
		return in.get(0);
	}
	
	/** 
	 *  Write a record.
	 *  @param o A byte[], a String or an AcpClientRecord.
	 */
	public void write(Object o) throws IOException, ClientApplicationException
	{
		if (o == null)
			throw new NullPointerException();
		
		AcpClientRecord out = null;
		
		// A bare byte[] or String is wrapped in a new "out" record.
		if (o instanceof byte[] || o instanceof String)
		{
			out = createRecord("out");
			
			out.add(o);
		}
		else
		{
			out = (AcpClientRecord)o;
			int type = out.getType();
			
			// Types 8 and 4 skip the content check. Any other record must hold exactly one
			// non-null byte[] or String.
			if (type != 8 && type != 4)
			{
				if (out.get(0) == null)
					throw new NullPointerException();
					
				if (out.size() != 1)
					throw new IllegalArgumentException();
					
				Object val = out.get(0);
					
				if (! (val instanceof byte[] || val instanceof String))
					throw new ClassCastException(val.getClass().getName());
			}
			
			// Any type other than 0, 3, 4 or 8 is rewritten to 3 before sending.
			if (type != 0 && type != 3 && type != 4 && type != 8)
				out.setType(3);
		}
	
		super.write(out);
	}
	
	/** 
	 *  Close the connection.
	 *  @param option The close option.
	 */
	public void close(int option) throws IOException
	{
		super.close(option);
	}
	
	/** 
	 *  Set the auto confirm option.
	 *  @param how If true auto confirm mode will be used.
	 */
	public void setAutoConfirm(boolean how)
	{
		super.setAutoConfirm(how);
	}
	
	/** 
	 *  Create an AcpClientRecord.
	 *  An AcpClientRecord is an AcpRecord with an AcpClientMetaData.
	 *  Meant to be used to prepare a record for write operation.
	 *  @param name Must be "in" or "out".
	 *  @return AcpClientRecord created.
	 */
	public AcpClientRecord createRecord(String name)
	{
		AcpClientRecord rec = null;
		
		// A null name fails both equals tests and ends in the NullPointerException below.
		if ("in".equals(name) || "out".equals(name))
		{
			rec = super.createRecord(name);
			
			// Each record receives md.clone(), not md itself.
			rec.setClientMetaData((AcpClientMetaData)md.clone());
		}
		else
		{
			if (name == null)
				throw new NullPointerException();
				
			throw new IllegalArgumentException(name);
		}
		
		return rec;
	}
	
	/** 
	 *  Create an AcpClientRecord representing an error.
	 *  @return AcpClientRecord created.
	 */
	public AcpClientRecord createErrorRecord()
	{
		return super.createErrorRecord();
	}
	
	/** 
	 *  Create an AcpClientRecord for an info; an error record is returned.
	 *  @return AcpClientRecord created.
	 */
	public AcpClientRecord createInfoRecord(int code, String info)
	{
		return super.createErrorRecord();
	}
	
	/** 
	 *  Create an AcpClientRecord representing a controle.
	 *  @return AcpClientRecord created.
	 */
	public AcpClientRecord createControlRecord(String ctrl)
	{
		return super.createControlRecord(ctrl);
	}
	
	/** 
	 *  Warnings are reported by read as exceptions.
	 *  @return always null.
	 */
	public ExecutionWarning getWarnings()
	{
		return null;
	}
	
	/** 
	 *  Does nothing; warnings are not kept. 
	 */
	public void clearWarnings()
	{
	}

	/** 
	 *  Set the readTimeout.
	 *  @param to A timeout in milliseconds.
	 */
	public void setReadTimeout(int to)
	{
		super.setReadTimeout(to);
	}

	/** 
	 *  Set the conversation timeout.
	 *  @param to A timeout in milliseconds.
	 */
	public void setClientReadTimeout(int to)
	{
		super.setClientReadTimeout(to);
	}
	
	/**
	 *  Return the state of the connection.
	 *  @return The connection state
	 */
	public int getState()
	{
		return super.getState();
	}

	////////////////////////////////////////////////////////////////////////////

	public String getErrorText(String code)
	{
		return (String)errorText.get(code);
	}
	
	/**
	 * Converts byte by byte through characterSet, so the output has the same length as the input.
	 */
	public byte[] toEBCDIC(byte[] val) throws UnsupportedEncodingException
	{
		byte[] buff = new byte[val.length];
		
		for (int i = 0; i < buff.length; i++)
			buff[i] = characterSet.toExternal(val[i]);
		
		return buff;
	}
	
	/**
	 * The String first becomes ISO-8859-1 bytes, where characters above 0xFF are replaced by '?'.
	 */
	public byte[] toEBCDIC(String val) throws UnsupportedEncodingException
	{
		byte[] ascii = getBytes(val);
		
		return toEBCDIC(ascii);
	}
	
	public String fromEBCDIC(byte[] val) throws UnsupportedEncodingException
	{
		return characterSet.fromExternal(val, 0, val.length);
	}
	
	/**
	 * ISO-8859-1 maps each byte to one char, so toString and getBytes round-trip every value from
	 * 0 to 255.
	 */
	public String toString(byte[] val) throws UnsupportedEncodingException
	{
		CharacterSet characterSet = this.characterSet;
		return new String(val, "ISO-8859-1");
	}
	
	public byte[] getBytes(String val) throws UnsupportedEncodingException
	{
		CharacterSet characterSet = this.characterSet;
		return val.getBytes("ISO-8859-1");
	}
}
