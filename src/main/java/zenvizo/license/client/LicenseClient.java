package zenvizo.license.client;

/**
 * Client of a license server.
 */
public interface LicenseClient {

    /**
     * Gives back a license obtained from request.
     */
    void free(String license);
}
