package zenvizo.server.security;

import java.util.Iterator;
import java.util.Map;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import zenvizo.server.Container;
import zenvizo.server.ExecutionContext;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.log.ServerTrace;
import zenvizo.transaction.TxContext;

/**
 Implement common LoginModule methods.
 @see javax.security.auth.spi.LoginModule
 **/
public abstract class AbstractModule implements LoginModule {
  Subject subject;
  CallbackHandler callbackHandler;
  Map sharedState;
  Map options;

  ExecutionContext context;
  User user;
  ServerTrace serverTrace;
  PasswordCredential pwdCred;

  public void initialize(Subject newSubject,
                         CallbackHandler newCallbackHandler,
                         Map newSharedState,
                         Map newOptions) {
    subject = newSubject;
    callbackHandler = newCallbackHandler;
    sharedState = newSharedState;
    options = newOptions;

    context = (ExecutionContext) TxContext.getContext();

    serverTrace = Manager.getInstance().getServerTrace();

    user = new User();
    user.setName(context.getUserName());
  }

  /**
   * Get the callbackHandler.
   * @return JAAS callback handler.
   */
  public CallbackHandler getCallbackHandler() {
    return this.callbackHandler;
  }

  /**
   * Get the shared state types for this login module.
   * @return see JAAS API.
   */
  public Map getSharedState() {
    return this.sharedState;
  }

  /**
   * Get the parameters for this login module.
   * @return see JAAS API.
   */
  public Map getOptions() {
    return this.options;
  }

  /**
   * Get the subject.
   * @return see JAAS API.
   */
  public Subject getSubject() {
    return this.subject;
  }

  /**
   * Get the user name.
   * @return see JAAS API.
   */
  public String getUserName() {
    return context.getUserName();
  }

  /**
   * Get the password.
   * @return see JAAS API.
   */
  public String getPassword() {
    return context.getPassword();
  }

  /**
   * Get the method signature.
   * @return signature of the method called in the current context.
   * @see zenvizo.server.Container#getSignature(ExecutionContext)
   */
  public String getMethodSignature() {
    return Container.getSignature(context);
  }

  /**
   * Grant execution permission on context.
   * @see zenvizo.server.ExecutionContext
   */
  public void grantExecution() {
    context.setPermission(1);
  }

  /**
   * Deny execution permission on context.
   * @see zenvizo.server.ExecutionContext
   */
  public void denyExecution() {
    context.setPermission(-1);
  }

  /**
   * Add the User principal of this module to the subject.
   *
   * @see javax.security.auth.Subject
   */
  public void addUser() {
    subject.getPrincipals().add(user);
  }

  /**
   * Add the credentials to this subject.
   * The first User principal matching the context user name becomes the
   * caller principal, and a password credential is added to the subject.
   *
   * @return true if credential set, false if no principal matches the user name.
   * @see zenvizo.server.ExecutionContext
   * @see javax.resource.spi.security.PasswordCredential
   * @see javax.security.auth.Subject
   */
  public boolean addPasswordCredential() {
    Iterator it = subject.getPrincipals().iterator();
    while (it.hasNext()) {
      User p = (User) it.next();
      if (p.getName().equals(context.getUserName())) {
        context.setCallerPrincipal(p);
        pwdCred = new PasswordCredential(this.getUserName(),
                                         this.getPassword().toCharArray());
        subject.getPrivateCredentials().add(pwdCred);
        return true;
      }
    }
    return false;
  }

  /**
   * Remove previous credentials in this subject and clear the caller principal.
   * @see zenvizo.server.ExecutionContext
   * @see javax.resource.spi.security.PasswordCredential
   * @see javax.security.auth.Subject
   */
  public void removePasswordCredential() {
    context.setCallerPrincipal(null);
    subject.getPrincipals().remove(user);
    subject.getPrivateCredentials().remove(pwdCred);
  }

  /**
   * Trace a message when security tracing is enabled.
   */
  public void trace(String message) {
    if (serverTrace.isEnabled(ServerTrace.TRACE_SECURITY)) {
      serverTrace.trace("security-login", message);
    }
  }

  public abstract boolean abort() throws
LoginException;

  public abstract boolean login() throws
LoginException;

  public abstract boolean logout() throws
LoginException;

}
