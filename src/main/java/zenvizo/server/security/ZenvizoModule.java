/*
 * JAAS login module that authenticates the caller named by the current ExecutionContext against
 * the server's principal store, then records whether the called method is permitted. initialize
 * takes the context from TxContext and builds a User principal with its name. login checks the
 * password, adds the principal to the subject and stores the permission outcome on the context.
 * commit copies priority, uid, parameters and locale onto the principal and attaches a password
 * credential, and logout removes both.
 */
package zenvizo.server.security;

import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import zenvizo.server.Container;
import zenvizo.server.ExecutionContext;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.log.ServerTrace;
import zenvizo.transaction.TxContext;

public class ZenvizoModule implements LoginModule {
    Subject subject;
    javax.security.auth.callback.CallbackHandler callbackHandler;
    Map sharedState;
    Map options;

    ExecutionContext context;
    /**
     * Set only at the end of a successful login; commit returns false while it is false.
     */
    boolean ok = false;
    boolean debug = false;

    User user;
    javax.resource.spi.security.PasswordCredential pwdCred;

    ServerTrace serverTrace;
    String nl = System.getProperty("line.separator");

    public ZenvizoModule() {
    }

    public void initialize(Subject newSubject, javax.security.auth.callback.CallbackHandler newCallbackHandler,
                           Map newSharedState, Map newOptions) {
        subject = newSubject;
        callbackHandler = newCallbackHandler;
        sharedState = newSharedState;
        options = newOptions;

        serverTrace = Manager.getInstance().getServerTrace();

        if(serverTrace.isEnabled(ServerTrace.TRACE_EXECUTION_CONTEXT)) {
            StringBuffer sb = new StringBuffer("<context-holder>");
            sb.append(TxContext.getHolder()).append("</context-holder>");
            sb.append("<thread>").append(Thread.currentThread()).append("</thread>");
            serverTrace.trace("login-tx-context", sb.toString());
        }

        // login never calls the callback handler: the name and password always come from this
        // context.
        context = (ExecutionContext)TxContext.getContext();

        user = new User();
        user.setName(context.getUserName());
    }

    public boolean login() throws LoginException {
        StringBuffer trace = null;
        // The trace buffer exists only when security tracing is on, and is written once, either
        // after a failed authentication or after the permission check.
        if(serverTrace.isEnabled(ServerTrace.TRACE_SECURITY)) {
            trace = new StringBuffer("\t<user>");
            trace.append(user.getName()).append("</user>").append(nl);
            trace.append("\t<module>jeebop</module>").append(nl);
        }

        try {
            authenticate();
        } catch(LoginException lx) {
            if(trace != null) {
                trace.append("\t<user-error>").append(lx.toString()).append("</user-error>").append(nl);
                serverTrace.trace("security-login", trace.toString());
            }
            throw lx;
        }

        subject.getPrincipals().add(user);

        // A denied permission does not fail the login: the outcome is stored on the context as 1
        // or -1 for later code, and login still returns true.
        String method = Container.getSignature(context);
        // 1 grants, -1 denies the permission
        if(context.getRtServerObject().checkPermission(method, subject))
            context.setPermission(1);
        else {
            context.setPermission(-1);
            if(trace != null) {
                trace.append("\t<permission-error>permission denied</permission-error>").append(nl);
            }
        }

        if(trace != null) {
            trace.append("\t<target>").append(method).append("</target>").append(nl);
            serverTrace.trace("security-login", trace.toString());
        }

        ok = true;
        return true;
    }

    public boolean commit() throws LoginException {
        if (!ok)
            return false;

        // Only the principal whose name equals the context's user name is completed; if none
        // matches, commit returns false.
        for(Iterator it = subject.getPrincipals().iterator(); it.hasNext();) {
            User p = (User) it.next();
            String userName = p.getName();
            if(userName.equals(context.getUserName())) {
                User ju = Manager.getInstance().getPrincipals().getUser(userName);
                if(ju != null) {
                    // A non-zero priority on the context overrides the stored one, and zero means
                    // none was set.
                    int pri = context.getUserPriority();
                    if(pri == 0)
                        pri = ju.getPriority();
                    p.setPriority(pri);
                    p.setUid(ju.getUid());

                    // Fills each empty slot of a ten-slot array, slot 0 from the stored locale and
                    // slot i from stored parameter i-1. Example: context slot 0 is "fr" and the
                    // rest null, so slots 1 to 9 take stored parameters 0 to 8. Any exception,
                    // such as missing stored parameters, stops the fill silently and keeps the
                    // slots filled so far.
                    String up[] = context.getUserParameters();
                    if(up == null)
                        up = new String[10];

                    // slot 0 holds the locale, the rest the user's stored parameters
                    boolean haveUp = false;
                    try {
                        String[] dup = ju.getParameters();
                        for(int i = 0; i < 10; i++) {
                          if(up[i] == null) {
                            if(i > 0)
                              up[i] = dup[i - 1];
                            else
                              up[i] = ju.getLocale();
                            haveUp = true;
                          }
                        }
                    } catch(Exception x) {}

                    if(haveUp)
                      context.setUserParameters(up);

                    p.setParameters(up);

                    // If the fill stopped before slot 0, the stored locale is used here instead.
                    String locale = up[0];
                    if(locale == null) {
                      locale = ju.getLocale();
                    }
                    p.setLocale(locale);
                }

                context.setCallerPrincipal(p);

                String pwd = context.getPassword();
                // A missing password becomes an empty char array so the credential can still be
                // built.
                pwdCred = new javax.resource.spi.security.PasswordCredential(userName, pwd == null ? new char[0] : pwd.toCharArray());
                subject.getPrivateCredentials().add(pwdCred);

                return true;
            }
        }

        return false;
    }

    public boolean abort() throws LoginException {
      // Records a failed login on the context instead of throwing, and reports success.
      context.setAuthorizationError(new javax.security.auth.login.FailedLoginException("aborted"));
      return true;
    }

    public boolean logout() throws LoginException {
        context.setCallerPrincipal(null);
        subject.getPrincipals().remove(user);
        subject.getPrivateCredentials().remove(pwdCred);
        return true;
    }

    /**
     * The name anonymous passes with no check and gets an empty password. A non-null password
     * passes if it matches the plain or encrypted stored value, or equals a fixed token over the
     * acp protocol. A null password passes only when neither stored value exists. An unknown user
     * leaves usr null, and the resulting NullPointerException is reported as Bad user; any other
     * mismatch ends as Bad password.
     */
    private void authenticate() throws LoginException {
        User usr = Manager.getInstance().getPrincipals().getUser(context.getUserName());
        if("anonymous".equals(context.getUserName())) {
            context.setPassword("");
            return;
        }
        String pass = context.getPassword();
        try {
            if (pass != null) {
                if (pass.equals(usr.getPassword()) || usr.encrypt(pass).equals(usr.getEncryptedPassword())) {
                    return;
                }
                if("acp".equals(context.getProtocol()) && "<ACP_TOKEN_PLACEHOLDER>".equals(pass))
                    return;
            } else if (usr.getPassword() == null && usr.getEncryptedPassword() == null) {
                return;
            }
        } catch(NullPointerException x) {
            throw new javax.security.auth.login.FailedLoginException("Bad user " + context.getUserName());
        }
        throw new javax.security.auth.login.FailedLoginException("Bad password for " + context.getUserName());
    }
}
