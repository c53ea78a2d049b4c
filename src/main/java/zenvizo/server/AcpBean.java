/*
 * Reads call arguments from the ACP exchange and writes call results back to it for a bean. Input
 * and output meta-data are cached per operation name in the execution context's runtime server
 * object. readParameters describes the input record from the method's parameter types the first
 * time a name is seen. writeResult builds the output meta-data from the first result it meets and
 * reuses the cached copy after that. Both methods need the acp field set before they are called;
 * run implementations call readParameters before executing and writeResult afterwards.
 */
package zenvizo.server;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

import zenvizo.connector.AcpDelegate;

public abstract class AcpBean extends AcpContainer
{
    /**
     * Keeps reading records until a data record (type 1 or 11) arrives, so records of other types
     * sent first are read and dropped. Returns the data record's values as an array, or null when
     * the method takes no parameters or the record holds no values.
     */
    Object[] readParameters (Method m, String name) throws Exception
    {
        AcpClientRecord in = null;
        int type;

        // Loop to get input until a data record type (1 or 11) is encountered
        do
        {
            in = new AcpClientRecord();

            // If a method to execute is received
            if (m != null)
            {
                // Exit if no parameter is expected
                Class[] ptypes = m.getParameterTypes();

                // A parameterless method reads only the call context and no data record.
                if (ptypes.length == 0)
                {
                    acp.readContext();
                    return null;
                }

                in.setRecordName (name);

                // Get meta-data in operation meta-data repository
                AcpClientMetaData mdin = acp.getExecutionContext().rtServerObject.getMetaIn (name);

                // None found, must be created
                if (mdin == null)
                {
                    // Get a basic copy (without names) of operation meta-data
                    mdin = new AcpClientMetaData();
                    // Meta-data built here holds only the parameter types, without names, and is
                    // cached so later calls of the same operation reuse it.
                    AcpDelegate.fill (mdin, ptypes);
                    acp.getExecutionContext().rtServerObject.putMetaIn (name, mdin);
                }

               // Attach meta-data to input record
               in.setClientMetaData (mdin);
            }
            // With m null, the record is read with no meta-data attached.
            acp.read (in);
            type = in.getType();
        }
        while (type != 1 && type != 11);

        int size = in.size();

        // Return null if there are no arguments (or no-defined arguments)
        if (size == 0)
            return null;

        return in.toArray();
    }

    /**
     * A non-empty Collection result is written as one record per element, unless the context asks
     * for a Java description. When its first element is itself a collection, every element is
     * flattened one level, so [[a,b],[c]] gives three records: a, b and c. Any other result,
     * including null or an empty collection, goes out as a single record.
     */
    void writeResult (Object res, Method method, String name) throws Exception
    {
        // Check if return is a collection
        Iterator iterator = null;
        Object firstItem = null;
        boolean filled = false;

        AcpClientMetaData mdout = acp.getExecutionContext().rtServerObject.getMetaOut (name);

        if (!acp.getExecutionContext().javaDescription && res instanceof Collection)
        {
            iterator = ((Collection<?>)res).iterator();

            if (iterator.hasNext())
            {
                // Get first object (in order to create meta-data)
                firstItem = iterator.next();
            }
            else // if collection is empty
                iterator = null;// no iterator written
        }

        // First Result (these data are put in meta container access)
        if (mdout == null)
        {
            // Output meta-data comes from the first inner element, the first element or the result
            // itself, or from the declared return type when the result is null. An Exception in
            // that position leaves it unfilled and uncached, so the next call tries again.
            mdout = new AcpClientMetaData();

            if (res != null)
            {
                if (firstItem != null)
                {
                    if (firstItem instanceof Collection)
                    {
                        Iterator fi = ((Collection<?>)firstItem).iterator();

                        if (fi.hasNext())
                        {
                            Object ff = fi.next();

                            if (!(ff instanceof Exception))
                            {
                                AcpDelegate.fill (mdout, ff);
                                filled = true;
                            }
                        }
                        else
                        {
                            // An empty first inner collection makes the output description come
                            // from that empty collection itself.
                            if (!(firstItem instanceof Exception))
                            {
                                AcpDelegate.fill (mdout, firstItem);
                                filled = true;
                            }
                        }
                    }
                    else if (!(firstItem instanceof Exception))
                    {
                        AcpDelegate.fill (mdout, firstItem);
                        filled = true;
                    }
                }
                else
                {
                    AcpDelegate.fill (mdout, res);
                    filled = true;
                }
            }
            else
            {
                // Use method return type
                Class[] rt = new Class[1];
                rt[0] = method.getReturnType();
                AcpDelegate.fill (mdout, rt);
                filled = true;
            }

            if (filled)
            {
                // Before caching, the description is wrapped as entry 0 of a container meta-data
                // named after the operation.
                AcpClientMetaData container = new AcpClientMetaData();
                container.setAcpDataDescription (0,  name, mdout);
                acp.getExecutionContext().rtServerObject.putMetaOut (name, container);
            }
        }

        AcpClientRecord out = null;

        if (iterator != null)
        {
            // Write first object (already got)
            if (firstItem instanceof Collection)
            {
                Iterator fi = ((Collection<?>)firstItem).iterator();
                int i = 0;

                // An Exception found among the elements is thrown at that point, after the records
                // for the earlier elements have already been written.
                while (fi.hasNext())
                {
                    Object val = fi.next();

                    // Check for exception
                    if (val instanceof Exception)
                        throw (Exception)val;

                    out = acp.createRecord (name);
                    out.add (val);
                    acp.write (out);
                    i++;
                }
            }
            else
            {
                // Check for exception
                if (firstItem instanceof Exception)
                    throw (Exception)firstItem;

                out = acp.createRecord (name);
                out.add (firstItem);
                acp.write (out);
            }

            while (iterator.hasNext())
            {
                // This test uses the first element's type, so each later element is cast to
                // Collection whenever the first one was a collection.
                if (firstItem instanceof Collection)
                {
                    Object item = iterator.next();
                    Iterator fi = ((Collection<?>)item).iterator();
                    int i = 0;
                    while (fi.hasNext())
                    {
                        Object val = fi.next();

                        // Check for exception
                        if (val instanceof Exception)
                            throw (Exception)val;

                        out = acp.createRecord (name);
                        out.add (val);
                        acp.write (out);
                        i++;
                    }
                }
                else
                {
                    Object val = iterator.next();

                    // Check for exception
                    if (val instanceof Exception)
                        throw (Exception)val;

                    out = acp.createRecord (name);
                    out.add (val);
                    acp.write (out);
                }
            }
        }
        else
        {
            out = acp.createRecord (name);
            out.add (res);
            acp.write (out);
        }
    }
}
