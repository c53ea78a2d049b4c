/*
 * Implements the LocalDeployment operations in-process by turning each call into one call to the
 * inherited execute(name, args). Each call passes a signature string and an Object[] of the
 * arguments, which is null when there are none and holds boxed values for primitives. The returned
 * Object is cast to the declared return type. The class has no fields, so no state is shared
 * between methods and this code imposes no call order. Failures from execute are sorted with
 * instanceof: the exception types a method declares, plus EJBException, are rethrown as the same
 * object, and anything else is wrapped in a new EJBException.
 */
package zenvizo.server.system.deploy;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

/**
 * Local proxy that forwards every call to execute() by its method signature.
 */
public class LocalDeployment_LOCAL extends zenvizo.server.LocalExecution 
	implements LocalDeployment
{

	/**
	 * Takes no arguments, so execute receives null rather than an empty array. The result is cast
	 * to Resources. A null result comes back as null, since casting null always succeeds. A result
	 * of another type raises ClassCastException inside the try; that matches none of the checks
	 * and reaches the caller as an EJBException.
	 */
	@Override
	public zenvizo.server.deploy.runtime.Resources getResources()
		throws IllegalArgumentException, RemoteException, IOException
	{
		// The string is the method name followed by the fully qualified parameter types,
		// comma-separated with no spaces. It is the only name execute receives, so it and the
		// argument array are what tell overloads apart, such as the two getPrincipals methods. Any
		// edit to a parameter list has to be carried into this string the same way.
		final String n = "getResources()";
		try
		{
			// The cast happens inside the try, so a wrong result type is handled by the same catch
			// block as failures raised by execute itself.
			return (zenvizo.server.deploy.runtime.Resources)execute(n, null);
		}
		catch(Exception e)
		{
			// The checks run top to bottom, and each rethrows e itself rather than a copy, so the
			// caller sees the original type, message and stack trace. IllegalArgumentException is
			// unchecked, so the code would compile without this test, but the exception would then
			// fall through to the final wrap.
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			// RemoteException is a subclass of IOException, so testing it before or after
			// IOException gives the same outcome. Either way the same object is rethrown.
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			// EJBException is unchecked and is passed on unchanged. Without this test, an
			// EJBException raised further down would be wrapped inside a second one.
			if (e instanceof EJBException)
				throw (EJBException)e;
			// Everything else, checked or unchecked, becomes an EJBException with e as its cause.
			// Examples are an IllegalStateException, which this method does not declare, a
			// NullPointerException, or a checked exception not in the throws clause.
			throw new EJBException(e);
		}
	}

	/**
	 * The two int parameters are boxed with new Integer so they fit into the Object[]. The array
	 * keeps parameter order, so write(buf, 0, 512) sends {buf, 0, 512}. The byte array reference
	 * itself goes into the array; no copy is made here. This method returns nothing, so whatever
	 * execute returns is dropped.
	 */
	@Override
	public void write(byte[] source, int offset, int length)
		throws IllegalStateException, RemoteException, IOException
	{
		final String n = "write(byte[],int,int)";
		try
		{
			execute(n, new Object[] { source, new Integer(offset), new Integer(length) });
		}
		catch(Exception e)
		{
			// This method declares IllegalStateException where getResources declares
			// IllegalArgumentException. An IllegalArgumentException raised here therefore fails
			// every test below and is wrapped in EJBException.
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * This is the no-argument form: args is null and the result is cast to Principals.
	 */
	@Override
	public zenvizo.server.deploy.runtime.Principals getPrincipals()
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getPrincipals()";
		try
		{
			return (zenvizo.server.deploy.runtime.Principals)execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The entity name travels as a one-element array. A null entityName still produces {null}, not
	 * a null array, so the call differs from the no-argument form both by its signature string and
	 * by its argument array.
	 */
	@Override
	public zenvizo.server.deploy.runtime.Principals getPrincipals(java.lang.String entityName)
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getPrincipals(java.lang.String)";
		try
		{
			return (zenvizo.server.deploy.runtime.Principals)execute(n, new Object[] { entityName });
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The result is cast to byte[]. A null result passes through unchanged, so callers must handle
	 * null as well as a possibly empty array.
	 */
	@Override
	public byte[] read()
		throws IllegalStateException, RemoteException, IOException
	{
		final String n = "read()";
		try
		{
			return (byte[])execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The result must be an Integer, since it is cast and unboxed in one expression. A null result
	 * throws NullPointerException and a Long result throws ClassCastException. Both happen inside
	 * the try, and both reach the caller wrapped in EJBException rather than as an int.
	 */
	@Override
	public int available()
		throws IllegalStateException, RemoteException, IOException
	{
		final String n = "available()";
		try
		{
			return ((Integer)execute(n, null)).intValue();
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * This is the only method that returns execute's result with no cast at all, so any object
	 * type, including null, goes straight to the caller. The arguments are sent as {command,
	 * screenIndex}. Both IllegalStateException and IllegalArgumentException are declared and
	 * rethrown unchanged.
	 */
	@Override
	public java.lang.Object command(java.lang.Object command, java.lang.String screenIndex)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
		final String n = "command(java.lang.Object,java.lang.String)";
		try
		{
			return execute(n, new Object[] { command, screenIndex });
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * IOException is not in this throws clause, so the checks below do not test for it. A
	 * RemoteException still passes through unchanged. A plain IOException from execute, such as a
	 * FileNotFoundException, is not a RemoteException and ends in the final EJBException wrap.
	 */
	@Override
	public java.lang.String beginTransaction()
		throws IllegalArgumentException, RemoteException
	{
		final String n = "beginTransaction()";
		try
		{
			return (java.lang.String)execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The arguments are sent as {user, transactionId} in that order, and the result is cast to a
	 * raw Map with no element types checked. As in beginTransaction, an IOException that is not a
	 * RemoteException is wrapped in EJBException rather than rethrown.
	 */
	@Override
	public java.util.Map endTransaction(java.lang.String user, java.lang.String transactionId)
		throws IllegalArgumentException, RemoteException
	{
		final String n = "endTransaction(java.lang.String,java.lang.String)";
		try
		{
			return (java.util.Map)execute(n, new Object[] { user, transactionId });
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * Nothing is returned. The arguments are sent as {object, command}, and a null for either one
	 * still gives a two-element array.
	 */
	@Override
	public void startCommand(zenvizo.server.deploy.runtime.DeployedObject object, java.lang.String command)
		throws IllegalArgumentException, java.io.FileNotFoundException, RemoteException, IOException
	{
		final String n = "startCommand(zenvizo.server.deploy.runtime.DeployedObject,java.lang.String)";
		try
		{
			execute(n, new Object[] { object, command });
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			// FileNotFoundException extends IOException, so the IOException test further down
			// would rethrow this same object too. Testing it first gives the same result and
			// matches the throws clause.
			if (e instanceof java.io.FileNotFoundException)
				throw (java.io.FileNotFoundException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The single pack string goes in a one-element array, and any value execute returns is
	 * dropped.
	 */
	@Override
	public void endCommand(java.lang.String pack)
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "endCommand(java.lang.String)";
		try
		{
			execute(n, new Object[] { pack });
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * This method takes no arguments. The result is cast to String[] and returned exactly as
	 * received, null included.
	 */
	@Override
	public java.lang.String[] checkApplication()
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "checkApplication()";
		try
		{
			return (java.lang.String[])execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The result is cast to ZenvizoServer. IllegalStateException is not declared here, so one
	 * raised by execute is wrapped in EJBException.
	 */
	@Override
	public zenvizo.server.deploy.runtime.ZenvizoServer getZenvizoServer()
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getZenvizoServer()";
		try
		{
			return (zenvizo.server.deploy.runtime.ZenvizoServer)execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The value is sent in a one-element array, and a Long is expected back and unboxed with
	 * longValue(). A null or non-Long result fails inside the try and surfaces as EJBException,
	 * never as a default number. Both IllegalStateException and IllegalArgumentException are
	 * declared and pass through.
	 */
	@Override
	public long setZenvizoServer(zenvizo.server.deploy.runtime.ZenvizoServer value)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
		final String n = "setZenvizoServer(zenvizo.server.deploy.runtime.ZenvizoServer)";
		try
		{
			return ((Long)execute(n, new Object[] { value })).longValue();
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * This works like getZenvizoServer, except that the result is cast to String[].
	 */
	@Override
	public java.lang.String[] getZenvizoServerAsString()
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getZenvizoServerAsString()";
		try
		{
			return (java.lang.String[])execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The String[] is placed inside a new Object[] { value }, so execute receives one argument
	 * that is the whole array. Passing value directly would also compile, because String[] is
	 * assignable to Object[], but then each string would become a separate argument. A
	 * three-element value still gives a one-element args array.
	 */
	@Override
	public long setZenvizoServerAsString(java.lang.String[] value)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
		final String n = "setZenvizoServerAsString(java.lang.String[])";
		try
		{
			return ((Long)execute(n, new Object[] { value })).longValue();
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * This is the only setter here that does not declare IllegalStateException, so an
	 * IllegalStateException from execute is wrapped in EJBException. The Long result is unboxed,
	 * with the same null and type failures as the other setters.
	 */
	@Override
	public long setPrincipals(zenvizo.server.deploy.runtime.Principals principals)
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "setPrincipals(zenvizo.server.deploy.runtime.Principals)";
		try
		{
			return ((Long)execute(n, new Object[] { principals })).longValue();
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * This two-argument overload returns a String cast from the result, not an unboxed long. The
	 * arguments are sent as {entityName, principals}, and both IllegalStateException and
	 * IllegalArgumentException pass through.
	 */
	@Override
	public java.lang.String setPrincipals(java.lang.String entityName, zenvizo.server.deploy.runtime.Principals principals)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
		final String n = "setPrincipals(java.lang.String,zenvizo.server.deploy.runtime.Principals)";
		try
		{
			return (java.lang.String)execute(n, new Object[] { entityName, principals });
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The no-argument form sends null args and casts the result to String[].
	 */
	@Override
	public java.lang.String[] getPrincipalsAsString()
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getPrincipalsAsString()";
		try
		{
			return (java.lang.String[])execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The entity name is sent as the only element of the array, and the result is cast to
	 * String[]. The signature string is what separates this call from the no-argument form above.
	 */
	@Override
	public java.lang.String[] getPrincipalsAsString(java.lang.String entityName)
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getPrincipalsAsString(java.lang.String)";
		try
		{
			return (java.lang.String[])execute(n, new Object[] { entityName });
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The values array is nested as a single element, as in setZenvizoServerAsString. The returned
	 * Long is unboxed.
	 */
	@Override
	public long setPrincipalsAsString(java.lang.String[] values)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
		final String n = "setPrincipalsAsString(java.lang.String[])";
		try
		{
			return ((Long)execute(n, new Object[] { values })).longValue();
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The args array always has two elements, {entityName, values}, whatever the length of values.
	 * For example, five strings in values still give a two-element array whose second slot is the
	 * whole String[]. The result is cast to String.
	 */
	@Override
	public java.lang.String setPrincipalsAsString(java.lang.String entityName, java.lang.String[] values)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
		final String n = "setPrincipalsAsString(java.lang.String,java.lang.String[])";
		try
		{
			return (java.lang.String)execute(n, new Object[] { entityName, values });
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The result is cast to DeployedModules. IllegalStateException is not declared here and would
	 * be wrapped.
	 */
	@Override
	public zenvizo.server.deploy.runtime.DeployedModules getDeployedModules()
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getDeployedModules()";
		try
		{
			return (zenvizo.server.deploy.runtime.DeployedModules)execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * This follows the getDeployedModules pattern, except that the result is cast to String[].
	 */
	@Override
	public java.lang.String[] getDeployedModulesAsString()
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getDeployedModulesAsString()";
		try
		{
			return (java.lang.String[])execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The Resources value is sent in a one-element array, and the result must be a non-null Long
	 * to be unboxed.
	 */
	@Override
	public long setResources(zenvizo.server.deploy.runtime.Resources value)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
		final String n = "setResources(zenvizo.server.deploy.runtime.Resources)";
		try
		{
			return ((Long)execute(n, new Object[] { value })).longValue();
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * There are no arguments, and the result is cast to String[].
	 */
	@Override
	public java.lang.String[] getResourcesAsString()
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getResourcesAsString()";
		try
		{
			return (java.lang.String[])execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The String[] is nested as one argument and the Long result is unboxed. Both Illegal*
	 * exceptions are declared.
	 */
	@Override
	public long setResourcesAsString(java.lang.String[] value)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
		final String n = "setResourcesAsString(java.lang.String[])";
		try
		{
			return ((Long)execute(n, new Object[] { value })).longValue();
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The result is cast to LicenseServerConfig from the zenvizo.license package. Only
	 * IllegalArgumentException, RemoteException, IOException and EJBException pass through.
	 */
	@Override
	public zenvizo.license.LicenseServerConfig getLicenseConfig()
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getLicenseConfig()";
		try
		{
			return (zenvizo.license.LicenseServerConfig)execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The config is sent as one argument, and the returned Long is unboxed. A non-Long result
	 * becomes an EJBException.
	 */
	@Override
	public long setLicenseConfig(zenvizo.license.LicenseServerConfig value)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
		final String n = "setLicenseConfig(zenvizo.license.LicenseServerConfig)";
		try
		{
			return ((Long)execute(n, new Object[] { value })).longValue();
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * There are no arguments, and the result is cast to String[].
	 */
	@Override
	public java.lang.String[] getLicenseConfigAsString()
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getLicenseConfigAsString()";
		try
		{
			return (java.lang.String[])execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The array is nested in a one-element Object[], and a Long result is expected.
	 */
	@Override
	public long setLicenseConfigAsString(java.lang.String[] value)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
		final String n = "setLicenseConfigAsString(java.lang.String[])";
		try
		{
			return ((Long)execute(n, new Object[] { value })).longValue();
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The result is cast to QuartzServerConfig from zenvizo.scheduler. IllegalStateException is
	 * undeclared and therefore wrapped.
	 */
	@Override
	public zenvizo.scheduler.QuartzServerConfig getQuartzServerConfig()
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getQuartzServerConfig()";
		try
		{
			return (zenvizo.scheduler.QuartzServerConfig)execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The config object is sent as the only argument, and the Long result is unboxed with
	 * longValue().
	 */
	@Override
	public long setQuartzServerConfig(zenvizo.scheduler.QuartzServerConfig quartzServerConfig)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
		final String n = "setQuartzServerConfig(zenvizo.scheduler.QuartzServerConfig)";
		try
		{
			return ((Long)execute(n, new Object[] { quartzServerConfig })).longValue();
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * There are no arguments, and the result is cast to String[].
	 */
	@Override
	public java.lang.String[] getQuartzServerConfigAsString()
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getQuartzServerConfigAsString()";
		try
		{
			return (java.lang.String[])execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The String[] is kept whole as a single argument, and the returned Long is unboxed.
	 */
	@Override
	public long setQuartzServerConfigAsString(java.lang.String[] value)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
		final String n = "setQuartzServerConfigAsString(java.lang.String[])";
		try
		{
			return ((Long)execute(n, new Object[] { value })).longValue();
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The result is cast to JmsServer from zenvizo.jms.server.conf, and null passes through as
	 * null.
	 */
	@Override
	public zenvizo.jms.server.conf.JmsServer getJmsServerConfig()
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getJmsServerConfig()";
		try
		{
			return (zenvizo.jms.server.conf.JmsServer)execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The JmsServer value is sent as one argument, and the result must be a Long. Both Illegal*
	 * exceptions are declared and rethrown.
	 */
	@Override
	public long setJmsServerConfig(zenvizo.jms.server.conf.JmsServer jmsServerConfig)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
		final String n = "setJmsServerConfig(zenvizo.jms.server.conf.JmsServer)";
		try
		{
			return ((Long)execute(n, new Object[] { jmsServerConfig })).longValue();
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * There are no arguments, and the result is cast to String[].
	 */
	@Override
	public java.lang.String[] getJmsServerConfigAsString()
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getJmsServerConfigAsString()";
		try
		{
			return (java.lang.String[])execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The array is nested as a single argument, and the Long result is unboxed. A null result
	 * leads to an EJBException.
	 */
	@Override
	public long setJmsServerConfigAsString(java.lang.String[] value)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
		final String n = "setJmsServerConfigAsString(java.lang.String[])";
		try
		{
			return ((Long)execute(n, new Object[] { value })).longValue();
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The result is cast to FailOverConfig. Only the declared types and EJBException escape
	 * unwrapped.
	 */
	@Override
	public zenvizo.server.deploy.runtime.FailOverConfig getFailOverConfig()
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getFailOverConfig()";
		try
		{
			return (zenvizo.server.deploy.runtime.FailOverConfig)execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The FailOverConfig is sent as one argument, and the returned Long is unboxed.
	 */
	@Override
	public long setFailOverConfig(zenvizo.server.deploy.runtime.FailOverConfig failOverConfig)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
		final String n = "setFailOverConfig(zenvizo.server.deploy.runtime.FailOverConfig)";
		try
		{
			return ((Long)execute(n, new Object[] { failOverConfig })).longValue();
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * There are no arguments, and the result is cast to String[].
	 */
	@Override
	public java.lang.String[] getFailOverConfigAsString()
		throws IllegalArgumentException, RemoteException, IOException
	{
		final String n = "getFailOverConfigAsString()";
		try
		{
			return (java.lang.String[])execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}

	/**
	 * The String[] stays one element of the args array, and the Long result is unboxed. Both
	 * Illegal* exceptions pass through unchanged.
	 */
	@Override
	public long setFailOverConfigAsString(java.lang.String[] value)
		throws IllegalStateException, IllegalArgumentException, RemoteException, IOException
	{
		final String n = "setFailOverConfigAsString(java.lang.String[])";
		try
		{
			return ((Long)execute(n, new Object[] { value })).longValue();
		}
		catch(Exception e)
		{
			if (e instanceof IllegalStateException)
				throw (IllegalStateException)e;
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException)e;
			if (e instanceof RemoteException)
				throw (RemoteException)e;
			if (e instanceof IOException)
				throw (IOException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	}


	 public LocalDeployment ejbCreate() 
	 	throws CreateException
	 {
		final String n = "ejbCreate()";
		try
		{
			return (LocalDeployment)execute(n, null);
		}
		catch(Exception e)
		{
			if (e instanceof CreateException)
				throw (CreateException)e;
			if (e instanceof EJBException)
				throw (EJBException)e;
			throw new EJBException(e);
		}
	 }

}
