package zenvizo.server.deploy.runtime;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.Description;
import zenvizo.util.LoadedObject;

/**
 * A deployed object: an application, resource adapter, webservice,
 * library or classes.
 */
public class DeployedObject extends Description implements LoadedObject,Serializable {
  /**
   * setType accepts only these strings.
   */
  public final static String[] supportedTypes = {
    "application", "resourceAdapter", "webservice", "library", "classes", "slibrary", "sclasses"
  };

  static final long serialVersionUID=-1584007329070655955L;

  String name;

  /** One of supportedTypes. */
  String type;

  /** Where this module is found; may start with 'file:'. */
  String path;

  String version;

  /**
   * Enabled by default unless set to false.
   */
  boolean autoEnable = true;

  /** An EnterpriseApplication[] or RtConnector[]. */
  public transient Object content;
  public transient BusinessProcess businessProcess;

  public transient String unixPath;
  /** Module id to module of the content, rebuilt by setContent(). */
  HashMap contentMap;

  /** Last modified time of the first content entry. */
  long lastModified;
  
  /**
   * Defaults to construction time until load() sets a shared value.
   */
  public transient long loadTime = System.currentTimeMillis();
  
  public transient String sysDepPath;

  public void setType( String d ) {
    // An unknown or null type throws IllegalArgumentException and leaves the old type unchanged.
    for( int i = 0; i < supportedTypes.length; i++ ) {
      if( supportedTypes[i].equals( d ) ) {
        type = supportedTypes[i];
        return;
      }
    }
    throw new IllegalArgumentException( "Unsupported module type : " + d );
  }

  public String getType() {
    return type;
  }

  public void setPath( String d ) {
    // A null path is ignored.
    if( d != null ) {
      path = new String( d );
    }
  }

  public String getPath() {
    return path;
  }

  public String getSysDepPath() {
    String sdpath = null;
    // Strips 'file:' and uses the local separator. For example, "file:apps/shop" gives "apps\shop"
    // on Windows.
    if( path == null ) {
        return path;
    }
    if( path.startsWith( "file:" ) ) {
      sdpath = path.substring( "file:".length() );
    } else {
      sdpath = path;
    }
    return sdpath.replace( '/', File.separatorChar );
  }

  public String getUnixPath() {
    // Computed on first use and cached; a later setPath does not reset it.
    if( unixPath == null ) {
      unixPath = DeployDescriptor.getUnixPath( path );
    }
    return unixPath;
  }

  public void setName( String d ) {
    // A null name is ignored, leaving the previous name.
    try {
      name = new String( d );
    } catch( NullPointerException x ) {

    }
  }

  public String getName() {
    return name;
  }

  /**
   * Sets the content, an EnterpriseApplication[] or RtConnector[], and
   * indexes it by module id.
   */
  public void setContent( Object o ) {
    content = o;
    // The map is reused and cleared, so null content leaves an empty map.
    if( contentMap == null ) {
      contentMap = new HashMap();
    } else {
      contentMap.clear();
    }
    if( content == null ) {
      return;
    }
    if( content instanceof EnterpriseApplication[] ) {
      EnterpriseApplication[] ea = (EnterpriseApplication[]) content;
      for( int i = 0; i < ea.length; i++ ) {
        // With duplicate module ids, the later entry wins in the map.
        contentMap.put( ea[i].getModuleId(), ea[i] );
      }
      // lastModified is taken from the first entry only.
      if( ea.length > 0 ) {
        lastModified = ea[0].getLastModified();
      }
    } else if( content instanceof RtConnector[] ) {
      RtConnector[] rt = (RtConnector[]) content;
      for( int i = 0; i < rt.length; i++ ) {
        contentMap.put( rt[i].getModuleId(), rt[i] );
      }
      if( rt.length > 0 ) {
        lastModified = rt[0].getLastModified();
      }
    }
  }

  public Object getContent() {
    return content;
  }

  public void setBusinessProcess( BusinessProcess val ) {
    businessProcess = val;
  }

  public BusinessProcess getBusinessProcess() {
    return businessProcess;
  }

  /**
   * Replaces the EnterpriseApplication with the same module id. Otherwise the first
   * entry is replaced if the update is a business process or the only entry.
   */
  public boolean replace( EnterpriseApplication upd ) {
    if( content == null ) {
      throw new IllegalArgumentException( "content null" );
    } else if( content instanceof EnterpriseApplication[] ) {
      EnterpriseApplication[] ea = (EnterpriseApplication[]) content;
      for( int i = 0; i < ea.length; i++ ) {
        // Matching by module id updates both the content array, in place, and the map.
        if( ea[i].getModuleId().equals( upd.getModuleId() ) ) {

          contentMap.put(  ea[i].getModuleId(), upd );
          ea[i] = upd;
          return true;
        }
      }
      // Fallback: the first entry is replaced, and its old id is dropped from the map.
      if( upd.getBusinessProcess() || ea.length == 1 ) {
        contentMap.remove(  ea[0].getModuleId() );
        ea[0] = upd;
        contentMap.put(  upd.getModuleId(), upd );
        return true;
      }
      return false;
    }
    // Any other content type throws.
    throw new IllegalArgumentException( content.getClass().getName() );
  }

  /** The RtConnector with the same jndi name is replaced. */
  public boolean replace( RtConnector upd ) {
    if( content instanceof RtConnector[] ) {
      RtConnector[] rt = (RtConnector[]) content;
      for( int i = 0; i < rt.length; i++ ) {
        // Matched by jndi name; contentMap is updated as well.
        if( rt[i].getJndiName().equals( upd.getJndiName() ) ) {

          contentMap.remove( rt[i].getModuleId() );
          rt[i] = upd;
          contentMap.put( upd.getModuleId(), upd );
          return true;
        }
      }
      return false;
    }
    throw new IllegalArgumentException( content.getClass().getName() );
  }

  public void setVersion( String v ) {
    version = v;
  }
  public String getVersion( ) {
    return version;
  }

  public void setAutoEnable( boolean how ) {
    autoEnable = how;
  }
  public boolean getAutoEnable(  ) {
    return autoEnable;
  }

  public String toString() {
    return "name=" + name + " path=" + path + " type=" + type + " unixPath=" + getUnixPath() + " " + super.toString();
  }

  /**
   * Retrieves the ear object or resource adapter that has a moduleId that equals this name.
   * For a business process with a single module, that module is returned.
   */
  public Object getModule( String name ) {
    if( contentMap == null ) {
        return null;
    }
    Object mod = contentMap.get( name );
    // When a business process holds exactly one module, that module is returned for any name.
    if( mod == null && businessProcess != null && contentMap.size() == 1 ) {
      Iterator it = contentMap.values().iterator();
      mod = it.next();
    }
    return mod;
  }

  public void setLoadTime(long lt) {
    loadTime = lt;
  }
  public long getLoadTime() {
    return loadTime;
  }

  public void setLastModified(long lt) {
      lastModified = lt;
  }
  public long getLastModified() {
      return lastModified;
  }

}
