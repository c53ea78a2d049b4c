package zenvizo.server.resource;

import zenvizo.util.ClassVersion;

import org.apache.axis.message.SOAPHeaderElement;

/**
 * Axis stub methods exposed by the port proxies.
 *
 * 14/05/2008: setHeader(String,String,Object) was added for first level SOAP headers.
 *
 */
@ClassVersion(date="14/05/2008",
              reason="setHeader(String,String,Object) was added for first level SOAP headers.")
public interface AxisStub {
    /**
     * AxisPortProxy looks up each method here on the target by name and by these exact parameter
     * types, so a change here needs a matching branch there.
     */
    void addAttachment(Object data);
    Object[] getAttachments();
    void setUsername(String name);
    void setPassword(String passwd);
    void setTimeout(int timeout);
    void setHeader(SOAPHeaderElement header);
    void setHeader(String namespace, String localPart, Object header);
    String toString();
}
