package zenvizo.util;

/**
 * An object read from a configuration or descriptor file. FastObjectLoader stamps the load time
 * of each one it returns; the last modification is the stamp saved in the file's own content.
 */
public interface LoadedObject {

    void setLoadTime(long time);

    long getLoadTime();

    void setLastModified(long time);

    long getLastModified();
}
