package zenvizo.license;

/**
 * A license was refused.
 */
public class LicenseException extends Exception {

    public LicenseException(String msg) {
        super(msg);
    }
}
