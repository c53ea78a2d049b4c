/*
 * Holds a SOAP message's content description, MIME headers and attachments in a form that can be
 * serialized, keeping each attachment as a SerAttachmentPart with its data handler and MIME
 * headers. Attachments enter through the copy constructor or addAttachmentPart and are converted
 * with toSerial. Each time they are read, fromSerial rebuilds them as new Axis AttachmentPart
 * objects, so a part handed out is a copy and edits to it never reach the stored list. Headers are
 * kept as a name-to-value map and rebuilt as MimeHeaders on each getMimeHeaders call.
 */
package zenvizo.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.axis.attachments.AttachmentPart;

/**
 * 
 * <p>Title: SerSOAPMessage</p>
 * <p>Description: shall store a SOAP message in a serializable form.</p>
 * 
 */

public class SerSOAPMessage extends javax.xml.soap.SOAPMessage implements Serializable {

    static final long serialVersionUID = 1482538324739418321L;
    
    String contentDescription;
    /**
     * Serialized parts of every attachment the message currently holds, in insertion order.
     */
    List attachments = new ArrayList();
    /**
     * Only parts added through addAttachmentPart; the same objects also sit in attachments, while
     * parts copied in by the constructor never appear here.
     */
    List addAttachments = new ArrayList();
    /**
     * Set by removeAllAttachments and never cleared in this class.
     */
    boolean attachmentsRemoved;
    /**
     * One value per header name, so a repeated header keeps the last value put, e.g. Content-Type
     * a then b leaves only b.
     */
    Map mimeHeaders = new HashMap();

    public SerSOAPMessage() {
    }
    
    /**
     * Each attachment of sm must be an Axis AttachmentPart or the cast throws ClassCastException,
     * and a failing data handler read surfaces as IllegalArgumentException from toSerial.
     */
    public SerSOAPMessage(SOAPMessage sm) {
        
        setContentDescription(sm.getContentDescription());
        setMimeHeaders(sm.getMimeHeaders());
        
        Iterator ait = sm.getAttachments();
        while (ait.hasNext()) {
            AttachmentPart ap = (AttachmentPart) ait.next();
            Object sap = toSerial(ap);
            attachments.add(sap);
        }
    }

    public void setContentDescription(String description) {
        contentDescription = description;
    }
    
    public String getContentDescription() {
        return contentDescription;
    }
    
    public SOAPPart getSOAPPart() {
        return null;
    }

    public void removeAllAttachments() {
        attachments.clear();
        attachmentsRemoved = true;
    }
    
    boolean getAttachmentsRemoved() {
        return attachmentsRemoved;
    }
    
    public int countAttachments() {
        return attachments.size();
    }

    /**
     * Converts every stored part anew, so the returned iterator runs over fresh objects and its
     * remove cannot touch the stored list.
     */
    public Iterator getAttachments() {
        List attlist = new ArrayList();
        Iterator it = attachments.iterator();
        while (it.hasNext()) {
            SerAttachmentPart sap = (SerAttachmentPart) it.next();
            attlist.add(fromSerial(sap));
        }
        return attlist.iterator();
    }

    public javax.xml.soap.AttachmentPart getAttachment(SOAPElement element) throws SOAPException {
        return null;
    }

    public Iterator getSerAttachments() {
        return attachments.iterator();
    }

    /**
     * A stored part is removed when any one of its MIME headers equals any header in headers; the
     * first match ends the header scan and removes the part through the list iterator.
     */
    public void removeAttachments(MimeHeaders headers) {
        
        Iterator it = attachments.iterator();
        while (it.hasNext()) {
            javax.xml.soap.AttachmentPart ap = fromSerial((SerAttachmentPart) it.next());
            boolean ok = false;
            
            Iterator amit = ap.getAllMimeHeaders();
            while (amit.hasNext()) {
                MimeHeader amh = (MimeHeader) amit.next();
                Iterator mit = headers.getAllHeaders();
                while (mit.hasNext()) {
                    MimeHeader mh = (MimeHeader) mit.next();
                    if (amh.equals(mh)) {
                        ok = true;
                        break;
                    }
                }
                if (ok) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Same matching rule as removeAttachments, applied to copies from getAttachments; matches are
     * collected into a new list and the message itself stays unchanged.
     */
    public Iterator getAttachments(MimeHeaders headers) {
        List mimeatt = new ArrayList();
        
        Iterator it = getAttachments();
        while (it.hasNext()) {
            boolean ok = false;
            javax.xml.soap.AttachmentPart ap = (javax.xml.soap.AttachmentPart) it.next();
            
            Iterator amit = ap.getAllMimeHeaders();
            while (amit.hasNext()) {
                MimeHeader amh = (MimeHeader) amit.next();
                Iterator mit = headers.getAllHeaders();
                while (mit.hasNext()) {
                    MimeHeader mh = (MimeHeader) mit.next();
                    if (amh.equals(mh)) {
                        ok = true;
                        break;
                    }
                }
                if (ok) {
                    break;
                }
            }
            if (ok) {
                mimeatt.add(ap);
            }
        }
        return mimeatt.iterator();
    }

    /**
     * Rebuilds only parts added through addAttachmentPart, leaving out those copied in by the
     * constructor.
     */
    Iterator getAddedAttachments() {
        List attlist = new ArrayList();
        Iterator it = addAttachments.iterator();
        while (it.hasNext()) {
            SerAttachmentPart sap = (SerAttachmentPart) it.next();
            attlist.add(fromSerial(sap));
        }
        return attlist.iterator();
    }

    /**
     * One serialized object goes into both lists, so the part counts both as present and as added.
     */
    public void addAttachmentPart(javax.xml.soap.AttachmentPart ap) {
        Object sap = toSerial(ap);
        attachments.add(sap);
        addAttachments.add(sap);
    }

    public javax.xml.soap.AttachmentPart createAttachmentPart() {
        return new AttachmentPart();
    }

    public javax.xml.soap.AttachmentPart createAttachmentPart(DataHandler dataHandler) {
        javax.xml.soap.AttachmentPart ap = createAttachmentPart();
        ap.setDataHandler(dataHandler);
        return ap;
    }

    public javax.xml.soap.AttachmentPart createAttachmentPart(Object content, String contentType) {
        javax.xml.soap.AttachmentPart ap = createAttachmentPart();
        ap.setContent(content, contentType);
        return ap;
    }

    /**
     * Each header is put under its name, replacing an earlier value for the same name.
     */
    void setMimeHeaders(MimeHeaders mhds) {
        Iterator imh = mhds.getAllHeaders();
        while (imh.hasNext()) {
            MimeHeader mh = (MimeHeader) imh.next();
            mimeHeaders.put(mh.getName(), mh.getValue());
        }
    }
    
    /**
     * Order follows the HashMap, so it may differ from the order the headers were given in.
     */
    public MimeHeaders getMimeHeaders() {
        MimeHeaders mh = new MimeHeaders();
        Iterator it = mimeHeaders.keySet().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            mh.addHeader(name, (String) mimeHeaders.get(name));
        }
        return mh;
    }

    public void saveChanges() throws SOAPException {
    }

    public boolean saveRequired() {
        return false;
    }

    public void writeTo(OutputStream out) throws SOAPException, IOException {
    }
    
    /**
     * Any exception from getDataHandler becomes the cause of an unchecked
     * IllegalArgumentException, so addAttachmentPart and the constructor declare nothing.
     */
    SerAttachmentPart toSerial(javax.xml.soap.AttachmentPart ap) {
        SerAttachmentPart sap = new SerAttachmentPart();
        try {
            sap.setDataHandler(ap.getDataHandler());
        }catch (Exception sox){
            IllegalArgumentException ex = new IllegalArgumentException();
            ex.initCause(sox);
            throw ex;
        }
        sap.setMimeHeaders(ap.getAllMimeHeaders());
        return sap;
    }

    public javax.xml.soap.AttachmentPart fromSerial(SerAttachmentPart sap) {
        javax.xml.soap.AttachmentPart ap = createAttachmentPart();
        ap.setDataHandler(sap.getDataHandler());
        
        Iterator it = sap.getMimeHeaders();
        while (it.hasNext()) {
            MimeHeader mh = (MimeHeader) it.next();
            ap.addMimeHeader(mh.getName(), mh.getValue());
        }
        return ap;
    }
}
