/*
 * Holds the list of deployed modules read from the server's modules.xml and writes it back.
 * Reading goes through load or create, which both fill the list and then make sure a system
 * application entry is present. Saving converts the object to XML and replaces the file, keeping
 * the previous one as a .bak copy. File reads and writes here go through one static lock set
 * shared by every instance, in read mode for loading and write mode for saving. The lookup by path
 * normalizes separators and a file: prefix before comparing.
 */
package zenvizo.server.deploy.runtime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

import zenvizo.convert.JavaXML;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.FileContent;
import zenvizo.util.LoadedObject;

import tyrex.concurrency.LockMode;
import tyrex.concurrency.LockNotHeldException;
import tyrex.concurrency.LockSet;
import tyrex.concurrency.LockSetFactory;
import tyrex.concurrency.engine.TyrexLockSetFactory;

/**
 * Top level of the server deployment config, read from conf/modules.xml.
 */
public class DeployedModules implements LoadedObject,Serializable {

  static final long serialVersionUID=-6448114675077246386L;

  /**
   * Kept in the serialized form. It is set from the file's modification time on load and to the
   * current time on save.
   */
  long lastModified;

  public transient long loadTime;
  
  DeployedObject[] deployedObject;

  /** File containing this. */
  public transient String configPath;

  /**
   * Static and shared by all instances, so a save in one instance blocks loads in another.
   */
  public transient static LockSet ioLock;
  static {
      LockSetFactory factory =
      new TyrexLockSetFactory();

      ioLock =
      factory.create();
   }


  public DeployedModules() {
  }

  /** Loads conf/modules.xml under the zenvizo base directory. */
  public DeployedModules( String conf ) throws IOException {
    configPath = conf;
    load();
  }

  /** Creates a DeployedModules object from the default config path. */
  public static DeployedModules create() throws IOException {
    String cp = buildConfigPath();
    DeployedModules dm = null;
    ioLock.lock( LockMode.Read );
    try {
      dm = (DeployedModules) FastObjectLoader.load( cp );
      dm.configPath = cp;
      // Adds the system application entry if the loaded list lacks it.
      addSystem( dm );
    } catch( IOException iox ) {
      throw iox;
    } catch( Exception x ) {
      // Any other failure is rethrown as an IOException that carries only the original's toString
      // text.
      throw new IOException( x.toString() );
    } finally {
      try {
        ioLock.unlock( LockMode.Read );
      } catch( LockNotHeldException cx ) {}
    }
    return dm;
  }

  /** Loads conf/modules.xml under the zenvizo base directory. */
  public synchronized void load() throws IOException {
    // The path is always rebuilt from DeployDescriptor.zenvizoBase.
    configPath = buildConfigPath();
    ioLock.lock( LockMode.Read );
    try {
      byte[] xml = FileContent.getContent( configPath );
      // Fills the fields of this instance from the XML bytes.
      DeployDescriptor.createObject( xml, this );

      addSystem( this );
      
      lastModified = new File( configPath ).lastModified();
      long lt = System.currentTimeMillis();
      // addSystem has just added an entry if none was there, so the array is non-null at this
      // point.
      for( int i = 0; i < deployedObject.length; i++ ) {
        // All deployed objects get the same load time.
        deployedObject[i].setLoadTime( lt );
      }
    } catch( IOException iox ) {
      throw iox;
    } finally {
      try {
        ioLock.unlock( LockMode.Read );
      } catch( LockNotHeldException cx ) {}
    }
  }

  private static String buildConfigPath() {
    // With base /opt/z on a Unix system, this gives /opt/z/conf/modules.xml.
    StringBuffer sb = new StringBuffer( DeployDescriptor.zenvizoBase );
    sb.append( File.separatorChar ).append( "conf" );
    sb.append( File.separatorChar ).append( "modules.xml");
    return sb.toString();
  }

  private static void addSystem( DeployedModules dm ) {
    // Looked up by path, so an entry written as "file:zenvizo/server/system" also counts as
    // present.
    if( dm.getDeployedObject( "zenvizo/server/system" ) == null ) {
      DeployedObject system = new DeployedObject();
      system.setType( "application" );
      system.setPath( "zenvizo/server/system" );
      dm.addDeployedObject( system );
    }
  }

  public long getLastModified() {
    return lastModified;
  }
  public void setLastModified( long l ) {
    lastModified = l;
  }

  public String getConfigPath() {
    return configPath;
  }
  public void setConfigPath( String c ) {
    configPath = c;
  }

  public void addDeployedObject( DeployedObject m ) {
    int length = 0;
    if( deployedObject != null ) {
      length = deployedObject.length;
    }
    // Copy-and-grow by one: three entries become a new array of four with m at index 3, and the
    // old array is not changed.
    DeployedObject[] newMod = new DeployedObject[length + 1];
    if( deployedObject != null ) {
      System.arraycopy( deployedObject, 0, newMod, 0, deployedObject.length );
    }
    newMod[length] = m;
    deployedObject = newMod;
  }

  public void setDeployedObject( DeployedObject[] m ) {
    deployedObject = m;
  }

  public synchronized DeployedObject[] getDeployedObject() {
    return deployedObject;
  }

  /** Finds a deployed object by its path, ignoring separators and a 'file:' prefix. */
  public synchronized DeployedObject getDeployedObject( String path ) {
    if( deployedObject == null ) {
      return null;
    }
    // On Windows, file:zenvizo\server\system becomes zenvizo/server/system. It is then compared
    // with each entry's Unix path, which also has its own file: prefix removed.
    String up = path.replace( File.separatorChar, '/' );
    if( up.startsWith( "file:" ) ) {
      up = up.substring( 5 );
    }
    for( int i = 0; i < deployedObject.length; i++ ) {
      String dup = deployedObject[i].getUnixPath();

      if( dup.startsWith( "file:" ) ) {
        dup = dup.substring( 5 );
      }
      if(  up.equals( dup ) ) {
        return deployedObject[i];
      }
    }
    return null;
  }

  /** Saves this config as XML. */
  public synchronized void save() throws Exception {
    JavaXML conv = new JavaXML();
    conv.setFormat( "allow-java-encodings=false" );
    conv.setFormat( "class-comments=false" );
    // Set before conversion so that the XML written out carries the new time.
    lastModified = System.currentTimeMillis();
    String config = (String) conv.convert( this );
    save( config );
  }

  /** Writes the content to the config path, renaming the old file to '.bak'. */
  public void save( String content ) throws Exception {
 
    ioLock.lock( LockMode.Write );
    try {
      File old = new File( configPath + ".bak" );
      File cur = new File( configPath );
      // The old backup is removed only when a current file exists to take its place. Then the
      // current file is renamed to the backup name.
      if ( cur.exists() ) {
        old.delete();
      }
      cur.renameTo( old );
      // FileWriter uses the platform default character encoding.
      BufferedWriter wr = new BufferedWriter( new FileWriter( configPath ) );
      try {
        wr.write( content, 0, content.length() );
      } finally {
        wr.close();
      }
    } finally {
      try {
        ioLock.unlock( LockMode.Write );
      } catch( LockNotHeldException cx ) {}
    }
  }

  public void setLoadTime(long lt) {
    loadTime = lt;
  }
  public long getLoadTime() {
    return loadTime;
  }
}
