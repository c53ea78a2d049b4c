package zenvizo.util;

/**
 * An object read from a configuration or descriptor file. FastObjectLoader stamps the load time
 * of each one it returns, and the modification time of the file it was read from.
 */
public interface LoadedObject {

    void setLoadTime(long time);

    void setLastModified(long time);
}
