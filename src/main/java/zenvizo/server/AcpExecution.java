/*
 * Serves one client connection for its whole life. After the session handshake on the socket, a
 * loop serves one call per pass. Each pass resolves the target server object, logs in once per
 * connection, checks permission and license, gets a container from the manager, and runs it
 * through an AcpContainer chosen by container kind. Normal ends and reported, non-fatal errors go
 * back to the loop. End of input, network errors and fatal errors end the call, close the session
 * and log out.
 */
package zenvizo.server;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.NoSuchObjectException;
import java.security.AccessControlException;
import java.security.GeneralSecurityException;
import java.security.PrivilegedActionException;
import java.util.MissingResourceException;

import javax.ejb.EJBException;
import javax.naming.Context;
import javax.resource.ResourceException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import zenvizo.connector.AcpProtocol;
import zenvizo.manager.LicenseException;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.ServerObject;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.log.ServerTrace;
import zenvizo.transaction.TxContext;
import zenvizo.util.DebugTrace;
import zenvizo.util.LogRecord;

class AcpExecution extends Execution implements Runnable, AcpProtocol
{
	Socket sock;
	int innactivity;
	String signature;
	/**
	 * Kept across calls on this connection; replaced only when the new container's kind does not
	 * match the current subclass.
	 */
	AcpContainer action;
	/**
	 * Login result cached for the connection: authentication runs only while this is null, and
	 * logout happens when the session ends.
	 */
	LoginContext logCtx;
	/**
	 * Guards end() so each call is closed once; cleared after each successful initiateService.
	 */
	boolean ended;
	/**
	 * Taken from the manager at construction and copied into the TxContext and every call's
	 * execution context.
	 */
	String sessid;

	AcpExecution()
	{
		mgr = Manager.getInstance();
		logRecord = mgr.getLogRecord();
		serverTrace = mgr.getServerTrace();
		sessid = mgr.getUniqueExecutionId();
	}

	void setSocket(Socket s)
	{
		sock = s;
	}

	void setInnactivity(int i)
	{
		innactivity = i;
	}

	void setSignature(String s)
	{
		signature = s;
	}

	public void run()
	{
		// One TxContext per connection, so the same session id spans every call served here.
		txContext  = new TxContext();
		txContext.setSessId(sessid);

		DebugTrace.time("AcpExecution-start");

		AcpExchange acp = new AcpExchange();

		try
		{
			// If the handshake fails, the error is logged, the socket is closed and the thread
			// returns without entering the call loop.
			acp.initiateSession(sock, innactivity, signature);
		}
		catch(Exception anyIniException)
		{
			logInitError("container.connect-error", anyIniException);

			try
			{
				sock.close();
			}
			catch(IOException cx) {}

			return;
		}

		// Stays true unless an error handler manages to report the error to the client, which
		// sends control back to the loop.
		boolean fatal = true;
		int endCode = 0;
		Container container;
		Context environment = null;
		ServerObject appli;

		if (serverTrace.isEnabled(ServerTrace.TRACE_COMM))
		{
			serverTrace.trace("io-acp-begin", "");
		}

		txContext.setProtocol("acp");

		String exitPoint = null;

		while (true)
		{
			container = null;
			environment = null;

			// Detaches the previous call's container, so processException, which reads the
			// action's container, cannot fire state changes on it if this call fails early.
			if (action != null)
			{
				action.setContainer(null);
			}

			endCode = 0;

			DebugTrace.time("AcpExecution-initiateService");

			// Breaking out of this block ends only the current call; falling through to its end
			// ends the whole session.
			call:
			{
				try
				{
					acp.initiateService();

					// Re-arms end() for this call.
					ended = false;

					String name = acp.getExecutionContext().service;

					RtServerObject rtso = mgr.getRtServerObject(name);

					appli = rtso.getServerObject();

					execContext = acp.getExecutionContext();

					execContext.setRtServerObject(rtso);
					execContext.setLocalPort(sock.getLocalPort());
					execContext.setExecution(this);
					execContext.setRemotePort(sock.getPort());

					txContext.setUser(execContext.getUserName());
					txContext.setPassword(execContext.getPassword());
					txContext.setContext(execContext);
					execContext.setSessId(txContext.getSessId());

					// Only the first call on the connection is marked as the session head.
					if (virgin)
					{
						virgin = false;
						execContext.setSessHead(true);
					}

					// Authentication runs on the first call only; later calls reuse the cached
					// subject, which checkPermission also reads.
					if(logCtx == null)
					{
						DebugTrace.time("AcpExecution-authenticate");
						logCtx = authenticate(execContext);
						subject = logCtx.getSubject();
					}

					setCallerPrincipal(execContext, logCtx.getSubject());

					DebugTrace.time("AcpExecution-checkPermission");
					checkPermission(execContext, subject);

					mgr.checkDevLicense(appli);

					DebugTrace.time("AcpExecution-getEnvironment");

					environment = mgr.getEnvironment(rtso);

					// Argument order expected by getSession: qualified service, protocol name,
					// execution context, runtime object.
					Object[] args = new Object[4];

					args[0] = execContext.qualifiedService;
					args[1] = "acp";
					args[2] = execContext;
					args[3] = rtso;

					DebugTrace.time("AcpExecution-getSession");

					container = (Container) mgr.getSession(args);

					logCall(execContext, "acp", container, null);

					setContextClassLoader();

					mgr.setSubject(subject);

					// Bean services are addressed by their EJB name
					try
					{
						// The part of the name from its first '.' onward is kept: for example
						// "Acct.create" with EJB name "AccountBean" becomes "AccountBean.create".
						// A name without '.' makes substring(-1) throw, which is swallowed and
						// leaves the service name unchanged.
						if (appli instanceof Bean)
						{
							String bn = ((Bean)appli).getEjbName();

							StringBuffer sb = new StringBuffer(bn);
							sb.append(name.substring(name.indexOf('.')));
							execContext.service = sb.toString();
							name = execContext.service;
						}
					}
					catch(Exception nxx) {}

					executionTrace = traceCall(container, execContext);
					execContext.setExecutionTrace(executionTrace);

					// An action of the right subclass is reused. A container of none of the three
					// kinds keeps the existing action, or leaves action null on the first call.
					if (action != null)
					{
						if (container instanceof ServiceContainer)
						{
							if (!(action instanceof AcpService))
							{
								action = new AcpService();
							}
						}
						else if (container instanceof SessionContainer)
						{
							if (!(action instanceof AcpSession))
							{
								action = new AcpSession();
							}
						}
						else if (container instanceof EntityContainer)
						{
							if (!(action instanceof AcpEntity))
							{
								action = new AcpEntity();
							}
						}
					}
					else
					{
						if (container instanceof ServiceContainer)
						{
							action = new AcpService();
						}
						else if (container instanceof SessionContainer)
						{
							action = new AcpSession();
						}
						else if (container instanceof EntityContainer)
						{
							action = new AcpEntity();
						}
					}

					action.setAcpExchange(acp);
					action.setContainer(container);

					DebugTrace.time("AcpExecution-setRuntimeEnvironment");

					// The runtime environment is applied and traced only when getEnvironment
					// returned one.
					if (environment != null)
					{
						environment = mgr.setRuntimeEnvironment(environment, rtso);
						traceEnvironment(environment);
					}

					DebugTrace.time("AcpExecution-run");

					action.run();

					logEnd(execContext, null, "acp", container, null);

					DebugTrace.time("AcpExecution-end");

					// After a successful call, removed containers report state 2 and the others
					// report state 1.
					if (container.isRemoved())
					{
						container.fireStateChanged(2);
					}
					else
					{
						container.fireStateChanged(1);
					}

					break call;
				}
				// Client cancelled
				catch(EOFException end)
				{
					// The container's state is reported as after a successful call; then pending
					// input and output are flushed, with failures ignored, and control falls
					// through to end the session.
					if (container != null)
					{
						if (container.isRemoved())
						{
							container.fireStateChanged(2);
						}
						else
						{
							container.fireStateChanged(1);
						}
					}

					try
					{
						acp.flushInput();
					}
					catch(Exception fex) {}

					try
					{
						acp.flush();
					}
					catch(Exception fex) {}

					exitPoint = end.toString();
				}
				// Network error
				catch(ClientIOException comm)
				{
					// Stateful session containers report 3 and stateless ones report 1; entity and
					// other containers report 3. The endCode of -1 is passed to acp.close.
					logError(execContext, comm, "acp", container);

					if (container != null)
					{
						if (container instanceof SessionContainer)
						{
							if (((SessionContainer)container).isStateful())
								container.fireStateChanged(3);
							else
								container.fireStateChanged(1);
						}
						else if (container instanceof EntityContainer)
						{
							container.fireStateChanged(3);
						}
						else
						{
							container.fireStateChanged(3);
						}
					}

					endCode = -1;
					exitPoint = comm.toString();
				}
				catch(SecurityException sec)
				{
					// Only the first stored error is kept, because processSecurityException
					// classifies the stored error, not the caught one.
					if (execContext.authorizationError == null)
					{
						execContext.authorizationError = sec;
					}

					fatal = processSecurityException(acp);

					if (!fatal)
					{
						break call;
					}

					exitPoint = sec.toString();
				}
				catch(GeneralSecurityException sec)
				{
					if (execContext.authorizationError == null)
					{
						execContext.authorizationError = sec;
					}

					fatal = processSecurityException(acp);

					if (!fatal)
					{
						break call;
					}

					exitPoint = sec.toString();
				}
				catch(Throwable anyException)
				{
					// A container obtained but not yet given to the action is discarded here.
					if (container != null && (action == null || action.getContainer() != container))
					{
						container.fireStateChanged(3);
					}

					fatal = processException(acp, anyException);

					if (!fatal)
					{
						break call;
					}

					exitPoint = anyException.toString();

					// A fatal unexpected error closes the exchange with -2.
					endCode = -2;
				}

				// Ends the session
				logDisconnect(acp);
				// Does nothing if this call was already ended.
				end(acp, environment, endCode);

				if (serverTrace.isEnabled(ServerTrace.TRACE_COMM))
				{
					serverTrace.trace("io-acp-end", exitPoint);
				}

				// Closes the acp session
				acp.closeSession();

				// Resets the security context
				try
				{
					// logCtx is still null if the session ends before the first authentication;
					// the resulting exception is caught here.
					logCtx.logout();
				}
				catch (Exception ignore)
				{
				}

				// Clears the subject that was handed to the manager before the call ran.
				mgr.removeSubject();

				return;
			}

			// Ends this call
			end(acp, environment, endCode);

			try
			{
				// Discards input left over from this call before the next initiateService reads.
				acp.flushInput();
			}
			catch(Exception rcx) {}
		}
	}

	/**
	 * Maps the stored authorizationError to a code and message, sends them as a type-12 record and
	 * logs them. Returns true only for FailedLoginException or when sending fails. For example, an
	 * AccessControlException sends -53 with the permission-denied text, and the connection keeps
	 * serving. FailedLoginException must be tested before LoginException, its superclass. A null
	 * error falls to the last branch.
	 */
	private boolean processSecurityException(AcpExchange acp)
	{
		boolean fatal = true;
		String msg = LogRecord.getServerString("security.unknown-error");
		int err = -51;
		Exception error;

		error = acp.getExecutionContext().authorizationError;

		if (error instanceof AccessControlException)
		{
			fatal = false;
			err = -53;
			msg = LogRecord.getServerString("security.permission-denied");
		}
		else if (error instanceof NoSuchObjectException)
		{
			fatal = false;
			err = -51;
			msg = LogRecord.getServerString("security.bad-service");
		}
		else if (error instanceof FailedLoginException)
		{
			err = -8;
			msg = LogRecord.getServerString("security.bad-user");
		}
		else if (error instanceof LoginException)
		{
			fatal = false;
			err = -8;
			msg = LogRecord.getServerString("security.auhentication-error");
		}
		else if (error instanceof LicenseException)
		{
			fatal = false;
			err = -56;
			msg = error.getMessage();
		}
		else
		{
			fatal = false;
			err = -8;
			msg = LogRecord.getServerString("security.credential-error");
		}

		try
		{
			sendCallError(acp, err, msg);
		}
		catch (IOException x)
		{
			fatal = true;
		}

		logSecurityError(acp.getExecutionContext(), msg, error, "acp");

		return fatal;
	}

	/**
	 * Logs and reports a non-security failure and returns whether the connection must end. Before
	 * the exchange has started, the error goes out as a type-12 record and the connection survives
	 * unless sending fails. After the start, it goes out as a type-4 record, and fatal stays true
	 * unless the exception is an ExecutionException flagged not to be logged.
	 */
	private boolean processException(AcpExchange acp, Throwable anyException)
	{
		boolean fatal = true;

		// Unwraps privileged-action failures so the real cause is classified and reported.
		if(anyException instanceof PrivilegedActionException)
		{
			anyException = ((PrivilegedActionException)anyException).getException();
		}

		Container container = null;

		if (action != null)
		{
			container = action.getContainer();
		}

		// A failure before the call was accepted is logged as an init error against the socket
		// instead of as a call end.
		if(!acp.isCallOk())
		{
			// Prior to the call
			logInitError("container.call-error", anyException);
		}
		else
		{
			if(anyException instanceof RuntimeException)
			{
				logEnd(acp.getExecutionContext(), anyException, "acp", container, null);
			}
			else
			{
				Throwable logEx = anyException;

				if (anyException instanceof ExecutionException &&
				        !((ExecutionException)anyException).getLogError())
				{
					logEx = null;
					fatal = false;
				}
				if (anyException instanceof NoSuchObjectException)
				{
					logError(acp.getExecutionContext(), anyException, "acp", container);
				}
				else
				{
					logEnd(acp.getExecutionContext(), logEx, "acp", container, null);
				}
			}
		}

		// Discard the container only if could assumed its has discard the container
		// integrity otherwise
		if (container != null)
		{
			// Discardable containers report 3. A bean container reports 3 only for
			// NoSuchObjectException and 1 otherwise, and any other container reports 3.
			if (container.isDiscardable())
			{
				container.fireStateChanged(3);
			}
			else
				if (container instanceof BeanContainer)
			{
				if (anyException instanceof NoSuchObjectException)
				{
					container.fireStateChanged(3);
				}
				else
					container.fireStateChanged(1);
			}
			else
			{
				container.fireStateChanged(3);
			}
		}

		// Return any error to the client
		if (!acp.started)
		{
			try
			{
				// Drops unread request data before replying.
				acp.flushInput();
			}
			catch(Exception rcx) {}

			// Check if it is ClassNotFoundException or not
			if (anyException instanceof ClassNotFoundException ||
			        anyException instanceof NoSuchObjectException ||
			        anyException instanceof MissingResourceException)
			{
				fatal = false;

				try
				{
					sendCallError(acp, -51, "Object not found.");
				}
				catch (IOException x)
				{
					fatal = true;
				}
			}
			else
			{
				// The cause of the error is known and its sent back
				fatal = false;

				try
				{
					sendCallError(acp, -51, anyException.toString());
				}
				catch (IOException x)
				{
					fatal = true;
				}
			}
		}
		else
		{
			// The errors is unknown and its sent to the client
			// as an undeclared service exception
			try
			{
				sendException(acp, anyException);
			}
			catch (Exception x)
			{
				fatal = true;
			}
		}

		return fatal;
	}

	/**
	 * Sends the exception as a type-4 record holding an int code and a message of the form class
	 * name, then '|' and the message. For example, an EJBException caused by an exception of class
	 * X with message "bad" sends -230789 with "X|bad". A numeric ExecutionException error code
	 * such as "17" is sent as 17; a missing or non-numeric code falls back to -230789. Unlike
	 * sendCallError, this method does not flush.
	 */
	private void sendException(AcpExchange acp, Throwable x) throws IOException
	{
		if (x instanceof RuntimeException)
		{
			x.printStackTrace();
		}

		AcpClientRecord err = new AcpClientRecord(2);
		AcpClientMetaData emd = new AcpClientMetaData();

		err.setClientMetaData(emd);
		err.setType(4);

		StringBuffer msg = new StringBuffer();
		Throwable lx;

		//EJB related errors
		if (x instanceof EJBException)
		{
			err.add(new Integer(-230789));
			lx = ((EJBException)x).getCausedByException();

			if (lx == null)
			{
				lx = x;
			}

			msg.append(lx.getClass().getName());

			if (lx.getMessage() != null)
			{
				msg.append('|').append(lx.getMessage());
			}
		}
		else if (x instanceof ResourceException)
		{
			err.add(new Integer(-230789));
			lx = ((ResourceException)x).getLinkedException();

			if (lx == null)
			{
				lx = x;
			}

			msg.append(lx.getClass().getName());

			if (lx.getMessage() != null)
			{
				msg.append('|').append(lx.getMessage());
			}
		}
		else if (x instanceof ExecutionException)
		{
			Integer ec = null;
			String code = ((ExecutionException)x).getErrorCode();

			if (code != null)
			{
				try
				{
					ec = new Integer(Integer.parseInt(code));
				}
				catch (Exception nex) {}
			}

			if (ec == null)
			{
				ec = new Integer(-230789);
			}

			err.add(ec);

			lx = ((ExecutionException)x).getLinkedException();

			// Without a linked exception only the message is sent, with no class name, and it can
			// be empty.
			if (lx == null)
			{
				lx = x;

				if (lx.getMessage() != null)
				{
					msg.append(lx.getMessage());
				}
			}
			else
			{
				msg.append(lx.getClass().getName());

				if (lx.getMessage() != null)
				{
					msg.append('|').append(lx.getMessage());
				}
			}
		}
		else
		{
			err.add(new Integer(-230789));
			msg.append(x.getClass().getName());

			if (x.getMessage() != null)
			{
				msg.append('|').append(x.getMessage());
			}
		}

		err.add(msg.toString());

		try
		{
			acp.write(err);
		}
		catch (ClientApplicationException never) {}
	}

	/**
	 * Writes a type-12 record with the code and message, then flushes so the client receives it
	 * before more input is read.
	 */
	private void sendCallError(AcpExchange acp, int code, String msg) throws IOException
	{
		AcpClientRecord err = new AcpClientRecord(2);
		AcpClientMetaData emd = new AcpClientMetaData();

		err.setClientMetaData(emd);
		err.setType(12);
		err.add(new Integer(code));
		err.add(msg);

		try
		{
			acp.write(err);
		}
		catch (ClientApplicationException never) {}

		acp.flush();
	}

	/**
	 * Returns at once if this call has already ended. Otherwise it closes the exchange with
	 * endCode only when it started and is not yet closed, then clears the exchange and releases
	 * the environment through the inherited end(Context).
	 */
	private void end(AcpExchange acp, Context environment, int endCode)
	{
		if (ended)
		{
			return;
		}

		try
		{
			if (acp.started && !acp.closed)
			{
				acp.close(endCode, true);
			}
		}
		catch (IOException cx) {}

		acp.clear();
		end(environment);

		ended = true;
	}

	/**
	 * Logs against the socket's addresses, because an execution context may not exist yet; the
	 * port and address fields are added only when the type field is accepted.
	 */
	private void logInitError(String msg, Throwable x)
	{
		InetAddress remote = sock.getInetAddress();

		if (logRecord.fill("error", msg))
		{
			logRecord.setError(x);

			if (logRecord.addField("type", "acp"))
			{
				logRecord.addField("local-port", Integer.toString(sock.getLocalPort()));
				logRecord.addField("remote-address", remote.getHostAddress());
			}

			logWriter.print(logRecord);
			logWriter.flush();
		}
	}

	private void logDisconnect(AcpExchange acp)
	{
	}
}
