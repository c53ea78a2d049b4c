package zenvizo.server.system.deploy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;

import javax.resource.cci.Interaction;

import zenvizo.client.AcpEJBObject;
import zenvizo.client.AcpHomeHandle;
import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpRecordFactory;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.license.LicenseServerConfig;
import zenvizo.scheduler.QuartzServerConfig;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.Resources;

/**
 * Client stub for Deployment. Each business method sends its own name, its declared parameter
 * types and its argument values through the inherited execute call against getUrl(), then casts
 * the answer to the declared return type. All methods share one exception rule.
 * IllegalStateException, IllegalArgumentException, FileNotFoundException, RemoteException and
 * IOException are rethrown unchanged, but only where that method declares them. Any other
 * exception, including a failed cast of the answer, becomes the cause of a RemoteException with an
 * empty message.
 */
public class DeploymentAcpStub extends AcpEJBObject implements Deployment
{
    public DeploymentAcpStub(String serverUrl, AcpHomeHandle homeHandle)
    {
        super(serverUrl, homeHandle);
    }

    /**
     * This form installs an existing connection, interaction and record factory into inherited
     * fields after the superclass is set up. The two-argument form above does not touch them.
     */
    public DeploymentAcpStub(String serverUrl, AcpHomeHandle homeHandle, AcpConnection connect, Interaction interact, AcpRecordFactory rfact)
    {
        super(serverUrl,homeHandle);
        this.connection = connect;
        this.interact = interact;
        this.rfact = rfact;
    }

    
	/**
	 * BusinessMethod: getResources
	 * @param -- void
	 * @return -- Resources
	 */
	public Resources getResources()
		throws IllegalArgumentException, RemoteException, IOException
	{
        // The try either assigns ret or the catch throws, so this initial null is never returned
        // as a default. A null result comes only from a null remote answer, which the cast passes
        // through.
        Resources ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (Resources) this.execute(this.getUrl(),"getResources",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            // RemoteException extends IOException, so it is tested before the IOException branch.
            // Both branches rethrow the same object, so this split only narrows the static type
            // used for the throw.
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            // Past this branch the exception is neither declared nor an IOException, for example a
            // ClassCastException from the cast above. It is then wrapped with an empty message and
            // kept as the cause.
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: write
	 * @param dataArray -- byte[]
	 * @param offset -- int
	 * @param length -- int
	 * @return -- void
	 */
	public void write(byte[] dataArray,int offset,int length)
		throws IllegalStateException, RemoteException, IOException
	{

        // write does not declare IllegalArgumentException, so one raised by execute is wrapped in
        // a RemoteException rather than rethrown. Only IllegalStateException, RemoteException and
        // IOException pass through unchanged. dataArray is sent whole, and offset and length are
        // not checked against its length here.
        try
        {
            Class[] aClass = new Class[3];
            Object[] args = new Object[3];

            aClass[0] = byte[].class;
            args[0] = dataArray;
            // Integer.TYPE (int.class), not Integer.class, is recorded as the type of offset and
            // length. The signature sent is therefore write(byte[], int, int). The values are
            // boxed only so they fit the Object array.
            aClass[1] = Integer.TYPE;
            args[1] = new Integer(offset);
            aClass[2] = Integer.TYPE;
            args[2] = new Integer(length);

            //Execute with EJBObject reflection method and arguments
            this.execute(this.getUrl(),"write",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }
	}


	/**
	 * BusinessMethod: getPrincipals
	 * @param -- void
	 * @return -- Principals
	 */
	public Principals getPrincipals()
		throws IllegalArgumentException, RemoteException, IOException
	{
        Principals ret = null;

        // The no-argument overload passes null for both the type and the value arrays. The same
        // name with a String type array below selects the other getPrincipals.
        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (Principals) this.execute(this.getUrl(),"getPrincipals",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: getPrincipals
	 * @param passWord -- String
	 * @return -- Principals
	 */
	public Principals getPrincipals(String passWord)
		throws IllegalArgumentException, RemoteException, IOException
	{
        Principals ret = null;

        try
        {
            // The single String type entry separates this call from the no-argument getPrincipals
            // of the same name. The password is placed in the array as given, null included.
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = String.class;
            args[0] = passWord;

            //Execute with EJBObject reflection method and arguments
            ret = (Principals) this.execute(this.getUrl(),"getPrincipals",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: read
	 * @param -- void
	 * @return -- byte[]
	 */
	public byte[] read()
		throws IllegalStateException, RemoteException, IOException
	{
        // Never returned as a default, because the try either assigns ret or the catch throws.
        byte[] ret = null;

        // The answer must be a byte array or null; anything else becomes a RemoteException
        // wrapping the ClassCastException. IllegalArgumentException is not declared for read, so
        // one raised by execute is wrapped too.
        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (byte[]) this.execute(this.getUrl(),"read",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: available
	 * @param -- void
	 * @return -- int
	 */
	public int available()
		throws IllegalStateException, RemoteException, IOException
	{
        // Never returned. Every normal exit takes the narrowed remote answer.
        int ret = 0;

        // The remote side answers with a Long, which intValue narrows to int. A count above
        // Integer.MAX_VALUE wraps; for example, 3000000000 becomes -1294967296. A null answer
        // throws NullPointerException inside the try, so the caller sees a RemoteException
        // wrapping it rather than a default of 0.
        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = ((Long) this.execute(this.getUrl(),"available",null,null)).intValue();
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: command
	 * @param response -- Object
	 * @param passWord -- String
	 * @return -- Object
	 */
	public Object command(Object response,String passWord)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
        Object ret = null;

        try
        {
            // Object.class is recorded as the type of response whatever its runtime class, so the
            // signature sent stays command(Object, String) even for null. The answer is returned
            // without a cast, so any type passes through. This is the only path here that cannot
            // fail on the return cast.
            Class[] aClass = new Class[2];
            Object[] args = new Object[2];

            aClass[0] = Object.class;
            args[0] = response;
            aClass[1] = String.class;
            args[1] = passWord;

            //Execute with EJBObject reflection method and arguments
            ret = this.execute(this.getUrl(),"command",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: beginTransaction
	 * @param -- void
	 * @return -- String
	 */
	public String beginTransaction()
		throws IllegalArgumentException, RemoteException
	{
        String ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (String) this.execute(this.getUrl(),"beginTransaction",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            // beginTransaction declares no IOException. An IOException that is not a
            // RemoteException therefore falls through to the wrapping RemoteException below
            // instead of being rethrown as itself.
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: endTransaction
	 * @param transactionObject -- String
	 * @param result -- String
	 * @return -- Map
	 */
	public Map endTransaction(String transactionObject,String result)
		throws IllegalArgumentException, RemoteException
	{
        Map ret = null;

        try
        {
            // Both arguments go out typed as String, transaction object first. The answer is cast
            // to a raw Map, so a non-Map answer surfaces as a RemoteException wrapping the
            // ClassCastException.
            Class[] aClass = new Class[2];
            Object[] args = new Object[2];

            aClass[0] = String.class;
            args[0] = transactionObject;
            aClass[1] = String.class;
            args[1] = result;

            //Execute with EJBObject reflection method and arguments
            ret = (Map) this.execute(this.getUrl(),"endTransaction",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            // As in beginTransaction, no IOException is declared here. Any IOException other than
            // a RemoteException is wrapped below.
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: startCommand
	 * @param file -- DeployedObject
	 * @param passWord -- String
	 * @return -- void
	 */
	public void startCommand(DeployedObject file,String passWord)
		throws IllegalArgumentException, FileNotFoundException, RemoteException, IOException
	{

        try
        {
            // The DeployedObject type is fixed at its declared class, so a subclass instance still
            // goes out under startCommand(DeployedObject, String). This is the only method here
            // that also rethrows FileNotFoundException unchanged.
            Class[] aClass = new Class[2];
            Object[] args = new Object[2];

            aClass[0] = DeployedObject.class;
            args[0] = file;
            aClass[1] = String.class;
            args[1] = passWord;

            //Execute with EJBObject reflection method and arguments
            this.execute(this.getUrl(),"startCommand",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            // FileNotFoundException is a subclass of IOException and is tested first so it leaves
            // under its own declared type. The IOException branch would throw the same object, so
            // the order changes only which cast is taken.
            if(ex instanceof FileNotFoundException)
            {
                throw (FileNotFoundException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }
	}


	/**
	 * BusinessMethod: endCommand
	 * @param passWord -- String
	 * @return -- void
	 */
	public void endCommand(String passWord)
		throws IllegalArgumentException, RemoteException, IOException
	{

        // The password is the only argument. Whatever execute answers is discarded, since
        // endCommand returns nothing.
        try
        {
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = String.class;
            args[0] = passWord;

            //Execute with EJBObject reflection method and arguments
            this.execute(this.getUrl(),"endCommand",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }
	}


	/**
	 * BusinessMethod: checkApplication
	 * @param -- void
	 * @return -- String[]
	 */
	public String[] checkApplication()
		throws IllegalArgumentException, RemoteException, IOException
	{
        // The String array answer is returned as received, empty or null included. The other
        // *AsString getters behave the same way.
        String[] ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (String[]) this.execute(this.getUrl(),"checkApplication",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: getZenvizoServer
	 * @param -- void
	 * @return -- ZenvizoServer
	 */
	public ZenvizoServer getZenvizoServer()
		throws IllegalArgumentException, RemoteException, IOException
	{
        // A null remote answer is returned as null; only a non-ZenvizoServer answer fails the cast.
        ZenvizoServer ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (ZenvizoServer) this.execute(this.getUrl(),"getZenvizoServer",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: setZenvizoServer
	 * @param config -- ZenvizoServer
	 * @return -- long
	 */
	public long setZenvizoServer(ZenvizoServer config)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
        // Never returned. A normal exit always carries the unboxed Long from the answer.
        long ret = 0;

        try
        {
            // The answer is cast to Long and auto-unboxed into the long result. A null answer
            // raises NullPointerException and a non-Long answer raises ClassCastException. Both
            // reach the caller wrapped in a RemoteException. The same holds for every setter below
            // that returns long.
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = ZenvizoServer.class;
            args[0] = config;

            //Execute with EJBObject reflection method and arguments
            ret = (Long) this.execute(this.getUrl(),"setZenvizoServer",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: getZenvizoServerAsString
	 * @param -- void
	 * @return -- String[]
	 */
	public String[] getZenvizoServerAsString()
		throws IllegalArgumentException, RemoteException, IOException
	{
        String[] ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (String[]) this.execute(this.getUrl(),"getZenvizoServerAsString",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: setZenvizoServerAsString
	 * @param config -- String[]
	 * @return -- long
	 */
	public long setZenvizoServerAsString(String[] config)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
        long ret = 0;

        try
        {
            // String[].class is recorded as the parameter type, so this call is kept apart from
            // setZenvizoServer(ZenvizoServer). The array is sent as given, whether empty or null.
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = String[].class;
            args[0] = config;

            //Execute with EJBObject reflection method and arguments
            ret = (Long) this.execute(this.getUrl(),"setZenvizoServerAsString",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: setPrincipals
	 * @param config -- Principals
	 * @return -- long
	 */
	public long setPrincipals(Principals config)
		throws IllegalArgumentException, RemoteException, IOException
	{
        long ret = 0;

        try
        {
            // This overload returns long and declares no IllegalStateException, so one raised
            // remotely is wrapped in a RemoteException. The two-argument overload below rethrows
            // it unchanged.
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = Principals.class;
            args[0] = config;

            //Execute with EJBObject reflection method and arguments
            ret = (Long) this.execute(this.getUrl(),"setPrincipals",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: setPrincipals
	 * @param oldPassWord -- String
	 * @param config -- Principals
	 * @return -- String
	 */
	public String setPrincipals(String oldPassWord,Principals config)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
        String ret = null;

        try
        {
            // The types String then Principals select this overload. It answers with a String
            // rather than the long returned by setPrincipals(Principals).
            Class[] aClass = new Class[2];
            Object[] args = new Object[2];

            aClass[0] = String.class;
            args[0] = oldPassWord;
            aClass[1] = Principals.class;
            args[1] = config;

            //Execute with EJBObject reflection method and arguments
            ret = (String) this.execute(this.getUrl(),"setPrincipals",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: getPrincipalsAsString
	 * @param -- void
	 * @return -- String[]
	 */
	public String[] getPrincipalsAsString()
		throws IllegalArgumentException, RemoteException, IOException
	{
        // No arrays are passed, which keeps this apart from the password overload below.
        String[] ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (String[]) this.execute(this.getUrl(),"getPrincipalsAsString",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: getPrincipalsAsString
	 * @param passWord -- String
	 * @return -- String[]
	 */
	public String[] getPrincipalsAsString(String passWord)
		throws IllegalArgumentException, RemoteException, IOException
	{
        String[] ret = null;

        try
        {
            // The single String type selects the password overload of getPrincipalsAsString,
            // mirroring getPrincipals(String).
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = String.class;
            args[0] = passWord;

            //Execute with EJBObject reflection method and arguments
            ret = (String[]) this.execute(this.getUrl(),"getPrincipalsAsString",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: setPrincipalsAsString
	 * @param config -- String[]
	 * @return -- long
	 */
	public long setPrincipalsAsString(String[] config)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
        long ret = 0;

        try
        {
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = String[].class;
            args[0] = config;

            //Execute with EJBObject reflection method and arguments
            ret = (Long) this.execute(this.getUrl(),"setPrincipalsAsString",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: setPrincipalsAsString
	 * @param oldPassWord -- String
	 * @param config -- String[]
	 * @return -- String
	 */
	public String setPrincipalsAsString(String oldPassWord,String[] config)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
        String ret = null;

        try
        {
            // String then String[] separate this from the single-array setPrincipalsAsString. This
            // one answers with a String instead of a long.
            Class[] aClass = new Class[2];
            Object[] args = new Object[2];

            aClass[0] = String.class;
            args[0] = oldPassWord;
            aClass[1] = String[].class;
            args[1] = config;

            //Execute with EJBObject reflection method and arguments
            ret = (String) this.execute(this.getUrl(),"setPrincipalsAsString",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: getDeployedModules
	 * @param -- void
	 * @return -- DeployedModules
	 */
	public DeployedModules getDeployedModules()
		throws IllegalArgumentException, RemoteException, IOException
	{
        // A null answer is returned as null; any other type fails the cast and is wrapped.
        DeployedModules ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (DeployedModules) this.execute(this.getUrl(),"getDeployedModules",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: getDeployedModulesAsString
	 * @param -- void
	 * @return -- String[]
	 */
	public String[] getDeployedModulesAsString()
		throws IllegalArgumentException, RemoteException, IOException
	{
        String[] ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (String[]) this.execute(this.getUrl(),"getDeployedModulesAsString",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: setResources
	 * @param config -- Resources
	 * @return -- long
	 */
	public long setResources(Resources config)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
        long ret = 0;

        try
        {
            // The Resources type selects this setter over setResourcesAsString.
            // IllegalStateException is declared here and so passes through unchanged.
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = Resources.class;
            args[0] = config;

            //Execute with EJBObject reflection method and arguments
            ret = (Long) this.execute(this.getUrl(),"setResources",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: getResourcesAsString
	 * @param -- void
	 * @return -- String[]
	 */
	public String[] getResourcesAsString()
		throws IllegalArgumentException, RemoteException, IOException
	{
        String[] ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (String[]) this.execute(this.getUrl(),"getResourcesAsString",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: setResourcesAsString
	 * @param config -- String[]
	 * @return -- long
	 */
	public long setResourcesAsString(String[] config)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
        long ret = 0;

        try
        {
            // Each *AsString setter sends its array under String[].class, while the typed setter
            // for the same subject sends its own class. The two therefore stay separate remote
            // methods with the same long answer rule.
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = String[].class;
            args[0] = config;

            //Execute with EJBObject reflection method and arguments
            ret = (Long) this.execute(this.getUrl(),"setResourcesAsString",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: getLicenseConfig
	 * @param -- void
	 * @return -- LicenseServerConfig
	 */
	public LicenseServerConfig getLicenseConfig()
		throws IllegalArgumentException, RemoteException, IOException
	{
        LicenseServerConfig ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (LicenseServerConfig) this.execute(this.getUrl(),"getLicenseConfig",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: setLicenseConfig
	 * @param config -- LicenseServerConfig
	 * @return -- long
	 */
	public long setLicenseConfig(LicenseServerConfig config)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
        long ret = 0;

        try
        {
            // Sent under LicenseServerConfig.class. A subclass instance still goes out under
            // setLicenseConfig(LicenseServerConfig).
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = LicenseServerConfig.class;
            args[0] = config;

            //Execute with EJBObject reflection method and arguments
            ret = (Long) this.execute(this.getUrl(),"setLicenseConfig",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: getLicenseConfigAsString
	 * @param -- void
	 * @return -- String[]
	 */
	public String[] getLicenseConfigAsString()
		throws IllegalArgumentException, RemoteException, IOException
	{
        String[] ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (String[]) this.execute(this.getUrl(),"getLicenseConfigAsString",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: setLicenseConfigAsString
	 * @param config -- String[]
	 * @return -- long
	 */
	public long setLicenseConfigAsString(String[] config)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
        long ret = 0;

        try
        {
            // Same String[] signature rule as the other *AsString setters. The answer must be a
            // non-null Long.
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = String[].class;
            args[0] = config;

            //Execute with EJBObject reflection method and arguments
            ret = (Long) this.execute(this.getUrl(),"setLicenseConfigAsString",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: getQuartzServerConfig
	 * @param -- void
	 * @return -- QuartzServerConfig
	 */
	public QuartzServerConfig getQuartzServerConfig()
		throws IllegalArgumentException, RemoteException, IOException
	{
        QuartzServerConfig ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (QuartzServerConfig) this.execute(this.getUrl(),"getQuartzServerConfig",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: setQuartzServerConfig
	 * @param config -- QuartzServerConfig
	 * @return -- long
	 */
	public long setQuartzServerConfig(QuartzServerConfig config)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
        long ret = 0;

        try
        {
            // Sent under QuartzServerConfig.class, which keeps it apart from
            // setQuartzServerConfigAsString(String[]).
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = QuartzServerConfig.class;
            args[0] = config;

            //Execute with EJBObject reflection method and arguments
            ret = (Long) this.execute(this.getUrl(),"setQuartzServerConfig",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: getQuartzServerConfigAsString
	 * @param -- void
	 * @return -- String[]
	 */
	public String[] getQuartzServerConfigAsString()
		throws IllegalArgumentException, RemoteException, IOException
	{
        String[] ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (String[]) this.execute(this.getUrl(),"getQuartzServerConfigAsString",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: setQuartzServerConfigAsString
	 * @param config -- String[]
	 * @return -- long
	 */
	public long setQuartzServerConfigAsString(String[] config)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
        long ret = 0;

        try
        {
            // Same String[] signature rule as the other *AsString setters. A null or non-Long
            // answer is wrapped in a RemoteException.
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = String[].class;
            args[0] = config;

            //Execute with EJBObject reflection method and arguments
            ret = (Long) this.execute(this.getUrl(),"setQuartzServerConfigAsString",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: getJmsServerConfig
	 * @param -- void
	 * @return -- JmsServer
	 */
	public JmsServer getJmsServerConfig()
		throws IllegalArgumentException, RemoteException, IOException
	{
        JmsServer ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (JmsServer) this.execute(this.getUrl(),"getJmsServerConfig",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: setJmsServerConfig
	 * @param config -- JmsServer
	 * @return -- long
	 */
	public long setJmsServerConfig(JmsServer config)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
        long ret = 0;

        try
        {
            // Sent under JmsServer.class. The remote answer is unboxed into the long result.
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = JmsServer.class;
            args[0] = config;

            //Execute with EJBObject reflection method and arguments
            ret = (Long) this.execute(this.getUrl(),"setJmsServerConfig",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: getJmsServerConfigAsString
	 * @param -- void
	 * @return -- String[]
	 */
	public String[] getJmsServerConfigAsString()
		throws IllegalArgumentException, RemoteException, IOException
	{
        String[] ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (String[]) this.execute(this.getUrl(),"getJmsServerConfigAsString",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: setJmsServerConfigAsString
	 * @param config -- String[]
	 * @return -- long
	 */
	public long setJmsServerConfigAsString(String[] config)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
        long ret = 0;

        try
        {
            // Same String[] signature rule as the other *AsString setters.
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = String[].class;
            args[0] = config;

            //Execute with EJBObject reflection method and arguments
            ret = (Long) this.execute(this.getUrl(),"setJmsServerConfigAsString",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: getFailOverConfig
	 * @param -- void
	 * @return -- FailOverConfig
	 */
	public FailOverConfig getFailOverConfig()
		throws IllegalArgumentException, RemoteException, IOException
	{
        FailOverConfig ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (FailOverConfig) this.execute(this.getUrl(),"getFailOverConfig",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: setFailOverConfig
	 * @param config -- FailOverConfig
	 * @return -- long
	 */
	public long setFailOverConfig(FailOverConfig config)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
        long ret = 0;

        try
        {
            // Sent under FailOverConfig.class, which keeps it apart from
            // setFailOverConfigAsString(String[]).
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = FailOverConfig.class;
            args[0] = config;

            //Execute with EJBObject reflection method and arguments
            ret = (Long) this.execute(this.getUrl(),"setFailOverConfig",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: getFailOverConfigAsString
	 * @param -- void
	 * @return -- String[]
	 */
	public String[] getFailOverConfigAsString()
		throws IllegalArgumentException, RemoteException, IOException
	{
        String[] ret = null;

        try
        {
            //Execute with EJBObject reflection method and arguments
            ret = (String[]) this.execute(this.getUrl(),"getFailOverConfigAsString",null,null);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}


	/**
	 * BusinessMethod: setFailOverConfigAsString
	 * @param config -- String[]
	 * @return -- long
	 */
	public long setFailOverConfigAsString(String[] config)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
        long ret = 0;

        try
        {
            // Same String[] signature rule as the other *AsString setters. A null or non-Long
            // answer is wrapped in a RemoteException.
            Class[] aClass = new Class[1];
            Object[] args = new Object[1];

            aClass[0] = String[].class;
            args[0] = config;

            //Execute with EJBObject reflection method and arguments
            ret = (Long) this.execute(this.getUrl(),"setFailOverConfigAsString",aClass,args);
        }
        catch(Exception ex)
        {
            //Rethrow the exception
            if(ex instanceof IllegalStateException)
            {
                throw (IllegalStateException)ex;
            }
            if(ex instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)ex;
            }
            if(ex instanceof RemoteException)
            {
                throw (RemoteException)ex;
            }
            if(ex instanceof IOException)
            {
                throw (IOException)ex;
            }
            //Throw a remote exception
            throw new RemoteException("",ex);
        }

        //Return the return object
        return ret;
	}

}
