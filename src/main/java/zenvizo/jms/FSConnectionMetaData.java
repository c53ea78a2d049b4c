/*
 * Fixed answers about the provider: JMS 1.1, provider version 1.0, and an empty list of supported
 * JMSX properties.
 */
package zenvizo.jms;

import java.util.Collections;
import java.util.Enumeration;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

/**
 * What a file broker connection offers: JMS 1.1, no JMSX properties.
 */
public class FSConnectionMetaData implements ConnectionMetaData {

    public String getJMSVersion() throws JMSException {
        return "1.1";
    }

    public int getJMSMajorVersion() throws JMSException {
        return 1;
    }

    public int getJMSMinorVersion() throws JMSException {
        return 1;
    }

    public String getJMSProviderName() throws JMSException {
        return "JeeFS";
    }

    public String getProviderVersion() throws JMSException {
        return "1.0";
    }

    public int getProviderMajorVersion() throws JMSException {
        return 1;
    }

    public int getProviderMinorVersion() throws JMSException {
        return 0;
    }

    /**
     * No JMSX properties are supported, so the enumeration is empty rather than null.
     */
    public Enumeration getJMSXPropertyNames() throws JMSException {
        return Collections.emptyEnumeration();
    }
}
