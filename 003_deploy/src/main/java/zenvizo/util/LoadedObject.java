package zenvizo.util;

/**
 * An object read from a configuration or descriptor file. FastObjectLoader stamps the load time
 * of each one it returns.
 */
public interface LoadedObject {

    void setLoadTime(long time);
}
