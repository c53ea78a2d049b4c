/*
 * Answers JAAS callbacks from the current transaction context: a name callback gets
 * TxContext.getUser() and a password callback gets TxContext.getPassword() as a char array. Any
 * other callback type stops handling with UnsupportedCallbackException, leaving earlier callbacks
 * in the array already filled.
 */
package zenvizo.server.security;

import zenvizo.transaction.TxContext;

public class LoginHandler implements javax.security.auth.callback.CallbackHandler {
    public LoginHandler() {
    }

    public void handle(javax.security.auth.callback.Callback[] callbacks)
            throws javax.security.auth.callback.UnsupportedCallbackException {

        for (int indx = 0; indx < callbacks.length; indx++) {
            if (callbacks[indx] instanceof javax.security.auth.callback.NameCallback) {
                String name = TxContext.getUser();
                ((javax.security.auth.callback.NameCallback) callbacks[indx]).setName(name);
            } else if (callbacks[indx] instanceof javax.security.auth.callback.PasswordCallback) {
                String pass = TxContext.getPassword();
                // With no password in the context, the callback is left unset rather than given an
                // empty array.
                if(pass != null) {
                  char cp[] = new char[pass.length()];
                  pass.getChars(0, pass.length(), cp, 0);
                  ((javax.security.auth.callback.PasswordCallback)
                   callbacks[indx]).setPassword(cp);
                }
            } else {
                throw new javax.security.auth.callback.UnsupportedCallbackException(
                        callbacks[indx], "Unrecognized Callback");
            }
        }
    }
}
