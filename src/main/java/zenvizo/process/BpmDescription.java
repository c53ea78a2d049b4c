package zenvizo.process;

import java.io.Serializable;

/**
 * Description of a process operation that clients can start: the JNDI name of the process bean,
 * the operation signature, its arguments and the XML schema of its parameters.
 */
public class BpmDescription implements Serializable
{
    String jndiName;
    String signature;
    String xsd;
    BpmArgument[] arguments;

    public BpmDescription()
    {
    }

    public String getJndiName()
    {
        return jndiName;
    }

    public void setJndiName(String val)
    {
        jndiName = val;
    }

    public String getSignature()
    {
        return signature;
    }

    public void setSignature(String val)
    {
        signature = val;
    }

    public void setXsd(String val)
    {
        xsd = val;
    }

    public BpmArgument[] getArguments()
    {
        return arguments;
    }

    public void setArguments(BpmArgument[] val)
    {
        arguments = val;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(String.valueOf(jndiName));
        sb.append(" : ").append(signature);
        for (int i = 0; arguments != null && i < arguments.length; i++)
            sb.append(i == 0 ? " [" : ", ").append(arguments[i]);
        if (arguments != null && arguments.length > 0)
            sb.append(']');
        return sb.toString();
    }
}
