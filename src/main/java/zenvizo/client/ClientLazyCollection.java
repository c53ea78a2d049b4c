package zenvizo.client;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Collection handed to a client by value for a lazy finder. It holds the
 * first page and asks the server side source for further pages as the
 * client walks it. Pages already read are kept, so the collection can be
 * walked again.
 */
public class ClientLazyCollection extends AbstractCollection implements Serializable
{
    RemoteLazyIterator source;
    ArrayList items;
    boolean exhausted;

    /**
     *
     * @param source the exported server side source
     * @param firstPage the first page of results
     */
    public ClientLazyCollection(RemoteLazyIterator source, ArrayList firstPage)
    {
        this.source = source;
        items = new ArrayList();
        if (firstPage != null)
        {
            items.addAll(firstPage);
        }
        exhausted = source == null;
    }

    /**
     * Reads the next page from the source.
     *
     * @return false when the source has no more data
     */
    synchronized boolean fetch()
    {
        if (exhausted)
        {
            return false;
        }
        Object page;
        try
        {
            page = source.lazyGetNext();
        }
        catch (RemoteException x)
        {
            exhausted = true;
            source = null;
            IllegalStateException ise = new IllegalStateException(x.toString());
            ise.initCause(x);
            throw ise;
        }
        if (page == null)
        {
            exhausted = true;
            source = null;
            return false;
        }
        items.addAll((Collection) page);
        return true;
    }

    public Iterator iterator()
    {
        return new Iterator()
        {
            int index;

            public boolean hasNext()
            {
                while (index >= items.size())
                {
                    if (!fetch())
                    {
                        return false;
                    }
                }
                return true;
            }

            public Object next()
            {
                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }
                return items.get(index++);
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Reads every remaining page.
     */
    public int size()
    {
        while (fetch())
        {
        }
        return items.size();
    }
}
