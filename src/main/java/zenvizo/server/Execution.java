/*
 * Handles the bookkeeping around one call into a deployed server object: login and permission
 * checks, per-call execution tracing, and the log records written when the call starts, fails, is
 * denied or ends. The constructor takes the log writer, log record and server trace from
 * Manager.getInstance(), and each log method fills that record and prints it to the writer.
 * logCall assigns methodId, and the error, end and security records copy it; before logCall runs
 * it is null. When the executionTrace field is set, it is ended and cleared by whichever of
 * logError, logEnd or logSecurityError runs first. Before any record is filled, filterManagement
 * decides whether a call on a management or data engine service is logged at all.
 */
package zenvizo.server;

import java.io.File;
import java.io.PrintWriter;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.ejb.ObjectNotFoundException;
import javax.management.MBeanException;
import javax.naming.Context;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.xml.rpc.handler.MessageContext;

import zenvizo.convert.JavaXML;
import zenvizo.jms.FSObjectMessage;
import zenvizo.jms.MailMessage;
import zenvizo.manager.ExecutionThreadContext;
import zenvizo.server.deploy.SecurityIdentity;
import zenvizo.server.deploy.ServerObject;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.log.DelegateLog;
import zenvizo.server.log.ExecutionTrace;
import zenvizo.server.log.ServerTrace;
import zenvizo.transaction.TxContext;
import zenvizo.util.FileUtility;
import zenvizo.util.LogRecord;

/**
 * Holds the state of one execution: the context being run, its transaction context, the active
 * execution trace and the id shared by its log records.
 */
public class Execution {
    /**
     * Signature prefixes that checkPermission grants without asking the runtime object. Matching
     * uses startsWith, so touchZenvizoEjb with any parameter list passes, and so does any longer
     * method name that begins with that text.
     */
    static final String[] dontCheck = { "touchZenvizoEjb" };
    Manager mgr;
    PrintWriter logWriter;
    LogRecord logRecord;

    ServerTrace serverTrace;
    ExecutionTrace executionTrace;
    Subject subject;

    /**
     * Line separator appended after each element of the security trace built in authenticate.
     */
    String nl = System.getProperty("line.separator");

    protected ExecutionContext execContext;
    protected TxContext txContext;
    protected boolean virgin = true;

    /**
     * Id from Manager.getUniqueExecutionId. logCall replaces it on every call, so the error, end
     * and security records carry the id of the latest logCall on this instance.
     */
    String methodId;

    /**
     * Used as a set: the keys are the mgmt/MEJB method signatures whose calls and successful ends
     * are still logged, and the empty-string values only make get return non-null for a member.
     */
    static HashMap logManagement = new HashMap();

    static {
        logManagement.put("invoke(javax.management.ObjectName,java.lang.String,java.lang.Object[],java.lang.String[])","");
        logManagement.put("invoke(java.lang.String,java.lang.String,java.lang.Object[],java.lang.String[])","");
        logManagement.put("setAttribute(javax.management.ObjectName,javax.management.Attribute)","");
        logManagement.put("setAttributes(javax.management.ObjectName,javax.management.AttributeList)","");
    }

    /**
     * Also used as a set: the dataEngine/DataManager signatures whose call, error and end records
     * filterManagement suppresses.
     */
    static HashMap dataengine = new HashMap();

    static {
        dataengine.put("ejbCreate()", "");
        dataengine.put("ejbRemove()", "");
        dataengine.put("getMappedRecord(java.lang.String,java.lang.String)","");
        dataengine.put("getIndexedRecord(java.lang.String,java.lang.String)","");
        dataengine.put("getMessageIterator(java.lang.Object,java.lang.String)","");
        dataengine.put("recognize(java.lang.Object,java.lang.String)","");
        dataengine.put("extract(java.lang.Object,javax.resource.cci.Record)","");
        dataengine.put("recognizeAndExtract(java.lang.Object,java.lang.String)","");
        dataengine.put("formatString(javax.resource.cci.Record)","");
        dataengine.put("listKeys()","");
        dataengine.put("getMessageIterator(java.lang.String)","");
        dataengine.put("getMessageWriter(java.lang.String)","");
        dataengine.put("list(java.lang.String)","");
        dataengine.put("get(java.lang.String,java.lang.String)","");
        dataengine.put("displayRecord(java.lang.String,java.lang.String)","");
        dataengine.put("getResolved(java.lang.String,java.lang.String)","");
        dataengine.put("countTransformers()","");
        dataengine.put("listTransformer(java.lang.String)","");
        dataengine.put("getTransformer(java.lang.String)","");
        dataengine.put("getTransformer(java.lang.String,java.lang.String)","");
        dataengine.put("listTransformerKeys()","");
        dataengine.put("listTransformer(java.lang.String)","");
        dataengine.put("getMapplet(java.lang.String,java.lang.String,java.lang.String)","");
        dataengine.put("getMapplet(java.lang.String)","");
        dataengine.put("countMapplets(java.lang.String)","");
        dataengine.put("listMappletCategories()","");
        dataengine.put("listMappletKeys(java.lang.String)","");
        dataengine.put("listMapplets(java.lang.String,java.lang.String)","");
        dataengine.put("listLists()","");
        dataengine.put("getList(java.lang.String)","");
        dataengine.put("listMappletMappings()","");
        dataengine.put("getMappletMapping(java.lang.String)","");
    }

    /**
     * Takes the shared logging objects from the Manager singleton and starts a fresh TxContext for
     * this execution.
     */
    Execution() {
        mgr = Manager.getInstance();
        logWriter = mgr.getLogWriter();
        logRecord = mgr.getLogRecord();
        serverTrace = mgr.getServerTrace();
        txContext = new TxContext();
    }

    /**
     * A run-as role declared by the server object is stored on the context before login. Without a
     * security identity the user is only traced, with the password masked. Login always uses the
     * configuration named zenvizo.
     */
    LoginContext authenticate(ExecutionContext execContext) throws GeneralSecurityException {
        ServerObject appli = execContext.getServerObject();
        String role = null;
        SecurityIdentity si = appli.getSecurityIdentity();
        if (si != null)
        {
            // The role is assigned inside the condition, so a run-as identity without a role name
            // leaves role null and stores nothing on the context.
            if (si.getRunAsSpecifiedIdentity()!= null && (role=si.getRunAsSpecifiedIdentity().getRoleName())!=null)
            {
                execContext.setSpecifiedIdentity(role);
                if (serverTrace.isEnabled(ServerTrace.TRACE_SECURITY))
                {
                    StringBuffer trace = new StringBuffer("\t<run-as-role>");
                    trace.append(role).append("</run-as-role>").append(nl);
                    String mt = execContext.getMethod();
                    trace.append("\t<target>").append(mt).append("</target>").append(nl);
                    serverTrace.trace("authenticate",trace.toString());
                }
            }
        }
        else
        {
            if (serverTrace.isEnabled(ServerTrace.TRACE_SECURITY))
            {
                StringBuffer trace = new StringBuffer("\t<run-as-user>");
                trace.append(execContext.getUserName());
                trace.append("</run-as-user>").append(nl);
                trace.append("\t<password>").append("********");
                trace.append("</password>").append(nl);
                String mt = execContext.getMethod();
                trace.append("\t<target>").append(mt).append("</target>").append(nl);
                serverTrace.trace("authenticate",trace.toString());
            }
        }
        LoginContext logCtx = null;
        try
        {
            // The LoginContext is built inside doPrivileged, so its creation is checked against
            // this class's permissions and not those of the callers further up the stack.
            logCtx = (LoginContext) AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        return new LoginContext("zenvizo"); }
                });
        }
        catch (PrivilegedActionException x) {
            // A wrapped GeneralSecurityException or RuntimeException is rethrown unchanged; any
            // other checked exception becomes a GeneralSecurityException that holds only its text.
            Exception cause = x.getException();
            if (cause instanceof GeneralSecurityException)
                throw (GeneralSecurityException) cause;
            else if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            else
                throw new GeneralSecurityException(cause.toString());
        }
        // login runs outside the privileged block, and a failed login throws a LoginException,
        // which is a GeneralSecurityException, straight to the caller.
        logCtx.login();
        return logCtx;
    }

    /**
     * True when any principal of the subject has exactly this name. The comparison is
     * case-sensitive, and an empty principal set gives false.
     */
    boolean implies(Subject s, String name) {
        Iterator it = s.getPrincipals().iterator();
        while (it.hasNext()) {
            Principal p = (Principal)it.next();
            if (p.getName().equals(name)) return true;
        }
        return false;
    }

    /**
     * Decides once per context: the outcome is stored with setPermission, so later checks on the
     * same context return or throw without asking again.
     */
    public void checkPermission(ExecutionContext context, Subject subject)
    throws AccessControlException {
        int perm = context.getPermission();
        // 1: already granted, -1: already denied
        if (perm == 1) return;
        // A cached denial reports the plain method name, or an empty string when it is null, while
        // a fresh denial reports the full signature.
        String method = context.getMethodName();
        if (perm == -1)
            throw new AccessControlException((method!=null)?method:(""));

        // The full signature from Container.getSignature is what both the exemption prefixes and
        // the runtime object's check compare against.
        method = Container.getSignature(context);

        for (int i = 0; i<dontCheck.length; i++)
            if (method.startsWith(dontCheck[i])) {
                context.setPermission(1);
                return;
            }

        // The runtime object's verdict for this subject is stored before returning, so a denied
        // context also throws on every later check.
        if (context.getRtServerObject().checkPermission(method,subject)) {
            context.setPermission(1);
            return;
        }
        context.setPermission(-1);
        throw new AccessControlException(method);
    }

    /**
     * Undoes the environment setup only when an environment was passed in; with null the Manager
     * is not touched.
     */
    void end(Context environment) {
        if (environment != null) mgr.unsetEnvironment();
    }

    /**
     * Returns the trace for this call, reusing the container's own trace when it has one, or null
     * when DelegateLog rejects it. The trace name is the service, then a dot and the method when
     * there is one, so service S with method m() gives S.m().
     */
    ExecutionTrace traceCall(Container container, ExecutionContext context) {
        ExecutionTrace trace = null;
        try {
            StringBuffer sb = new StringBuffer(context.getService());
            String mt = context.getMethod();
            if (mt != null) sb.append('.').append(mt);

            String name = sb.toString();
            trace = container.getExecutionTrace();
            // An existing trace is restarted under the new name. If DelegateLog then finds it
            // invalid, it is detached from the container so the next call creates a new one.
            if (trace != null) {
                DelegateLog.startExecutionTrace(trace,name);
                if (!DelegateLog.isValid(trace)) {
                    container.setExecutionTrace(null);
                    return null;
                }
                // Only a reused trace is set on the thread context here; a newly created trace is
                // stored on the container but not on the thread context.
                ExecutionThreadContext ctx = Manager.getInstance().getExecutionThreadContext();
                if (ctx != null) {
                    ctx.setTracer(trace);
                }
                return trace;
            }
            RtServerObject appli = context.getRtServerObject();
            trace = DelegateLog.createExecutionTrace(name,appli);
            if (DelegateLog.isValid(trace)) {
                // The XML dump of the runtime object and the context text are written only for a
                // traced trace, and only once, when the trace is created.
                if (trace.isTraced()) {
                    JavaXML conv = new JavaXML();
                    conv.setFormat("class-comments=false");
                    conv.setFormat("allow-java-encodings=false");
                    conv.setFormat("xml-header=false");
                    trace.trace("object",
                            (String) conv.convert(appli,null));
                    trace.trace("context", context.toString());
                }
                container.setExecutionTrace(trace);
                return trace;
            }
            return null;
        } catch (Exception etx) {
        }
        return trace;
    }

    /**
     * Writes the naming environment's bindings into the current trace. It does nothing without a
     * trace, without an environment, or when the trace is not traced.
     */
    void traceEnvironment(Context environment) {
        if (executionTrace == null || environment == null || !executionTrace.isTraced()) return;
        executionTrace.trace("environment", NameBind.toString(environment));
    }

    /**
     * Stores the subject, then takes as caller principal the first principal whose name equals the
     * context's user name; if none matches, the caller principal is left as it was. Each principal
     * visited is cast to User, so those before the match must be User objects.
     */
    void setCallerPrincipal(ExecutionContext ctx, Subject subject) {
        ctx.setSubject(subject);
        Iterator it = subject.getPrincipals().iterator();
        while (it.hasNext()) {
            User p = (User) it.next();
            String userName = p.getName();
            if (userName.equals(ctx.getUserName())) {
                ctx.setCallerPrincipal(p);
                return;
            }
        }
    }

    /**
     * Writes the container.call record for the start of an execution and, when the runtime object
     * logs data, attaches the call arguments. It marks the runtime object as used even when the
     * record is then filtered out.
     */
    void logCall(ExecutionContext context, String type,
                 Container container, Object args) {
        methodId = mgr.getUniqueExecutionId();
        try {
            // Marking the object as used is best effort; any failure is ignored so that logging
            // still goes on.
            context.getRtServerObject().setAlreadyUsed(true);
        } catch (Exception ignore) {}
        // Passing true as all means an mgmt/MEJB call is logged only for a null method or a method
        // listed in logManagement.
        if (filterManagement(context, true)) return;
        // fill decides whether this event is logged at all. When addField for type returns false,
        // the other fields are skipped but the record is still printed.
        if (logRecord.fill("container.call")) {
            if (logRecord.addField("type",type)) {
                int p = context.getLocalPort();
                // A port of zero or less is treated as unknown and left out.
                if (p>0)
                    logRecord.addField("local-port", Integer.toString(p));
                if (context.clientAddress!=null)
                    logRecord.addField("remote-address",
                        context.clientAddress.getHostAddress());
                p = context.getRemotePort();
                if (p>0)
                    logRecord.addField("remote-port", Integer.toString(p));

                String os = context.getOs();
                if (os!=null) logRecord.addField("remote-system",os);

                // Extra fields carried on the context are copied unchanged, with both keys and
                // values cast to String.
                Properties logFields = context.getLogFields();
                Iterator it = logFields.keySet().iterator();
                String lbl, val;
                while (it.hasNext()) {
                    lbl = (String) it.next();
                    val = (String) logFields.get(lbl);
                    logRecord.addField(lbl,val);
                }
                logRecord.addField("user", context.getUserName());
                // When the qualified service has an object handler, the logged name is the object
                // name from Container.getObjectName; otherwise it is the plain service name.
                String service = context.getQualifiedService();
                String handler  = Container.getObjectHandler(service);
                if (handler != null)
                    service = Container.getObjectName(service);
                else
                    service = context.getService();
                logRecord.addField("name",service);
                if (context.getMethod() != null)
                    logRecord.addField("method",context.getMethod());
                logRecord.addField("id", this.toString());
                if (container!=null)
                    logRecord.addField("container-id",
                    container.getObjectBaseHandler());
                ServerObject appli = context.getServerObject();
                if (appli != null) {
                    // Only the simple class name is logged, so a.b.OrderEjb becomes OrderEjb. A
                    // class without a package is kept whole, because lastIndexOf returns -1 and
                    // the substring then starts at 0.
                    String t = appli.getClass().getName();
                    t = t.substring(t.lastIndexOf('.')+1);
                    logRecord.addField("class", t );
                }
                logRecord.addField("sess-id", context.getSessId());
                logRecord.addField("methodId",methodId);

                // mgmt/MEJB is logged under the fixed application name Management, without looking
                // one up through the runtime object.
                if ("mgmt/MEJB".equals(service))
                {
                    logRecord.addField("application","Management");
                }
                else
                {
                    logRecord.addField("application",
                        context.getRtServerObject().getRtJar().getEnterpriseApplication().getApplicationName());
                }

                // The module name loses its application prefix. With application shop,
                // apps/shop/orders.jar and file:apps/shop/orders.jar both become orders.jar, the
                // system management module becomes management, and any other name is kept whole.
                String modName = context.getRtServerObject().getRtJar().getName();
                String pre =
                    "apps/"+context.getRtServerObject().getRtJar().getEnterpriseApplication().getApplicationName()+"/";
                if (modName.startsWith(pre))
                    modName=modName.substring(pre.length());
                else
                if ("zenvizo/server/system/management".equals(modName))
                {
                    modName="management";
                }
                else
                {
                    pre = "file:apps/"+context.getRtServerObject().getRtJar().getEnterpriseApplication().getApplicationName()+"/";
                    if (modName.startsWith(pre))
                        modName=modName.substring(pre.length());
                }
                logRecord.addField("sub-module",modName);

                // The flag is cleared once it is written, so only this record carries sess-head
                // for that context.
                if (context.getSessHead())
                {
                    logRecord.addField("sess-head","true");
                    context.setSessHead(false);
                }

                if (container!=null)
                    container.logUsedConnectors(logRecord);

                // Arguments, copied mail attachments and the JAX-RPC message context are attached
                // only for runtime objects configured to log data.
                if (context!=null && context.getRtServerObject()!=null && context.getRtServerObject().getLogData()) {
                    logRecord.setAssociatedData(args);
                    duplicateMailMessageAttachements(args);
                    MessageContext mc = null;
                    try {
                        // Only a session container supplies a message context. An
                        // IllegalStateException is treated as there being none, other failures are
                        // printed, and in both cases mc stays null.
                        if (container instanceof SessionContainer)
                        {
                            mc = ((SessionContainer)container).getMessageContext();
                        }
                    }
                    catch (IllegalStateException ise)
                    {
                    }
                    catch (Exception e)
                    {
                        System.err.println("GET_MSG_CTX ================");
                        e.printStackTrace();
                    }
                    logRecord.setAssociatedDataMessageContext(mc);
                    // ejbCreate() and ejbRemove() are never marked recoverable, even on a
                    // recoverable runtime object.
                    if (context.getRtServerObject().getRecoverable() && !"ejbCreate()".equals(context.getMethod()) && !"ejbRemove()".equals(context.getMethod()))
                    {
                        logRecord.setRecoverable(true);
                    }
                }
            }
            // Printing and flushing sit inside the fill branch, so an event that fill declines
            // writes nothing.
            logWriter.print(logRecord);
            logWriter.flush();
        }
    }

    /**
     * Records a failure of the execution: it traces the failure to the server trace and the
     * execution trace, ends that trace, then writes a container.error record unless the service is
     * filtered.
     */
    void logError(ExecutionContext context, Throwable x,
                   String type, Container container) {
        if (serverTrace.isEnabled(ServerTrace.TRACE_EXEC)) {
            serverTrace.trace("exec-error", x.toString());
        }
        // Ending the trace here and setting the field to null means a later logEnd on this
        // instance finds no trace and does not end it a second time.
        if (executionTrace != null) {
            executionTrace.trace("exec-error", x.toString());
            executionTrace.end();
            ExecutionThreadContext ctx = mgr.getExecutionThreadContext();
            if (ctx != null) {
                ctx.setTracer(null);
            }
            executionTrace = null;
        }
        // Passing false as all means mgmt/MEJB errors are not limited to the logManagement
        // methods.
        if (filterManagement(context, false)) return;
        if (logRecord.fill("error","container.error")) {
            logRecord.setError(x);
            // For an MBeanException, the wrapped target exception is recorded as well.
            if (x instanceof MBeanException)
                logRecord.setTargetError(((MBeanException)x).getTargetException());
            if (logRecord.addField("type",type)) {
                String service = context.getQualifiedService();
                String handler  = Container.getObjectHandler(service);
                if (handler != null)
                    service = Container.getObjectName(service);
                else
                    service = context.getService();
                logRecord.addField("name",service);
                if (context.getMethod() != null)
                    logRecord.addField("method",context.getMethod());
                logRecord.addField("id", this.toString());
                if (container!=null)
                    logRecord.addField("container-id",
                    container.getObjectBaseHandler());
                int p = context.getLocalPort();
                if (p>0)
                    logRecord.addField("local-port", Integer.toString(p));
                if (context.clientAddress!=null)
                    logRecord.addField("remote-address",
                        context.clientAddress.getHostAddress());
                p = context.getRemotePort();
                if (p>0)
                    logRecord.addField("remote-port", Integer.toString(p));

                logRecord.addField("sess-id", context.getSessId());
                logRecord.addField("methodId",methodId);

                if ("mgmt/MEJB".equals(service))
                {
                    logRecord.addField("application","Management");
                }
                else
                {
                    // The application and sub-module lookups are guarded here. Any exception just
                    // leaves out that field, and the rest of the error record is still written.
                    try
                    {
                    logRecord.addField("application",
                        context.getRtServerObject().getRtJar().getEnterpriseApplication().getApplicationName());
                    }
                    catch(Exception e) {}
                }

                try
                {
                String modName = context.getRtServerObject().getRtJar().getName();
                String pre =
                    "apps/"+context.getRtServerObject().getRtJar().getEnterpriseApplication().getApplicationName()+"/";
                if (modName.startsWith(pre))
                    modName=modName.substring(pre.length());
                else
                if ("zenvizo/server/system/management".equals(modName))
                {
                    modName="management";
                }
                else
                {
                    pre = "file:apps/"+context.getRtServerObject().getRtJar().getEnterpriseApplication().getApplicationName()+"/";
                    if (modName.startsWith(pre))
                        modName=modName.substring(pre.length());
                }
                logRecord.addField("sub-module",modName);
                }
                catch(Exception e) {}

                Properties logFields = context.getLogFields();
                Iterator it = logFields.keySet().iterator();
                String lbl, val;
                while (it.hasNext()) {
                    lbl = (String) it.next();
                    val = (String) logFields.get(lbl);
                    logRecord.addField(lbl,val);
                }
                logRecord.addField("user", context.getUserName());
            }
            logWriter.print(logRecord);
            logWriter.flush();
        }
    }

    /**
     * Writes the container.end record with the result or the final error, after ending and
     * clearing the execution trace.
     */
    void logEnd(ExecutionContext context, Throwable x, String type, Container container, Object result) {
        boolean exceptionRemoved = false;
        if (x != null && x instanceof ObjectNotFoundException)
        {
            // the ObjectNotFoundException is dropped when the target
            // implements its matching SqlQueryMap interface.
            try
            {
                // The target class name loses one trailing Ejb and then one trailing Sess before
                // SqlQueryMap is added, so com.x.OrderSessEjb gives com.x.OrderSqlQueryMap. Fully
                // qualified names are compared.
                String name = container.getTarget().getClass().getName();
                if (name.endsWith("Ejb"))
                    name = name.substring(0,name.length()-3);
                if (name.endsWith("Sess"))
                    name = name.substring(0,name.length()-4);
                name=name+"SqlQueryMap";

                // getInterfaces lists only the interfaces that the target class declares directly,
                // not those inherited from its superclasses.
                Class[] interfaces = container.getTarget().getClass().getInterfaces();
                for (int i=0;(interfaces!=null)&&(i<interfaces.length);i++)
                {
                    if (name.equals(interfaces[i].getName()))
                    {
                        exceptionRemoved=true;
                        break;
                    }
                }
                // A dropped exception makes the rest of the method treat the call as successful,
                // except for the warning field added at the end. Any failure while testing keeps
                // the original exception.
                if (exceptionRemoved) x=null;
            }
            catch(Exception e) {}
        }


        if (executionTrace != null) {
            if (x != null) {
                executionTrace.trace("exec-error", x.toString());
            }
            else {
                executionTrace.trace("exec-end", "ok");
            }
            executionTrace.end();
            ExecutionThreadContext ctx = mgr.getExecutionThreadContext();
            if (ctx != null) {
                ctx.setTracer(null);
            }
            executionTrace = null;
        }
        // A success is filtered with the logManagement list for mgmt/MEJB; an error is filtered as
        // in logError.
        if (x == null) {
            if (filterManagement(context, true)) return;
        } else {
            if (filterManagement(context, false)) return;
        }

        boolean doLog = false;
        // An error fills the record in its error form of container.end, and a success fills the
        // plain form.
        if (x != null)
            doLog = logRecord.fill("error","container.end");
        else
            doLog = logRecord.fill("container.end");

        if (doLog) {

            if (logRecord.addField("type",type)) {
                // On success setError is called with null.
                logRecord.setError(x);
                if (x!=null&&x instanceof MBeanException)
                    logRecord.setTargetError(((MBeanException)x).getTargetException());
                int p = context.getLocalPort();
                if (p>0)
                    logRecord.addField("local-port",
                    Integer.toString(p));
                if (context.clientAddress!=null)
                    logRecord.addField("remote-address",
                        context.clientAddress.getHostAddress());
                p = context.getRemotePort();
                if (p>0)
                    logRecord.addField("remote-port",
                    Integer.toString(p));

                String service = context.getQualifiedService();
                String handler  = Container.getObjectHandler(service);
                if (handler != null)
                    service = Container.getObjectName(service);
                else
                    service = context.getService();
                logRecord.addField("name",service);
                if (context.getMethod() != null)
                    logRecord.addField("method",context.getMethod());
                logRecord.addField("id", this.toString());
                if (container!=null)
                    logRecord.addField("container-id",
                    container.getObjectBaseHandler());
                logRecord.addField("sess-id", context.getSessId());
                logRecord.addField("methodId",methodId);

                if ("mgmt/MEJB".equals(service))
                {
                    logRecord.addField("application","Management");
                }
                else
                {
                    logRecord.addField("application",
                        context.getRtServerObject().getRtJar().getEnterpriseApplication().getApplicationName());
                }


                String modName = context.getRtServerObject().getRtJar().getName();
                String pre =
                  "apps/"+context.getRtServerObject().getRtJar().getEnterpriseApplication().getApplicationName()+"/";
                if (modName.startsWith(pre))
                    modName=modName.substring(pre.length());
                else
                  if ("zenvizo/server/system/management".equals(modName))
                      modName="management";
                  else
                  {
                     pre = "file:apps/"+context.getRtServerObject().getRtJar().getEnterpriseApplication().getApplicationName()+"/";
                      if (modName.startsWith(pre))
                          modName=modName.substring(pre.length());
                  }
                logRecord.addField("sub-module",modName);

                Properties logFields = context.getLogFields();
                Iterator it = logFields.keySet().iterator();
                String lbl, val;
                while (it.hasNext()) {
                    lbl = (String) it.next();
                    val = (String) logFields.get(lbl);
                    logRecord.addField(lbl,val);
                }
                logRecord.addField("user", context.getUserName());
                // Associated data and message context are cleared first so that nothing set by an
                // earlier use of the shared record stays attached. The result replaces them only
                // for runtime objects that log data.
                logRecord.setAssociatedData(null);
                logRecord.setAssociatedDataMessageContext(null);
                if (context!=null && context.getRtServerObject()!=null && context.getRtServerObject().getLogData())
                    logRecord.setAssociatedData(result);
            }
            // The warning is added even when the type field was refused.
            if (exceptionRemoved)
            {
                logRecord.addField("warning","ObjectNotFound");
            }
            logWriter.print(logRecord);
            logWriter.flush();
        }
    }

    /**
     * Records a failed security step as container.permission-denied, with msg as the reason. The
     * trace is ended and cleared as in logError.
     */
    void logSecurityError(ExecutionContext context, String msg,
                           Exception x, String type) {
        if (serverTrace.isEnabled(ServerTrace.TRACE_EXEC)) {
            serverTrace.trace("exec-security-error", x.toString());
        }
         if (executionTrace != null) {
            executionTrace.trace("exec-security-error", x.toString());
            executionTrace.end();
            ExecutionThreadContext ctx = mgr.getExecutionThreadContext();
            if (ctx != null) {
                ctx.setTracer(null);
            }
            executionTrace = null;
        }
        if (filterManagement(context, false)) return;
        if (logRecord.fill("error", "container.permission-denied")) {
            logRecord.setError(x);
            // Unlike the other log methods, a refused type field returns here without printing the
            // record.
            if (!logRecord.addField("type",type)) return;
            logRecord.addField("reason",msg);
            logRecord.addField("user", context.getUserName());
            // The unqualified service is used here, and name is left out when there is no service.
            String service = context.getService();
            if (service!=null) {
                String handler  = Container.getObjectHandler(service);
                if (handler != null)
                    service = Container.getObjectName(service);
                else
                    service = context.getService();
                logRecord.addField("name",service);
            }
            logRecord.addField("sess-id", context.getSessId());
            logRecord.addField("methodId",methodId);
            if (context.getMethod() != null)
                logRecord.addField("method",context.getMethod());
            int p = context.getLocalPort();
            if (p>0)
                logRecord.addField("local-port", Integer.toString(p));
            if (context.clientAddress!=null)
                logRecord.addField("remote-address",
                    context.clientAddress.getHostAddress());
            p = context.getRemotePort();
            if (p>0)
                logRecord.addField("remote-port", Integer.toString(p));
            logRecord.addField("id", this.toString());
            logWriter.print(logRecord);
            logWriter.flush();
        }
    }

    /**
     * Sets the current thread's context class loader to the class loader of the jar that holds
     * execContext's server object, and records that loader on txContext. execContext must be set
     * before this runs.
     */
    void setContextClassLoader() {
        // doPrivileged makes the switch subject to this class's own permissions rather than those
        // of its callers.
        ClassLoader cl = (ClassLoader)AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    RtServerObject rtso = execContext.getRtServerObject();
                    ClassLoader rtcl = rtso.getServerObject().getJar().
                        getClassLoader();
                    Thread.currentThread().setContextClassLoader(rtcl);
                    return rtcl;
                }});
        txContext.setContextClassLoader(cl);
    }

    /**
     * Returns true when no record should be written. A fixed set of management and data engine
     * services is never logged. all is true for call and success records and false for error and
     * security records.
     */
    boolean filterManagement(ExecutionContext context, boolean all) {
        String service = context.getService();
        String met = context.getMethod();

        if ("mgmt/LocalMEJB".equals(service))
            return true;
        if ("mgmt/LocalDeploy".equals(service))
            return true;
        if ("mgmt/Deploy".equals(service))
            return true;
        if ("mgmt/Recovery".equals(service))
            return true;
        if ("mgmt/SqlLess".equals(service))
            return true;
        if ("mgmt/LogUtil".equals(service))
            return true;
        if ("mgmt/Monitor".equals(service))
            return true;
        if ("mgmt/Superviser".equals(service))
            return true;
        if ("mgmt/WidgetManager".equals(service))
            return true;
        if ("dataEngine/Recognizer".equals(service))
            return true;

        // With all false, mgmt/MEJB skips this branch and reaches the application-name test below,
        // so its errors and denials are logged unless that application is SP4MWARS.
        if (all && "mgmt/MEJB".equals(service)) {
            // only a null method or one on this list is logged.
            if (met != null && logManagement.get(met) == null)
                return true;
        }
        else if ("dataEngine/DataManager".equals(service)) {
            // DataManager methods in dataengine are suppressed; any other method, or a null one,
            // is logged.
            if (met != null && dataengine.get(met)!=null)
                return true;
        }
        else if ("BpmWorkManager".equals(service))
            return true;
        else if (service!= null && service.indexOf("SP4MWARS")!=-1)
            return false;
        // A service whose name contains SP4MWARS has already returned false above. Otherwise every
        // service of the application named SP4MWARS is suppressed, and a failed lookup leaves the
        // call logged.
        try
        {
        String appName = context.getRtServerObject().getRtJar().getEnterpriseApplication().getApplicationName();
            if ("SP4MWARS".equals(appName))
            return true;
        }
        catch(Exception e)
        {
        }

        return false;
    }

    /**
     * Always answers false, as a new Boolean object rather than Boolean.FALSE.
     */
    Object checkLazyIterator() {
        return new Boolean(false);
    }

    /**
     * Copies the attachment files of a mail message passed as the first call argument into the
     * server's temporary directory. Only an Object[] whose element 0 is an FSObjectMessage
     * wrapping a MailMessage qualifies.
     */
    private void duplicateMailMessageAttachements(Object args)
    {
        try
        {
            MailMessage mm = null;
            if (args instanceof Object[])
            {
                // An empty argument array throws here; the outer catch prints the exception and
                // nothing is copied.
                Object o = ((Object[])args)[0];
                if (o instanceof FSObjectMessage)
                {
                    Object obj = ((FSObjectMessage)o).getObject();
                    if (obj instanceof MailMessage)
                        mm = (MailMessage)obj;
                }
            }
            if (mm==null) return;
            // Attachments are copied to <zenvizo.base>/var/tmp under their own file names, so two
            // attachments with the same name overwrite each other. An unset zenvizo.base makes the
            // StringBuffer constructor throw, which the outer catch prints.
            StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
            sb.append(File.separator);
            sb.append("var");
            sb.append(File.separator);
            sb.append("tmp");
            File baseDir = new File(sb.toString());
            baseDir.mkdirs();
            for (int i=0;i<mm.getAttachmentCount();i++)
            {
                // A failing attachment is skipped, so the remaining ones are still copied.
                try
                {
                File src = mm.getAttachmentFile(i);
                File dest = new File(baseDir,src.getName());
                FileUtility.CopyFile(src,dest);
                }
                catch(Exception e)
                {
                // do nothing
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

}
