/*
 * Immutable values of an operation element, built by Port.load from its name, signature and
 * parameters-name attributes, each null when the attribute is absent.
 */
package zenvizo.process.bpel;

/**
 * An operation of a port.
 */
public class Operation
{
    String name;
    String signature;
    String parametersName;

    Operation(String name, String signature, String parametersName)
    {
        this.name = name;
        this.signature = signature;
        this.parametersName = parametersName;
    }

    public String getName()
    {
        return name;
    }

    // "method(type,...)"
    //
    public String getSignature()
    {
        return signature;
    }

    // Parameter names, comma separated
    //
    public String getParametersName()
    {
        return parametersName;
    }
}
