package zenvizo.server.log;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;
import java.util.ArrayList;

import zenvizo.server.deploy.runtime.LogEventFilter;

/**
 * A ServerSkeleton for the LogDispatcherImpl object.
 */
public final class LogDispatcherImpl_Skel implements Skeleton {

	private static final Operation[] operations = {
		new Operation("void addLogListener(zenvizo.server.log.LogClient)"),
		new Operation("java.util.ArrayList listObjects(java.lang.String[])"),
		new Operation("void removeLogListener(zenvizo.server.log.LogClient)"),
		new Operation("void setLogEventFilter(zenvizo.server.deploy.runtime.LogEventFilter[])")
	};
	
	private static final long interfaceHash = 5739661529101639821L;

	/**
	 * Create a new ServerSkeleton object for the LogDispatcherImpl class.
	 */
	public LogDispatcherImpl_Skel() {}

	public Operation[] getOperations() {
		return operations.clone();
	}

	/**
	 * Calls the method represented by the specified operation (the method 
	 * number) on the specified LogDispatcherImpl instance, passing the 
	 * arguments in the specified RemoteCall and sending back the result in
	 * the same RemoteCall.
	 * 
	 * @param obj the remote object to call
	 * @param call the call
	 * @param opnum the operation number
	 * @param hash the hash value for this call
	 * @throws java.lang.Exception if there is an error unmarshalling arguments, 
	 * the real object when it passes it on, or marshalling the return value
	 */
	public void dispatch(Remote obj, RemoteCall call, int opnum, long hash) 
		throws Exception
	{
		if (opnum < 0) {
			if (hash == -7582050926497113192L)
				opnum = 0;
			else if (hash == -5330793981674332624L)
				opnum = 1;
			else if (hash == -2512998670331701626L)
				opnum = 2;
			else if (hash == 6615808461978154718L) 
			    opnum = 3;
			else throw new UnmarshalException("invalid method hash");
		} else if (hash != interfaceHash) {
			throw new SkeletonMismatchException("interface hash mismatch");
		}

		LogDispatcherImpl server = (LogDispatcherImpl) obj;
		switch (opnum) {
			case 0:	// addLogListener(LogClient)
				LogClient logClient0;
				try {
					ObjectInput in = call.getInputStream();
					logClient0 = (LogClient) in.readObject();
				} catch (IOException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} catch(ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} finally {
					call.releaseInputStream();
				}
				server.addLogListener(logClient0);
				try {
					call.getResultStream(true);
				} catch (IOException e) {
					throw new MarshalException("error marshalling return", e);
				}
				break;
			case 1:	// listObjects(String[])
				java.lang.String[] names1;
				try {
					ObjectInput in = call.getInputStream();
					names1 = (java.lang.String[]) in.readObject();
				} catch (IOException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} catch(ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} finally {
					call.releaseInputStream();
				}
				java.util.ArrayList result1 = server.listObjects(names1);
				try {
					ObjectOutput out = call.getResultStream(true);
					out.writeObject(result1);
				} catch (IOException e) {
					throw new MarshalException("error marshalling return", e);
				}
				break;
			case 2:	// removeLogListener(LogClient)
				LogClient logClient2;
				try {
					ObjectInput in = call.getInputStream();
					logClient2 = (LogClient) in.readObject();
				} catch (IOException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} catch(ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} finally {
					call.releaseInputStream();
				}
				server.removeLogListener(logClient2);
				try {
					call.getResultStream(true);
				} catch (IOException e) {
					throw new MarshalException("error marshalling return", e);
				}
				break;
			case 3: // setLogEventFilter(LogEventFilter[])
                LogEventFilter[] logEventFilter3;
                try {
                    ObjectInput in = call.getInputStream();
                    logEventFilter3 = (LogEventFilter[]) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch(ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }
                server.setLogEventFilter(logEventFilter3);
                try {
                    call.getResultStream(true);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            default:
                throw new UnmarshalException("invalid method number");		
		}
	}
}
