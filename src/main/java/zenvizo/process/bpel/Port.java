/*
 * Fills a port from its element: each attribute becomes a field, left null when absent, and
 * operation and config-property children become arrays. Both arrays stay null, not empty, when the
 * element has no such children, so callers of getOperation and getConfigProperty must allow for
 * null.
 */
package zenvizo.process.bpel;

import java.util.List;

import org.w3c.dom.Element;

import zenvizo.server.deploy.ConfigProperty;

/**
 * A port of a business process:
 * <pre>
 * &lt;port name="..." type="work|timer|java|jms|ejb|..." sub-type="..." uri="..." description="..."
 *       eis="..." gateway="ftp:name" receive="true"&gt;
 *   &lt;operation name="..." signature="method(type,...)" parameters-name="a,b"/&gt;
 *   &lt;config-property name="..." value="..."/&gt;
 * &lt;/port&gt;
 * </pre>
 */
public class Port
{
    String name;
    String type;
    String subType;
    String uri;
    String description;
    String eis;
    String gateway;
    boolean receive;
    Operation[] operation;
    ConfigProperty[] configProperty;

    void load(Element e)
    {
        name = Process.attribute(e, "name");
        type = Process.attribute(e, "type");
        subType = Process.attribute(e, "sub-type");
        uri = Process.attribute(e, "uri");
        description = Process.attribute(e, "description");
        eis = Process.attribute(e, "eis");
        gateway = Process.attribute(e, "gateway");
        // "TRUE" or "true" gives true; an absent attribute or any other value gives false.
        receive = "true".equalsIgnoreCase(Process.attribute(e, "receive"));

        List l = Process.children(e, "operation");
        // No operation element leaves the array null.
        if (l.size() > 0)
        {
            operation = new Operation[l.size()];
            for (int i = 0; i < operation.length; i++)
            {
                Element op = (Element) l.get(i);
                operation[i] = new Operation(Process.attribute(op, "name"), Process.attribute(op, "signature"),
                                             Process.attribute(op, "parameters-name"));
            }
        }

        l = Process.children(e, "config-property");
        if (l.size() > 0)
        {
            configProperty = new ConfigProperty[l.size()];
            for (int i = 0; i < configProperty.length; i++)
            {
                Element cp = (Element) l.get(i);
                configProperty[i] = new ConfigProperty();
                configProperty[i].setConfigPropertyName(Process.attribute(cp, "name"));
                String t = Process.attribute(cp, "type");
                // A config property without a type attribute gets java.lang.String as its type.
                configProperty[i].setConfigPropertyType(t == null ? "java.lang.String" : t);
                configProperty[i].setConfigPropertyValue(Process.attribute(cp, "value"));
            }
        }
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public String getSubType()
    {
        return subType;
    }

    public String getUri()
    {
        return uri;
    }

    public String getDescription()
    {
        return description;
    }

    public String getEis()
    {
        return eis;
    }

    // "kind:gateway name", null when the port has no gateway
    //
    public String getGateway()
    {
        return gateway;
    }

    // Inbound port
    //
    public boolean isReceive()
    {
        return receive;
    }

    public Operation[] getOperation()
    {
        return operation;
    }

    public ConfigProperty[] getConfigProperty()
    {
        return configProperty;
    }
}
