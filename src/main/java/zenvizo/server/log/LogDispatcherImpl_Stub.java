/*
 * Client-side proxy for the log dispatcher: each method sends its arguments to the remote object
 * through the inherited RemoteRef and returns what comes back. A static initializer checks once
 * whether RemoteRef offers the reflective invoke(Remote, Method, Object[], long) form and looks up
 * the interface Methods. Each call then takes one of two paths. It either uses that form with a
 * per-method number, or falls back to newCall with an index into the operations table and the
 * interface hash, writes the argument, invokes, then calls done. The indexes and numbers are the
 * ones the skeleton's dispatch in this package maps to server methods.
 */
package zenvizo.server.log;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;

import zenvizo.server.deploy.runtime.LogEventFilter;

/**
 * A ClientStub for the LogDispatcherImpl object.
 */
public final class LogDispatcherImpl_Stub 
	extends RemoteStub 
	implements LogDispatcher 
{

	/**
	 * The order must match the skeleton's table and the indexes 0 to 3 passed to newCall;
	 * reordering would route calls to the wrong server method.
	 */
	private static final Operation[] operations = {
		new Operation("void addLogListener(zenvizo.server.log.LogClient)"),
		new Operation("java.util.ArrayList listObjects(java.lang.String[])"),
		new Operation("void removeLogListener(zenvizo.server.log.LogClient)"),
		new Operation("void setLogEventFilter(zenvizo.server.deploy.runtime.LogEventFilter[])")
	};
	
	/**
	 * Sent on every fallback call; the skeleton throws SkeletonMismatchException when a
	 * non-negative opnum arrives with a hash that differs from its own.
	 */
	private static final long interfaceHash = 5739661529101639821L;
	private static final long serialVersionUID = 2;
	
	/**
	 * Set only in the static block and read by every method to choose the calling form.
	 */
	private static boolean useNewInvoke;
	private static java.lang.reflect.Method addLogListenerMethod;
	private static java.lang.reflect.Method listObjectsMethod;
	private static java.lang.reflect.Method removeLogListenerMethod;
    private static java.lang.reflect.Method setLogEventFilterMethod;

	static {
		try {
			// Probe for the reflective invoke(Remote, Method, Object[], long) form
			RemoteRef.class.getMethod("invoke", new Class[] {
					Remote.class,
					Method.class,
					Object[].class,
					Long.TYPE
				});
			// Set to true before the Method lookups, so any lookup that throws
			// NoSuchMethodException drops into the catch and turns it back to false; the Method
			// fields are used only when the flag is true.
			useNewInvoke = true;
			addLogListenerMethod = LogDispatcher.class.getMethod(
				"addLogListener", 
				new Class[] {LogClient.class}
			);
			listObjectsMethod = LogDispatcher.class.getMethod(
				"listObjects", 
				new Class[] {java.lang.String[].class}
			);
			removeLogListenerMethod = LogDispatcher.class.getMethod(
				"removeLogListener", 
				new Class[] {LogClient.class}
			);
            setLogEventFilterMethod = LogDispatcher.class.getMethod(
                "setLogEventFilter",
                new Class[] {LogEventFilter[].class}
            );
		} catch (java.lang.NoSuchMethodException e) {
			useNewInvoke = false;
		}
	}

	/**
	 * Create a new ClientStub object for the LogDispatcherImpl class.
	 */
	public LogDispatcherImpl_Stub() {}

	/**
	 * The methods below call through the inherited ref set here.
	 */
	public LogDispatcherImpl_Stub(RemoteRef ref) {
		super(ref);
	}

	public void addLogListener(LogClient logClient) 
		throws RemoteException 
	{
		try {
			if (useNewInvoke) {
				// The skeleton maps this number to operation 0 when it receives a negative opnum.
				ref.invoke(
					this, 
					addLogListenerMethod, 
					new Object[] { logClient }, 
					-7582050926497113192L
				);
			} else {
				// A non-negative opnum makes the skeleton skip its number lookup and instead check
				// interfaceHash.
				RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
				try {
					ObjectOutput out = call.getOutputStream();
					out.writeObject(logClient);
				} catch (IOException e) {
					throw new MarshalException("error marshalling arguments", e);
				}
				ref.invoke(call);
				// A void method has no result to read, so the call is released right after invoke.
				ref.done(call);
			}
		} catch (RuntimeException e) {
			// RuntimeException and RemoteException are rethrown unchanged, so only other checked
			// exceptions reach the wrapping catch below.
			throw e;
		} catch (java.rmi.RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public ArrayList listObjects(String[] objectPaths) 
		throws RemoteException 
	{
		try {
			if (useNewInvoke) {
				// The reflective form returns the already deserialized result; a null reply casts
				// to null.
				Object result =	ref.invoke(
					this, 
					listObjectsMethod, 
					new Object[] { objectPaths }, 
					-5330793981674332624L
				);
				return (ArrayList) result;
			} else {
				RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
				try {
					ObjectOutput out = call.getOutputStream();
					out.writeObject(objectPaths);
				} catch (IOException e) {
					throw new MarshalException("error marshalling arguments", e);
				}
				ref.invoke(call);
				ArrayList result;
				try {
					ObjectInput in = call.getInputStream();
					// The skeleton writes the ArrayList from listObjects as the single result
					// object, so one readObject yields the whole list.
					result = (ArrayList) in.readObject();
				} catch (IOException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				} catch (ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling return", e);
				} finally {
					// done runs in finally so the call is released even when reading the result
					// fails.
					ref.done(call);
				}
				return result;
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (java.rmi.RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void removeLogListener(LogClient logClient) 
		throws RemoteException 
	{
		try {
			if (useNewInvoke) {
				// The skeleton maps this number to operation 2, removeLogListener.
				ref.invoke(
					this, 
					removeLogListenerMethod, 
					new Object[] { logClient }, 
					-2512998670331701626L
				);
			} else {
				RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
				try {
					ObjectOutput out = call.getOutputStream();
					out.writeObject(logClient);
				} catch (IOException e) {
					throw new MarshalException("error marshalling arguments", e);
				}
				ref.invoke(call);
				ref.done(call);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (java.rmi.RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	/*(non-Javadoc)
	 * @see zenvizo.server.log.LogDispatcher#setLogEventFilter(zenvizo.server.deploy.runtime.LogEventFilter[])
	 */
	public void setLogEventFilter(LogEventFilter[] filters) throws RemoteException {
        try {
            if (useNewInvoke) {
                // The skeleton maps this number to operation 3, setLogEventFilter; the filters
                // array travels as one serialized object.
                ref.invoke(
                    this, 
                    setLogEventFilterMethod, 
                    new Object[] { filters }, 
                    6615808461978154718L
                );
            } else {
                // Index 3 picks setLogEventFilter in both this table and the skeleton's switch.
                RemoteCall call = ref.newCall(this, operations, 3, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject(filters);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }		
	}
}
