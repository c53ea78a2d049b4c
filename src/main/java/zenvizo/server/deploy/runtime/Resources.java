/*
 * Holds the server's configured resources (plain and XA JDBC resources, service resources, JMS,
 * SMTP and EJB naming entries), which are read from and written to conf/resources.xml under the
 * base directory. Setters for the arrays that carry module ids give any entry without an id a
 * fresh one from DeployDescriptor.createTargetModuleId and raise needsSave. After parsing,
 * create() and load() consume that flag and write the file back so the new ids persist. Lookups
 * scan the arrays in order by driver, JNDI name, name or module id. Equality looks each of this
 * instance's entries up by module id in the other instance.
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

public class Resources
	implements LoadedObject, Serializable
{
	static final long serialVersionUID = 5189327322210842437L;
	/**
	 * Listed after the plain array wherever both are merged or searched together, as in
	 * getAllJdbcResource and getModule.
	 */
	JdbcXaResource []         jdbcXaResource;
	JdbcResource   []         jdbcResource;
	ServiceResource[]         serviceResource;
   public transient JdbcResource [] allJdbcResource;
	Jms            []         jms;
	Smtp           []         smtp;
	EjbNaming      []         ejbNaming;
	/**
	 * The error flags are transient, so they are not serialized; hasError reports whether any of
	 * the three is set.
	 */
	public transient boolean        jdbcXaError;
	public transient boolean        jdbcError;
	public transient boolean        jmsError;

	/**
	 * Not transient, unlike loadTime; save() stamps it with the current time.
	 */
	long                      lastModified;
	public transient long           loadTime;
	/**
	 * Path of the resources file, shared by every instance; load() fills it lazily and create()
	 * records the path it loaded from.
	 */
	public static transient String  file;
	/**
	 * Shared by every instance. Loads and save take the write lock, so a read never sees a
	 * half-written file.
	 */
	public static transient LockSet ioLock;

	
	static {
		LockSetFactory factory = new TyrexLockSetFactory();
		ioLock                 = factory.create();
	}

	/**
	 * Raised when a setter generates a module id; needsSave() reads and clears it.
	 */
	public transient boolean needsSave = false;


	/**
	 * Stores the caller's array itself, not a copy. Entries that lack a module id get one, and the
	 * instance is marked for saving. A null array is stored and the scan is skipped.
	 */
	public void setJdbcXaResource( JdbcXaResource[] res ) {
		jdbcXaResource = res;
      if( jdbcXaResource != null ) {
         for( int i = 0; i < jdbcXaResource.length; i++ ) {
            if( jdbcXaResource[i].getModuleId() == null ) {
               jdbcXaResource[i].setModuleId(DeployDescriptor.createTargetModuleId());
               needsSave = true;
            }
         }
      }
	}


	public JdbcXaResource[] getJdbcXaResource() {
		return jdbcXaResource;
	}


	/**
	 * Same id assignment and save marking as the XA setter, applied to plain resources.
	 */
	public void setJdbcResource( JdbcResource[] res ) {
		jdbcResource = res;
      if( jdbcResource != null ) {
         for( int i = 0; i < jdbcResource.length; i++ ) {
            if( jdbcResource[i].getModuleId() == null ) {
               jdbcResource[i].setModuleId(DeployDescriptor.createTargetModuleId());
               needsSave = true;
            }
         }
      }
	}


	public JdbcResource[] getJdbcResource() {
		return jdbcResource;
	}


	/**
	 * Searches the merged array, where plain entries come first, so a driver present in both
	 * arrays yields the plain entry; null when nothing matches.
	 */
	public JdbcResource getAnyJdbcResource( String driver )
	{
		JdbcResource [] jdbcRes = getAllJdbcResource();
		if( jdbcRes != null ) {
			for( int i = 0; i < jdbcRes.length; i++ ) {
				if( jdbcRes[i].getDriver().equals( driver ) ) {
					return jdbcRes[i];
				}
			}
		}
		return null;
	}


	/**
	 * Replaces the entry in place and returns the one it displaced. Because getters hand out the
	 * same arrays, holders of those arrays see the change.
	 */
	public JdbcResource replaceAnyJdbcResource( JdbcResource newOne )
	{
		if( newOne == null ) {
			return null;
		}
		// Plain resources are matched against the plain array and XA resources against the XA
		// array. With no match, nothing is added and null is returned.
		if( !(newOne instanceof JdbcXaResource) && jdbcResource != null ) {
			for( int i = 0; i < jdbcResource.length; i++ ) {
				if( jdbcResource[i].getDriver().equals( newOne.getDriver() ) ) {
					// Found it, replace
					JdbcResource old = jdbcResource[i];
					jdbcResource[i] = newOne;
					return old;
				}
			}
		}
		// An XA resource reaches only this branch, since the first branch excludes it.
		if( newOne instanceof JdbcXaResource && jdbcXaResource != null ) {
			JdbcXaResource newXa = (JdbcXaResource)newOne;
			for( int i = 0; i < jdbcXaResource.length; i++ ) {
				if( jdbcXaResource[i].getDriver().equals( newXa.getDriver() ) ) {
					// Found it, replace
					JdbcResource old = jdbcXaResource[i];
					jdbcXaResource[i] = newXa;
					return old;
				}
			}
		}
		return null;
	}


	/**
	 * Same id assignment and save marking as the JDBC setters, applied to service resources.
	 */
	public void setServiceResource( ServiceResource[] res ) {
		serviceResource = res;
      if( serviceResource != null ) {
         for( int i = 0; i < serviceResource.length; i++ ) {
            if( serviceResource[i].getModuleId() == null ) {
               serviceResource[i].setModuleId(DeployDescriptor.createTargetModuleId());
               needsSave = true;
            }
         }
      }
	}

	public ServiceResource[] getServiceResource() {
		return serviceResource;
	}


   /**
    * Returns the first entry whose JNDI name equals jndi, or null if the array is null or nothing
    * matches.
    */
   public ServiceResource getServiceResource( String jndi ) {
		if( serviceResource != null ) {
			for( int i = 0; i < serviceResource.length; i++ ) {
				if( serviceResource[i].getJndiName().equals( jndi ) ) {
               return serviceResource[i];
				}
			}
		}
      return null;
   }


	/**
	 * Delegates to every plain and XA JDBC entry; JMS and service entries are not touched.
	 */
	public void crossReference() {
		if( jdbcXaResource != null ) {
			for( int i = 0; i < jdbcXaResource.length; i++ ) {
				jdbcXaResource[i].crossReference();
			}
		}
		if( jdbcResource != null ) {
			for( int i = 0; i < jdbcResource.length; i++ ) {
				jdbcResource[i].crossReference();
			}
		}
	}


	/**
	 * Builds a new array on each call, plain entries first. For example, 2 plain and 3 XA entries
	 * give length 5, with the XA entries at indices 2 to 4. When both arrays are null the result
	 * is empty.
	 */
	public JdbcResource[] getAllJdbcResource() {
		int sz = 0;
		if( jdbcResource != null ) {
			sz = sz + jdbcResource.length;
		}
		if( jdbcXaResource != null ) {
			sz = sz + jdbcXaResource.length;
		}
		JdbcResource [] all = new JdbcResource[sz];
		sz = 0;
		if( jdbcResource != null ) {
			System.arraycopy( jdbcResource, 0, all, sz, jdbcResource.length );
			sz = jdbcResource.length;
		}
		if( jdbcXaResource != null ) {
			System.arraycopy( jdbcXaResource, 0, all, sz, jdbcXaResource.length );
		}
		return all;
	}

	/**
	 * Same id assignment and save marking as the other setters, applied to JMS entries.
	 */
	public void setJms( Jms[] res ) {
		jms = res;
      if( jms != null ) {
         for( int i = 0; i < jms.length; i++ ) {
            if( jms[i].getModuleId() == null ) {
               jms[i].setModuleId(DeployDescriptor.createTargetModuleId());
               needsSave = true;
            }
         }
      }
	}


	public Jms[] getJms() {
		return jms;
	}


	/**
	 * Tries the plain resources first and falls back to XA only when no plain source matches.
	 */
	public JdbcSource getAnyJdbcSource( String jndi ) {
		JdbcSource jdbc = getJdbcSource( jndi, false );
		if( jdbc != null ) {
			return jdbc;
		}
		return getJdbcSource( jndi, true );
	}


	public JdbcSource getJdbcSource( String jndi ) {
		return getJdbcSource( jndi, false );
	}


	public JdbcSource getJdbcXaSource( String jndi ) {
		return getJdbcSource( jndi, true );
	}


	/**
	 * Walks every source of every resource in the chosen array and returns the first one whose
	 * JNDI name matches.
	 */
	public JdbcSource getJdbcSource( String jndi, boolean xa ) {
		JdbcResource[] myJdbc = null;
		if( xa ) {
			myJdbc = jdbcXaResource;
		} else {
			myJdbc = jdbcResource;
		}

		if( myJdbc != null ) {
			for( int i = 0; i < myJdbc.length; i++ ) {
				JdbcSource[] jdbcSource = myJdbc[i].getJdbcSource();
				if( jdbcSource != null ) {
					for( int j = 0; j < jdbcSource.length; j++ ) {
						if( jdbcSource[j].getJndiName().equals( jndi ) ) {
							return jdbcSource[j];
						}
					}
				}
			}
		}
		return null;
	}


	public Jms getJms( String id ) {
		if( jms == null ) {
			return null;
		}
		for( int i = 0; i < jms.length; i++ ) {
			if( jms[i].getName().equals( id ) ) {
				return jms[i];
			}
		}
		return null;
	}


	/**
	 * Matches by equals() rather than by name, and returns this instance's own entry.
	 */
	public Jms getJms( Jms identical ) {
		if( jms == null ) {
			return null;
		}
		for( int i = 0; i < jms.length; i++ ) {
			if( jms[i].equals( identical ) ) {
				return jms[i];
			}
		}
		return null;
	}


	/**
	 * Compares plain entries before XA entries and stops at the first difference.
	 */
	public boolean equalsAllJdbc( Resources res )
	{
		if( !equalsJdbc( res, false ) ) {
			return false;
		}
		return equalsJdbc( res, true );
	}


	public boolean equalsJdbcXa( Resources res )
	{
		return equalsJdbc( res, true );
	}


	public boolean equalsJdbc( Resources res )
	{
		return equalsJdbc( res, false );
	}


	/**
	 * Both arrays must be null, or both non-null with equal lengths. Each of this instance's
	 * entries is then found in res by its module id and compared with equals, so order does not
	 * matter. For example, [A(id1), B(id2)] matches res entries [B', A'] when A' has id1 and
	 * equals A.
	 */
	private synchronized boolean equalsJdbc( Resources res, boolean xa )
	{
		if( res == null ) {
			return false;
		}
		JdbcResource[] jdbc   = null;
		JdbcResource[] myJdbc = null;
		if( xa ) {
			jdbc   = res.getJdbcXaResource();
			myJdbc = jdbcXaResource;
		} else {
			jdbc   = res.getJdbcResource();
			myJdbc = jdbcResource;
		}
		if( jdbc == null && myJdbc == null ) {
			return true;
		}
		if( jdbc == null && myJdbc != null ) {
			return false;
		}
		if( jdbc != null && myJdbc == null ) {
			return false;
		}
		if( jdbc.length != myJdbc.length ) {
			return false;
		}
		for( int i = 0; i < jdbc.length; i++ ) {
         // getModule searches every category of res, not only the one being compared.
         Object jdbcRes = res.getModule(myJdbc[i].getModuleId());
			if( !myJdbc[i].equals( jdbcRes ) ) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Same rules as the JDBC comparison: null-ness and length must agree, then entries are matched
	 * by module id.
	 */
	public boolean equalsJms( Resources res )
	{
		if( res == null ) {
			return false;
		}
		Jms[]  yourJms = res.getJms();
		Jms[]  myJms   = getJms();
		if( yourJms == null && myJms == null ) {
			return true;
		}
		if( yourJms == null && myJms != null ) {
			return false;
		}
		if( yourJms != null && myJms == null ) {
			return false;
		}
      if( yourJms.length != myJms.length ) {
         return false;
      }
		for( int i = 0; i < yourJms.length; i++ ) {
         Object jmsRes = res.getModule(myJms[i].getModuleId());
			if( !myJms[i].equals( jmsRes ) ) {
				return false;
			}
		}
		return true;
	}


	public boolean equalsServiceResource( Resources res )
	{
		if( res == null ) {
			return false;
		}
		ServiceResource[]  yourSR = res.getServiceResource();
		ServiceResource[]  mySR   = getServiceResource();
		if( yourSR == null && mySR == null ) {
			return true;
		}
		if( yourSR == null && mySR != null ) {
			return false;
		}
		if( yourSR != null && mySR == null ) {
			return false;
		}
      if( yourSR.length != mySR.length ) {
         return false;
      }
		for( int i = 0; i < yourSR.length; i++ ) {
         Object srRes = res.getModule(mySR[i].getModuleId());
			if( !mySR[i].equals( srRes ) ) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Compares XA, plain JDBC, JMS and service resources in that order. SMTP, EJB naming and the
	 * timestamps take no part.
	 */
	public boolean equals( Object o )
	{
		if( o == null ) {
			return false;
		}
		if( o instanceof Resources ) {
			Resources res = (Resources)o;

			// Check xa jdbc
			if( !equalsJdbcXa( res ) ) {
				return false;
			}
			// Check plain jdbc
			if( !equalsJdbc( res ) ) {
				return false;
			}
			// Check for changed Jms
			if( !equalsJms( res ) ) {
				return false;
			}
         if( !equalsServiceResource( res ) ) {
            return false;
         }
			// We're fine, we have no changes
			return true;
		}
		return false;
	}


	public void setJdbcXaError( boolean error )
	{
		jdbcXaError = error;
	}


	public boolean getJdbcXaError()
	{
		return jdbcXaError;
	}


	public void setJdbcError( boolean error )
	{
		jdbcError = error;
	}


	public boolean getJdbcError()
	{
		return jdbcError;
	}


	public void setJmsError( boolean error )
	{
		jmsError = error;
	}


	public boolean getJmsError()
	{
		return jmsError;
	}


	/**
	 * True if any of the three error flags is set.
	 */
	public boolean hasError()
	{
		return jdbcXaError || jdbcError || jmsError;
	}


	public void setEjbNaming( EjbNaming[] res )
	{
		ejbNaming = res;
	}


	/**
	 * Returns all known ejb naming systems.
	 */
	public EjbNaming[] getEjbNaming()
	{
		return ejbNaming;
	}


	/**
	 * Returns the first configured naming system from the specified vendor
	 * or null if not configured.
	 */
	public EjbNaming getEjbNaming( String vendor )
	{
		if( ejbNaming == null ) {
			return null;
		}
		for( int i = 0; i < ejbNaming.length; i++ ) {
			// Calls vendor.equals, so an entry whose vendor is null never matches a non-null
			// vendor.
			if( vendor.equals( ejbNaming[i].getVendor() ) ) {
				return ejbNaming[i];
			}
		}
		return null;
	}


	/**
	 * Loads a serialized instance from the built path under the write lock. If id generation
	 * marked it for saving, it is written back through DeployDescriptor.save. Exceptions other
	 * than IOException are rethrown as IOException carrying their toString text. A failure to
	 * release the lock is ignored.
	 */
	public static Resources create()
		throws Exception
	{
		String path = buildPath();
		ioLock.lock( LockMode.Write );
		Resources res = null;
		try {
			res = (Resources)FastObjectLoader.load( path );
			if( res.needsSave() ) {
				// Module identifiers were added, save to disk
				if( file == null ) {
					file = buildPath();
				}
				DeployDescriptor.save( file, res );
			}
			file = path;
		} catch( IOException e ) {
			throw e;
		} catch( Exception e ) {
			throw new IOException( e.toString() );
		} finally {
			try {
				ioLock.unlock( LockMode.Write );
			} catch( LockNotHeldException cx ) {
			}
      }

		return res;
	}


	/**
	 * Parses the file bytes into this instance. The save check afterwards picks up any ids
	 * generated while the parse ran. loadTime is stamped only when no exception is thrown.
	 */
	public synchronized void load()
		throws Exception
	{
		// Build the file name and load the file content
		if( file == null ) {
			file = buildPath();
		}
		ioLock.lock( LockMode.Write );
		try {
			byte[] xml = FileContent.getContent( file );

			DeployDescriptor.createObject( xml, this );
			if( needsSave() ) {
				// Modules without identifiers got new ones, save to disk
				DeployDescriptor.save( file, this );
			}
			loadTime = System.currentTimeMillis();

		} catch( IOException e ) {
			throw e;
		} finally {
			try {
				ioLock.unlock( LockMode.Write );
			} catch( LockNotHeldException cx ) {}
		}
		return;
	}


	/**
	 * The base directory comes from the zenvizo.base system property. A base of /srv/jb gives
	 * /srv/jb/conf/resources.xml on Unix.
	 */
	private static String buildPath()
	{
		StringBuffer sb = new StringBuffer(System.getProperty( "zenvizo.base" ));
		sb.append( File.separatorChar ).append( "conf" );
		sb.append( File.separatorChar ).append( "resources.xml" );
		return sb.toString();
	}


	/**
	 * Read-and-clear: a second call returns false until another id is generated, so each check in
	 * create or load consumes the flag.
	 */
	public boolean needsSave() {
		boolean save = needsSave;
		needsSave = false;
		return save;
	}


	/**
	 * Searches plain, XA, JMS and service entries in that order and returns the first entry with
	 * an equal module id, or null.
	 */
	public Object getModule(String id) {
		if( jdbcResource != null ) {
			for( int i = 0; i < jdbcResource.length; i++ ) {
				if( jdbcResource[i].getModuleId().equals(id) ) {
					return jdbcResource[i];
				}
			}
		}
		if( jdbcXaResource != null ) {
			for( int i = 0; i < jdbcXaResource.length; i++ ) {
				if( jdbcXaResource[i].getModuleId().equals(id) ) {
					return jdbcXaResource[i];
				}
			}
		}
		if( jms != null ) {
			for( int i = 0; i < jms.length; i++ ) {
				if( jms[i].getModuleId().equals(id) ) {
					return jms[i];
				}
			}
		}
      if( serviceResource != null ) {
         for( int i = 0; i < serviceResource.length; i++ ) {
            if( serviceResource[i].getModuleId().equals(id) ) {
               return serviceResource[i];
            }
         }
      }
		return null;
	}


   public void setLoadTime( long time ) {
      loadTime = time;
   }


	public long getLoadTime() {
		return loadTime;
	}


   public void setLastModified( long time ) {
      lastModified = time;
   }


	public long getLastModified() {
		return lastModified;
	}


	public void setSmtp( Smtp[] res )
	{
		smtp = res;
	}


	/**
	 * Returns all known smtp hosts.
	 */
	public Smtp[] getSmtp()
	{
		return smtp;
	}


   public synchronized void save()
		throws Exception
   {
      // Configure the converter
      JavaXML conv = new JavaXML();
      conv.setFormat("allow-java-encodings=false");
      conv.setFormat("class-comments=false");

		// Stamped before conversion, so it is part of the state handed to the converter.
		lastModified = System.currentTimeMillis();

      // Get the body
      String content = (String)conv.convert( this );

		// Conversion happens before the lock is taken, so the lock covers only the file
		// operations.
		ioLock.lock( LockMode.Write );
      try {
         // Build the file name
         String configPath = buildPath();

         // Create backup
         File old = new File(configPath + ".bak");
         File cur = new File(configPath);
         if( cur.exists() ) {
            old.delete();
         }
         cur.renameTo(old);

         // Write new file
         BufferedWriter wr = new BufferedWriter(new FileWriter(configPath));
         try {
            wr.write(content, 0, content.length());
         } finally {
            // Closing in finally releases the file handle even when the write fails.
            wr.close();
         }
		} finally {
			try {
				ioLock.unlock( LockMode.Write );
			} catch( LockNotHeldException cx ) {
			}
		}
   }
}
