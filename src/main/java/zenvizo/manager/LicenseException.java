package zenvizo.manager;

import java.security.GeneralSecurityException;

/**
 * Thrown when a call is refused for want of a license.
 */
public class LicenseException extends GeneralSecurityException {

    public LicenseException(String msg) {
        super(msg);
    }
}
