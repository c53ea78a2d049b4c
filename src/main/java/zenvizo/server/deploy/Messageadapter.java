/*
 * Holds a resource adapter's list of message listeners. clone returns a new array of the same
 * length and order, with each entry cloned, while a null list stays null on the copy.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class Messageadapter
    implements Serializable, Cloneable
{
    static final long serialVersionUID = 3044852264446748934L;
    
    Messagelistener[] messagelistener;

    public void setMessagelistener (Messagelistener[] ml)
    {
        messagelistener = ml;     
    }
    
    public Messagelistener[] getMessagelistener ()
    {
        return messagelistener;
    }
    
    /** 
     * Clone a Messageadapter object
     */
    @Override
    public Object clone ()
    {
        Messageadapter ma = new Messageadapter ();
        
        if (messagelistener != null)
        {
            Messagelistener[] ml = new Messagelistener[messagelistener.length];
            for (int i=0; i< messagelistener.length; i++)
                ml[i] = (Messagelistener)messagelistener[i].clone();
            ma.setMessagelistener(ml);
        }
        
        return ma;
    }

}
