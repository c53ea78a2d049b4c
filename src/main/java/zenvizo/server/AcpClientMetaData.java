/*
 * Meta-data that sets a Java data description flag in its control field (8192 on, 0 off). It
 * clones itself by copying name and dataClass when they are not null and making a shallow copy of
 * the description list.
 */
package zenvizo.server;

import java.util.ArrayList;

import zenvizo.connector.AcpMetaData;

public class AcpClientMetaData extends AcpMetaData
{
    public void enableJavaDataDescription (boolean how)
    {
        if (!how)
            control = 0;
        else
            control = 8192; // Java data description flag
    }

    @Override
    public Object clone()
    {
        AcpClientMetaData md = new AcpClientMetaData();

        try
        {
            md.name = new String (name);
        }
        catch (NullPointerException npx)
        {
            ;
        }

        try
        {
            md.dataClass = new String (dataClass);
        }
        catch (NullPointerException npx)
        {
            ;
        }

        md.description = (ArrayList)description.clone();

        return md;
    }
}
