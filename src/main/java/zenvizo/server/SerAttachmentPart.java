/*
 * Serializable snapshot of a SOAP attachment part: MIME headers plus a data handler, rebuilt on
 * demand. File and Axis managed-memory sources are kept by name. Other content is kept as a String
 * or as bytes.
 */
package zenvizo.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.xml.soap.MimeHeader;

import org.apache.axis.attachments.ManagedMemoryDataSource;

public class SerAttachmentPart implements Serializable {
	/**
	 * Fixed UID keeps serialized forms readable across builds of this class.
	 */
	static final long serialVersionUID = -8201761751681747632L; 

    /**
     * Header name to value. A repeated name keeps only its last value.
     */
    Map mimeHeaders;
    String dataHandlerName;
    String dataHandlerType;
    String stringHandlerContent;
    byte[] byteHandlerContent;

    public SerAttachmentPart() {
    	mimeHeaders = new HashMap();
    }
    
	/**
	 * Adds to existing headers without clearing them.
	 */
	public void setMimeHeaders(Iterator headers) {
        while(headers.hasNext()) {
        	MimeHeader mh = (MimeHeader)headers.next();
        	mimeHeaders.put(mh.getName(), mh.getValue());
        }
	}
	/**
	 * Header order follows HashMap iteration, not insertion order.
	 */
	public Iterator getMimeHeaders() {
		List mh = new ArrayList();
		for(Iterator it = mimeHeaders.keySet().iterator(); it.hasNext(); ) {
			String name = (String)it.next();
			mh.add(new MimeHeader(name, (String)mimeHeaders.get(name)));
		}
		return mh.iterator();
	}

	/**
	 * File and Axis managed-memory sources keep only a path or name. Other content is kept as a
	 * String, or otherwise as bytes (read from the handler's stream when not already a byte[]).
	 */
	public void setDataHandler(DataHandler dh) throws IOException {
    	dataHandlerName = dh.getName();
        dataHandlerType = dh.getContentType();

        DataSource ds = dh.getDataSource();
        if(ds != null && ds instanceof FileDataSource) dataHandlerName =  ((FileDataSource)ds).getFile().getPath();
        else {
        	Object content = dh.getContent();
        	if( ds instanceof ManagedMemoryDataSource) dataHandlerName = ((ManagedMemoryDataSource)ds).getName();
        	else {
		        if(content instanceof FileDataSource) dataHandlerName = ((FileDataSource)content).getFile().getPath();
		        else if(content instanceof String) stringHandlerContent = (String)content;
		        else if(content == null || content instanceof byte[]) byteHandlerContent = (byte[])content;
		        else byteHandlerContent = readBytes(dh);
        	}
        }
	}

	private static byte[] readBytes(DataHandler dh) throws IOException {
		// try-with-resources closes the stream even when the read fails.
		try(InputStream in = dh.getInputStream()) {
			return in.readAllBytes();
		}
	}
	
	/**
	 * String content wins over bytes. With neither present, dataHandlerName is opened as a file
	 * path, including for names saved from managed-memory sources.
	 */
	public DataHandler getDataHandler() {
		if(stringHandlerContent != null) return new DataHandler(stringHandlerContent, dataHandlerType);
		if(byteHandlerContent != null) return new DataHandler(byteHandlerContent, dataHandlerType);
		return new DataHandler(new FileDataSource(dataHandlerName));
	}

	public String toString() {
		return super.toString() + ":" + dataHandlerName + ":" + dataHandlerType;
	}
	
}
