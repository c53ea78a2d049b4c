/*
 * Implements Deployment by handing every call to the inherited execute method; no method here does
 * the work itself. Each method builds a signature string from its own name and fully qualified
 * parameter types, packs its arguments into an Object array (null when there are none, with int
 * values boxed), and casts or unboxes what execute returns to the declared return type. Failures
 * are filtered the same way everywhere: exception types the method declares, plus EJBException,
 * are rethrown unchanged, and any other Exception is wrapped in a new EJBException. The class
 * declares no fields, so any state that links calls, such as beginTransaction to endTransaction,
 * is kept outside this class.
 */
package zenvizo.server.system.deploy;

/**
 * In the code shown, the superclass supplies only the execute method, which receives every call
 * made through the Deployment interface.
 */
public class Deployment_JRMP extends zenvizo.server.JrmpExecution implements zenvizo.server.system.deploy.Deployment {

    @Override
    public  zenvizo.server.deploy.runtime.Resources getResources() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// Every signature string follows one form: method name, then the fully qualified parameter
		// types in parentheses, separated by commas with no spaces. Here the list is empty.
		String signature = "getResources()";
		try {
			// A method with no arguments passes a null array, not an empty one. A result of any
			// other type fails this cast with ClassCastException, and the catch below wraps that
			// in EJBException.
			return (zenvizo.server.deploy.runtime.Resources) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			// Declared exception types are rethrown as the same object, not copied.
			// IllegalArgumentException is unchecked, so this branch only keeps it from being
			// wrapped.
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			// RemoteException extends IOException, so the next branch would rethrow it unchanged
			// too; swapping these two branches gives the same result.
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			// EJBException is tested before the final wrap so that an existing one is passed on
			// instead of being nested inside another.
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			// Any other Exception, checked or unchecked, such as a NullPointerException, becomes
			// the cause of a new EJBException. Errors are not caught by this block and pass
			// through unchanged.
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  void write( byte[] p0, int p1, int p2) throws java.lang.IllegalStateException, java.rmi.RemoteException,java.io.IOException{
		// The text lists byte[],int,int to match the declared parameters. Changing a parameter
		// means changing this string in the same way.
		String signature = "write(byte[],int,int)";
		try {
			// The array length equals the parameter count, and positions follow declaration order:
			// the buffer first, then the two ints.
			Object[] args = new Object[3];
			// The buffer reference is stored as it is; this method makes no copy of it.
			args[0] = p0;
			// The ints are boxed because the array holds objects. For write(b, 0, 16) the array
			// becomes {b, Integer 0, Integer 16}.
			args[1] = new java.lang.Integer(p1);
			args[2] = new java.lang.Integer(p2);
			// The value returned by execute is ignored because write is void.
			execute(signature, args);			
		} catch (Exception e) {
			// This method declares IllegalStateException and not IllegalArgumentException, so an
			// IllegalArgumentException raised inside the try is wrapped in EJBException here.
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  zenvizo.server.deploy.runtime.Principals getPrincipals() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// This signature differs from the String overload's only in its parameter list. That text
		// is the only thing that distinguishes the two overloads in what is passed to execute.
		String signature = "getPrincipals()";
		try {
			// If execute returns null, null is returned, because casting null never fails.
			return (zenvizo.server.deploy.runtime.Principals) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  zenvizo.server.deploy.runtime.Principals getPrincipals( java.lang.String p0) throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// Names the one-argument overload; the parameter type is written fully qualified as
		// java.lang.String.
		String signature = "getPrincipals(java.lang.String)";
		try {
			// A single slot holds the String. A null String is placed in the array as is; this
			// method does not check it.
			Object[] args = new Object[1];
			args[0] = p0;
			return (zenvizo.server.deploy.runtime.Principals) execute(signature, args);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  byte[] read() throws java.lang.IllegalStateException, java.rmi.RemoteException,java.io.IOException{
		// Unlike write, read takes nothing and returns the bytes as its result.
		String signature = "read()";
		try {
			// The returned array goes back to the caller without a copy, and a null result comes
			// back as null.
			return (byte[]) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			// IllegalStateException is rethrown as itself here, while an IllegalArgumentException,
			// which this method does not declare, is wrapped in EJBException.
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  int available() throws java.lang.IllegalStateException, java.rmi.RemoteException,java.io.IOException{
		// The int result travels through execute as an object.
		String signature = "available()";
		try {
			// The result is expected to be an Integer and is unboxed here. A null result makes
			// intValue throw NullPointerException, a Long result throws ClassCastException, and
			// the catch turns either into an EJBException.
			return ((java.lang.Integer) execute(signature, (Object[]) null)).intValue();			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  java.lang.Object command( java.lang.Object p0,  java.lang.String p1) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// Parameter types are listed in declaration order, Object first and String second.
		String signature = "command(java.lang.Object,java.lang.String)";
		try {
			// args[0] holds the Object and args[1] the String. Both are passed unchanged,
			// including null.
			Object[] args = new Object[2];
			args[0] = p0;
			args[1] = p1;
			// The result is returned without a cast, so whatever type execute produces reaches the
			// caller as is.
			return  execute(signature, args);			
		} catch (Exception e) {
			// Both unchecked types this method declares are let through. Neither extends the
			// other, so the order of these two branches does not matter.
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  java.lang.String beginTransaction() throws java.lang.IllegalArgumentException, java.rmi.RemoteException{
		// This method declares only IllegalArgumentException and RemoteException, so its catch has
		// no IOException branch.
		String signature = "beginTransaction()";
		try {
			// The String result is returned as received. A non-String result fails the cast and
			// ends up wrapped in EJBException.
			return (java.lang.String) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			// A RemoteException still passes through unchanged here. A plain IOException that is
			// not a RemoteException skips every branch and is wrapped in EJBException on the last
			// line.
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  java.util.Map endTransaction( java.lang.String p0,  java.lang.String p1) throws java.lang.IllegalArgumentException, java.rmi.RemoteException{
		// Two String parameters, so the signature repeats java.lang.String twice.
		String signature = "endTransaction(java.lang.String,java.lang.String)";
		try {
			// Both arguments are Strings, so swapping args[0] and args[1] would still compile but
			// would change what execute receives.
			Object[] args = new Object[2];
			args[0] = p0;
			args[1] = p1;
			// The raw Map is cast without checking its keys or values. An entry of an unexpected
			// type shows up only when the caller reads it.
			return (java.util.Map) execute(signature, args);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			// As in beginTransaction, a non-remote IOException is not rethrown here and ends up
			// inside an EJBException.
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  void startCommand( zenvizo.server.deploy.runtime.DeployedObject p0,  java.lang.String p1) throws java.lang.IllegalArgumentException, java.io.FileNotFoundException, java.rmi.RemoteException,java.io.IOException{
		// The DeployedObject parameter is written with its full package name, matching the
		// declared type.
		String signature = "startCommand(zenvizo.server.deploy.runtime.DeployedObject,java.lang.String)";
		try {
			// args[0] is the DeployedObject and args[1] the String, stored by reference in
			// declaration order.
			Object[] args = new Object[2];
			args[0] = p0;
			args[1] = p1;
			// The result of execute is ignored because the method is void.
			execute(signature, args);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			// FileNotFoundException extends IOException, so the IOException branch below would
			// rethrow it unchanged too. This branch only mirrors the declared throws clause.
			if (e instanceof java.io.FileNotFoundException) {
				throw (java.io.FileNotFoundException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  void endCommand( java.lang.String p0) throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// Takes one String and returns nothing.
		String signature = "endCommand(java.lang.String)";
		try {
			Object[] args = new Object[1];
			args[0] = p0;
			// Only failures reach the caller here, since any returned value is dropped.
			execute(signature, args);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  java.lang.String[] checkApplication() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// Returns an array of Strings from execute.
		String signature = "checkApplication()";
		try {
			// The array is cast and returned without a copy. A null result is returned as null.
			return (java.lang.String[]) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  zenvizo.server.deploy.runtime.ZenvizoServer getZenvizoServer() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// A getter with no arguments, handled like getResources.
		String signature = "getZenvizoServer()";
		try {
			// The ZenvizoServer object from execute goes back as it is. Changes the caller makes
			// to it affect only that object unless it is passed back through setZenvizoServer.
			return (zenvizo.server.deploy.runtime.ZenvizoServer) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  long setZenvizoServer( zenvizo.server.deploy.runtime.ZenvizoServer p0) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The set counterpart of getZenvizoServer; it takes the object and returns a long.
		String signature = "setZenvizoServer(zenvizo.server.deploy.runtime.ZenvizoServer)";
		try {
			Object[] args = new Object[1];
			args[0] = p0;
			// The long result comes from unboxing a Long. A null result, or another number type
			// such as Integer, makes this line throw, and the catch wraps that in EJBException.
			return ((java.lang.Long) execute(signature, args)).longValue();			
		} catch (Exception e) {
			// Like the other setters, this one lets both IllegalStateException and
			// IllegalArgumentException through unchanged.
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  java.lang.String[] getZenvizoServerAsString() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The String-array form of getZenvizoServer, using the same pattern with a String[]
		// result.
		String signature = "getZenvizoServerAsString()";
		try {
			// A result that is not a String[] fails the cast, for example an Object[] holding
			// Strings, and is wrapped in EJBException.
			return (java.lang.String[]) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  long setZenvizoServerAsString( java.lang.String[] p0) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The array parameter type is written as java.lang.String[].
		String signature = "setZenvizoServerAsString(java.lang.String[])";
		try {
			Object[] args = new Object[1];
			// The whole String[] goes into one slot rather than being spread across args, so
			// args.length is 1 whatever the array's size, even for an empty or null array.
			args[0] = p0;
			// The result is unboxed from Long, the same as in setZenvizoServer.
			return ((java.lang.Long) execute(signature, args)).longValue();			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  long setPrincipals( zenvizo.server.deploy.runtime.Principals p0) throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// This overload does not declare IllegalStateException, unlike the other setters in this
		// class that return long, so one raised inside the try is wrapped in EJBException.
		String signature = "setPrincipals(zenvizo.server.deploy.runtime.Principals)";
		try {
			Object[] args = new Object[1];
			args[0] = p0;
			// The returned Long is unboxed. A null result gives NullPointerException, which is
			// then wrapped.
			return ((java.lang.Long) execute(signature, args)).longValue();			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  java.lang.String setPrincipals( java.lang.String p0,  zenvizo.server.deploy.runtime.Principals p1) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The String parameter comes first and the Principals second. This text is what separates
		// this overload from setPrincipals(Principals).
		String signature = "setPrincipals(java.lang.String,zenvizo.server.deploy.runtime.Principals)";
		try {
			// Two slots in declaration order: the String at index 0, the Principals at index 1.
			Object[] args = new Object[2];
			args[0] = p0;
			args[1] = p1;
			// This overload returns a String rather than a long, cast directly from the result of
			// execute.
			return (java.lang.String) execute(signature, args);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  java.lang.String[] getPrincipalsAsString() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The no-argument form, separated from the String overload below only by this signature
		// text.
		String signature = "getPrincipalsAsString()";
		try {
			return (java.lang.String[]) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  java.lang.String[] getPrincipalsAsString( java.lang.String p0) throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The String overload of getPrincipalsAsString; its parameter is written as
		// java.lang.String.
		String signature = "getPrincipalsAsString(java.lang.String)";
		try {
			Object[] args = new Object[1];
			// The String is stored as given, and null is not checked here.
			args[0] = p0;
			return (java.lang.String[]) execute(signature, args);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  long setPrincipalsAsString( java.lang.String[] p0) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// Takes the principals as a String array and returns a long.
		String signature = "setPrincipalsAsString(java.lang.String[])";
		try {
			Object[] args = new Object[1];
			// The array occupies a single slot, the same as in setZenvizoServerAsString.
			args[0] = p0;
			return ((java.lang.Long) execute(signature, args)).longValue();			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  java.lang.String setPrincipalsAsString( java.lang.String p0,  java.lang.String[] p1) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// A String followed by a String[]. The order here must match the parameter order used to
		// fill args.
		String signature = "setPrincipalsAsString(java.lang.String,java.lang.String[])";
		try {
			// Index 0 is the String and index 1 the whole String[]. The array is not flattened
			// into further slots.
			Object[] args = new Object[2];
			args[0] = p0;
			args[1] = p1;
			// Returns a String, like setPrincipals(String, Principals), rather than the long most
			// setters return.
			return (java.lang.String) execute(signature, args);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  zenvizo.server.deploy.runtime.DeployedModules getDeployedModules() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// A getter with no arguments that returns a DeployedModules object.
		String signature = "getDeployedModules()";
		try {
			// A null result is returned as null. Any other type fails the cast and is wrapped.
			return (zenvizo.server.deploy.runtime.DeployedModules) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  java.lang.String[] getDeployedModulesAsString() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The String[] form of getDeployedModules.
		String signature = "getDeployedModulesAsString()";
		try {
			return (java.lang.String[]) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  long setResources( zenvizo.server.deploy.runtime.Resources p0) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The setter paired with getResources.
		String signature = "setResources(zenvizo.server.deploy.runtime.Resources)";
		try {
			Object[] args = new Object[1];
			args[0] = p0;
			// The Long is unboxed into the long return value, so a null result cannot be returned
			// and surfaces as a wrapped NullPointerException.
			return ((java.lang.Long) execute(signature, args)).longValue();			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  java.lang.String[] getResourcesAsString() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The String[] form of getResources, read with no arguments.
		String signature = "getResourcesAsString()";
		try {
			return (java.lang.String[]) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  long setResourcesAsString( java.lang.String[] p0) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The String[] setter paired with getResourcesAsString.
		String signature = "setResourcesAsString(java.lang.String[])";
		try {
			Object[] args = new Object[1];
			// The array is passed by reference in a single slot.
			args[0] = p0;
			return ((java.lang.Long) execute(signature, args)).longValue();			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  zenvizo.license.LicenseServerConfig getLicenseConfig() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The parameter list is empty and the result type comes from the zenvizo.license package.
		String signature = "getLicenseConfig()";
		try {
			// The result is cast to LicenseServerConfig. Another type fails the cast and is
			// wrapped in EJBException.
			return (zenvizo.license.LicenseServerConfig) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  long setLicenseConfig( zenvizo.license.LicenseServerConfig p0) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The parameter type is written with its zenvizo.license package, exactly as declared.
		String signature = "setLicenseConfig(zenvizo.license.LicenseServerConfig)";
		try {
			Object[] args = new Object[1];
			args[0] = p0;
			// Unboxes a Long. Any other numeric box makes this cast fail, and the failure is
			// wrapped.
			return ((java.lang.Long) execute(signature, args)).longValue();			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  java.lang.String[] getLicenseConfigAsString() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The String[] form of getLicenseConfig.
		String signature = "getLicenseConfigAsString()";
		try {
			return (java.lang.String[]) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  long setLicenseConfigAsString( java.lang.String[] p0) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The String[] setter for the license configuration, handled like setResourcesAsString.
		String signature = "setLicenseConfigAsString(java.lang.String[])";
		try {
			Object[] args = new Object[1];
			args[0] = p0;
			return ((java.lang.Long) execute(signature, args)).longValue();			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  zenvizo.scheduler.QuartzServerConfig getQuartzServerConfig() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The result type comes from the zenvizo.scheduler package, and there are no arguments.
		String signature = "getQuartzServerConfig()";
		try {
			// A null result passes through the cast and is returned as null.
			return (zenvizo.scheduler.QuartzServerConfig) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  long setQuartzServerConfig( zenvizo.scheduler.QuartzServerConfig p0) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The fully qualified scheduler type in this text mirrors the declared parameter type.
		String signature = "setQuartzServerConfig(zenvizo.scheduler.QuartzServerConfig)";
		try {
			Object[] args = new Object[1];
			args[0] = p0;
			// The returned Long becomes the long result. A null result gives NullPointerException,
			// which is wrapped.
			return ((java.lang.Long) execute(signature, args)).longValue();			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  java.lang.String[] getQuartzServerConfigAsString() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The String[] form of getQuartzServerConfig.
		String signature = "getQuartzServerConfigAsString()";
		try {
			return (java.lang.String[]) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  long setQuartzServerConfigAsString( java.lang.String[] p0) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The String[] setter for the scheduler configuration.
		String signature = "setQuartzServerConfigAsString(java.lang.String[])";
		try {
			Object[] args = new Object[1];
			// The array sits in one slot, so its length has no effect on args.length.
			args[0] = p0;
			return ((java.lang.Long) execute(signature, args)).longValue();			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  zenvizo.jms.server.conf.JmsServer getJmsServerConfig() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The returned type is JmsServer from zenvizo.jms.server.conf, cast directly from the
		// result.
		String signature = "getJmsServerConfig()";
		try {
			return (zenvizo.jms.server.conf.JmsServer) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  long setJmsServerConfig( zenvizo.jms.server.conf.JmsServer p0) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The declared parameter type JmsServer is written fully qualified here.
		String signature = "setJmsServerConfig(zenvizo.jms.server.conf.JmsServer)";
		try {
			Object[] args = new Object[1];
			args[0] = p0;
			// Unboxes the Long. If execute produces anything other than a non-null Long, this
			// throws and the failure is wrapped.
			return ((java.lang.Long) execute(signature, args)).longValue();			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  java.lang.String[] getJmsServerConfigAsString() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The String[] form of getJmsServerConfig.
		String signature = "getJmsServerConfigAsString()";
		try {
			return (java.lang.String[]) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  long setJmsServerConfigAsString( java.lang.String[] p0) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The String[] setter for the JMS configuration.
		String signature = "setJmsServerConfigAsString(java.lang.String[])";
		try {
			Object[] args = new Object[1];
			args[0] = p0;
			return ((java.lang.Long) execute(signature, args)).longValue();			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  zenvizo.server.deploy.runtime.FailOverConfig getFailOverConfig() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// A getter with no arguments that returns a FailOverConfig.
		String signature = "getFailOverConfig()";
		try {
			// Casts the result to FailOverConfig. null is returned as is, and any other type is
			// wrapped.
			return (zenvizo.server.deploy.runtime.FailOverConfig) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  long setFailOverConfig( zenvizo.server.deploy.runtime.FailOverConfig p0) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The setter paired with getFailOverConfig.
		String signature = "setFailOverConfig(zenvizo.server.deploy.runtime.FailOverConfig)";
		try {
			Object[] args = new Object[1];
			args[0] = p0;
			// The long result comes from the returned Long, as in the other setters.
			return ((java.lang.Long) execute(signature, args)).longValue();			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  java.lang.String[] getFailOverConfigAsString() throws java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The String[] form of getFailOverConfig.
		String signature = "getFailOverConfigAsString()";
		try {
			return (java.lang.String[]) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }
    @Override
    public  long setFailOverConfigAsString( java.lang.String[] p0) throws java.lang.IllegalStateException, java.lang.IllegalArgumentException, java.rmi.RemoteException,java.io.IOException{
		// The String[] setter for the fail-over configuration.
		String signature = "setFailOverConfigAsString(java.lang.String[])";
		try {
			Object[] args = new Object[1];
			args[0] = p0;
			// Unboxes the Long. A null result here becomes a wrapped NullPointerException rather
			// than a return value.
			return ((java.lang.Long) execute(signature, args)).longValue();			
		} catch (Exception e) {
			if (e instanceof java.lang.IllegalStateException) {
				throw (java.lang.IllegalStateException) e;
			}
			if (e instanceof java.lang.IllegalArgumentException) {
				throw (java.lang.IllegalArgumentException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof java.io.IOException) {
				throw (java.io.IOException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
    }

	public  zenvizo.server.system.deploy.Deployment ejbCreate() throws javax.ejb.CreateException,java.rmi.RemoteException{
		String signature = "ejbCreate()";
		try {
			// The cast result is returned as is, including null.
			return (zenvizo.server.system.deploy.Deployment) execute(signature, (Object[]) null);			
		} catch (Exception e) {
			// CreateException is rethrown unchanged. With no IOException branch, a plain
			// IOException that is not a RemoteException is wrapped in EJBException below.
			if (e instanceof javax.ejb.CreateException) {
				throw (javax.ejb.CreateException) e;
			}
			if (e instanceof java.rmi.RemoteException) {
				throw (java.rmi.RemoteException) e;
			}
			if (e instanceof javax.ejb.EJBException) {
				throw (javax.ejb.EJBException) e;
			}
			throw new javax.ejb.EJBException(e);
		}
	}
}
