package zenvizo.server.system.superviser;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.JMSException;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.jms.FSMessage;
import zenvizo.jms.MailMessage;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.MessageControl;
import zenvizo.jms.server.NamedEntry;
import zenvizo.jms.server.SubscribersList;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.TopicDefinition;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.process.BlobContainer;
import zenvizo.process.GenUtility;
import zenvizo.process.NormalizedMessage;
import zenvizo.process.ProcessContext;
import zenvizo.process.ProcessEngine;
import zenvizo.process.Storage;
import zenvizo.process.TimedActivity;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.trace.TraceReader;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.DelegateSrv;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.JmsDestination;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.log.LogEvent;
import zenvizo.server.system.bpm.backer.TimerBacker;
import zenvizo.server.system.management.LocalZenvizoManagement;
import zenvizo.server.system.management.LocalZenvizoManagementHome;
import zenvizo.server.system.recovery.Recovery;
import zenvizo.server.system.recovery.RecoveryHome;
import zenvizo.superviser.ProcessCell;
import zenvizo.tools.LogSearch;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.LogRecord;
import zenvizo.util.Serialization;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

/**
 * Zenvizo Admin SessionBean.
 * AdminEjb executes administration commands.
 */
@ClassVersion(
		date = { "15/12/2008" , "27/01/2009", "27/02/2009" },
		reason = { 	"Correction : the delete button didn't work if process wasn't 'output only'" , 
					"Adding : parentheses in select request" , 
					"Adding : test content before javatoXml in processMsg method" 
				}				
)
public class AdminEjb 
	implements SessionBean
{
	static String[] op = new String[] { "NOP" , "READ" , "WRITE" } ;
	SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm:ss dd/MM/yyyy" ) ;
	
	
	static String zenvizoHome = System.getProperty( "zenvizo.home" ) ;
	static String zenvizoBase = System.getProperty( "zenvizo.base" ) ;
	
	transient InitialContext context ;
	transient SessionContext sessionContext ;
	
	/**
	 *  if true many messages in the console (default is false)
	 */
	boolean debug ;

	// ------ Variables de transfert de donnée -----------
	transient OutputStream outputStream;	// when write transfer
	transient InputStream inputStream;	// when read transfer
	transient byte[] bigBuffer ;
	transient byte[] readBuffer ;
	transient int bufferIndex ;
	static final int MAX_SIZE = 4096 ;
    
    
	int command ;
	
	// -------------------------------------------------------
	// Variables pour traiter les diverses informations
	// for blob
	long timeAttachment ;
	long sequenceAttachment ;
	int indexAttachment ;
	
	String transfertOperation ;
	// for jms
	String jmsDestination ;
	String jmsMsgName ;
	String jmsFileName ;
	String jmsAttachmentName ;
	File attachmentFile ;
	
	/** jndi name of the process whose messages are searched for data */
	// for bpm
	String processJndiName ;
	String processName , processSessId , processMessage , processMessageFileName ;
	
	transient JavaXML j2x = new JavaXML() ;
	
	transient LogRecord logRecord ;
	transient PrintWriter logWriter ;

		
    SimpleDateFormat archiveSdf = new SimpleDateFormat( "yyyyMMddHHmm" ) ;
    
    static Object checkMutex = new Object() ;
    static boolean oraChecked = false ;

	// Purge history member variable
	String purgeProcName ;
	long purgeStartTime ;
	long purgeEndTime ;
	int purgeMode ;
	int nbPurged ;
	zenvizo.process.bpel.Process purgeProcess ;
	Connection purgeConnection ;
	Storage purgeStorage ;
	ResultSet purgeResultSet ;
	Statement purgeStatement ;
	PreparedStatement purgePs ;
	FileOutputStream purgeFos ;
	File purgeArchive ;
	long purgeT0 ;
	long purgeT1 ;
	String purgeCurrentSessid ;
	String purgeCurrentStatus ;
	
	
	public void ejbCreate() 
	{
		if ( debug ) System.err.println( "--> AdminEjb.ejbCreate()" ) ;
		
		try
	    {
	    	context = new InitialContext() ;
	    }
	    catch ( Exception e ) 
		{
			e.printStackTrace() ;
		}
		
		j2x.setFormat( "allow-java-encodings=false" ) ;
		j2x.setFormat( "class-comments=false" ) ;
		j2x.setFormat( "xml-header=false" ) ;
		j2x.setFormat( "generate-all=true" ) ;
	}

	
	@Override
	public void ejbActivate() 
	{
		ejbCreate() ;
	}

	
	@Override
	public void ejbPassivate() 
	{
		ejbRemove() ;
	}

	
	@Override
	public void ejbRemove() 
	{
	}


	@Override
	public void setSessionContext( SessionContext ctx ) 
	{
		sessionContext = ctx ; 
	}
	
	
	public void setDebug( boolean d )
	{
		debug = d ;
	}
	
	
	public void checkAdminPermission()
	{
	}
	
	
	public void checkSuperviserPermission()
	{
	}	
	
	
	public void checkBusinessPermission()
	{
	}
	
	
	/*
	 * GESTION DES APPLICATIONS
	 */
	
	public void start( String target , String name ) throws IllegalArgumentException
	{
		execute( "start" , target , name ) ;
	}


	public void stop( String target , String name ) throws IllegalArgumentException
	{
		execute( "stop" , target , name ) ;
	}
	

	public void execute( String cmd , String target , String name ) throws IllegalArgumentException
	{
		if ( debug ) System.err.println( "--> Admin.execute(" + cmd + "," + target + "," + StringUtility.humanReadable( name ) + ")" ) ;
		
		try 
		{
			if ( "application".equals( target ) || "ejbjar".equals( target ) )
			{
				String appName = name ;
				if ( ! appName.startsWith( "apps/" ) )
					appName = "apps/" + appName ;

					// get the management service ref
				
				LocalZenvizoManagementHome home = ( LocalZenvizoManagementHome ) context.lookup( "java:/comp/env/ejb/mgmt/LocalMEJB" ) ;
				LocalZenvizoManagement management = home.create() ;
				
				if ( "start".equals( cmd ) )
					cmd = "startRecursive" ;
				
						// recherche de l'application par son nom simple
						
				String t = "application".equals( target ) ? "J2EEApplication" : "EJBModule" ;
				Set names = management.queryNames( new ObjectName( "*:j2eeType=" + t + ",*" ) , null ) ;
				ObjectName on = null ;
				for ( Iterator it = names.iterator() ; it.hasNext() ; ) 
				{
					ObjectName tmp = ( ObjectName ) it.next() ;
					String s = tmp.getKeyProperty( "name" ) ;
					int slash = s.lastIndexOf( '/' ) ;
					if ( slash == -1 )
						continue ;
					String x = s.substring( 0 , slash ) ;
					if ( x.equals( appName ) )
					{
						on = tmp ;
						break ;
					}
				}
				
							// l'application existe
				
				if ( on != null )
				{
					try {
						zenvizo.process.bpel.Process process = null ;
						if ( "application".equals( target ) )
						{
							try
							{
								StringBuilder sb = new StringBuilder( zenvizoBase ) ;
								sb.append( File.separator ).append( "apps" ) ;					
								sb.append( File.separator ).append( name ) ;
								sb.append( File.separator ).append( "META-INF" ) ;
								sb.append( File.separator ).append( "process.xml" ) ;
								
								File pf = new File( sb.toString() ) ;
								if ( pf.exists() )
								{
									String xml = new String( FileContent.getContent( pf ) ) ;
									process = new zenvizo.process.bpel.Process() ;
									process.load( xml ) ;
								}
								else if ( debug ) 
									System.err.println( "process file " + pf.getAbsolutePath() 
														+ " not found..." ) ;
							}
							catch ( Exception e ) 
							{ 
								if ( debug )
									e.printStackTrace() ;
							}
						}
						
						if ( ( "start".equals( cmd ) || "startRecursive".equals( cmd ) ) && process != null )
						{
							toggleProcessDestinations( cmd , process ) ;
							toggleProcessGateways( cmd , process ) ;
						}

						management.invoke( on , cmd , null , null ) ;
						
						if ( "stop".equals( cmd ) && process != null )
						{
							toggleProcessGateways( cmd , process ) ;
							toggleProcessDestinations( cmd , process ) ;
						}
					}
					catch ( MBeanException mbe ) 
					{
						throw new IllegalArgumentException( mbe.getCause().getMessage() ) ;
					}
					catch ( IllegalStateException ignore ) 
					{
						System.err.println( "\texecute throws " + ignore.toString() ) ;
					}
				}
				else
				{
					throw new IllegalArgumentException( name + ": " + target + " not found" ) ;
				}		
			}
			
								  // connecteur
			
			else if ( "gw".equals( target ) )
			{
				try
				{
					if ( "start".equals( cmd ) || "startRecursive".equals( cmd ) )
						Manager.getInstance().getFsBroker().startGateway( name ) ;
					else if ( "stop".equals( cmd ) )
						Manager.getInstance().getFsBroker().stopGateway( name ) ;
				}
				catch ( JMSException jmse ) { System.err.println( jmse.toString() ) ; }
			}
			
								  // destination
			
			else if ( "jms".equals( target ) )
			{
				try
				{
                    if ( "start".equals( cmd )|| "startRecursive".equals( cmd ) )
						Manager.getInstance().getFsBroker().startDestination( name ) ;
					else if ( "stop".equals( cmd ) )
						Manager.getInstance().getFsBroker().stopDestination( name ) ;
				}
				catch ( JMSException jmse ) { System.err.println( jmse.toString() ) ; }
			}
			
								// timer
			
			else if ( "timer".equals( target ) )
			{
				name = name.replace( ( char ) 6 , '.' ) ;
				LocalZenvizoManagementHome home = ( LocalZenvizoManagementHome ) context.lookup( "java:/comp/env/ejb/mgmt/LocalMEJB") ;
				LocalZenvizoManagement management = home.create() ;
				Set names = management.queryNames( new ObjectName( "*:j2eeType=QuartzTrigger,*" ) , null ) ;
				ObjectName on = null ;
				for ( Iterator it = names.iterator() ; it.hasNext() ; ) 
				{
					ObjectName tmp = ( ObjectName ) it.next() ;
					String s = tmp.getKeyProperty( "name" ) ;
					if ( s.equals( name ) )
					{
						on = tmp ;
						break ;	
					}
				}
				
				if ( on != null )
				{
					try 
					{
						management.invoke( on , cmd , null , null ) ;
					}
					catch ( IllegalStateException ignore ) { System.err.println( ignore.toString() ) ; }
				}
				else
				{
					throw new IllegalArgumentException( name + ": " + target + " not found" ) ;
				}
			}
		
		}
		catch ( Exception e )
		{
			if ( e instanceof IllegalArgumentException )
				throw ( IllegalArgumentException ) e ;
			if ( debug ) 
				e.printStackTrace() ;
		}
	}
	
	
	private void toggleProcessGateways( String cmd , zenvizo.process.bpel.Process process )
	{
		if ( debug ) System.err.println( "--> Admin.toggleProcessGateways(" + cmd + "," + process.getName() + ")" ) ;
		
		try
		{
			Port[] ports = process.getDefinitions().getPort() ;
			for ( int i = 0 ; i < ports.length ; i ++ )
			{
				String s ;
				if ( ports[i].getType().equals( "jms" ) && ( s = ports[i].getGateway() ) != null )
				{
					if ( s.startsWith( "ftp:" ) || s.startsWith( "smb:" ) || s.startsWith( "http:" ) || s.startsWith( "mail:" ) )
					{
						int col = ports[i].getGateway().indexOf( ':' ) ;
						String gwName =  ports[i].getGateway().substring( col + 1 ) ;
						try 
						{ 
							execute( cmd , "gw" , gwName ) ; 
						}
						catch ( Exception e ) 
						{
							e.printStackTrace() ;
						}
					}
				}
			}
		}
		catch ( Exception e ) 
		{
			e.printStackTrace() ;
		}
	}
	
	
	private void toggleProcessDestinations( String cmd , zenvizo.process.bpel.Process process )
	{
		if ( debug ) System.err.println( "--> Admin.toggleProcessDestinations(" + cmd + "," + process.getName() + ")" ) ;
		 
		try
		{
			StringBuilder sb = new StringBuilder( zenvizoBase ) ;
			sb.append( File.separator ).append( "apps" ) ;					
			sb.append( File.separator ).append( process.getName() ) ;
			sb.append( File.separator ).append( "META-INF" ) ;
			sb.append( File.separator ).append( "resources.xml" ) ;
			
			File rf = new File( sb.toString() ) ;
			String xmlRes = new String( FileContent.getContent( rf ) ) ;
			Resources rsc = ( Resources ) new XMLJava().convert( xmlRes , new Resources() ) ;
			
			JmsDestination[] queue = rsc.getJms( "JeeFS" ).getJmsDestination() ;

			Port[] ports = process.getDefinitions().getPort() ;
			for ( int i = 0 ; i < ports.length ; i ++ )
			{
				if ( ports[i].getType().equals( "jms" ) )
				{				
					int sep = ports[i].getUri().lastIndexOf( '#' ) ;
					String name = ports[i].getUri().substring( sep + 1 ) ;
					for ( int j = 0 ; j < queue.length ; j ++ )
					{
						if ( name.equals( queue[j].getName() ) )
						{
							name = ( String ) ConfigProperty.getValue( "name" , queue[j].getConfigProperty() ) ; 
							
							try 
							{ 
								execute( cmd , "jms" , name ) ; 
							}
							catch ( Exception e ) 
							{
								e.printStackTrace() ;
							}
							
							break ;
						}
					}
				}
			}
		}
		catch ( Exception e ) 
		{
			e.printStackTrace() ;
		}
	}
	
	
	public String[] getProcessAsString( String name ) throws IllegalArgumentException
	{
		if ( debug ) System.err.println( "--> Admin.getProcessAsString(" + name + ")" ) ;
		
		StringBuilder sb = new StringBuilder( zenvizoBase ) ;
		sb.append( File.separator ).append( "apps" ) ;					
		sb.append( File.separator ).append( name ) ;
		sb.append( File.separator ).append( "META-INF" ) ;
		sb.append( File.separator ).append( "process.xml" ) ;
		
		File f = new File( sb.toString() ) ;
		if ( ! f.exists() )
		{
			throw new IllegalArgumentException( name + ": process does not exist" ) ;
		}
		
		try
		{
			String xml = new String( FileContent.getContent( sb.toString() ) ) ;
				
			return StringUtility.ToArray( xml ) ;
		}
		catch ( Exception e )
		{
			throw new IllegalArgumentException( name + ": " + e.toString() ) ;
		}
	}	
	
	
	public int getMessageCount( String destination ) 
	{
		if ( debug ) System.err.println( "--> Admin.getMessageCount(" + destination + ")" ) ;

		try 
		{
			FSBroker broker = Manager.getInstance().getFsBroker() ;
			DestinationDefinition dest = broker.getDestinationDefinition( destination ) ;
			
			if ( isOutputOnly( destination ) && dest.getPath() != null )
			{
				File dir = new File( StringUtility.parseSystemProperty( dest.getPath() ) ) ;
				File[] list = dir.listFiles() ;
				if ( list == null )
					return 0 ;
				else
					return list.length ;
			}
			else
			{
				ArrayList files = Manager.getInstance().getFsBroker().getAdminRem().getEntryList( destination ) ;
				if ( files == null )
					return 0 ;
				else
					return files.size() ;
			}
		}
		catch ( Exception e ) 
		{
			e.printStackTrace() ;
		}
		return 0 ;
	}
	
	
	public String getDestinationInfo( String destination ) 
	{
		if ( debug ) System.err.println( "--> Admin.getDestinationInfo(" + destination + ")" ) ;

		StringBuilder buff = new StringBuilder( destination ) ;
		try 
		{
			FSBroker broker = Manager.getInstance().getFsBroker() ;
			DestinationDefinition dest = broker.getDestinationDefinition( destination ) ;
			ArrayList files = Manager.getInstance().getFsBroker().getAdminRem().getEntryList( destination ) ;
			
			buff.append( '\f' ).append( dest instanceof TopicDefinition ? "topic" : "queue" ) ;
			buff.append( '\f' ).append( isOutputOnly( destination ) ) ;
			if ( files == null )
				buff.append( '\f' ).append( "0" ) ;
			else
				buff.append( '\f' ).append( files.size() ) ;
			buff.append( '\f' ).append( dest.getMessageClass() ) ;
		}
		catch ( Exception e ) { e.printStackTrace() ; }
		
		return buff.toString() ;
	}	
	
	
	public String[] listDestinationContent( String destination , int count , int start ) 
	{
		if ( debug ) System.err.println( "--> Admin.listDestinationContent(" + destination + "," + count + "," + start + ")" ) ;
		
		StringBuilder buff = new StringBuilder() ;
		try 
		{
			FSBroker broker = Manager.getInstance().getFsBroker() ;
			DestinationDefinition dest = broker.getDestinationDefinition( destination ) ;
			SubscribersList sl = null ;
			if ( dest instanceof TopicDefinition )
			{
		        StringBuffer sb = new StringBuffer( zenvizoBase ) ;
		    	sb.append( File.separatorChar ).append( "jeefs" ) ;
		    	sb.append( File.separatorChar ).append( "jeefs" ) ;
		        sb.append( File.separatorChar ).append( destination ) ;
		        sb.append( File.separatorChar ).append( "subscribers.xml" ) ;
			      
		    	sl = new SubscribersList() ;
		    	sl.load( sb.toString() ) ;
			}
			
			if ( isOutputOnly( destination ) && dest.getPath() != null )
			{
				File dir = new File( StringUtility.parseSystemProperty( dest.getPath() ) ) ;
				File[] list = dir.listFiles() ;
				if ( list == null )
					;
				else
				{
					int j = 0 ;
					for ( int i = start ; i < list.length ; i ++ , j ++ )
					{
						if ( buff.length() > 0 )
							buff.append( '\n' ) ;
						buff.append( list[i].getName() ) ;
						buff.append( '\f' ).append( list[i].lastModified() ) ;
						buff.append( '\f' ).append( list[i].length() ) ;
						buff.append( '\f' ).append( list[i].getAbsolutePath() ) ;
						
						if ( count == -1 || j < count - 1 )
							continue ;
						else
							break ;
					}
				}
			}
			else
			{
				ArrayList files = Manager.getInstance().getFsBroker().getAdminRem().getEntryList( destination ) ;
				if ( files == null )
					;
				else
				{
					int j = 0 ;
					for ( int i = start ; i < files.size() ; i ++ , j ++ )
					{
						NamedEntry ne = ( NamedEntry ) files.get( i ) ;
						MessageControl mc = ne.getControl() ;
						if ( buff.length() > 0 )
							buff.append( '\n' ) ;
						buff.append( ne.getFile().getName() ) ;
						buff.append( '\f' ).append( mc.getTimestamp() ) ;
						buff.append( '\f' ).append( ne.getFile().length() ) ;
						buff.append( '\f' ).append( ne.getFile().getAbsolutePath() ) ;
						buff.append( '\f' ).append( NamedEntry.stateNames[ne.getState( 0 )] ) ;
						buff.append( '\f' ).append( mc.isReady() ) ;
						buff.append( '\f' ).append( mc.hasConsumers() ) ;
						buff.append( '\f' ).append( mc.getRedelivered() ) ;
						buff.append( '\f' ).append( mc.getTTL() ) ;
								
							// consumers that have not acknowledged the message yet
						
						if ( mc.getConsumers() != null )
						{
							TreeMap<String,String> tm = new TreeMap<String,String>() ;
							StringParser sp = new StringParser( mc.getConsumers() , " " ) ;
							while ( sp.hasMoreTokens() )
							{
								String s = sp.nextToken() ;
								if ( s.startsWith( "[" ) )
									s = s.substring( 1 ) ;
								if ( s.startsWith( "D-" ) )
									s = s.substring( 2 ) ;
								if ( s.endsWith( "]" ) )
									s = s.substring( 0 , s.length() - 1 ) ;
								tm.put( s , s ) ;
							}
							
							if ( mc.getConsumersAck() != null )
							{
								sp = new StringParser( mc.getConsumersAck() , " " ) ;
								while ( sp.hasMoreTokens() )
								{
									String s = sp.nextToken() ;
									if ( s.startsWith( "[" ) )
										s = s.substring( 1 ) ;
									if ( s.startsWith( "D-" ) )
										s = s.substring( 2 ) ;
									if ( s.endsWith( "]" ) )
										s = s.substring( 0 , s.length() - 1 ) ;
									tm.remove( s ) ;
								}
							}
							
							StringBuilder sb = new StringBuilder() ;
							for ( Iterator it = tm.keySet().iterator() ; it.hasNext() ; )
							{
								String s = ( String ) it.next() ;
								for ( int ii = 0 ; sl != null && ii < sl.getSubscriber().length ; ii ++ )
								{
									if ( s.equals( sl.getSubscriber()[ii].getHashHexa() ) )
									{
										s = sl.getSubscriber()[ii].getName() ;
										break ;
									}
								}
								
								if ( sb.length() > 0 )
									sb.append( '\t' ) ;
								sb.append( s ) ;
							}
							
							if ( sb.length() > 0 )
								buff.append( '\f' ).append( sb.toString() ) ;
						}
	
						if ( count == -1 || j < count - 1 )
							continue ;
						else
							break ;
					}
				}
			}
		}
		catch ( Exception e ) { e.printStackTrace() ; }
		
		return StringUtility.ToArray( buff.toString() ) ;
	}	
	

	public String[] getMessageProperties( String destination , String entry ) 
	{
		if ( debug ) System.err.println( "--> Admin.getMessageProperties(" + destination + "," + entry + ")" ) ;
		
		StringBuilder buff = new StringBuilder() ;
		
		try 
		{
			FSBroker broker = Manager.getInstance().getFsBroker() ;
			DestinationDefinition dest = broker.getDestinationDefinition( destination ) ;
			
			if ( dest.getOutputOnly() == false )
			{
				ArrayList files = Manager.getInstance().getFsBroker().getAdminRem().getEntryList( destination ) ;
				if ( files != null )
				{
					for ( int i = 0 ; i < files.size() ; i ++ )
					{
						NamedEntry ne = ( NamedEntry ) files.get( i ) ;
						if ( entry.equals( ne.getFile().getName() ) )
						{
							MessageControl mc = ne.getControl() ;
							TreeMap p = mc.getProperties() ;
							for ( Iterator it = p.keySet().iterator() ; it.hasNext() ; )
							{
								String k = ( String ) it.next() ;
								Object v = p.get( k ) ;
								buff.append( k ).append( '\f' ).append( v ).append( '\n' ) ;
							}
							break ;
						}
					}
				}
			}
			else
				buff.append( "output-only" ) ;
		}
		catch ( Exception e ) { e.printStackTrace() ; }

		return StringUtility.ToArray( buff.toString() ) ;
	}
	
	
	public String[] getFileContent( String destination , String fileName ) throws IllegalAccessException , IOException
	{
		if ( debug ) System.err.println( "--> Admin.getFileContent(" + destination + "," + fileName + ")" ) ;
		
		checkJmsAuth( destination , 1 ) ;
		File f = getEntryFile( destination , fileName ) ;
		return StringUtility.ToArray( new String( FileContent.getContent( f.getPath() ) ) ) ;
	}
	
	
	private File getEntryFile( String destination , String fileName ) throws IllegalAccessException , IOException
	{
		File f = new File( fileName ).getCanonicalFile() ;
		boolean found = false ;
		try
		{
			FSBroker broker = Manager.getInstance().getFsBroker() ;
			DestinationDefinition dest = broker.getDestinationDefinition( destination ) ;
			if ( isOutputOnly( destination ) && dest.getPath() != null )
			{
				File dir = new File( StringUtility.parseSystemProperty( dest.getPath() ) ).getCanonicalFile() ;
				found = dir.equals( f.getParentFile() ) ;
			}
			else
			{
				ArrayList files = broker.getAdminRem().getEntryList( destination ) ;
				for ( int i = 0 ; files != null && i < files.size() && ! found ; i ++ )
				{
					NamedEntry ne = ( NamedEntry ) files.get( i ) ;
					found = ne.getFile().getCanonicalFile().equals( f ) ;
				}
			}
		}
		catch ( IOException e ) { throw e ; }
		catch ( Exception e ) { if ( debug ) e.printStackTrace() ; }
		
		if ( ! found )
			throw new IllegalAccessException( fileName + ": not an entry of " + destination ) ;
		return f ;
	}
	
	
	public void deleteEntry( String destination , String fileName ) throws IllegalAccessException , IOException
	{
		if ( debug ) System.err.println( "--> Admin.deleteEntry(" + destination + "," + fileName + ")" ) ;
		
		checkJmsAuth( destination , 5 ) ;
		File f = getEntryFile( destination , fileName ) ;
		FileUtility.DeleteFile( f.getPath() ) ;
	}
	
	
	public void setFileContent( String destination , String fileName , String[] content ) throws IllegalAccessException , IOException
	{
		if ( debug ) System.err.println( "--> Admin.setFileContent(" + destination + "," + fileName + ")" ) ;
		
		checkJmsAuth( destination , 2 ) ;
		File f = getEntryFile( destination , fileName ) ;
		
		String s = StringUtility.ToString( content ) ;
		FileOutputStream fos = new FileOutputStream( f ) ;
		fos.write( s.getBytes() ) ;
		fos.flush() ;
		fos.close() ;
	}

	// *************** JMS utilities ***************
	
	/** Check the user access rights */
	private void checkJmsAuth(String destination,int type) throws IllegalAccessException {
		try {
			// Get user & password
			zenvizo.server.deploy.runtime.User user = (zenvizo.server.deploy.runtime.User)sessionContext.getCallerPrincipal();
			String pass = zenvizo.transaction.TxContext.getPassword();

			// Check for user authorization
			zenvizo.server.Manager.getInstance().getFsBroker();
			zenvizo.jms.server.conf.DestinationDefinition dest = zenvizo.jms.server.FSBroker.getDestinationDefinition(destination);
			boolean b = zenvizo.server.Manager.getInstance().getFsBroker().checkPermission(type,user.getName(),pass,dest);
			if( !b )
				throw new IllegalAccessException("User '"+user.getName()+" ' is not allowed to access destination "+destination);
		}
		catch( IllegalAccessException e ) {
			throw e;
		}
		catch( Exception e ) {
			e.printStackTrace();
			throw new IllegalAccessException(e.toString());
		}
	}

	/** Return true if this JMS destination is output only */
	private boolean isOutputOnly(String name) {
	  try {
	    zenvizo.jms.server.conf.DestinationDefinition[] list = zenvizo.server.Manager.getInstance().getFsBroker().listDestinationDefinition();
	    for( int i=0 ; list!=null && i<list.length ; i++ ) {
	      if( name.equals(list[i].getName()) )
	        return list[i].getOutputOnly();
	    }
      return false;
    }
    catch( Exception e ) {
      e.printStackTrace();
      return false;
    }
	}

	// *************** Managment - Recovery ***************
	
	/** 
	 * Return number of records matching recovered records 
	 * @param	jndiName	module name
	 * @param	startTime	start time
	 * @param	endTime  	end time
	 * @param	method		method filter
	 */
	public int getRecoveryCount(String jndiName,long startTime,long endTime,String method) {
		if( debug )
			System.err.println("--> Admin.getRecoveryCount("+jndiName+","+startTime+")");

		// Connect to database
		java.sql.Connection conn = null;
		int nb = 0;
		try {
			// Read data from SQL
			if( zenvizo.server.Manager.getInstance().getLogger().getJdbcLog() == null )
				return 0;
			StringBuilder req = new StringBuilder("select count(*) from ");
			req.append(zenvizo.server.Manager.getInstance().getLogger().getJdbcLog().getLogTable());
			req.append("_DATA where RECOVERY = 0 and EVENT = 1");
			req.append(" and MODULE=?");
			// Bounds are exclusive and appended as numbers; zero or negative means no bound on
			// that side.
			if( startTime>0 )
				req.append(" and TIME > ").append(startTime);
			if( endTime>0 )
				req.append(" and TIME < ").append(endTime);
			// method is a prefix filter, e.g. "get" matches "get%".
			if( method!=null && method.length()>0 )
			  req.append(" and METHOD like ?");
				
			// Connect to DB
			conn = zenvizo.server.Manager.getInstance().getLogger().getJdbcLog().getConnection();
			java.sql.PreparedStatement stmt = conn.prepareStatement(fixSql(conn,req.toString()));
			int param = 1;
			stmt.setString(param++,jndiName);
			if( method!=null && method.length()>0 )
			  stmt.setString(param++,method+"%");
			java.sql.ResultSet rs = stmt.executeQuery();
			// On any failure the count read so far is returned, which is 0 unless the failure came
			// after reading.
			if( rs.next() )
				nb = rs.getInt(1);
			rs.close();
			stmt.close();
			return nb;
		}
		catch( Exception e ) {
			e.printStackTrace();
			return nb;
		}
		finally {
			// Closing is attempted even if conn is still null; the resulting exception is
			// swallowed.
			try { conn.close(); } catch( Exception e){;}
		}
	}
	
	/**
	 * List recovery records
	 * @param	jndiName	module name
	 * @param	startTime	start time
	 * @param	endTime  	end time
	 * @param	method		method filter
	 * @param	count		max record to read
	 * @param	start		first record index (from 0)
	 */
	public String[] listRecovery(String jndiName,long startTime,long endTime,String method,int count,int start) {
		if( debug )
			System.err.println("--> Admin.listRecovery("+jndiName+","+startTime+")");

		// Connect to database
		java.sql.Connection conn = null;
		StringBuilder sb = new StringBuilder();
		try {
			// Check for JDBC log
			if( zenvizo.server.Manager.getInstance().getLogger().getJdbcLog() == null )
				return null;

			// Read data from SQL
			conn = zenvizo.server.Manager.getInstance().getLogger().getJdbcLog().getConnection();
			StringBuilder req = new StringBuilder("select TIME,SEQUENCE,RECOVERY,METHOD,METHOD_ID from ");
			req.append(zenvizo.server.Manager.getInstance().getLogger().getJdbcLog().getLogTable());
			req.append("_DATA where RECOVERY = 0 and EVENT = 1");
			req.append(" and MODULE=?");
			if( startTime>0 )
				req.append(" and TIME > ").append(startTime);
			if( endTime>0 )
				req.append(" and TIME < ").append(endTime);
			if( method!=null && method.length()>0 )
			  req.append(" and METHOD like ?");
			java.sql.PreparedStatement stmt = conn.prepareStatement(fixSql(conn,req.toString()));
			int param = 1;
			stmt.setString(param++,jndiName);
			if( method!=null && method.length()>0 )
			  stmt.setString(param++,method+"%");
			java.sql.ResultSet rs = stmt.executeQuery();
			
			// idx counts rows skipped so far and rec counts rows kept. Rows are skipped until idx
			// reaches start, e.g. start=2, count=3 keeps rows 2, 3 and 4. Once one row is kept,
			// skipping stops.
			int idx=0,rec=0;
			while( true ) {
				if( !rs.next() )
					break;
				if( start!=idx && rec<=0 ) {
					if( rec==count )
						break;
					idx++;
					continue;
				}
				// Rows are joined with '\n' and fields with '\f', e.g. "1200\f7\f0\fsend".
				if( sb.length()>0 )
					sb.append('\n');
				sb.append(rs.getLong(1));
				sb.append('\f').append(rs.getLong(2));
				sb.append('\f').append(rs.getInt(3));
				sb.append('\f').append(rs.getString(4));
				rec++;
				if( rec==count )
					break;
				idx++;
			}
			rs.close();
			stmt.close();
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		finally {
			try { conn.close(); } catch( Exception e){;}
		}
		// On error the rows built so far are still returned.
		return zenvizo.util.StringUtility.ToArray(sb.toString());
	}

	/** Read a java object from database */
	private Object[] readObject(String jndiName,long time,long sequence,boolean readRet) {
		java.sql.Connection conn = null;
		try {
			// Read data from SQL
			StringBuilder req = new StringBuilder("select DATA,REF,METHOD_ID,METHOD from ");
			req.append(zenvizo.server.Manager.getInstance().getLogger().getJdbcLog().getLogTable());
			req.append("_DATA where TIME = ? and SEQUENCE = ?");
				
			// Prepare execution data and return object requests
			conn = zenvizo.server.Manager.getInstance().getLogger().getJdbcLog().getConnection();
			java.sql.PreparedStatement ps = conn.prepareStatement(fixSql(conn,req.toString()));
			req = new StringBuilder("select ERROR");
			if( readRet )
			  req.append(",DATA");
			req.append(" from ");
			req.append(zenvizo.server.Manager.getInstance().getLogger().getJdbcLog().getLogTable());
			req.append("_DATA where EVENT=0 and METHOD_ID = ?");
			java.sql.PreparedStatement ps2 = conn.prepareStatement(fixSql(conn,req.toString()));
			
			// Read execution data
			ps.setLong(1,time);
			ps.setLong(2,sequence);
			java.sql.ResultSet rs = ps.executeQuery();
			
			byte[] buff=null,retBuff=null;
			String error=null,method=null;
			if( rs.next() ) {
				buff = rs.getBytes(1);
				String ref = rs.getString(2);
				String mid = rs.getString(3);
				method = rs.getString(4);
				
				// Read return object
				ps2.setString(1,mid);
				java.sql.ResultSet rs2 = ps2.executeQuery();
				if( rs2.next() ) {
					error = rs2.getString(1);
					if( readRet )
					  retBuff = rs2.getBytes(2);
				}
				rs2.close();
				
				// Check for unloaded data
				if( buff==null && ref!=null ) {
					// The first result set is closed before the same statement is executed again
					// with the referenced key.
					rs.close();
					int pos = ref.indexOf('-');
					long t = Long.parseLong(ref.substring(0,pos));
					long s = Long.parseLong(ref.substring(pos+1));
					ps.setLong(1,t);
					ps.setLong(2,s);
					rs = ps.executeQuery();
					if( rs.next() )
						buff = rs.getBytes(1);
				}
			}
			ps2.close();
			rs.close();
			ps.close();
			return new Object[]{ buff, error, retBuff, method };
		}
		catch( Exception e ) {
			e.printStackTrace();
			return null;
		}
		finally {
			try { conn.close(); } catch( Exception e){;}
		}
	}

	/** Return a method execution data */
	public String[] getExecutionData(String jndiName,long time,long sequence) {
		if( debug )
			System.err.println("--> AdminEjb.getExecutionData("+jndiName+","+time+","+sequence+")");

		try {
			// Check for JDBC log
			if( zenvizo.server.Manager.getInstance().getLogger().getJdbcLog() == null )
				return null;

			// Read data
			Object[] obj = readObject(jndiName,time,sequence,true);
      // Attachments alone are enough to build a result; null is returned only when there is
      // neither logged data nor attachments.
      String attachments = getAttachments(time,sequence);
      if( obj==null && attachments.length()==0 )
        return null;
      
			Object[] data=null,retdata=null;
			String error=null;
			if( obj!=null ) {
				// The module class loader is preferred, with the component loader as fallback, so
				// logged objects deserialize with the module's classes.
				ClassLoader cl = zenvizo.server.DelegateSrv.getClassLoader(jndiName);
				if( cl == null )
					cl = zenvizo.server.DelegateSrv.getComponentClassLoader(jndiName);
				Object datas = zenvizo.util.Serialization.getBufferedObject((byte[])obj[0],cl);
				if( obj[1] != null )
					error = (String) obj[1];
				
				// Parse debug data
				if( datas instanceof Object[] )
					data = (Object[])datas;
								
				// Read return object
				if( obj[2]!= null ) {
					Object retdatas = zenvizo.util.Serialization.getBufferedObject((byte[])obj[2],cl);
					if( retdatas instanceof Object[] )
						retdata = (Object[])retdatas;
					else {
						retdata = new Object[1];
						retdata[0] = retdatas;
					}
				}
			}
      
      // Compute debug informations
			zenvizo.record.cci.DomIndexedRecord execRecord =
				zenvizo.record.DelegateRec.createIndexedRecord();
			execRecord.createMetaData();
			execRecord.getMetaData().putProperty("generate-all","true");
			execRecord.getMetaData().putProperty("indent","false");
			execRecord.getMetaData().putProperty("xmlns","false");
			execRecord.getMetaData().putProperty("header","false");
			execRecord.getMetaData().putProperty("cdata-encoding","true");
			execRecord.setRecordName("execution-data");
			execRecord.setAttribute("name",jndiName);
			if( obj!=null )
				execRecord.setAttribute("method",(String)obj[3]);
			execRecord.setAttribute("date",""+time);
			
			// Add input parameters
			zenvizo.record.cci.DomIndexedRecord input =
				(zenvizo.record.cci.DomIndexedRecord)execRecord.addRecord("input");
			dataToXml(data,input,true,true);
					
			// Add output parameters
			if( retdata!=null ) {
				zenvizo.record.cci.DomIndexedRecord output =
				(zenvizo.record.cci.DomIndexedRecord)execRecord.addRecord("output");
				dataToXml(retdata,output,false,true);
			}
			
			// Add exception
			if( error!=null )
			  execRecord.setAttribute("error",error);
			
			// Add attachements
			if( attachments.length()>0 ) {
			  // Create attachements info
			  zenvizo.record.cci.DomRecord att = input.addRecord("attachments");
			  zenvizo.util.StringParser sp = new zenvizo.util.StringParser(attachments,"\n");
			  while( sp.hasMoreTokens() ) {
			    zenvizo.util.StringParser sp2 = new zenvizo.util.StringParser(sp.nextToken(),"\f");
			    String attName = sp2.nextToken();
			    String attMime = sp2.nextToken();
			    String attIdx = sp2.nextToken();
			    zenvizo.record.cci.DomData dd = att.addData("attachment");
	        dd.setAttribute("index",attIdx);
	        dd.setAttribute("name",attName);
	        dd.setAttribute("mime",attMime);
			  }
			}
			
			// Create XML string
			String xml = ((String)execRecord.assemble()).trim();
			return zenvizo.util.StringUtility.ToArray(xml);
		}
		catch( Exception e ) {
			e.printStackTrace();
			return null;
		}
	}

	/** Transforms data to XML */
	private zenvizo.record.cci.DomIndexedRecord dataToXml(Object[] data) {
	  return dataToXml(data,null);
	}

  /** Transforms data to XML */
  private zenvizo.record.cci.DomIndexedRecord dataToXml(Object[] data,String msgName) {
    zenvizo.record.cci.DomIndexedRecord dir = 
      zenvizo.record.DelegateRec.createIndexedRecord();
    dir.createMetaData();
    dir.getMetaData().putProperty("generate-all","true");
    dir.getMetaData().putProperty("indent","false");
    dir.getMetaData().putProperty("xmlns","false");
    dir.getMetaData().putProperty("header","false");
    dir.getMetaData().putProperty("cdata-encoding","true");
    dataToXml(data,dir,true,false,msgName);
    if( msgName != null ) {
      int pos = msgName.indexOf('.');
      if( pos != -1 )
        msgName = msgName.substring(0,pos);
      pos = msgName.indexOf(' ');
      if( pos != -1 )
        msgName = msgName.substring(pos+1);
      dir.setRecordName(msgName);
    }
    return dir;
  }

  /** Transforms data to XML */
  private void dataToXml(Object[] data,zenvizo.record.cci.DomIndexedRecord dir,boolean addLevel,boolean addType) {
    dataToXml(data,dir,addLevel,addType,null);
  }

  /** Transforms data to XML */
  private void dataToXml(Object[] data,zenvizo.record.cci.DomIndexedRecord dir,boolean addLevel,boolean addType,String msgName) {
		if( data == null )
			return;
		// A single JMS message is rendered by message type rather than as a plain object.
		if( data.length==1 && data[0] instanceof zenvizo.jms.FSMessage ) {
			msgToXml((zenvizo.jms.FSMessage)data[0],dir,addType);
		}
		else {
		  zenvizo.util.StringParser sp = null;
		  // Text after the first '.' in msgName gives comma-separated element names, e.g.
		  // "to,body". They are used in order in place of class names. Null entries and elements
		  // added without a level take no name, so names shift onto later elements.
		  if( msgName != null ) {
		    int pos = msgName.indexOf('.');
		    if( pos != -1 ) {
		      msgName = msgName.substring(pos+1);
		      sp = new zenvizo.util.StringParser(msgName,",");
		    }
		  }
			for( int i=0 ; i<data.length ; i++ ) {
				// A null entry still yields an empty element, so positions stay aligned with the
				// data array.
				if( data[i] == null ) {
					zenvizo.record.cci.DomData dd = dir.addData("");
					if( addType )
						dd.setAttribute("_javaType","null");
					dd.setValue("");
					continue;
				}
				// java.lang values are stored as simple values named by their simple class name,
				// e.g. java.lang.Integer becomes "Integer".
				if( data[i].getClass().isPrimitive() || data[i].getClass().getName().startsWith("java.lang.") ) {
					String n = data[i].getClass().getName();
					int dot = n.lastIndexOf('.');
					if( dot != -1 )
						n = n.substring(dot+1);
					if( sp!=null && sp.hasMoreTokens() )
					  n = sp.nextToken();
					zenvizo.record.cci.DomData dd = dir.addData(n);
					if( addType )
						dd.setAttribute("_javaType",data[i].getClass().getName());
					dd.setValue(data[i]);
					continue;
				}
				zenvizo.record.cci.DomMappedRecord dr = javaToXml(data[i]);
				// With addLevel the converted bean is wrapped in an element named after the class;
				// without it the bean's record is added directly.
				if( addLevel ) {
					String n = data[i].getClass().getName();
					int dot = n.lastIndexOf('.');
					if( dot != -1 )
						n = n.substring(dot+1);
          if( sp!=null && sp.hasMoreTokens() )
            n = sp.nextToken();
					zenvizo.record.cci.DomIndexedRecord par =
						(zenvizo.record.cci.DomIndexedRecord)dir.addRecord(n);
					if( addType )
						par.setAttribute("_javaType",data[i].getClass().getName());
					par.add(dr);
				}
				else
					dir.add(dr);
			}
		}
	}

	/** Convert JMS message */
	private void msgToXml(zenvizo.jms.FSMessage data,zenvizo.record.cci.DomIndexedRecord dir,boolean addType) {
		if( (Object)data instanceof zenvizo.jms.FSTextMessage ) {
			try {
				zenvizo.record.cci.DomData dd = dir.addData("text-message");
				Enumeration en = data.getPropertyNames();
				while( en.hasMoreElements() ) {
					String key = (String)en.nextElement();
					dd.setAttribute(key,data.getObjectProperty(key).toString());
				}
				dd.setValue(((zenvizo.jms.FSTextMessage)(Object)data).getText());
			}
			catch( javax.jms.JMSException ignore ) { ignore.printStackTrace(); }
		}
		else if( (Object)data instanceof zenvizo.jms.FSObjectMessage ) { // FSObjectMessage
			try {
				Object obj = ((zenvizo.jms.FSObjectMessage)(Object)data).getObject();
        // For MailMessage the properties go on the converted record itself, with no
        // "object-message" wrapper.
        if( obj instanceof zenvizo.jms.MailMessage ) {
          zenvizo.record.cci.DomMappedRecord dr = javaToXml(obj);
          dir.add(dr);
          Enumeration en = data.getPropertyNames();
          while( en.hasMoreElements() ) {
            String key = (String)en.nextElement();
            dr.setAttribute(key,data.getObjectProperty(key).toString());
          }
        }
        else if( obj.getClass().isPrimitive() || obj.getClass().getName().startsWith("java.lang.") ) {
					zenvizo.record.cci.DomData dd = dir.addData("object-message");
					if( addType )
						dd.setAttribute("_javaType",obj.getClass().getName());
					Enumeration en = data.getPropertyNames();
					while( en.hasMoreElements() ) {
						String key = (String)en.nextElement();
						dd.setAttribute(key,data.getObjectProperty(key).toString());
					}
					dd.setValue(obj);
				}
				else {
					zenvizo.record.cci.DomMappedRecord dr = javaToXml(obj);
					zenvizo.record.cci.DomIndexedRecord par = (zenvizo.record.cci.DomIndexedRecord)dir.addRecord("object-message");
					if( addType )
						par.setAttribute("_javaType",obj.getClass().getName());
					par.add(dr);
				}
			}
			catch( javax.jms.JMSException ignore ) { ignore.printStackTrace(); }
		}
		else if( (Object)data instanceof zenvizo.jms.FSBytesMessage ) {
			try {
				zenvizo.record.cci.DomData dd = dir.addData("bytes-message");
				Enumeration en = data.getPropertyNames();
				while( en.hasMoreElements() ) {
					String key = (String)en.nextElement();
					dd.setAttribute(key,data.getObjectProperty(key).toString());
				}
				// The bytes body is read as a single UTF string.
				dd.setValue(((zenvizo.jms.FSBytesMessage)(Object)data).readUTF());
			}
			catch( javax.jms.JMSException ignore ) { ignore.printStackTrace(); }
		}
		else if( (Object)data instanceof zenvizo.jms.FSMapMessage ) {
			try {
				zenvizo.record.cci.DomIndexedRecord par = (zenvizo.record.cci.DomIndexedRecord)dir.addRecord("map-message");
				Enumeration en = data.getPropertyNames();
				while( en.hasMoreElements() ) {
					String key = (String)en.nextElement();
					par.setAttribute(key,data.getObjectProperty(key).toString());
				}
				Enumeration enu = ((zenvizo.jms.FSMapMessage)(Object)data).getMapNames();
				while( enu.hasMoreElements() ) {
					String name = (String)enu.nextElement();
					Object value = ((zenvizo.jms.FSMapMessage)(Object)data).getObject(name);
					zenvizo.record.cci.DomData dd = par.addData(name);
					if( addType )
						dd.setAttribute("_javaType",value.getClass().getName());
					dd.setValue(value);
				}
			}
			catch( javax.jms.JMSException ignore ) { ignore.printStackTrace(); }
		}
		else if( (Object)data instanceof zenvizo.jms.FSStreamMessage ) {
			try {
				// Only properties are written; the stream body is not included.
				zenvizo.record.cci.DomData dd = dir.addData("stream-message");
				Enumeration en = data.getPropertyNames();
				while( en.hasMoreElements() ) {
					String key = (String)en.nextElement();
					dd.setAttribute(key,data.getObjectProperty(key).toString());
				}
			}
			catch( javax.jms.JMSException ignore ) { ignore.printStackTrace(); }
		}
	}
	
	/** Transform a JavaBean in XML string */
	private zenvizo.record.cci.DomMappedRecord javaToXml(Object o) {
    // Each converted class name is written to stderr whether or not debug is set.
    System.err.println("javaToXml "+o.getClass().getName());
    zenvizo.record.cci.DomMappedRecord dr =
      zenvizo.record.DelegateRec.createMappedRecord();
    dr.createMetaData();
    dr.getMetaData().putProperty("generate-all","true");
    dr.getMetaData().putProperty("xmlns","false");
    dr.getMetaData().putProperty("header","false");
    dr.getMetaData().putProperty("cdata-encoding","true");
    // The bean is converted to an XML string, then parsed back so it can be attached as a record
    // node.
    String xml = (String)j2x.convert(o,null);
    dr.parse(xml);
    return dr;
	}
	
	public void setExecutionData(String jndiName,long time,long sequence,String []content) {
		if (debug)
			System.err.println("--> AdminEjb.setExecutionData("+jndiName+","+time+","+sequence+")");
		String xmlData=StringUtility.ToString(content).trim();
		Connection conn=null;
		try {
			if (Manager.getInstance().getLogger().getJdbcLog()!=null) {
				Object []data=readObject(jndiName,time,sequence,false);
				if (data==null) {
					throw new IllegalArgumentException(jndiName+":"+time+":"+sequence+": ExecutionData not found" );
				}
				ClassLoader cl=DelegateSrv.getClassLoader(jndiName);
				if (cl==null) cl=DelegateSrv.getComponentClassLoader(jndiName);
				Object []datas=(Object[])Serialization.getBufferedObject((byte[])data[0],cl);
				DomIndexedRecord dir=DelegateRec.createIndexedRecord();
				dir.createMetaData();
				dir.parse(xmlData);
				// use the "input" record when the document has one
				for (int i=0;i<dir.size();i++) {
					DomElement de=(DomElement)dir.get(i);
					if (de instanceof DomIndexedRecord && "input".equals(((DomIndexedRecord)de).getRecordName())) {
						dir=(DomIndexedRecord)de;
						break;
					}
				}
				XMLJava xml2java=new XMLJava();
				for (int j=0;j<dir.size();j++) {
					DomElement de=(DomElement)dir.get(j);
					String type=de.getAttribute("_javaType");
					if (type==null) continue;
					if (type.startsWith("java.lang."))
						datas[j]=builLangObject(type.substring(10),(String)((DomData)de).getValue());
					else {
						Object newObj=cl.loadClass(type).newInstance();
						DomIndexedRecord ddr=(DomIndexedRecord)de;
						DomRecord dr=(DomRecord)ddr.get(0);
						dr.createMetaData();
						dr.getMetaData().putProperty("xmlns","false");
						dr.getMetaData().putProperty("header","false");
						dr.getMetaData().putProperty("cdata-encoding","true");
						String xml=(String)dr.assemble();
						datas[j]=xml2java.convert(xml,newObj);
					}
				}
				conn=Manager.getInstance().getLogger().getJdbcLog().getConnection();
				StringBuilder req=new StringBuilder("update ");
				req.append(Manager.getInstance().getLogger().getJdbcLog().getLogTable());
				req.append("_DATA set DATA=? where TIME = ? and SEQUENCE = ?");
				PreparedStatement ps = conn.prepareStatement(fixSql(conn,req.toString()));
				byte []buff=Serialization.getByteBuffer(datas);
				ps.setBytes(1,buff);
				ps.setLong(2,time);
				ps.setLong(3,sequence);
				ps.executeUpdate();
				ps.close();
			}
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try { conn.close(); } catch(Exception e) {}
		}
		
	}
	
	private String getAttachments(long time,long sequence) {
		if (debug)
			System.err.println("--> AdminEjb.getAttachments("+time+","+sequence+")");
		Connection conn=null;
		StringBuilder sb=new StringBuilder();
		try {
			if (Manager.getInstance().getLogger().getJdbcLog()!=null) {
				conn=Manager.getInstance().getLogger().getJdbcLog().getConnection();
				java.sql.Statement stmt=conn.createStatement();
				StringBuilder req=new StringBuilder("select ATT_NAME,ATT_MIME,ATT_IDX from ");
				req.append(Manager.getInstance().getLogger().getJdbcLog().getLogTable());
				req.append("_DATA_ATTA where ATT_IDX>0");
				req.append(" and TIME=").append(time);
				req.append(" and SEQUENCE=").append(sequence);
				req.append(" order by ATT_IDX");
				ResultSet rs=stmt.executeQuery(fixSql(conn,req.toString()));
				while (rs.next()) {
					if (sb.length()>0) sb.append('\n');
					sb.append(rs.getString(1));
					sb.append('\f').append(rs.getString(2));
					sb.append('\f').append(rs.getInt(3));
				}
				rs.close();
				stmt.close();
			}
			else return null;
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try { conn.close(); } catch(Exception e) {}
		}
		return sb.toString();
		
	}
	
	public String[] getAttachmentList(long time,long sequence) {
		return StringUtility.ToArray(getAttachments(time, sequence));
	}

  //----------------------------------------------------------------------------------

  /**
   * Démarre un transfert de données en lecture (1) ou en écriture (2).
   * startTransfert
   *
   * @param String what
   * @param int cmd
   * @param String target
   *
   * @return int
   *
   * @exception IllegalAccessException
   * @exception IllegalStateException
   */
  public int startTransfert(
    String what,
     int cmd,
    String target)
    throws
      IllegalAccessException,
      IllegalStateException
  {
    if(debug) System.err.println(
      "--> AdminEjb.startTransfert("+
      what+
      ","+
      op[cmd]+
      ","+
      StringUtility.humanReadable(target)+
      ")");
    if(command != 0) throw new IllegalStateException(""+command);
    transfertOperation = what;
    int ret = 0;
    if(cmd == Admin.READ)
    {
      command = Admin.READ;
      // ---------------- READ --------------------------------------
      if("attachment".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        long time = Long.parseLong(sp.nextToken());
        long sequence = Long.parseLong(sp.nextToken());
        int idx = Integer.parseInt(sp.nextToken());
        // Conservation des informations
        timeAttachment = time;
        sequenceAttachment = sequence;
        indexAttachment = idx;
        // Traitement
        Connection conn = null;
        try
        {
          if(Manager.getInstance().getLogger().getJdbcLog() != null)
          {
            conn = Manager.getInstance().getLogger().getJdbcLog().getConnection();
            Statement stmt = conn.createStatement();
            StringBuilder req = new StringBuilder("select ATT_OBJ from ");
            req.append(Manager.getInstance().getLogger().getJdbcLog().getLogTable());
            req.append("_DATA_ATTA where ATT_IDX=").append(idx);
            req.append(" and TIME=").append(time);
            req.append(" and SEQUENCE=").append(sequence);
            ResultSet rs = stmt.executeQuery(fixSql(conn, req.toString()));
            if(rs.next())
            {
              bigBuffer = rs.getBytes(1);
              ret = bigBuffer.length;
            }
            else bigBuffer = null;
            rs.close();
            stmt.close();
          }
          else return 0;
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        finally
        {
          try { conn.close(); } catch(Exception e) { }
        }
      }
      else if("processMsg".equals(transfertOperation))
      {
        // Read a process message
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processName = sp.nextToken();
        String archive = sp.nextToken();
        processSessId = sp.nextToken();
        String input = sp.nextToken();
        String inputAttachments = sp.nextToken();
        String output = sp.nextToken();
        String outputAttachments = sp.nextToken();
        System.err.println("input : "+input);
        System.err.println("output : "+output);
        bigBuffer = processMsg(input,inputAttachments,output,outputAttachments,archive);
        ret = bigBuffer != null ? bigBuffer.length : 0;
      }
      else if("processEmptyMsg".equals(transfertOperation))
      {
        // Read an empty process message
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processName = sp.nextToken();
        String message = sp.nextToken();
        String uri = sp.nextToken();
        bigBuffer = processEmptyMsg(message,uri);
        ret = bigBuffer != null ? bigBuffer.length : 0;
      }
      else if("msgContent".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        String name = sp.nextToken();
        String sessId = sp.nextToken();
        String message = sp.nextToken();
        try
        {
          StringBuilder sb = new StringBuilder(zenvizoBase);
          sb.append(File.separatorChar).append("tmp");
          sb.append(File.separatorChar).append(sessId).append("_").append(message);
          attachmentFile = new File(sb.toString());
          Storage storage = new Storage();
          storage.getBlob(name,sessId,message,attachmentFile.getAbsolutePath());
          inputStream = new FileInputStream(attachmentFile);
        }
        catch(Exception e) { e.printStackTrace(); }
      }
      else if("getStack".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processName = sp.nextToken();
        String archive = sp.nextToken();
        processSessId = sp.nextToken();
        Connection conn = null;
        try
        {
          ClassLoader cl = null;
          try
          {
            cl = Manager.getInstance().getRtServerObject(processJndiName).getRtJar().getJar().getClassLoader();
          }
          catch(NoSuchObjectException nsoe)
          {
            if(cl == null)
            {
              cl = DelegateSrv.getComponentClassLoader(processJndiName);
            }
          }
          // Connect to the database
          if(archive.length() == 0)
          {
            conn = Manager.getInstance().getBpmConnection();
          }
          else
          {
            conn = getArchiveConnection(archive);
          }
          Statement stmt = conn.createStatement();
          StringBuilder req = new StringBuilder("select CONTEXT from ZENVIZO_BPM_CONTEXT");
          req.append(" where SESSID='").append(String.valueOf(processSessId).replace("'","''")).append("'");
          ResultSet rs = stmt.executeQuery(fixSql(conn, req.toString()));
          if(rs.next())
          {
            byte[] buff = rs.getBytes(1);
            ProcessEngine pe = (ProcessEngine) Serialization.getBufferedObject(buff,cl);
            ProcessContext pc = pe.getProcessContext();
            List list = pc.getExecutedActivities();
            if(list != null)
            {
              StringBuilder sb = new StringBuilder();
              for(int i=0;i<list.size();i++)
              {
                if(sb.length() > 0) sb.append('\n');
                sb.append(list.get(i));
              }
              bigBuffer = sb.toString().getBytes();
              ret = bigBuffer.length;
              if(debug)
              {
                System.err.println("STACK: "+sb.toString().replace('\n',' '));
              }
            }
            else
            {
              bigBuffer = null;
              ret = 0;
            }
          }
          else
          {
            rs.close();
            throw new IllegalArgumentException(processName+"#"+processSessId+": no such process");
          }
          rs.close();
          stmt.close();
        }
        catch(java.lang.ClassNotFoundException cce)
        {
          throw new IllegalArgumentException(processName+"/"+processSessId+": out of date version");
        }
        catch(java.io.InvalidClassException ice)
        {
          if(ice.getMessage().indexOf("serialVersionUID") != -1)
          throw new IllegalArgumentException(processName+"/"+processSessId+": out of date");
          throw new IllegalArgumentException(ice.getMessage());
        }
        catch(Exception e) { e.printStackTrace(); }
        finally
        {
          try { conn.close(); } catch(Exception e) { }
        }
      }
      else if("replayAll".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        processName = sp.nextToken();
        processJndiName = sp.nextToken();
        long startTime = Long.parseLong(sp.nextToken());
        long endTime = Long.parseLong(sp.nextToken());
        String version = sp.nextToken();
        int state = Integer.parseInt(sp.nextToken());
        // Le paramètre est découpé par \001, la liste des activités à sauter par \002
        String param = sp.nextToken();
        sp = new StringParser(param,"\u0001");
        int start = Integer.parseInt(sp.nextToken());
        int stop = Integer.parseInt(sp.nextToken());
        int endState = Integer.parseInt(sp.nextToken());
        String s = sp.nextToken();
        System.err.println("start=["+start+"] stop=["+stop+"] endState=["+endState+"] skip=["+s.replace('\002',':')+"]");
        java.util.ArrayList<Integer> skip = new java.util.ArrayList<Integer>();
        sp = new StringParser(s,"\u0002");
        while(sp.hasMoreTokens())
        {
          s = sp.nextToken();
          try
          {
            skip.add(new Integer(s));
          }
          catch(NumberFormatException nfe) { }
        }
        replayAll(startTime,endTime,version,state,start,stop,endState,skip);
      }
      else if("processOperation".equals(transfertOperation))
      {
        // Appel d'une des méthodes du composant de processus par réflexion
        EJBObject remote = null;
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processSessId = sp.nextToken();
        String operation = sp.nextToken();
        String param = sp.nextToken();
        try
        {
          // Simuler la connexion EJB via RMI
          StringBuilder sb = new StringBuilder("rmi://localhost:");
          // 1 - obtenir le stub à partir du nom JNDI et le port RMI
          ConfigProperty[] cf = Manager.getInstance().getZenvizoServer().getJrmpServerConfig().getConfigProperty();
          Object port = ConfigProperty.getValue("portNumber", cf);
          sb.append(port).append("/");
          if(processJndiName.startsWith("ejb/")) sb.append(processJndiName.substring(4));
          else sb.append(processJndiName);
          Object obj = Naming.lookup(sb.toString());
          // 2 - obtenir le home
          EJBHome home = (EJBHome) PortableRemoteObject.narrow(obj, EJBHome.class);
          // 3 - appeler la méthode create sur le stub => le remote
          Class hc = home.getClass();
          Method met = hc.getMethod("create", (Class[]) null);
          remote = (EJBObject) met.invoke(home, (Object[]) null);
          // 4 - appeler la méthode de l'interface remote
          Class[] pars = null;
          Object[] args = null;
          String methName = null;
          if("replay".equals(operation))
          {
            sp = new StringParser(param,"\u0001");
            String start = sp.nextToken();
            String stop = sp.nextToken();
            String endState = sp.nextToken();
            String s = sp.nextToken();
            System.err.println("start=["+start+"] stop=["+stop+"] endState=["+endState+"] skip=["+s.replace('\002',':')+"]");
            java.util.ArrayList<Integer> skip = new java.util.ArrayList<Integer>();
            sp = new StringParser(s,"\u0002");
            while(sp.hasMoreTokens())
            {
              s = sp.nextToken();
              try
              {
                skip.add(new Integer(s));
              }
              catch(NumberFormatException nfe) { }
            }
            methName = "replay";
            pars = new Class[] {String.class,int.class,int.class,List.class,int.class};
            args = new Object[5];
            args[0] = processSessId;
            args[1] = new Integer(start);
            args[2] = new Integer(stop);
            args[3] = skip;
            args[4] = new Integer(endState);
          }
          else if("unsuspend".equals(operation))
          {
            methName = "setSuspend";
            pars = new Class[] {String.class,boolean.class,long.class};
            args = new Object[3];
            args[0] = processSessId;
            args[1] = new Boolean(false);
            args[2] = new Long(0L);
          }
          else if("suspend".equals(operation))
          {
            methName = "setSuspend";
            pars = new Class[] {String.class,boolean.class,long.class};
            args = new Object[3];
            args[0] = processSessId;
            args[1] = new Boolean(true);
            args[2] = new Long(param);
          }
          else if("abort".equals(operation))
          {
            methName = "changeState";
            pars = new Class[] {String.class,int.class};
            args = new Object[2];
            args[0] = processSessId;
            args[1] = new Integer(5);
          }
          met = remote.getClass().getMethod(methName, pars);
          met.invoke(remote, args);
          // Broadcast if successfull
          if(Manager.getInstance().getLogger().getSuperviserLog() != null)
          {
            Manager.getInstance().getLogger().getSuperviserLog().broadcast("PROCESS:"+target);
          }
        }
        catch(Exception e)
        {
          System.err.println("==============================");
          e.printStackTrace();
          System.err.println("==============================");
          throw new IllegalArgumentException(e.getCause() != null ? e.getCause().toString() : e.toString());
        }
        finally
        {
          try { remote.remove(); } catch(Exception e) { }
        }
      }
      else if("processTimer".equals(transfertOperation))
      {
        EJBObject remote = null;
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processSessId = sp.nextToken();
        try
        {
          // Simuler la connexion EJB via RMI
          StringBuilder sb = new StringBuilder("rmi://localhost:");
          // 1 - obtenir le stub à partir du nom JNDI et le port RMI
          ConfigProperty[] cf = Manager.getInstance().getZenvizoServer().getJrmpServerConfig().getConfigProperty();
          Object port = ConfigProperty.getValue("portNumber", cf);
          sb.append(port).append("/");
          if(processJndiName.startsWith("ejb/")) sb.append(processJndiName.substring(4));
          else sb.append(processJndiName);
          Object obj = Naming.lookup(sb.toString());
          // 2 - obtenir le home
          EJBHome home = (EJBHome) PortableRemoteObject.narrow(obj, EJBHome.class);
          // 3 - appeler la méthode create sur le stub => le remote
          Class hc = home.getClass();
          Method met = hc.getMethod("create", (Class[]) null);
          remote = (EJBObject) met.invoke(home, (Object[]) null);
          // 4 - Ask the component if it has at least one timer (so an additional call)
          met = remote.getClass().getMethod("hasTimers", (Class[]) null);
          Boolean hasTimers = (Boolean) met.invoke(remote, (Object[]) null);
          sb = new StringBuilder();
          if(hasTimers.booleanValue())
          {
            Class[] pars = new Class[] { String.class };
            Object[] args = new Object[1];
            if((processSessId != null) && (processSessId.length() > 0)) args[0] = processSessId;
            met = remote.getClass().getMethod("getTimers", pars);
            List list = (List) met.invoke(remote, args);
            for(int i=0;i<list.size();i++)
            {
              TimerBacker tb = (TimerBacker) list.get(i);
              if(sb.length() > 0) sb.append('\u0001');
              sb.append(tb.getPeriod());
              sb.append('\f').append(tb.getUntil() != null ? tb.getUntil().getTime() : 0L);
              sb.append('\f').append(tb.getEnd() != null ? tb.getEnd().getTime() : 0L);
              sb.append('\f').append(tb.getTimedActivityState());
              sb.append('\f').append(tb.getDescription());
            }
          }
          bigBuffer = sb.toString().getBytes();
          ret = bigBuffer.length;
        }
        catch(Exception e) { e.printStackTrace(); }
        finally
        {
          try { remote.remove(); } catch(Exception e) { }
        }
      }
      else if("jmsFile".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        jmsDestination = sp.nextToken();
        jmsFileName = sp.nextToken();
        checkJmsAuth(jmsDestination,1);
        try
        {
          bigBuffer = FileContent.getContent(jmsFileName);
          ret = bigBuffer.length;
        }
        catch(IOException ioe)
        {
          ioe.printStackTrace();
          throw new IllegalArgumentException(ioe.getMessage());
        }
      }
      else if("getFile".equals(transfertOperation))
      {
        try
        {
          String s = StringUtility.parseSystemProperty(target);
          File f = new File(s);
          inputStream = new FileInputStream(f);
          ret = (int) f.length();
        }
        catch(IOException ioe)
        {
          ioe.printStackTrace();
          throw new IllegalArgumentException(ioe.getMessage());
        }
      }
      else if("getTraceFile".equals(transfertOperation))
      {
        try
        {
          StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
          sb.append(File.separatorChar).append("logs");
          sb.append(File.separatorChar).append(target);
          File f = new File(sb.toString());
          inputStream = new FileInputStream(f);
          ret = (int) f.length();
        }
        catch(IOException ioe)
        {
          ioe.printStackTrace();
          throw new IllegalArgumentException(ioe.getMessage());
        }
      }
      else if("getProcessFile".equals(transfertOperation))
      {
        try
        {
          StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
          sb.append(File.separator).append("apps");
          sb.append(File.separator).append(target);
          sb.append(File.separator).append("META-INF");
          sb.append(File.separator).append("process.xml");
          File f = new File(sb.toString());
          inputStream = new FileInputStream(f);
          ret = (int) f.length();
        }
        catch(IOException ioe)
        {
          ioe.printStackTrace();
          throw new IllegalArgumentException(ioe.getMessage());
        }
      }
      else if("countProcessLog".equals(transfertOperation))
      {
        // Get the number of entries in the process history table
        StringParser sp = new StringParser(target,"\f");
        processName = sp.nextToken();
        String archive = sp.nextToken();
        long startTime = Long.parseLong(sp.nextToken());
        long endTime = Long.parseLong(sp.nextToken());
        ret = countProcessLog(startTime,endTime,archive);
      }
      else if("listProcessLog".equals(transfertOperation))
      {
        // List entries in log from a selector
        StringParser sp = new StringParser(target,"\f");
        processName = sp.nextToken();
        String archive = sp.nextToken();
        long startTime = Long.parseLong(sp.nextToken());
        long endTime = Long.parseLong(sp.nextToken());
        int start = Integer.parseInt(sp.nextToken());
        int count = Integer.parseInt(sp.nextToken());
        bigBuffer = listProcessLog(startTime,endTime,start,count,archive);
        ret = bigBuffer != null ? bigBuffer.length : 0;
      }
      else if("readProcessLog".equals(transfertOperation))
      {
        // Get a log from a session ID
        StringParser sp = new StringParser(target,"\f");
        processName = sp.nextToken();
        String archive = sp.nextToken();
        processSessId = sp.nextToken();
        bigBuffer = readProcessLog(archive);
        ret = bigBuffer.length;
      }
      else if("getProcessState".equals(transfertOperation))
      {
        // Get the process state from a selector
        StringParser sp = new StringParser(target,"\f");
        processName = sp.nextToken();
        long startTime = Long.parseLong(sp.nextToken());
        long endTime = Long.parseLong(sp.nextToken());
        String version = sp.nextToken();
        ret = getProcessStateOk(startTime,endTime,version);
      }
      else if("listProcessArchives".equals(transfertOperation))
      {
        // Get the list of process archives
        StringParser sp = new StringParser(target,"\f");
        processName = sp.nextToken();
        bigBuffer = listProcessArchives();
        ret = bigBuffer.length;
      }
      else if("readProcessProperties".equals(transfertOperation))
      {
        // Lecture des propriétes de configuration se trouvant dans META-INF\designer.properties
        StringBuilder sb = new StringBuilder(zenvizoBase);
        sb.append(File.separator).append("apps");
        sb.append(File.separator).append(target);
        sb.append(File.separator).append("META-INF");
        sb.append(File.separator).append("designer.properties");
        try
        {
          bigBuffer = FileContent.getContent(sb.toString());
          ret = bigBuffer.length;
        }
        catch(Exception e)
        {
          bigBuffer = null;
          ret = 0;
        }
      }
      else if("infoServer".equals(transfertOperation))
      {
        bigBuffer = getInfoServer().getBytes();
        ret = bigBuffer.length;
      }
      else if("getProcessDetail".equals(transfertOperation))
      {
        String pd = Manager.getInstance().getLogger().getSuperviserLog().getProcessDetail(target);
        if(pd == null)
        {
          bigBuffer = null;
          ret = 0;
        }
        else
        {
          bigBuffer = pd.getBytes();
          ret = bigBuffer.length;
        }
      }
      else if("getProcessActivity".equals(transfertOperation))
      {
        String pa = Manager.getInstance().getLogger().getSuperviserLog().getProcessActivity(target);
        if(pa == null)
        {
          bigBuffer = null;
          ret = 0;
        }
        else
        {
          bigBuffer = pa.getBytes();
          ret = bigBuffer.length;
        }
      }
      else if("processCount".equals(transfertOperation))
      {
        // Activité de chaque processus connu du superviseur
        Map map = Manager.getInstance().getLogger().getSuperviserLog().getMap();
        StringBuilder sb = new StringBuilder();
        for(Iterator it = map.values().iterator();it.hasNext();)
        {
          ProcessCell pc = (ProcessCell) it.next();
          if(sb.length() > 0) sb.append('\f');
          sb.append(pc.getCanonicalName()).append('\u0001');
          sb.append(pc.getProcess().getActivity());
        }
        bigBuffer = sb.toString().getBytes();
        ret = bigBuffer.length;
      }
      else if("refreshProcessList".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        processName = sp.nextToken();
        target = sp.nextToken();
        String s = refreshProcessActivity(target,true);
        bigBuffer = s.getBytes();
        ret = bigBuffer.length;
      }
      else if("changeTimer".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        String pn = sp.nextToken(); // jndi name
        String tc = sp.nextToken(); // timer cell ref
        String oper = sp.nextToken(); // operation
        try
        {
          String jmxName = "*:j2eeType=QuartzTrigger,name="+tc.replace('\006','.')+",*";
          ObjectName root = new ObjectName(jmxName);
          LocalZenvizoManagementHome home = (LocalZenvizoManagementHome) context.lookup("java:/comp/env/ejb/mgmt/LocalMEJB");
          LocalZenvizoManagement management = home.create();
          java.util.Set names = management.queryNames(root,null);
          java.util.Iterator it = names.iterator();
          ObjectName on = (ObjectName) it.next();
          if(oper.startsWith("ri="))
          {
            Attribute attr = new Attribute("repeatInterval",Long.valueOf(oper.substring(3)));
            management.setAttribute(on,attr);
          }
          else if(oper.startsWith("ce="))
          {
            Attribute attr = new Attribute("cronExpression",oper.substring(3));
            management.setAttribute(on,attr);
          }
          // Finalement, on lance
          management.invoke(on,"start",null,null);
          // Et on broadcast les infos au superviseur
          Manager.getInstance().getLogger().getSuperviserLog().updateTimer(pn);
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
        }
        bigBuffer = null;
        ret = 0;
      }
      else throw new IllegalArgumentException(transfertOperation+": command not supported");
      bufferIndex = 0;
      readBuffer = null;
      if(debug) System.err.println("--> AdminEjb.startTransfert returns "+ret);
      return ret;
    }
    else if(cmd == Admin.WRITE)
    {
      command = Admin.WRITE;
      if("attachment".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        long time = Long.parseLong(sp.nextToken());
        long sequence = Long.parseLong(sp.nextToken());
        int idx = Integer.parseInt(sp.nextToken());
        // Conservation des informations
        timeAttachment = time;
        sequenceAttachment = sequence;
        indexAttachment = idx;
        // Traitement
        outputStream = new ByteArrayOutputStream();
      }
      else if("jmsFile".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        jmsDestination = sp.nextToken();
        jmsFileName = sp.nextToken();
        checkJmsAuth(jmsDestination,2);
        outputStream = new ByteArrayOutputStream();
      }
      else if("jmsAddAttachement".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        jmsDestination = sp.nextToken();
        jmsFileName = sp.nextToken();
        File f = new File(jmsFileName);
        jmsMsgName = f.getName();
        jmsAttachmentName = sp.nextToken();
        checkJmsAuth(jmsDestination,2);
        try
        {
          StringBuilder sb = new StringBuilder(zenvizoBase);
          sb.append(File.separatorChar).append("tmp");
          sb.append(File.separatorChar).append(jmsDestination);
          sb.append("_").append(jmsMsgName);
          sb.append("_").append(jmsAttachmentName);
          attachmentFile = new File(sb.toString());
          outputStream = new FileOutputStream(attachmentFile);
        }
        catch(Exception e) { e.printStackTrace(); }
      }
      else if("jmsRemoveAttachement".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        jmsDestination = sp.nextToken();
        jmsFileName = sp.nextToken();
        jmsAttachmentName = sp.nextToken();
        checkJmsAuth(jmsDestination,2);
      }
      else if("msgContent".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processName = sp.nextToken();
        processSessId = sp.nextToken();
        processMessage = sp.nextToken();
        processMessageFileName = sp.nextToken();
        try
        {
          StringBuilder sb = new StringBuilder(zenvizoBase);
          sb.append(File.separatorChar).append("tmp");
          sb.append(File.separatorChar).append(processSessId).append("_").append(processMessage);
          attachmentFile = new File(sb.toString());
          outputStream = new FileOutputStream(attachmentFile);
        }
        catch(Exception e) { e.printStackTrace(); }
      }
      else if("removeMsg".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processName = sp.nextToken();
        processSessId = sp.nextToken();
        processMessage = sp.nextToken();
      }
      else if("processMsg".equals(transfertOperation))
      {
        // Write a process output message
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processName = sp.nextToken();
        processSessId = sp.nextToken();
        processMessage = sp.nextToken();
        outputStream = new ByteArrayOutputStream();
      }
      else if("startProcess".equals(transfertOperation))
      {
        // Démarrer un processus
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        outputStream = new ByteArrayOutputStream();
      }
      else if("processTimer".equals(transfertOperation))
      {
        StringParser sp = new StringParser(target,"\f");
        processJndiName = sp.nextToken();
        processSessId = sp.nextToken();
        outputStream = new ByteArrayOutputStream();
      }
      else if("purgeHistory".equals(transfertOperation))
      {
        // Faire le ménage dans l'historique de la base de données
        StringParser sp = new StringParser(target,"\f");
        processName = sp.nextToken();
        long beginTime = Long.parseLong(sp.nextToken());
        long endTime = Long.parseLong(sp.nextToken());
        int purge = Integer.parseInt(sp.nextToken());
        ret = purgeHistory(processName,beginTime,endTime,purge);
      }
      else if("deleteArchive".equals(transfertOperation))
      {
        // Effacer les archives dans la base de données
        deleteArchive(target);
      }
      else if("deleteAllEntries".equals(transfertOperation))
      {
        String destination = target;
        checkJmsAuth(destination,5);
        try
        {
          Manager.getInstance().getFsBroker();
          DestinationDefinition dest = FSBroker.getDestinationDefinition(destination);
          if(dest.getPath() != null)
          {
            File dir = new File(StringUtility.parseSystemProperty(dest.getPath()));
            File[] list = dir.listFiles();
            if(list != null)
            {
              for(int i=0;i<list.length;i++)
              {
                list[i].delete();
              }
            }
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    return ret;
  }

  //----------------------------------------------------------------------------------

  /**
   * available
   *
   * @return int
   *
   * @exception IllegalStateException
   */
  public int available()
    throws IllegalStateException,
      IOException
  {
    int n = 0;
    if(command != Admin.READ) throw new IllegalStateException();
    if((bigBuffer == null) && (inputStream == null))
    {
      if(debug) System.err.println("--> AdminEjb.available() returns "+n);
      return n; // rien a faire; bigBuffer null si pas encore lu
    }
    if(inputStream != null)
    {
      n = Math.min(MAX_SIZE,inputStream.available());
      readBuffer = new byte[n];
      inputStream.read(readBuffer);
      if(debug) System.err.println("--> AdminEjb.available() returns "+n);
      return n;
    }
    n = Math.min(MAX_SIZE,bigBuffer.length-bufferIndex);
    readBuffer = new byte[n];
    System.arraycopy(bigBuffer,bufferIndex,readBuffer,0,n);
    bufferIndex += n;
    if(debug) System.err.println("--> AdminEjb.available() returns "+n);
    return n;
  }

  //----------------------------------------------------------------------------------

  /**
   * read
   *
   * @return byte[]
   *
   * @exception IllegalStateException
   */
  public byte[] read()
    throws IllegalStateException
  {
    if(debug) System.err.println("--> AdminEjb.read()");
    if(command != Admin.READ) throw new IllegalStateException();
    return readBuffer;
  }

  //----------------------------------------------------------------------------------

  /**
   * write
   *
   * @param byte[] b
   * @param int off
   * @param int len
   *
   * @exception IllegalStateException
   * @exception IOException
   */
  public void write(
    byte[]        b,
     int        off,
     int        len)
    throws IllegalStateException,
      IOException
  {
    if(debug) System.err.println("--> AdminEjb.write("+b.length+","+off+","+len+")");
    if(command != Admin.WRITE) throw new IllegalStateException();
    // Ecriture chunk par chunk dans le flux ouvert par startTransfert
    outputStream.write(b,off,len);
  }

  //----------------------------------------------------------------------------------
  //----------------------------------------------------------------------------------

	public Object commitTransfert() throws IOException {
		if (debug) {
			System.err.println("--> AdminEjb.commitTransfert(" + op[command] + ")");
		}
		// command: 1 = READ, 2 = WRITE
		if (command == Admin.READ) {
			bigBuffer = null;
			bufferIndex = 0;
			readBuffer = null;
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) { }
				inputStream = null;
			}
			if (attachmentFile != null) {
				attachmentFile.delete();
				attachmentFile = null;
			}
		}
		else if (command == Admin.WRITE) {
			if ("attachment".equals(transfertOperation)) {
				Connection conn = null;
				try {
					conn = Manager.getInstance().getLogger().getJdbcLog().getConnection();
					StringBuilder req = new StringBuilder("update ");
					req.append(Manager.getInstance().getLogger().getJdbcLog().getLogTable());
					req.append("_DATA_ATTA set ATT_OBJ=?");
					req.append(" where TIME=? and SEQUENCE=? and ATT_IDX=?");
					PreparedStatement ps = conn.prepareStatement(fixSql(conn, req.toString()));
					ps.setBytes(1, ((ByteArrayOutputStream)outputStream).toByteArray());
					ps.setLong(2, timeAttachment);
					ps.setLong(3, sequenceAttachment);
					ps.setInt(4, indexAttachment);
					ps.executeUpdate();
					ps.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				finally {
					try { conn.close(); } catch (Exception ignore) { }
				}
			}
			else if ("jmsFile".equals(transfertOperation)) {
				// save as a jms attachment file
				try {
					FileOutputStream fos = new FileOutputStream(jmsFileName);
					fos.write(((ByteArrayOutputStream)outputStream).toByteArray());
					fos.flush();
					fos.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			else if ("jmsAddAttachement".equals(transfertOperation)) {
				outputStream.flush();
				outputStream.close();
				try {
					File msg = new File(jmsFileName);
					byte[] buff = FileContent.getContent(msg);
					MailMessage mm = (MailMessage)Serialization.getBufferedObject(buff);
					StringBuilder sb = new StringBuilder(zenvizoBase);
					sb.append(File.separatorChar).append("var");
					sb.append(File.separatorChar).append("jeefsgw");
					File gatewayDir = new File(sb.toString());
					sb.append(File.separatorChar).append(jmsDestination);
					sb.append(File.separatorChar).append("attachments");
					File dir = new File(sb.toString());
					if (!isInsideFolder(gatewayDir, dir)) {
						throw new IOException("invalid destination: " + jmsDestination);
					}
					File att;
					if (mm.getAttachmentName() == null) {
						att = new File(dir, jmsMsgName + "_1-" + jmsAttachmentName);
					}
					else {
						int max = mm.getAttachmentName().length+1;
						att = new File(dir, jmsMsgName + "_" + max + "-" + jmsAttachmentName);
					}
					if (!isInsideFolder(dir, att)) {
						throw new IOException("invalid attachment name: " + jmsAttachmentName);
					}
					dir.mkdirs();
					FileUtility.CopyFile(attachmentFile, att);
					mm.addAttachment(jmsAttachmentName, att);
					buff = Serialization.getByteBuffer(mm);
					FileOutputStream fos = new FileOutputStream(msg);
					fos.write(buff);
					fos.flush();
					fos.close();
					return att.getAbsolutePath();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					throw new IOException(ex.getMessage());
				}
				finally {
					// delete file anyway
					attachmentFile.delete();
					attachmentFile = null;
				}
			}
			else if ("jmsRemoveAttachement".equals(transfertOperation)) {
				try {
					File msg = new File(jmsFileName);
					byte[] buff = FileContent.getContent(msg);
					MailMessage mm = (MailMessage)Serialization.getBufferedObject(buff);
					mm.removeAttachment(jmsAttachmentName);
					buff = Serialization.getByteBuffer(mm);
					FileOutputStream fos = new FileOutputStream(msg);
					fos.write(buff);
					fos.flush();
					fos.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					throw new IOException(ex.getMessage());
				}
			}
			else if ("msgContent".equals(transfertOperation) || "removeMsg".equals(transfertOperation)) {
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
				Connection conn = null;
				try {
					conn = Manager.getInstance().getBpmConnection();
					Storage storage = new Storage(conn);
					ClassLoader cl = null;
					try {
						cl = Manager.getInstance().getRtServerObject(processJndiName).getRtJar().getJar().getClassLoader();
					}
					catch (NoSuchObjectException nsoe) {
						if (cl == null) {
							cl = DelegateSrv.getComponentClassLoader(processJndiName);
						}
					}
					StringBuilder req = new StringBuilder("select CONTEXT from ZENVIZO_BPM_CONTEXT");
					req.append(" where SESSID=?");
					PreparedStatement stmt = conn.prepareStatement(fixSql(conn, req.toString()));
					stmt.setString(1, processSessId);
					ResultSet rs = stmt.executeQuery();
					if (!rs.next()) {
						rs.close();
						stmt.close();
						throw new IllegalArgumentException(processName + "#" + processSessId + ": no such process");
					}
					byte[] buff = rs.getBytes(1);
					rs.close();
					stmt.close();
	                ProcessEngine pe = (ProcessEngine)Serialization.getBufferedObject(buff, cl);
					ProcessContext pc = pe.getProcessContext();
					if ("msgContent".equals(transfertOperation)) {
						NormalizedMessage nm = pc.getMessage(processMessage);
						if (nm == null) {
							System.err.println("NormalizedMessage '" + processMessage + "' is null");
							nm = new NormalizedMessage(processMessage);
							DomMappedRecord attr = DelegateRec.createMappedRecord();
							attr.createMetaData();
							nm.setProperties(attr);
							BlobContainer bc = new BlobContainer(processName, processSessId, processMessage);
							nm.setContent(bc);
							pc.addMessage(nm);
						}
						try {
							DomMappedRecord attr = nm.getProperties();
							DomData dd = (DomData)attr.getFirst("size");
							if (dd == null) {
								dd = attr.addData("size");
							}
							dd.setValue("" + attachmentFile.length());
							dd = (DomData)attr.getFirst("messageTime");
							if (dd == null) {
								dd = attr.addData("messageTime");
							}
							dd.setValue("" + attachmentFile.lastModified());
						}
						catch (Exception ignore) { ignore.printStackTrace(); }
						Object content = nm.getContent();
						System.err.println("	content is " + (content == null ? "null" : content.getClass().getName()));
						if (content != null && content instanceof BlobContainer) {
							((BlobContainer)content).setModifiedTime(attachmentFile.lastModified());
							((BlobContainer)content).setSize(attachmentFile.length());
							if (processMessageFileName.endsWith(".tmp") && processMessageFileName.startsWith("att")) {
								((BlobContainer)content).setRemoteFile(processMessageFileName);
							}
							else {
								((BlobContainer)content).setRemoteFile(processMessageFileName);
							}
							User user = (User)sessionContext.getCallerPrincipal();
							((BlobContainer)content).setUser(user.getName());
						}
						storage.setBlob(processName, processSessId, processMessage, processMessageFileName, attachmentFile);
					}
					else {
						pc.removeMessage(processMessage);
					}
					storage.updateProcess(pe);
				}
				catch (InvalidClassException ice) {
					if (ice.getMessage().indexOf("serialVersionUID") != -1) {
						throw new IllegalArgumentException(processName + "/" + processSessId + ": out of date");
					}
					else {
						throw new IllegalArgumentException(ice.getMessage());
					}
				}
				catch (Exception ex) {
					if (debug) {
						ex.printStackTrace();
					}
					throw new IOException(ex.getMessage());
				}
				finally {
					if (attachmentFile != null) {
						attachmentFile.delete();
						attachmentFile = null;
					}
					try { conn.close(); } catch (Exception ignore) { }
				}
			}
			else if ("processMsg".equals(transfertOperation)) {
				Connection conn = null;
				try {
					byte[] buff = ((ByteArrayOutputStream)outputStream).toByteArray();
					String xml = new String(buff);
					if (debug) System.err.println("XML received=" + xml);
					DomMappedRecord dmr = DelegateRec.createMappedRecord();
					dmr.parse(xml);
					DomIndexedRecord dir = DelegateRec.createIndexedRecord(DelegateRec.getRaw(dmr));
					String msgName = dir.getAttribute("message-name");
					if (msgName.startsWith("+ ")) {
						msgName = "> " + msgName.substring(2);
					}
					else if (msgName.startsWith("- ")) {
						msgName = "< " + msgName.substring(2);
					}
					DomIndexedRecord d0 = (DomIndexedRecord)dir.get(0);
					if (d0.getRecordName() != null && d0.getRecordName().endsWith("-properties")) {
						if (dir.get(1) instanceof DomIndexedRecord) {
							dir = (DomIndexedRecord)dir.get(1);
						}
						else if (dir.get(1) instanceof DomData) {
							xml = (String)((DomData)dir.get(1)).getValue();
							dmr = DelegateRec.createMappedRecord();
							dmr.parse(xml);
							dir = DelegateRec.createIndexedRecord(DelegateRec.getRaw(dmr));
						}
					}
					else {
						dir = (DomIndexedRecord)dir.get(0);
					}
					dmr = DelegateRec.createMappedRecord(DelegateRec.getRaw(dir));
					dmr.createMetaData();
					dmr.getMetaData().putProperty("generate-all", "true");
					dmr.getMetaData().putProperty("indent", "true");
					xml = (String)dmr.assemble();
					if (debug) System.err.println("XML used=" + xml);
					
					ClassLoader cl = null;
					try {
						cl = Manager.getInstance().getRtServerObject(processJndiName).getRtJar().getJar().getClassLoader();
					}
					catch (NoSuchObjectException nsoe) {
						if (cl == null) {
							cl = DelegateSrv.getComponentClassLoader(processJndiName);
						}
					}
					conn = Manager.getInstance().getBpmConnection();
					StringBuilder req = new StringBuilder("select CONTEXT from ZENVIZO_BPM_CONTEXT");
					req.append(" where SESSID=?");
					PreparedStatement stmt = conn.prepareStatement(fixSql(conn, req.toString()));
					stmt.setString(1, processSessId);
					ResultSet rs = stmt.executeQuery();
					if (!rs.next()) {
						rs.close();
						stmt.close();
						throw new IllegalArgumentException(processName + "#" + processSessId + ": no such process");
					}
					buff = rs.getBytes(1);
					rs.close();
					stmt.close();
	                ProcessEngine pe = (ProcessEngine)Serialization.getBufferedObject(buff, cl);
					ProcessContext pc = pe.getProcessContext();
					if (debug) System.err.println("--> update NormalizedMessage [" + msgName + "]");
					NormalizedMessage msg;
					if ((msg=pc.getMessage(msgName)) != null) {
						Object content = msg.getContent();
						if (debug) {
							System.err.println("	content is " + (content == null ? "null" : content.getClass().getName()));
							if (content != null) {
								System.err.println(content);
							}
						}
						if (content instanceof DomRecord) {
							if (debug) System.err.println("	content is DomRecord");
							DomIndexedRecord orig;
							if (content instanceof DomIndexedRecord) {
								orig = (DomIndexedRecord)content;
							}
							else {
								orig = DelegateRec.createIndexedRecord(DelegateRec.getRaw((DomRecord)content));
								orig.setMetaData(((DomRecord)content).getMetaData());
							}
							System.err.println("-> dir " + (dir == null ? "is null" : "not null"));
							System.err.println("-> orig " + (orig == null ? "is null" : "not null"));
							copyFields(dir, orig);
						}
						else if (content instanceof MailMessage) {
							MailMessage mm = (MailMessage)content;
						}					
						else if (content instanceof Object[]) {
							Object[] datas = (Object[])content;
							dir = DelegateRec.createIndexedRecord(DelegateRec.getRaw(dmr));
							XMLJava xml2java = new XMLJava();
							for (int i=0; i<datas.length; i++) {
								if (debug) {
									if (datas[i] != null) {
										System.err.println("	datas[" + i + "]=[" + datas[i] + "] : " + datas[i].getClass().getName());
									}
									else {
										System.err.println("	datas[" + i + "]=null");
									}
								}
								DomElement de = (DomElement)dir.get(i);
								String type;
								if (datas[i] != null) {
									type = datas[i].getClass().getName();
								}
								else {
									type = de.getAttribute("_javaType");
								}
								if (debug) System.err.println("		type=" + type);
								if (type != null) {
									if (type.startsWith("java.lang.")) {
										if (debug) System.err.println("	de[" + i + "]=[" + ((DomData)de).getValue() + "]");
										datas[i] = builLangObject(type.substring(10),(String)((DomData)de).getValue());
									}
									else {
										Object newObj = cl.loadClass(type).newInstance();
										DomIndexedRecord ddr = (DomIndexedRecord)de;
										DomRecord dr = (DomRecord)ddr.get(0);
										dr.createMetaData();
										dr.getMetaData().putProperty("xmlns", "false");
										dr.getMetaData().putProperty("header", "false");
										dr.getMetaData().putProperty("cdata-encoding", "true");
										String x = (String)dr.assemble();
										datas[i] = xml2java.convert(x, newObj);
									}
								}
							}
						}
						else if (content instanceof FSMessage) {
							dir = DelegateRec.createIndexedRecord();
							msgToXml((FSMessage)content, dir, false);
							DelegateRec.createIndexedRecord(DelegateRec.getRaw(dmr));
						}
						else {
							XMLJava xml2java = new XMLJava();
							Object newObj = cl.loadClass(content.getClass().getName()).newInstance();
							String x = (String)dmr.assemble();
							newObj = xml2java.convert(x, content);
							msg.setContent(newObj);
						}
						Storage storage = new Storage(conn);
						storage.updateProcess(pe);
						if (debug) System.err.println("process updated");
					}
				}
				catch (InvalidClassException ice) {
					ice.printStackTrace();
					if (ice.getMessage().indexOf("serialVersionUID") != -1) {
						throw new IllegalArgumentException(processName + "/" + processSessId + ": out of date");
					}
					else {
						throw new IllegalArgumentException(ice.getMessage());
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					throw new IOException(ex.getMessage());
				}
				finally {
					try { conn.close(); } catch (Exception ignore) { }
				}
			}
			else if ("processTimer".equals(transfertOperation) || "startProcess".equals(transfertOperation)) {
				EJBObject remote = null;
				try {
					new InitialContext();
					StringBuilder sb = new StringBuilder("rmi://localhost:");
					ConfigProperty[] cf = Manager.getInstance().getZenvizoServer().getJrmpServerConfig().getConfigProperty();
					Object port = ConfigProperty.getValue("portNumber", cf);
					sb.append(port).append("/");
					if (processJndiName.startsWith("ejb/"))
						sb.append(processJndiName.substring(4));
					else
						sb.append(processJndiName);
					Object obj = Naming.lookup(sb.toString());
					EJBHome home = (EJBHome)PortableRemoteObject.narrow(obj, EJBHome.class);
					Class hc = home.getClass();
					Method met = hc.getMethod("create", (Class[])null);
					remote = (EJBObject)met.invoke(home, (Object[])null);
					Class[] pars = { String.class };
					Object[] args = new Object[1];
					if ("processTimer".equals(transfertOperation))
						args[0] = processSessId;
					met = remote.getClass().getMethod("getTimers", pars);
					List list = (List)met.invoke(remote, args);
					String timers = new String(((ByteArrayOutputStream)outputStream).toByteArray());
					StringParser sp = new StringParser(timers, "\u0001");
					for (int i=0; i<list.size() && sp.hasMoreTokens(); i++) {
						String s = sp.nextToken();
						if (s.length() == 0)
							continue;
						StringParser sp2 = new StringParser(s, "\f");
						long period = Long.parseLong(sp2.nextToken());
						long until = Long.parseLong(sp2.nextToken());
						long end = Long.parseLong(sp2.nextToken());
						TimerBacker tb = (TimerBacker)list.get(i);
						if (tb.getTimedActivityState() == 0) {
							tb.setPeriod(period); 
							tb.setUntil(new Date(until));
						}
						else if (tb.getTimedActivityState() == TimedActivity.STARTED) {
							tb.setEnd(new Date(end));
						}
					}
					Object ret;
					if ("processTimer".equals(transfertOperation)) {
						pars = new Class[] { String.class, List.class };
						args = new Object[2];
						args[0] = processSessId;
						args[1] = list;
						met = remote.getClass().getMethod("setTimers", pars);
						ret = (Boolean)met.invoke(remote, args);
					}
					else {
						pars = new Class[] { String.class, String.class, List.class };
						args = new Object[3];
						User user = (User)sessionContext.getCallerPrincipal();
						args[0] = user.getName();
						args[2] = list;
						met = remote.getClass().getMethod("startWork", pars);
						ret = (String)met.invoke(remote, args);
					}
					if (debug) System.err.println("	" + transfertOperation + " returns [" + ret + "]");
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				finally {
					try { remote.remove(); } catch (Exception ignore) { }
				}
			}
			if (outputStream != null) {
				outputStream = null;
			}
		}
		command = 0;
		return null;
	}

	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	// Walks dest's positions only, so src must have at least as many entries. A shorter src throws
	// IndexOutOfBoundsException, which is caught only for nested records.
	private void copyFields(DomIndexedRecord src,DomIndexedRecord dest)
	{
        System.err.println("copyFields: dest.size="+dest.size());
		for (int i=0; i<dest.size(); i++)
		{
        	DomElement se=(DomElement)src.get(i) ;
        	DomElement de=(DomElement)dest.get(i) ;
            if (debug)
            {
        		System.err.println("\tse["+i+"] "+(se==null?"is null":se.getClass().getName()));
        		System.err.println("\tde["+i+"] "+(de==null?"is null":de.getClass().getName()));
            }

			// Positions missing on either side, or whose kinds differ, are left untouched in dest.
			if (de==null || se==null) continue ;

			if (de instanceof DomData && se instanceof DomData)
			{
				System.err.println("\tDATA "+i+" ["+se.getElementName()+"] -> ["+de.getElementName()+"]");
				String s=(String)((DomData)se).getValue() ;
				if (s==null) s="" ;
				String d=(String)((DomData)de).getValue() ;
				if (d==null) d="" ;
				// Null and "" count as equal, so a null is never written over an empty value or
				// the reverse.
				if (!s.equals(d)) ((DomData)de).setValue(((DomData)se).getValue()) ;
			}
			else if (de instanceof DomIndexedRecord && se instanceof DomIndexedRecord)
        	{
				System.err.println("\tFLD "+i+" ["+se.getElementName()+"] ("+((DomIndexedRecord)se).size()+") -> ["+de.getElementName()+"] ("+((DomIndexedRecord)de).size()+")");
				try
				{
        			copyFields((DomIndexedRecord)se,(DomIndexedRecord)de) ;
				}
				catch (IndexOutOfBoundsException iob)
				{
					System.err.println("-------------------------------");
	        		iob.printStackTrace() ;
				}
        	}
		}
	}
	
	public String[] getTextAttachmentData(long time,long sequence,int idx)
	{
		Connection conn=null ;
		try
		{
			// Connection : DB
			if (Manager.getInstance().getLogger().getJdbcLog()==null) return null ;
			conn=Manager.getInstance().getLogger().getJdbcLog().getConnection() ;

			// Exec the SQL
			Statement stmt=conn.createStatement() ;

			// Search the attachment
			StringBuilder req=new StringBuilder("select ATT_OBJ from ") ;
			req.append(Manager.getInstance().getLogger().getJdbcLog().getLogTable()).append("_DATA_ATTA") ;
			req.append(" where ATT_IDX=").append(idx) ;
			req.append(" and TIME=").append(time) ;
			req.append(" and SEQUENCE=").append(sequence) ;

			// Only the first matching row is read.
			ResultSet rs=stmt.executeQuery(fixSql(conn,req.toString())) ;
			if (rs.next())
			{
				// Get the byte array
				byte[] buff=rs.getBytes(1) ;

				// Close
				rs.close() ;
				stmt.close() ;

				// Decodes with the platform default charset, as setTextAttachmentData encodes, so
				// the two round-trip on the same JVM. A null column makes new String throw; the
				// generic catch then returns null.
				return StringUtility.ToArray(new String(buff)) ;
			}
			else
			{
				rs.close() ;
				stmt.close() ;
				return null ;
			}
		}
		catch (SQLException sqle)
		{
			log(sqle) ;
			return null ;
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
			return null ;
		}
		finally
		{
			try
			{
				// conn is still null when the JDBC log is absent; the resulting exception is
				// swallowed here.
				conn.close() ;
			}
			catch (Exception x)
			{}
		}
	}
	
	public void setTextAttachmentData(long time,long sequence,int idx,String[] buff)
	{
		String content=StringUtility.ToString(buff) ;

		Connection conn=null ;
		try
		{
			// Connection : DB
			conn=Manager.getInstance().getLogger().getJdbcLog().getConnection() ;

			// Update the attachment
			StringBuilder req=new StringBuilder("update ") ;
			req.append(Manager.getInstance().getLogger().getJdbcLog().getLogTable()).append("_DATA_ATTA set ATT_OBJ=?") ;
			req.append(" where TIME=? and SEQUENCE=? and ATT_IDX=?") ;
			PreparedStatement ps=conn.prepareStatement(fixSql(conn,req.toString())) ;

			// Add parameter to the request
			ps.setBytes(1,content.getBytes()) ;
			ps.setLong(2,time) ;
			ps.setLong(3,sequence) ;
			ps.setInt(4,idx) ;

			// Updates an existing row only; when nothing matches, no attachment is created.
			ps.executeUpdate() ;
			ps.close() ;
		}
		catch (SQLException sqle)
		{
			log(sqle) ;
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
		}
		finally
		{
			try
			{
				conn.close() ;
			}
			catch (Exception x)
			{}
		}
	}
	
	private Object builLangObject(String type,String value)
	{
		// Unknown type names give null. Numeric types throw NumberFormatException on bad text, and
		// "Character" keeps only the first char, failing on "".
		if ("Boolean".equals(type)) return new Boolean(value) ;
		else if ("Byte".equals(type)) return new Byte(value) ;
		else if ("Character".equals(type)) return new Character(value.charAt(0)) ;
		else if ("Double".equals(type)) return new Double(value) ;
		else if ("Float".equals(type)) return new Float(value) ;
		else if ("Integer".equals(type)) return new Integer(value) ;
		else if ("Long".equals(type)) return new Long(value) ;
		else if ("Short".equals(type)) return new Short(value) ;
		else if ("String".equals(type)) return new String(value) ;
		else return null ;
	}
	
	public void recover(long time,long sequence)
	{
		if (debug) System.err.println("--> AdminEjb.recover("+time+","+sequence+")") ;
		
		try
		{
			// A fresh Recovery bean is created and removed per call; any failure is only printed.
			RecoveryHome home=(RecoveryHome)context.lookup("ejb/recovery") ;
			Recovery ejb=home.create() ;
			
			ejb.setTimer(null,1000L,time,sequence) ;
			
			ejb.remove() ;
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
		}
	}

	public void deleteRecovery(long time,long sequence)
	{
		if (debug) System.err.println("--> AdminEjb.deleteRecovery("+time+","+sequence+")") ;
		
		try
		{
			RecoveryHome home=(RecoveryHome)context.lookup("ejb/recovery") ;
			Recovery ejb=home.create() ;
			
			ejb.removeRecovery(null,time,sequence) ;
			
			ejb.remove() ;
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
		}
	}

// Query methods

	public int getActivityCount(boolean isProcess,String name,long start,long end,String method,int status,String data,String archive,boolean hasAlert,int context) throws RemoteException
	{
		if (debug) System.err.println("--> AdminEjb.getActivityCount("+isProcess+","+name+","+start+","+end+","+method+","+status+","+data+")") ;

		// For processes, method is passed where the version is expected, so it is read as a
		// process version number.
		if (!isProcess) return getNoProcessActivityCount(name,start,end,method,status,data) ;
		else return getProcessActivityCount(name,start,end,status,method,data,archive,hasAlert,context) ;
	}
	
	private int getProcessActivityCount(String name,long startTime,long endTime,int status,String version,String data,String archive,boolean hasAlert,int context) throws RemoteException
	{
		int nb=0 ;
		Connection conn=null ;
		// An empty data string means no message filter.
		if ((data!=null) && (data.length()==0)) data=null ;

		try
		{
			// Connexion : DB
			if ((archive!=null) && (archive.length()!=0)) conn=getArchiveConnection(archive) ;
			else conn=Manager.getInstance().getBpmConnection() ;

			PreparedStatement ps=null ;
			if (hasAlert) ps=conn.prepareStatement("select count(*) from ZENVIZO_BPM_ALERT where SESSID=?") ;

			// Search process data
			StringBuilder req=new StringBuilder("select ") ;
			// A plain count is only possible without per-session filters; otherwise each SESSID is
			// fetched and tested one by one.
			if ((data==null) && !hasAlert) req.append("count(*)") ;
			else req.append("SESSID") ;
			req.append(" from ZENVIZO_BPM_PROCESS") ;
			req.append(" where (PROC_NAME like ?") ;
			// Matches the exact name or name followed by a literal underscore; the escape '!'
			// keeps "_" from being a wildcard. Example: "Order" matches "Order" and "Order_2", not
			// "Orders".
			req.append(" or ").append("PROC_NAME like ?").append(" escape '!')") ;
			// Bounds are exclusive and ignored when zero or negative; status 0 means any state.
			if (startTime>0) req.append(" and START_T > ").append(startTime) ;
			if (endTime>0) req.append(" and END_T < ").append(endTime) ;
			if (status!=0) req.append(" and STATE_ID=").append(status) ;
			// 1 selects sessions with a context; any other non-zero value selects those without.
			if (context!=0) req.append(" and HAS_CONTEXT=").append((context==1)?"'1'":"'0'") ;
			if (version!=null)
			{
				try
				{
					// A version that is not an integer is silently dropped from the filter.
					int ver=Integer.parseInt(version) ;
					req.append(" and PROC_VERS=").append(ver) ;
				}
				catch (Exception x)
				{}
			}
			if (debug) System.err.println("--> SQL ["+req.toString()+"]") ;

			// Exec the SQL
			PreparedStatement stmt=conn.prepareStatement(fixSql(conn,req.toString())) ;
			stmt.setString(1,name) ;
			stmt.setString(2,name+"!_%") ;
			ResultSet rs=stmt.executeQuery() ;

			// search count
			String msgName=null ;
			String xpath=null ;
			ClassLoader cl=null ;
			if (data!=null)
			{
				StringParser sp=new StringParser(data,"#") ;
				// data is "jndiName#messageName#xpath". The jndi name is also kept in the
				// processJndiName field.
				processJndiName=sp.nextToken() ;
				msgName=sp.nextToken() ;
				xpath=sp.nextToken() ;
				
				// Get component class loader
				try
				{
					// The component's class loader is needed to deserialize its stored contexts.
					// It falls back to the delegate loader when the runtime object is not found.
					cl=Manager.getInstance().getRtServerObject(processJndiName).getRtJar().getJar().getClassLoader() ;
				}
				catch (NoSuchObjectException nsoe)
				{
					if (cl==null) cl=DelegateSrv.getComponentClassLoader(processJndiName) ;
				}
			}

			while (rs.next())
			{
				if ((data==null) && !hasAlert) nb=rs.getInt(1) ;
				else
				{
					// The alert filter takes precedence; the data filter is not applied when
					// hasAlert is set.
					if (hasAlert)
					{
						ps.setString(1,rs.getString(1)) ;
						ResultSet rs2=ps.executeQuery() ;
						if (rs2.next())
						{
							int alert=rs2.getInt(1) ;
							if (alert>0) nb++ ;
						}
						rs2.close() ;
					}
					else if (processHasData(rs.getString(1),msgName,xpath,conn,cl)) nb++ ;
				}
			}

			if (ps!=null) ps.close() ;
			rs.close() ;
			stmt.close() ;
		}
		catch (SQLException sqle)
		{
			throw new RemoteException("unable to read process activity",sqle) ;
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
			throw new RemoteException("unable to read process activity",e) ;
		}
		finally
		{
			try
			{
				conn.close() ;
			}
			catch (Exception x)
			{}
		}
		
		if (debug) System.err.println("--> AdminEjb.getActivityCount returns "+nb) ;
		return nb ;
	}
	
	private boolean processHasData(String sessId,String msgName,String xpath,Connection conn,ClassLoader cl)
	{
		try
		{
			// Get context
			StringBuilder req=new StringBuilder("select CONTEXT from ZENVIZO_BPM_CONTEXT") ;
			req.append(" where SESSID=?") ;

			// Exec the SQL
			PreparedStatement stmt=conn.prepareStatement(fixSql(conn,req.toString())) ;
			stmt.setString(1,sessId) ;
			ResultSet rs=stmt.executeQuery() ;
			if (!rs.next())
			{
				rs.close() ;
				stmt.close() ;
				return false ;
			}
			
			// Recreate the process context
			byte[] buff=rs.getBytes(1) ;
			rs.close() ;
			stmt.close() ;
			// The engine was stored serialized, so it is rebuilt with the component class loader
			// to resolve its classes.
			ProcessEngine pe=(ProcessEngine)Serialization.getBufferedObject(buff,cl) ;
			ProcessContext pc=pe.getProcessContext() ;

			// Get the message
			NormalizedMessage msg=pc.getMessage(msgName) ;
			if (msg==null) return false ;
			Object obj=msg.getContent() ;
			if (obj==null) return false ;
			if (debug) System.err.println("==> SEARCH: content is "+obj.getClass().getName()) ;
			
			DomMappedRecord dmr=null ;
			if (obj instanceof DomMappedRecord)
				dmr=(DomMappedRecord)obj ;
			else if (obj instanceof Object[])
			{
				DomIndexedRecord dr=dataToXml((Object[])obj,msg.getName()) ;
				dmr=DelegateRec.createMappedRecord(DelegateRec.getRaw(dr)) ;
			}
			else if (obj instanceof MailMessage)
			{
				dmr=DelegateRec.createMappedRecord() ;
				dmr.parse(((MailMessage)obj).toString()) ;
			}
			
			// Content of any other type never matches.
			if (dmr==null) return false ;

			// Has value ?
			DomElement[] el=(DomElement[])dmr.get(xpath) ;
			// True only when the xpath selects at least one element.
			if ((el==null) || (el.length==0)) return false ;
			else return true ;
		}
		catch (Exception e)
		{
			// Any failure, including deserialization, counts as "no data" rather than aborting the
			// count.
			e.printStackTrace() ;
			return false ;
		}
	}
	
	private int getNoProcessActivityCount(String name,long startTime,long endTime,String method,int status,String data) throws RemoteException
	{
		int nb=0 ;
		Connection conn=null ;

		try
		{
			// Connexion : DB
			if (Manager.getInstance().getLogger().getJdbcLog()==null) return 0 ;

			// Exec the SQL
			StringBuilder req=new StringBuilder("select") ;
			// Status 2 is the only status used here; it lists the calls so each can be checked for
			// an error. Any other value counts all calls.
			if (status!=2) req.append(" count(*) ") ;
			else req.append(" TIME,SEQUENCE,METH_ID ") ;
			req.append(" from ") ;
			req.append(Manager.getInstance().getLogger().getJdbcLog().getLogTable()) ;
			req.append(" where NAME=?") ;
			req.append(" and EVENT_NAME='call'") ;
			req.append(" and METHOD <> 'ejbCreate()'") ;
			req.append(" and METHOD <> 'ejbRemove()'") ;

			if (startTime>0) req.append(" and TIME > ").append(startTime) ;
			if (endTime>0) req.append(" and TIME < ").append(endTime) ;
			if (method!=null && method.length()>0)
				req.append(" and METHOD like ?") ;

			conn=Manager.getInstance().getLogger().getJdbcLog().getConnection() ;
			PreparedStatement stmt=conn.prepareStatement(fixSql(conn,req.toString())) ;
			stmt.setString(1,name) ;
			// Parameter 2 exists only when a method prefix was appended above.
			if (method!=null && method.length()>0) stmt.setString(2,method+"%") ;

			ResultSet rs=stmt.executeQuery() ;
			if (rs.next())
			{
				if (status!=2) nb=rs.getInt(1) ;
				else
				{
					req=new StringBuilder("select ERROR from ") ;
					req.append(Manager.getInstance().getLogger().getJdbcLog().getLogTable()) ;
					req.append(" where EVENT_NAME='end'") ;
					req.append(" and TIME > ?") ;
					req.append(" and METH_ID=?") ;
					PreparedStatement ps=conn.prepareStatement(fixSql(conn,req.toString())) ;

					do
					{
						// The call's TIME bounds the search for its 'end' event; SEQUENCE is read
						// but not used.
						long t=rs.getLong(1) ;
						rs.getLong(2) ;
						String mid=rs.getString(3) ;

						ps.setLong(1,t) ;
						ps.setString(2,mid) ;
						ResultSet rs2=ps.executeQuery() ;
						// Only the first 'end' row is checked. A call is counted when ERROR is
						// anything but "0", and calls with no 'end' row are not counted.
						if (rs2.next())
						{
							String err=rs2.getString(1) ;
							if (!"0".equals(err)) nb++ ;
						}
						rs2.close() ;
					} while (rs.next()) ;

					ps.close() ;
				}
			}
			rs.close() ;
			stmt.close() ;
		}
		catch (SQLException sqle)
		{
			log(sqle) ;
			throw new RemoteException("unable to read process activity",sqle) ;
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
			throw new RemoteException("unable to read process activity",e) ;
		}
		finally
		{
			try
			{
				conn.close() ;
			}
			catch (Exception x)
			{}
		}
		
		if (debug) System.err.println("--> AdminEjb.getActivityCount returns "+nb) ;
		return nb ;
	}

	public String[] listActivity(boolean isProcess,String name,long startTime,long endTime,String method,int status,int count,int start,String data,String archive,boolean hasAlert,boolean checkAlert,int context) throws RemoteException
	{
		if (debug) System.err.println(new StringBuilder("--> AdminEjb.listActivity(").append(isProcess).append(",").append(name).append(",").append(startTime).append(",").append(endTime).append(",")
				.append(method).append(",").append(status).append(",").append(count).append(",").append(start).append(",").append(",").append(data)
				.append(",").append(archive).append(",").append(hasAlert).append(",").append(checkAlert).append(")").toString()) ;

		// As in getActivityCount, method becomes the version argument for processes.
		if (!isProcess) return listNoProcessActivity(name,startTime,endTime,method,status,count,start,data) ;
		else return listProcessActivity(name,startTime,endTime,status,method,count,start,data,archive,hasAlert,checkAlert,context) ;
	}

    /** list process activities from the BPM process table */
    private String[] listProcessActivity( String name, long startTime, long endTime, int status,
            String version, int count, int start, String data, String archive,
            boolean hasAlert, boolean checkAlert, int context )
        throws RemoteException
    {
        long t = System.currentTimeMillis();
        Connection conn = null;
        StringBuilder sb = new StringBuilder();
        if( data!=null&&data.length()==0 ) {
			data = null;
		}
        try {
            if( archive != null && archive.length() != 0 ) {
                conn = getArchiveConnection( archive );
            } else {
                conn = Manager.getInstance().getBpmConnection();
            }

            Statement stmt = conn.createStatement();
            StringBuilder req = new StringBuilder(
                    "select SESSID,START_T,END_T," +
                            "TIMEOUT,STATE,STATE_ID,SEQUENCE," +
                            "PROC_VERS,LAST_MSG,HAS_CONTEXT" +
                            " from ZENVIZO_BPM_PROCESS" );            
            req.append(" where (PROC_NAME like '").append( String.valueOf( name ).replace( "'", "''" ) ).append( "'" );
            req.append("").append("PROC_NAME like '").append( String.valueOf( name ).replace( "'", "''" ) ).append( "" ).append( " escape '!')" );
            
            if( startTime > 0 ) {
				req.append( " and START_T > " ).append( startTime );
			}
            if( endTime > 0 ) {
				req.append( " and END_T < " ).append( endTime );
			}
            if( status != 0 ) {
				req.append( " and STATE_ID=" ).append( status );
			}
            if ( context != 0 ) {
                req.append( " and HAS_CONTEXT=").append( (context == 1) ? "'1'" : "'0'" );
            }
            if( version != null ) {
                try {
                    int ver = Integer.parseInt( version );
                    req.append( " and PROC_VERS=" ).append( ver );
                } catch( Exception ignore ) {
                }
            }
            req.append( " order by START_T desc" );
            if( debug ) {
				System.err.println( "--> SQL ["+req.toString()+"]" );
			}

            ResultSet rs = stmt.executeQuery( fixSql(conn,req.toString() ));
            PreparedStatement ps = null;
            if( hasAlert ) {
                ps = conn.prepareStatement(
                        "select count(*) from ZENVIZO_BPM_ALERT" +
                                " where SESSID=? and PROC_VERS>0" );
            }

            int idx = 0;
            int rec = 0;
            String msgName = null;
            String xpath = null;
            ClassLoader cl = null;
            if( data != null ) {
                StringParser sp = new StringParser( data, "#" );
                processJndiName = sp.nextToken();
                msgName = sp.nextToken();
                xpath = sp.nextToken();
                try {
                    cl = Manager.getInstance().getRtServerObject(processJndiName)
                            .getRtJar().getJar().getClassLoader();
                } catch( NoSuchObjectException nsoe ) {
                    if( cl == null ) {
                        cl = DelegateSrv.getComponentClassLoader( processJndiName );
                    }
                }
            }
            while( rs.next() ) {
                if( start == idx || rec > 0 ) {
                    String sessId = rs.getString( 1 );
                    if( data != null ) {
                        if( !processHasData( sessId,
                                msgName, xpath, conn, cl ) ) {
							continue;
						}
                    }
                    long t0 = rs.getLong( 2 );
                    long t1 = rs.getLong( 3 );
                    long to = rs.getLong( 4 );
                    String s = rs.getString( 5 );
                    StringParser sp = new StringParser( s );
                    String state = sp.nextToken();
                    String detail = s.substring( state.length() ).trim();
                    if( detail.startsWith( ": " ) ) {
						detail = detail.substring( 2 );
					}
                    int stateId = rs.getInt( 6 );
                    int seq = rs.getInt( 7 );
                    int ver = rs.getInt( 8 );
                    String lastMsg = rs.getString( 9 );
                    if( lastMsg == null ) {
						lastMsg = "-";
					}
                    String hasContext = rs.getString( 10 );
                    if ( "0".equals( hasContext )) {
                        lastMsg = "-";
                    } else {
                        if ( "1".equals( hasContext ) ) {
                            lastMsg = "";
                        } else {
                            if ( "2".equals( hasContext ) ) {
                                lastMsg = "*";
                            }
                        }
                    }
                    int nbLog = -1;
                    if( hasAlert ) {
                        ps.setString( 1, sessId );
                        ResultSet rs2 = ps.executeQuery();
                        if( rs2.next() ) {
							nbLog = rs2.getInt( 1 );
						}
                        rs2.close();
                    }
                    if( checkAlert && nbLog < 1 ) {
						continue;
					}

                    if( sb.length() > 0 ) {
						sb.append( (char) 1 );
					}
                    sb.append( t0 );
                    sb.append( (char) 12 ).append( t1 );
                    sb.append( (char) 12 ).append( stateId );
                    sb.append( (char) 12 ).append( sessId );
                    sb.append( (char) 12 ).append( to );
                    sb.append( (char) 12 ).append( seq );
                    sb.append( (char) 12 ).append( state );
                    sb.append( (char) 12 ).append( ver );
                    sb.append( (char) 12 ).append( detail );
                    sb.append( (char) 12 ).append( lastMsg );
                    sb.append( (char) 12 ).append( nbLog );
                    sb.append( (char) 12 );
                    rec++;
                }
                if( rec == count ) {
					break;
				}
                idx++;
            }
            rs.close();
            if( ps != null ) {
				ps.close();
			}
            stmt.close();
        } catch( SQLException e ) {
            throw new RemoteException( "unable to list process activity", e );
        } catch( Throwable tr ) {
            tr.printStackTrace();
            throw new RemoteException( "unable to list process activity", tr );
        } finally {
            try {
                conn.close();
            } catch( Exception e ) {
                // null pointer exception may arise if conn is null :)
            }
        }
        if( debug ) {
			System.err.println( "\tList activity in " +
                    (System.currentTimeMillis() - t) + "" );
		}
        return StringUtility.ToArray( sb.toString() );
    }


    private String refreshProcessActivity( String sessid, boolean checklog ) {
        Connection conn = null;
        StringBuilder sb = new StringBuilder( "" );
        try {
            conn = Manager.getInstance().getBpmConnection();
            PreparedStatement ps = null;
            if( checklog )
				ps = conn.prepareStatement(
                        "select count(*) from ZENVIZO_BPM_ALERT where SESSID=? and PROC_VERS > 0" );
			PreparedStatement ps1 = conn.prepareStatement(
                    "select STATE_ID from ZENVIZO_BPM_PROCESS where SESSID=?" );
            StringParser sp = new StringParser( sessid, "" );
            int i = 0;
            while( sp.hasMoreTokens() ) {
                if( i > 0 ) {
					sb.append( (char) 1 );
				}
                String sid = sp.nextToken();
                ps1.setString( 1, sid );
                ResultSet rs = ps1.executeQuery();
                if( rs.next() ) {
                    sb.append( rs.getInt( 1 ) );
                    int nbLog = -1;
                    if( ps != null ) {
                        ps.setString( 1, sid );
                        ResultSet rs2 = ps.executeQuery();
                        if( rs2.next() ) {
							nbLog = rs2.getInt( 1 );
						}
                        rs2.close();
                    }
                    sb.append( (char) 12 ).append( nbLog );
                }
                rs.close();
                i++;
            }
            ps1.close();
            if( ps != null ) {
				ps.close();
			}
        } catch( Throwable tr ) {
            tr.printStackTrace();
        } finally {
            try {
                conn.close();
            } catch( Exception ignore ) {
            }
        }
        return sb.toString();
    }

    /** list activities from logs */
    private String[] listNoProcessActivity( String name, long startTime, long endTime,
                                            String method, int status, int count, int start, String data )
            throws RemoteException {

        Connection conn = null;
        StringBuilder sb = new StringBuilder();
        try {
            if( Manager.getInstance().getLogger().getJdbcLog() == null ) {
				return null;
			}
            conn = Manager.getInstance().getLogger().getJdbcLog().getConnection();
            StringBuilder req = new StringBuilder( "select TIME,SEQUENCE,ERROR,ERRORMSG from " );
            req.append( Manager.getInstance().getLogger().getJdbcLog().getLogTable() ).append( " where EVENT_NAME='end' and METH_ID = ?" );
            PreparedStatement ps = conn.prepareStatement( fixSql(conn,req.toString() ));
            Statement stmt = conn.createStatement();

            req = new StringBuilder( "select TIME,SEQUENCE,SESS_ID,METHOD,METH_ID from " );
            req.append( Manager.getInstance().getLogger().getJdbcLog().getLogTable() );
            req.append( " where NAME='" ).append( String.valueOf( name ).replace( "'", "''" ) ).append( "'" );
            req.append( " and EVENT_NAME='call'" );
            req.append( " and METHOD <> 'ejbCreate()'" );
            req.append( " and METHOD <> 'ejbRemove()'" );
            if( startTime > 0 ) {
				req.append( " and TIME > " ).append( startTime );
			}
            if( endTime > 0 ) {
				req.append( " and TIME < " ).append( endTime );
			}
            if( method != null && method.length() > 0 ) {
				req.append( " and METHOD like '" ).
                        append( method.replace( "'", "''" ) ).append( "%'" );
			}
            req.append( " order by TIME desc" );

            ResultSet rs = stmt.executeQuery( fixSql(conn,req.toString() ));

            int idx = 0;
            int rec = 0;
            while( rs.next() ) {
                if( start == idx || rec > 0 ) {
                    long time = rs.getLong( 1 );
                    long seq = rs.getLong( 2 );
                    String sessId = rs.getString( 3 );
                    String meth = rs.getString( 4 );
                    String methId = rs.getString( 5 );

                    ps.setString( 1, methId );
                    ResultSet rs2 = ps.executeQuery();
                    if( rs2.next() ) {
                        String err = rs2.getString( 3 );
                        if( status == 0 || (status == 1 && "0".equals( err )) ||
                                (status == 2 && "1".equals( err )) ) {
                            if( sb.length() > 0 ) {
								sb.append( (char) 1 );
							}
                            sb.append( time );
                            sb.append( (char) 12 ).append( seq );
                            sb.append( (char) 12 ).append( sessId );
                            sb.append( (char) 12 ).append( meth );
                            sb.append( (char) 12 ).append( rs2.getLong( 1 ) );
                            sb.append( (char) 12 ).append( rs2.getLong( 2 ) );
                            sb.append( (char) 12 ).append( err );
                            sb.append( (char) 12 ).append( rs2.getString( 4 ) );
                        }
                    } else {
                        if( status == 0 ) {
                            if( sb.length() > 0 ) {
								sb.append( "\n" );
							}
                            sb.append( time );
                            sb.append( (char) 12 ).append( seq );
                            sb.append( (char) 12 ).append( sessId );
                            sb.append( (char) 12 ).append( meth );
                            sb.append( "" );
                        }
                    }
                    rs2.close();
                    rec++;
                }
                if( rec == count ) {
					break;
				}
                idx++;
            }
            rs.close();
            ps.close();
            stmt.close();
        } catch( SQLException e ) {
            log( e );
            throw new RemoteException(
                    "unable to list '" + name + "' process activity", e );
        } catch( Exception e ) {
            e.printStackTrace();
            throw new RemoteException(
                    "unable to list '" + name + "' process activity", e );
        } finally {
            try {
                conn.close();
            } catch( Exception e ) {
            }
        }

        return StringUtility.ToArray( sb.toString() );
    }


    /** returns activity details */
    public String[] getActivity( long t0, long s0, long t1, long s1 ) {
        if( debug ) {
			System.err.println( "--> AdminEjb.getActivity(" + t0 + "," + s0 + "," + t1 + "," + s1 + ")" );
		}
        Connection conn = null;
        StringBuilder sb = new StringBuilder();
        try {
            if( Manager.getInstance().getLogger().getJdbcLog() == null ) {
				return null;
			}
            conn = Manager.getInstance().getLogger().getJdbcLog().getConnection();
            // init LogSearch
            LogSearch logSearch = new LogSearch();
            logSearch.setConnection( conn );
            logSearch.setTable( Manager.getInstance().getLogger().getJdbcLog().getLogTable() );
            // list activity
            String sql = "select * from " + logSearch.getTable() +
                    " where TIME='" + t0 +
                    "' and SEQUENCE='" + s0 + "'";
            ResultSet rs = logSearch.executeQuery( fixSql(conn,sql) );
            if( !rs.next() ) {
                rs.close();
                return null;
            }
            String jndiName = rs.getString( 7 );
            String sessionId = rs.getString( 10 );
            String meth = rs.getString( 8 );
            int pos;
            if( ( pos = meth.indexOf( "(" ) ) > 0 ) {
				meth = meth.substring( 0, pos );
			}
            String error = null;
            // no end event given: take the last event of the session after the call
            if ( t1 == 0 && s1 == 0 ) {
                sql = "select TIME,SEQUENCE from " + logSearch.getTable() +
                    " where TIME > " + t0 +
                    " and SESS_ID=?" +
                    " order by TIME";
                PreparedStatement ps2 = conn.prepareStatement( fixSql(conn,sql) );
                ps2.setString( 1, sessionId );
                ResultSet rs2 = ps2.executeQuery();
                while( rs2.next() ) {
                    t1 = rs2.getLong( 1 );
                    s1 = rs2.getLong( 2 );
                }
                rs2.close();
                ps2.close();
            }
            rs.close();
            /* data returned(calld args,resource,callsession) */
            sb.append( jndiName );
            sb.append( (char) 12 ).append( meth );
            sb.append( (char) 12 ).append( t0 );
            sb.append( (char) 12 ).append( t1 );
            sb.append( (char) 12 ).append( sessionId ); // callsession
            /* call event */
            sql = "select MSG_TITLE,MSG_VALUE from " + logSearch.getTable() +
                    "_EVENT where TIME='" + t0 +
                    "' and SEQUENCE='" + s0 + "";
            rs = logSearch.executeQuery( fixSql(conn,sql) );
            while( rs.next() ) {
                sb.append( (char) 12 ).append( rs.getString( 1 ) ).
                        append( (char) 2 ).append( rs.getString( 2 ) );
            }
            sb.append( (char) 1 );
            rs.close();
            /* end of call event */
            /* end event */
            sql = "select MSG_TITLE,MSG_VALUE from " + logSearch.getTable() +
                    "_EVENT where TIME='" + t1 +
                    "' and SEQUENCE='" + s1 + "";
            rs = logSearch.executeQuery( fixSql(conn,sql) );
            ArrayList err = new ArrayList ();
            while( rs.next() ) {
                String title = rs.getString( 1 );
                String value = rs.getString( 2 );
                if( value != null )
                {
                    value = value.trim();
                }
                if( "type".equals( title ) ||
                    "user".equals( title ) ||
                    "processing".equals( title ) ||
                    "methodId".equals( title ) ||
                    "remote-address".equals( title ) ) {
					continue;
				}
                if( "error".equals( title ) ) {
                    // purify stack trace
                    if( !value.startsWith( "at zenvizo" ) &&
                            !value.startsWith( "at java" ) &&
                            !value.startsWith( "" ) ) {
                        if( err.size() <= 3 ) {
                            err.add(value);
                        }
                    }
                    continue;
                } else if( "linked-error".equals( title ) ) {
                    continue;
                }
                sb.append( (char) 12 ).append( title );
                sb.append( (char) 2 ).append( value );
            }
            rs.close();
            if( err.size() != 0 ) {
                sb.append( (char) 12 ).append( "error" );
                sb.append( (char) 2 );
                for( int i = 0; i < err.size(); i++ ) {
                    sb.append( err.get( i ) ).append( '\n' );
                }
            }
            sb.append( (char) 1 );
            /* beans events */
            ArrayList list = logSearch.getResources( sessionId,t0,s0,t1,s1,false );
            for( int i = 0; i < list.size(); i++ ) {
                LogEvent[] lv = (LogEvent[]) list.get( i );
                for( int j = 0; j < lv.length; j++ ) {
                    if( lv[j] != null ) {
                        // error
                        if( lv[j].get( "error" ) != null &&
                            lv[j].get( "error" ) instanceof String[] )
                        {
                            String[] tab = (String[]) lv[j].get( "error" );
                            StringBuilder er = new StringBuilder();
                            for( int ii = 0; ii < tab.length; ii++ ) {
                                er.append(tab[ii]).append('\n');
                            }
                            error = er.toString().trim();
                            if( "0".equals( error ) ) {
                                lv[j].remove( "error" );
                            } else {
                                if( error.startsWith("1") ){
                                    error = error.substring(1).trim();
                                }
                                lv[j].put( "error", error );
                            }
                        }
                        String type = (String) lv[j].get( "_type_" );
                        if( type != null && "".equals( type ) ) {
                            String name = lv[j].getName();
                            JdbcResource jdbcResource =
                                ((JdbcSource) Manager.getInstance().
                                getDeployedResources().getJdbcDataSource( name )).getResource();
                            lv[j].put( "driver", jdbcResource.getDriverName() );
                            ConfigProperty[] cp =
                                ((JdbcSource) Manager.getInstance().
                                  getDeployedResources().getJdbcDataSource( name )).
                                  getConfigProperty();
                            StringBuilder url = new StringBuilder();
                            Object o;
                            if( ( o = ConfigProperty.getValue( "url", cp ) ) != null ) {
                                url.append( o );
                            } else {
                                if( ( o = ConfigProperty.getValue( "user", cp ) ) != null ) {
                                    url.append( o ).append( "@" );
                                }
                                if( ( o = ConfigProperty.getValue( "serverName", cp ) ) != null ) {
                                    url.append( o );
                                }
                                if( ( o = ConfigProperty.getValue( "portNumber", cp ) ) != null ) {
                                    url.append( ":" ).append( o );
                                }
                                if( ( o = ConfigProperty.getValue( "databaseName", cp ) ) != null ) {
                                    url.append( "/" ).append( o );
                                }
                            }
                            lv[j].put( "url", url.toString() );
                        }
                        sb.append( lv[j].toString() );
                        if( j < lv.length - 1 ) {
							sb.append( (char) 3 );
						}
                    }
                }
                if( i < list.size() - 1 ) {
					sb.append( (char) 4 );
				}
            }

        } catch( SQLException e ) {
            log( e );
        } catch( Exception e ) {
            log( e );
            e.printStackTrace();
        } finally {
            try {
                conn.close();
            } catch( Exception ignore ) {
            }
        }
        // convert as a String[]
        return StringUtility.ToArray( sb.toString() );
    }
    private void replayAll(long sTime,long eTime, String procVers,
                           int state, int errCount, int errType, int endState, ArrayList timers)
    {
        if (debug)
            System.err.println("--> AdminEjb.replayAll(" + sTime + "," + eTime + "," + procVers + "," +
                               state + "," + errCount + "," + errType + "," + endState + "," + timers + ")");

        Connection con = null;
        EJBObject remote = null;
        try
        {
            con = Manager.getInstance().getBpmConnection();
            StringBuilder req = new StringBuilder();
            req.append("select SESSID,SEQUENCE from ZENVIZO_BPM_PROCESS");
            req.append(" where PROC_NAME=?");
            boolean hasVers = (procVers != null) && (procVers.length() > 0);
            if (hasVers)
                req.append(" and PROC_VERS=?");
            if (sTime > 0)
                req.append(" and START_T > ").append(sTime);
            if (eTime > 0)
                req.append(" and END_T < ").append(eTime);
            if (state != 0)
                req.append(" and STATE_ID=").append(state);

            if (debug)
                System.err.println("--> SQL: [" + req.toString() + "]");

            java.sql.PreparedStatement stmt = con.prepareStatement(fixSql(con, req.toString()));
            stmt.setString(1, processName);
            if (hasVers)
                stmt.setString(2, procVers);
            java.sql.ResultSet rs = stmt.executeQuery();
            StringBuilder sb = new StringBuilder("rmi://localhost:");
            ConfigProperty[] cf = Manager.getInstance().getZenvizoServer().getJrmpServerConfig().getConfigProperty();
            Object port = ConfigProperty.getValue("portNumber", cf);
            sb.append(port).append("/");
            if (processJndiName.startsWith("ejb/"))
                sb.append(processJndiName.substring(4));
            else
                sb.append(processJndiName);

            Object obj = Naming.lookup(sb.toString());
            javax.ejb.EJBHome home = (javax.ejb.EJBHome) PortableRemoteObject.narrow(obj, javax.ejb.EJBHome.class);
            Class hc = home.getClass();
            java.lang.reflect.Method met = hc.getMethod("create", (Class[]) null);
            remote = (javax.ejb.EJBObject) met.invoke(home, (Object[]) null);
            Class[] npars = null;
            Object[] nargs = null;
            npars = new Class[]
                {
                    String.class, int.class, int.class, List.class, int.class
                };
            nargs = new Object[5];
            nargs[1] = new Integer(errCount);
            nargs[2] = new Integer(errType);
            nargs[3] = timers;
            nargs[4] = new Integer(endState);
            met = remote.getClass().getMethod("replay", npars);
            while (rs.next())
            {
                nargs[0] = rs.getString(1);
                if (errCount == -1)
                    nargs[1] = new Integer(rs.getInt(2));
                met.invoke(remote, nargs);
                if (Manager.getInstance().getLogger().getSuperviserLog() != null)
                    Manager.getInstance().getLogger().getSuperviserLog().
                    broadcast("PROCESS:" + processJndiName + "\f" + nargs[0] + "\freplay");
            }

            rs.close();
            stmt.close();
        }
        catch (SQLException x)
        {
            log(x);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        finally
        {
            try
            {
                con.close();
            }
            catch (Exception x)
            {
            }
            try
            {
                remote.remove();
            }
            catch (Exception x)
            {
            }
        }
    }

    private int getProcessStateOk(long sTime, long eTime, String procVers)
    {
        if (debug)
            System.err.println("--> AdminEjb.getProcessStateOk(" + sTime + "," + eTime + "," + procVers + ")");

        int nb = 0;
        Connection con = null;
        try
        {
            con = Manager.getInstance().getBpmConnection();
            StringBuilder req = new StringBuilder();
            req.append("select count(SESSID) from ZENVIZO_BPM_PROCESS");
            req.append(" where PROC_NAME=?");
            boolean hasVers = (procVers != null) && (procVers.length() > 0);
            if (hasVers)
                req.append(" and PROC_VERS=?");
            if (sTime > 0)
                req.append(" and START_T > ").append(sTime);
            if (eTime > 0)
                req.append(" and END_T < ").append(eTime);
            req.append(" and STATE_ID=").append(2);

            if (debug)
                System.err.println("--> SQL: [" + req.toString() + "]");

            java.sql.PreparedStatement stmt = con.prepareStatement(fixSql(con, req.toString()));
            stmt.setString(1, processName);
            if (hasVers)
                stmt.setString(2, procVers);
            java.sql.ResultSet rs = stmt.executeQuery();
            if (rs.next())
                nb = rs.getInt(1);

            rs.close();
            stmt.close();

            if (nb > 0)
                nb = 2;
            else
                nb = 0;
        }
        catch (SQLException x)
        {
            log(x);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        finally
        {
            try
            {
                con.close();
            }
            catch (Exception x)
            {
            }
        }

        return nb;
    }

    private int countProcessLog(long sTime, long eTime, String fileName)
    {
        Connection con = null;
        StringBuilder sb = new StringBuilder();
        int nb = 0;
        try
        {
            if (fileName.length() == 0)
                con = Manager.getInstance().getBpmConnection();
            else
                con = getArchiveConnection(fileName);
            StringBuilder req = new StringBuilder();
            req.append("select count(*) from ZENVIZO_BPM_ALERT");
            req.append(" where PROC_NAME=?");
            req.append(" and PROC_VERS > 0");
            if (sTime > 0)
                req.append(" and TIME > ").append(sTime);
            if (eTime > 0)
                req.append(" and TIME < ").append(eTime);

            java.sql.PreparedStatement stmt = con.prepareStatement(fixSql(con, req.toString()));
            stmt.setString(1, processName);
            java.sql.ResultSet rs = stmt.executeQuery();
            if (rs.next())
                nb = rs.getInt(1);
            rs.close();
            stmt.close();
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        finally
        {
            try
            {
                con.close();
            }
            catch (Exception x)
            {
            }
        }

        return nb;
    }

    private byte[] listProcessLog(long sTime, long eTime, int start, int count, String fileName)
    {
        Connection con = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            if (fileName.length() == 0)
                con = Manager.getInstance().getBpmConnection();
            else
                con = getArchiveConnection(fileName);

            StringBuilder req = new StringBuilder();
            req.append("select SESSID,START_T,END_T,TIMEOUT,STATE_ID");
            req.append(" from ZENVIZO_BPM_PROCESS");
            req.append(" where PROC_NAME=?");
            if (sTime > 0)
                req.append(" and START_T > ").append(sTime);
            if (eTime > 0)
                req.append(" and END_T < ").append(eTime);
            req.append(" order by START_T desc");
            java.sql.PreparedStatement stmt = con.prepareStatement(fixSql(con, req.toString()));
            stmt.setString(1, processName);
            java.sql.ResultSet rs = stmt.executeQuery();

            // pour chaque process, on vérifie qu'il y a des infos alertes
            req = new StringBuilder();
            req.append("select count(*) from ZENVIZO_BPM_ALERT");
            req.append(" where SESSID=? and PROC_VERS > 0");
            java.sql.PreparedStatement ps = con.prepareStatement(fixSql(con, req.toString()));

            int idx = 0;
            int rec = 0;
            while (rs.next())
            {
                if ((start == idx) || (rec > 0))
                {
                    String sessId = rs.getString(1);
                    ps.setString(1, sessId);
                    java.sql.ResultSet rs2 = ps.executeQuery();
                    int nbRec = 0;
                    if (rs2.next())
                        nbRec = rs2.getInt(1);
                    // a process without alerts is skipped without advancing the index
                    if (nbRec == 0)
                        continue;
                    if (sb.length() > 0)
                        sb.append('\n');
                    sb.append(rs.getLong(2));
                    sb.append('\f').append(rs.getLong(3));
                    sb.append('\f').append(rs.getLong(4));
                    sb.append('\f').append(rs.getInt(5));
                    rs2.close();
                    sb.append('\f').append(nbRec);
                    sb.append('\f').append(sessId);
                    rec++;
                }
                if (rec == count)
                    break;
                idx++;
            }

            rs.close();
            ps.close();
            stmt.close();
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        finally
        {
            try
            {
                con.close();
            }
            catch (Exception x)
            {
            }
        }

        return sb.toString().getBytes();
    }

    private byte[] readProcessLog(String fileName)
    {
        Connection con = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            if (fileName.length() == 0)
                con = Manager.getInstance().getBpmConnection();
            else
                con = getArchiveConnection(fileName);

            StringBuilder req = new StringBuilder();
            req.append("select MSG_NAME,MSG_VALUE");
            req.append(" from ZENVIZO_BPM_ALERT");
            req.append(" where PROC_NAME=?");
            req.append(" and SESSID=?");
            req.append(" and PROC_VERS='0'");
            req.append(" and TIME=?");
            java.sql.PreparedStatement ps = con.prepareStatement(fixSql(con, req.toString()));
            ps.setString(1, processName);
            ps.setString(2, processSessId);

            req = new StringBuilder();
            req.append("select TIME,EVENT_NAME,MESSAGE,MSG_NAME,MSG_VALUE");
            req.append(" from ZENVIZO_BPM_ALERT");
            req.append(" where PROC_NAME=?");
            req.append(" and SESSID=?");
            req.append(" and PROC_VERS<>'0'");
            req.append(" order by TIME");
            if (debug)
                System.err.println("readProcessLog: SQL [" + req.toString() + "]");
            java.sql.PreparedStatement stmt = con.prepareStatement(fixSql(con, req.toString()));
            stmt.setString(1, processName);
            stmt.setString(2, processSessId);
            java.sql.ResultSet rs = stmt.executeQuery();
            int line = 0;
            while (rs.next())
            {
                line++;
                if (debug)
                    System.err.println("readProcessLog: line " + line);
                if (sb.length() > 0)
                    sb.append((char) 1);
                long t = rs.getLong(1);
                String en = rs.getString(2);
                String msg = rs.getString(3);
                String cn = rs.getString(4);
                String cv = rs.getString(5);
                sb.append(t);
                sb.append('\f').append(en);
                sb.append('\f').append(msg);
                sb.append('\f').append(cn);
                sb.append('\u0003').append(cv);
                ps.setLong(3, t);
                java.sql.ResultSet rs2 = ps.executeQuery();
                while (rs2.next())
                {
                    cn = rs2.getString(1);
                    cv = rs2.getString(2);
                    sb.append("\u0002").append(cn);
                    sb.append("\u0003").append(cv);
                }
                rs2.close();
            }

            rs.close();
            ps.close();
            stmt.close();
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        finally
        {
            try
            {
                con.close();
            }
            catch (Exception x)
            {
            }
        }

        return sb.toString().getBytes();
    }

    public void deleteProcess(String name, String sessId, String lastMsg)
    {
        if (debug)
            System.err.println("--> Admin.deleteProces(" + name
                               + "," + sessId + "," + lastMsg + ")");
        if (sessId.startsWith("DA:"))
            deleteAllProcess(name, sessId.substring(3));
        else
        {
            try
            {
                Storage storage = new Storage();
                storage.removeProcess(name, sessId);
                if ((lastMsg != null) && (lastMsg.length() > 0))
                {
                    StringParser sp = new StringParser(lastMsg, "#");
                    File f = new File(sp.nextToken());
                    f.delete();
                }
            }
            catch (Exception x)
            {
                x.printStackTrace();
            }
        }
    }

    private void deleteAllProcess(String processName, String target)
    {
        long t = System.currentTimeMillis();
        StringParser sp = new StringParser(target, ":");
        long sTime = Long.parseLong(sp.nextToken());
        long eTime = Long.parseLong(sp.nextToken());
        int status = Integer.parseInt(sp.nextToken());
        int version = Integer.parseInt(sp.nextToken());
        // on extrait que les enreg. en base nécessites
        Connection con = null;
        int n = 0;
        try
        {
            con = Manager.getInstance().getBpmConnection();
            StringBuilder req = new StringBuilder();
            req.append("select SESSID from ZENVIZO_BPM_PROCESS");
            req.append(" where PROC_NAME=?");
            if (sTime > 0)
                req.append(" and START_T > ").append(sTime);
            if (eTime > 0)
                req.append(" and END_T < ").append(eTime);
            if (status != 0)
                req.append(" and STATE_ID=").append(status);
            if (version != 0)
                req.append(" and PROC_VERS=").append(version);
            java.sql.PreparedStatement stmt = con.prepareStatement(fixSql(con, req.toString()));
            stmt.setString(1, processName);
            java.sql.ResultSet rs = stmt.executeQuery();
            Storage storage = new Storage(con);
            while (rs.next())
            {
                String sessId = rs.getString(1);
                storage.removeProcess(processName, sessId);
                n++;
            }
            rs.close();
            stmt.close();
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        finally
        {
            try
            {
                con.close();
            }
            catch (Exception x)
            {
            }
        }
        if (debug)
            System.err.println("Delete " + n + " process histories in " + (System.currentTimeMillis() - t)
                               + " ms");
    }
	
	int purgeHistory(String procName,long startTime,long endTime,int purge) {
		if (debug) System.err.println("--> Admin.purgeHistory("+procName+","+startTime+","+endTime+","+purge+")");
		int rep=0;
		Connection conn=null;
		try {
			FileOutputStream fos=null;
			File archive=null;
			long t0=System.currentTimeMillis(),t1=System.currentTimeMillis();
			if (purge==Admin.PURGE_AND_ARCHIVE) {
				StringBuilder sb=new StringBuilder(zenvizoBase);
				sb.append(File.separator).append("apps");
				File appsDir=new File(sb.toString());
				sb.append(File.separator).append(procName);
				sb.append(File.separator).append("META-INF");
				sb.append(File.separator).append("process.xml");
				checkInside(appsDir,new File(sb.toString()));
				String xml=new String(FileContent.getContent(sb.toString()));
				zenvizo.process.bpel.Process proc=new zenvizo.process.bpel.Process();
				proc.load(xml);
				String path;
				if (proc.getArchivePath()!=null) {
					path=StringUtility.parseSystemProperty(proc.getArchivePath());
				} else {
					StringBuilder ss=new StringBuilder(System.getProperty("zenvizo.base"));
					ss.append(File.separatorChar).append("backup");
					ss.append(File.separatorChar).append("process");
					path=ss.toString();
				}
				File dir=new File(path);
				if (!dir.exists()) dir.mkdirs();
				if (startTime!=0) t0=startTime;
				if (endTime!=0) t1=endTime;
				archive=new File(dir,procName+"-"+archiveSdf.format(new Date(t0))+"-"+archiveSdf.format(new Date(t1))+".sql");
				checkInside(dir,archive);
				fos=new FileOutputStream(archive);
			}
			conn=Manager.getInstance().getBpmConnection();
			StringBuilder req=new StringBuilder("select PROC_NAME,SESSID,HAS_CONTEXT,START_T from ZENVIZO_BPM_PROCESS");
			boolean where=false;
			if (procName.length()>0) { req.append(" where PROC_NAME=?"); where=true; }
			if (startTime>0) { req.append(where?" and ":" where "); req.append(" START_T > ").append(startTime); where=true; }
			if (endTime>0) { req.append(where?" and ":" where "); req.append(" END_T < ").append(endTime); where=true; }
			if (purge==Admin.PURGE_ERROR) { req.append(where?" and ":" where "); req.append(" STATE_ID=").append(1); where=true; }
			req.append(" order by START_T");
			PreparedStatement stmt = conn.prepareStatement(fixSql(conn,req.toString()));
			if (procName.length()>0) stmt.setString(1,procName);
			ResultSet rs = stmt.executeQuery();
		    PreparedStatement ps=conn.prepareStatement("select CONTEXT from ZENVIZO_BPM_CONTEXT where SESSID=?");
		    Storage storage=new Storage();
		    while (rs.next()) {
		    	String name=rs.getString(1);
		    	String sessId=rs.getString(2);
		    	String hasProc=rs.getString(3);
		    	long t=rs.getLong(4);
		    	if (t<t0) if (startTime==0) t0=t;
		    	if (purge==Admin.PURGE_CONTEXT) {
		    		storage.removeContext(name,sessId);
		    		rep++;
		    		continue;
		    	}
		    	boolean dopurge=false;
		    	if (purge==Admin.PURGE_OBSOLETE && "1".equals(hasProc)) {
		    		String jndiName=null;
		    		try {
		    			ps.setString(1,sessId);
		    			ResultSet rs2=ps.executeQuery();
		    			if (rs2.next()) {
		    				byte[] buff=rs2.getBytes(1);
		    				jndiName="ejb/"+Character.toLowerCase(name.charAt(0))+name.substring(1);
		    				ClassLoader cl=null;
		    				try {
		    					cl=Manager.getInstance().getRtServerObject(jndiName).getRtJar().getJar().getClassLoader();
		    				} catch (java.rmi.NoSuchObjectException nsoe) { if (cl==null) cl=DelegateSrv.getComponentClassLoader(jndiName); }
		    				try {
		    					ProcessEngine pe=(ProcessEngine)Serialization.getBufferedObject(buff,cl); 
		    				} catch (java.io.InvalidClassException ice) { dopurge=true; }
		    			}
		    		} catch (Exception e) { System.err.println(">>> jndiName="+jndiName); e.printStackTrace(); }
		    	} else dopurge=true;
		    	if (dopurge) {
		    		storage.removeProcess(name,sessId,fos);
		    		rep++;
		    	}
		    }
		    rs.close();
		    ps.close();
			stmt.close();
			if (fos!=null) {
				fos.flush();
				fos.close();
				if (startTime==0) {
					File f=new File(archive.getParentFile(),procName+"-"+archiveSdf.format(new Date(t0))+"-"+archiveSdf.format(new Date(t1))+".sql");
					checkInside(archive.getParentFile(),f);
					archive.renameTo(f);
					archive=f;
				}
				File zip=new File(archive.getParentFile(),archive.getName()+".gz");
				ZipUtility.Gzip(archive,zip);
				archive.delete();
			}
		} catch (Exception e) { e.printStackTrace(); } finally {
			try { conn.close(); } catch (Exception e) {}
		}
		return rep;
	}
	
	private static void checkInside(File base,File f) throws IOException {
		String b=base.getCanonicalPath();
		if (!b.endsWith(File.separator)) b=b+File.separator;
		if (!f.getCanonicalPath().startsWith(b)) throw new IllegalArgumentException(f.getPath());
	}
	
	private String getInfoServer() throws IllegalArgumentException {
		if (debug) System.err.println("--> Admin.getInfoServer()");
		StringBuilder sb=new StringBuilder();
		try {
			LocalZenvizoManagementHome home=(LocalZenvizoManagementHome)context.lookup("java:/comp/env/ejb/mgmt/LocalMEJB");
			LocalZenvizoManagement management=home.create();
			ObjectName root=new ObjectName("*:j2eeType=J2EEServer,*");
			Set names=management.queryNames(root,null);
			String jndiName="",category="";
			for (Iterator it=names.iterator();it.hasNext();) {
				ObjectName on=(ObjectName)it.next();
				MBeanInfo moi=management.getMBeanInfo(on);
				MBeanAttributeInfo[] atts=moi.getAttributes();
				String[] attNames=new String[atts.length];
				for (int i=0;i<atts.length;i++) attNames[i]=atts[i].getName();
				AttributeList lst=management.getAttributes(on,attNames);
				for (int i=0;i<lst.size();i++) {
					Attribute attribute=(Attribute)lst.get(i);
					String aname=attribute.getName();
					Object val=attribute.getValue();
					if ("deployedObjects".equals(aname)) continue;
					if ("logger".equals(aname)) continue;
					if ("name".equals(aname)) continue;
					if ("traceFile".equals(aname)) continue;
					if ("traceLevel".equals(aname)) continue;
					if ("stateManageable".equals(aname)) continue;
					if ("statisticsProvider".equals(aname)) continue;
					if ("eventProvider".equals(aname)) continue;
					if ("state".equals(aname)) continue;
					if ("failureReason".equals(aname)) continue;
					if ("resources".equals(aname)) continue;
					if (val==null) continue;
					if (val instanceof ObjectName[]) {
						ObjectName[] name=(ObjectName[])val;
						for (int j=0;j<name.length;j++) if (name[j]!=null) {
							if (sb.length()>0) sb.append('\n');
							if ("javaVMs".equals(aname)) sb.append(aname).append('\f').append(name[j].getKeyProperty("name")); else
							if ("accessPoints".equals(aname)) {
								String n=name[j].getKeyProperty("name");
								if ("rmi".equals(n)) {
									AttributeList lst2=management.getAttributes(name[j],new String[]{"url"});
									Attribute attr=(Attribute)lst2.get(0);
									sb.append("url").append('\f').append(attr.getValue());
								}
							} else
							sb.append(aname).append('\f').append(name[j].toString());
						}
					} else
					if (val instanceof ObjectName) {
						if (sb.length()>0) sb.append('\n');
						sb.append(aname).append('\f').append(val.toString());
					} else
					if ("licenseServer".equals(aname)) {
						jndiName=val.toString();
					} else
					if ("licenseCategory".equals(aname)) {
						category=val.toString();
					} else {
						if (sb.length()>0) sb.append('\n');
						sb.append(aname).append('\f').append(val.toString());
					}
				}
			}
			if (sb.length()>0) sb.append('\n');
			sb.append("zenvizoHome").append('\f').append(System.getProperty("zenvizo.home"));
			if (sb.length()>0) sb.append('\n');
			sb.append("jeefsHome").append('\f').append(System.getProperty("jeefs.home"));
			if (jndiName.length()>0) {
				LicenseClientImpl lci=new LicenseClientImpl(category,"_mgmt_license_",jndiName,false);
				lci.connect();
				String lic=lci.request(2000);
				if (sb.length()>0) sb.append('\n');
				sb.append("license").append('\f').append(lic);
			}
		} catch (Exception e) { e.printStackTrace(); }
		return sb.toString();
	}

	private void log(Exception x) {
	    if (debug) x.printStackTrace();
	    if (logRecord==null) {
	    	logRecord=LogRecord.newInstance();
	    	LogRecord.setUserBundle("zenvizo.server.LogResources");
	    }
	    if (logRecord.fill("error","manager.superviser")) { logRecord.setError(x); logWriter.print(logRecord); logWriter.flush(); }
	}

	private byte[] processMsg(String input,String inputAttachments,String output,String outputAttachments,String archive) {
		Connection conn=null;
		try {
			ClassLoader cl=null;
			try {
				cl=Manager.getInstance().getRtServerObject(processJndiName).getRtJar().getJar().getClassLoader();
			} catch (java.rmi.NoSuchObjectException nsoe) { if (cl==null) cl=DelegateSrv.getComponentClassLoader(processJndiName); }
			if (archive.length()==0) {
				conn=Manager.getInstance().getBpmConnection();
			} else conn=getArchiveConnection(archive);
		    StringBuilder req=new StringBuilder("select CONTEXT from ZENVIZO_BPM_CONTEXT");
		    req.append(" where SESSID=?");
			PreparedStatement stmt = conn.prepareStatement(fixSql(conn,req.toString()));
			stmt.setString(1,processSessId);
			ResultSet rs = stmt.executeQuery();
		    if (!rs.next()) { rs.close(); stmt.close(); return null; }
		    byte[] buff=rs.getBytes(1);
		    rs.close();
		    stmt.close();
		    ProcessEngine pe=(ProcessEngine)Serialization.getBufferedObject(buff,cl); 
			ProcessContext pc=pe.getProcessContext();
		    DomIndexedRecord dir=DelegateRec.createIndexedRecord();
		    dir.createMetaData();
		    dir.getMetaData().putProperty("generate-all","true");
		    dir.getMetaData().putProperty("indent","false");
		    dir.getMetaData().putProperty("xmlns","false");
		    dir.getMetaData().putProperty("noxml","false");
		    dir.getMetaData().putProperty("header","false");
		    dir.getMetaData().putProperty("cdata-encoding","true");
		    dir.setRecordName(processName);
		    dir.setAttribute("version",""+pc.getVersion());
		    if (pc.getStartTime()!=0) dir.setAttribute("start-time",""+pc.getStartTime());
		    if (pc.getEndTime()!=0) dir.setAttribute("end-time",""+pc.getEndTime());
		    if (input.length()>0) {
		    	dir.setAttribute("input-name",input.replace('>','+'));
		    	NormalizedMessage msg;
		    	if ((msg=pc.getMessage(input))!=null) {
		    		DomIndexedRecord par=(DomIndexedRecord)dir.addRecord("input");
		    		DomMappedRecord dmr=msg.getProperties();
		    		if (dmr!=null) par.add(dmr);
		    		Object content=msg.getContent();
		    		if (content instanceof DomRecord) par.add(content); else
		    		if (content instanceof MailMessage) {
		   				DomIndexedRecord mail=(DomIndexedRecord)par.addRecord("content");
		    			mail.parse(((MailMessage)content).toString());
		    		} else if (content instanceof Object[]) {
		    			DomIndexedRecord dr=dataToXml((Object[])content,msg.getName());
		    			dr.setRecordName("input");
		    			par.add(dr);
		    		} else if (content instanceof FSMessage) {
		    			Object[] o=new Object[1];
		    			o[0]=content;
		    			DomIndexedRecord dr=dataToXml(o);
		    			dr.setRecordName("input");
		    			par.add(dr);
		    		} else if (content!=null) {
		    			DomRecord dr=javaToXml(content);
		    			par.add(dr);
		    		}
		    	}
			}
		    if (inputAttachments.length()>0) {
		    	DomIndexedRecord par=(DomIndexedRecord)dir.addRecord("input-attachments");
		    	StringParser sp=new StringParser(inputAttachments,"\u0001");
		    	while (sp.hasMoreTokens()) {
		    		String attName=sp.nextToken();
		    		DomIndexedRecord att=(DomIndexedRecord)par.addRecord(attName);
		    		NormalizedMessage msg;
		    		if ((msg=pc.getMessage(attName))!=null) {
			    		DomMappedRecord dmr=msg.getProperties();
			    		if (dmr!=null) att.add(dmr);
			    		Object content=msg.getContent();
			    		if (content instanceof DomRecord) att.add(content); else
			    		if (content instanceof MailMessage) {
			    			DomIndexedRecord mail=(DomIndexedRecord)att.addRecord("content");
			    			mail.parse(((MailMessage)content).toString());
			    		} else if (content instanceof Object[]) {
			    			DomIndexedRecord dr=dataToXml((Object[])content);
			    			att.add(dr);
			    		} else {
			    			DomMappedRecord dr=javaToXml(content);
			    			att.add(dr);
			    		}
		    		}
		    	}
		    }
		    if (output.length()>0) {
		    	dir.setAttribute("output-name",output.replace('<','-'));
		    	NormalizedMessage msg;
		    	if ((msg=pc.getMessage(output))!=null) {
		    		DomIndexedRecord par=(DomIndexedRecord)dir.addRecord("output");
		    		DomMappedRecord dmr=msg.getProperties();
		    		if (dmr!=null) par.add(dmr);
		    		Object content=msg.getContent();
		    		if (content instanceof DomRecord) {
			    		DomIndexedRecord orig=DelegateRec.createIndexedRecord(DelegateRec.getRaw((DomRecord)content));
		    			orig.setMetaData(((DomRecord)content).getMetaData());
		    			par.add(orig);
		    		} else
		    		if (content instanceof MailMessage) {
		    			DomIndexedRecord mail=(DomIndexedRecord)par.addRecord("content");
		    			mail.parse(((MailMessage)content).toString());
		    		} else
		    		if (content instanceof Object[]) {
		    			DomIndexedRecord data=(DomIndexedRecord)par.addRecord("content");
		   				DomIndexedRecord dr=dataToXml((Object[])content);
		   				dr.setRecordName("output");
		   				data.add(dr);
		    		} else {
		    			DomIndexedRecord data=(DomIndexedRecord)par.addRecord("content");
		    			DomRecord dr=javaToXml(content);
		    			data.add(dr);
		    		}
		    	}
		    }
		    if (outputAttachments.length()>0) {
		    	DomIndexedRecord par=(DomIndexedRecord)dir.addRecord("output-attachments");
		    	StringParser sp=new StringParser(outputAttachments,"\u0001");
		    	while (sp.hasMoreTokens()) {
		    		String attName=sp.nextToken();
		    		DomIndexedRecord att=(DomIndexedRecord)par.addRecord(attName);
		    		NormalizedMessage msg;
		    		if ((msg=pc.getMessage(attName))!=null) {
			    		DomMappedRecord dmr=msg.getProperties();
			    		if (dmr!=null) att.add(dmr);
			    		Object content=msg.getContent();
			    		if (content instanceof DomRecord) att.add(content); else
			    		if (content instanceof MailMessage) {
			    			DomIndexedRecord mail=(DomIndexedRecord)att.addRecord("content");
			    			mail.parse(((MailMessage)content).toString());
			    		} else if (content instanceof Object[]) {
			    			DomIndexedRecord dr=dataToXml((Object[])content);
			    			att.add(dr);
			    		} else {
			    			DomMappedRecord dr=javaToXml(content);
			    			att.add(dr);
			    		}
		    		}
		    	}
			}
		    return ((String)dir.assemble()).getBytes();
		} catch (java.io.InvalidClassException ice) {
			if (ice.getMessage().indexOf("serialVersionUID")!=-1) throw new IllegalArgumentException(processName+"/"+processSessId+": out of date"); 
			throw new IllegalArgumentException(ice.getMessage()); 
		} catch (Exception e) { e.printStackTrace(); } finally {
			try { conn.close(); } catch (Exception e) { }
		}
		return null;
	}
	
	private byte[] processEmptyMsg(String msgName,String uri) {
		if (debug) System.err.println("--> processEmptyMsg("+msgName+")");
		try {
			ClassLoader cl=null; 
			try {
				cl=Manager.getInstance().getRtServerObject(processJndiName).getRtJar().getJar().getClassLoader();
			} catch (java.rmi.NoSuchObjectException nsoe) { if (cl==null) cl=DelegateSrv.getComponentClassLoader(processJndiName); }
			Object content=createMessageContent(uri,cl);
			if (debug) System.err.println("-> Content is "+content.getClass().getName());
			DomRecord data=null;
			if (content instanceof DomRecord) data=(DomRecord)content; else
			if (content instanceof MailMessage) {
				data=DelegateRec.createMappedRecord();
				data.parse(((MailMessage)content).toString());
			} else
			if (content instanceof Object[]) data=dataToXml((Object[])content,msgName); else
			if (content instanceof FSMessage) {
    			Object[] o=new Object[1];
    			o[0]=content;
    			data=dataToXml(o);
    		} else data=javaToXml(content);
			if (data.getMetaData()==null) data.createMetaData();
		    data.getMetaData().putProperty("generate-all","true");
			data.getMetaData().putProperty("indent","false");
			data.getMetaData().putProperty("xmlns","false");
		    data.getMetaData().putProperty("noxml","false");
		    data.getMetaData().putProperty("header","false");
		    data.getMetaData().putProperty("cdata-encoding","true");
		    data.clearValues();
		    String xml=((String)((DomRecordImpl)data).toXml()).trim();
		    if (debug) System.err.println("-> XML=["+xml+"]");
		    return xml.getBytes();
		} catch (Exception e) { e.printStackTrace(); }
		return null;
	}

  /**
   * Create a new or existing object for the specified <code>uri</code>.
   *
   * @param uri a string representation of an uri (java:... or bam:... or record:... or args:... or mail:...)
   * @param cl the class loader to use
   *
   * @return the newly created object or <code>null</code> if the uri can't be solved
   *
   * @exception Exception any exception that occurs during the process
   */
  private Object createMessageContent(String uri, ClassLoader cl) throws Exception {
    Object content = null;

    if (uri.startsWith("java:")) { // java:...
      content = cl.loadClass(uri.substring(5)).newInstance();
    }
    if (uri.startsWith("bam:")) { // bam:...
      content = cl.loadClass(uri.substring(4)).newInstance();
    } else if (uri.startsWith("args:")) { // args:...
      String[] pt = GenUtility.getParametersType(uri.substring(5));
      if (pt == null)
        return null;

      Object[] args = new Object[pt.length];
      for (int i = 0; i < pt.length; i++) {
        if (pt[i].equals("java.lang.String")) {
          args[i] = new String();
        } else if (pt[i].startsWith("java.")) {
          args[i] = GenUtility.getWrapInstance(GenUtility.getPrimType(pt[i]));
        } else if (GenUtility.isPrimitive(pt[i])) {
          args[i] = GenUtility.getWrapInstance(pt[i]);
        } else {
          args[i] = cl.loadClass(pt[i]).newInstance();
        }
      }
      content = args;
    } else if (uri.startsWith("record:")) { // record:...
      if (uri.endsWith("jms-message-properties")) {
        // Create a jms-message-properties MappedRecord
        String xml = new String(FileContent.getResourceContent("zenvizo/adt/procdes/messages", "jms-message-properties.xml", null));
        DomMappedRecord dmr = DelegateRec.createMappedRecord();
        dmr.parse(xml);
        content = dmr;
      } else if (uri.endsWith("environment")) {
        // Create an environment MappedRecord
        String xml = new String(FileContent.getResourceContent("zenvizo/adt/procdes/messages", "environment.xml", null));
        DomMappedRecord dmr = DelegateRec.createMappedRecord();
        dmr.parse(xml);
        content = dmr;
      } else if (uri.endsWith("form-message-properties")) {
        // Create a form-message-properties MappedRecord
        String xml = new String(FileContent.getResourceContent("zenvizo/adt/procdes/messages", "form-message-properties.xml", null));
        DomMappedRecord dmr = DelegateRec.createMappedRecord();
        dmr.parse(xml);
        content = dmr;
      } else if (uri.endsWith("message-properties")) {
        // Create a message-properties MappedRecord
        String xml = new String(FileContent.getResourceContent("zenvizo/adt/procdes/messages", "message-properties.xml", null));
        DomMappedRecord dmr = DelegateRec.createMappedRecord();
        dmr.parse(xml);
        content = dmr;
      } else {
        DataEngine dataEngine = Manager.getInstance().getDataEngine();
        uri = uri.substring(7);
        int slash = uri.indexOf("/");
        content = dataEngine.getMappedRecord(uri.substring(slash + 1), uri.substring(0, slash));
      }
    } else if (uri.startsWith("mail:")) { // mail:...
      content = new zenvizo.jms.MailMessage();
    }

    return content;
  }

  /**
   * Returns the list of existing process archives.
   *
   * @return a <code>byte[]</code> containing the list or <code>null</code> if an error occured
   */
  private byte[] listProcessArchives() {
    if (debug)
      System.err.println("--> Admin.listProcessArchives(" + processName + ")");

    try {
      ArrayList<String> arch = new ArrayList<String>();
      StringBuilder sb = new StringBuilder(zenvizoBase);

      sb.append(File.separator).append("apps");
      sb.append(File.separator).append(processName);
      sb.append(File.separator).append("META-INF");
      sb.append(File.separator).append("process.xml");
      String xml = new String(FileContent.getContent(sb.toString()));
      zenvizo.process.bpel.Process proc = new zenvizo.process.bpel.Process();
      proc.load(xml);

      processName += '-';

      if (proc.getArchivePath() != null) {
        File dir = new File(proc.getArchivePath());
        File[] list = dir.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
          if (list[i].isFile() && list[i].getName().startsWith(processName))
            arch.add(list[i].getAbsolutePath());
        }
      }

      sb = new StringBuilder(System.getProperty("zenvizo.base"));
      sb.append(File.separatorChar).append("backup");
      sb.append(File.separatorChar).append("process");

      File dir = new File(sb.toString());
      File[] list = dir.listFiles();
      for (int i = 0; list != null && i < list.length; i++) {
        if (list[i].isFile() && list[i].getName().startsWith(processName))
          arch.add(list[i].getAbsolutePath().replace(File.separatorChar, '/'));
      }

      sb = new StringBuilder();
      for (int i = 0; i < arch.size(); i++) {
        if (i > 0)
          sb.append('\f');
        sb.append(arch.get(i));
      }
      return sb.toString().getBytes();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Loads an archive and returns a Connection to it.
   *
   * @param fileName the absolute file name of the archive (case sensitve)
   *
   * @return a <code>Connection</code> to the archive or <code>null</code>
   */
  private Connection getArchiveConnection(String fileName) {
    if (debug)
      System.err.println("--> Admin.getArchiveConnection(" + fileName + ")");
    try {
      File file = new File(fileName.replace('/', File.separatorChar));

      // Remove extensions .gz and .sql from name
      String name = file.getName();
      if (name.endsWith(".gz"))
        name = name.substring(0, name.length() - 3);
      int dot = name.lastIndexOf('.');
      if (dot != -1)
        name = name.substring(0, dot);

      Class.forName("org.hsqldb.jdbcDriver").newInstance();

      StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
      sb.append(File.separatorChar).append("tmp");
      sb.append(File.separatorChar).append("archive");
      sb.append(File.separatorChar).append(name);

      String url = "jdbc:hsqldb:file:" + sb.toString();

      Properties prop = new Properties();
      Connection conn = DriverManager.getConnection(url, prop);
      Statement stmt = conn.createStatement();

      DatabaseMetaData dbmd = conn.getMetaData();
      ResultSet rs = dbmd.getTables(null, null, "ARCHIVE_INFO", null);
      if (!rs.next()) {
        // Create the table that stores the cached archive information, then load the archive
        stmt.executeUpdate("create cached table ARCHIVE_INFO (NAME varchar(250), LAST_ACCESS numeric(15))");

        stmt.executeUpdate("insert into ARCHIVE_INFO values('" + name.replace("'", "''") + "'," + System.currentTimeMillis() + ")");

        loadArchive(fileName, conn);
        if (!conn.getAutoCommit())
          conn.commit();
        stmt.execute("SHUTDOWN");
        conn.close();
        System.gc();
        conn = DriverManager.getConnection(url);
      } else {
        stmt.executeUpdate("update ARCHIVE_INFO set LAST_ACCESS=" + System.currentTimeMillis());
      }
      rs.close();
      stmt.close();

      return conn;

    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Loads an archive into the given database, unzipping it first when needed.
   *
   * @param fileName the absolute file name of the archive (case sensitve)
   * @param conn the JDBC <code>Connection</code> to the database the archive is loaded into
   *
   * @exception Exception any exception that occurs during the process
   */
  private void loadArchive(String fileName, Connection conn) throws Exception {
    if (debug)
      System.err.println("--> Admin.loadArchive(" + fileName + ")");

    File file = null;
    File zip = null;
    if (fileName.endsWith(".gz")) {
      zip = new File(fileName.replace('/', File.separatorChar));
      file = new File(zip.getParentFile(), zip.getName().substring(0, zip.getName().length() - 3));
      ZipUtility.Gunzip(zip, file);
    } else {
      file = new File(fileName.replace('/', File.separatorChar));
      if (!file.exists()) {
        zip = new File(file.getParentFile(), file.getName() + ".gz");
        if (zip.exists())
          ZipUtility.Gunzip(zip, file);
      }
    }

    Storage storage = new Storage(conn);
    storage.createTables();

    BufferedReader in = new BufferedReader(new FileReader(file));
    String line;

    Statement stmt = conn.createStatement();
    int rec = 0;
    while ((line = in.readLine()) != null)
      rec += stmt.executeUpdate(fixSql(conn, line));
    in.close();
    if (!conn.getAutoCommit())
      conn.commit();
    stmt.close();

    if (zip != null && zip.exists())
      file.delete();

    if (debug)
      System.err.println("--> " + rec + " records loaded");
  }

  /**
   * Deletes the specified archive.
   *
   * @param fileName the absolute file name of the archive (case sensitve)
   */
  private void deleteArchive(String fileName) {
    if (debug)
      System.err.println("--> Admin.deleteArchive(" + fileName + ")");

    File file = new File(fileName.replace('/', File.separatorChar));
    if (file.exists() && file.isFile())
      file.delete();
  }

  /**
   * Fix a SQL statement for the current database. On the first call, switches the storage binary type to the
   * Oracle one when the database is Oracle.
   *
   * @param con a <code>Connection</code> to use to do database type validation
   * @param sql a <code>String</code> SQL statement to be fixed
   *
   * @return the fixed sql statement
   */
  private String fixSql(Connection con, String sql) {
    synchronized (checkMutex) {
      if (oraChecked == false) {
        try {
          if (Storage.binary == null) {
            DatabaseMetaData dbmd = con.getMetaData();
            String prod = dbmd.getDatabaseProductName().toUpperCase();
            if (prod.indexOf("ORACLE") >= 0)
              Storage.binary = Storage.oracleBinary;
          }
          oraChecked = true;
        } catch (Exception x) {
          System.err.println("superviser.AdminEjb " + x);
        }
      }
    }

    return Storage.fixSql(sql);
  }

  /**
   * Get the last modified time of a file.
   *
   * @param operation a <code>String</code> indicating the type of the file
   * @param target a <code>String</code> with the file-location or the process name
   *
   * @return the time the file was last modified or <code>0L</code> if the file doesn't exists
   */
  public long getLastModified(String operation, String target) {
    try {
      StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));

      if ("traceFile".equals(operation)) {
        sb.append(File.separatorChar).append("logs");
        sb.append(File.separatorChar).append(target);
      } else if ("processFile".equals(operation)) {
        sb.append(File.separator).append("apps");
        sb.append(File.separator).append(target);
        sb.append(File.separator).append("META-INF");
        sb.append(File.separator).append("process.xml");
      }

      File f = new File(sb.toString());
      return f.lastModified();
    } catch (Exception e) {
      e.printStackTrace();
      return 0L;
    }
  }

  /**
   * Returns the session ID of the process that is currently purged.
   *
   * @return a <code>String</code> containing the session ID
   */
  public String getCurrentPurgeHistory() {
    return purgeCurrentSessid;
  }

  /**
   * Returns the status of previous purged process
   *
   * @return a <code>String</code> containing the status
   */
  public String getCurrentPurgeStatus() {
    return purgeCurrentStatus;
  }

  /**
   * Start a purge history operation that can be separated in more than one call.
   *
   * @param target all needed parameter for purge, fields are separated by an '\f' :
   *          - the process name to use as a where condition to delete on
   *          - the start time to use as a where condition to delete on (0 = no condition)
   *          - the end time to use as a where condition to delete on (0 = no condition)
   *          - the type of history purge :
   *              * 1 = only process with STATE_ID 1
   *              * 3 = only process whose stored context can no longer be deserialized
   *              * 4 = remove the stored contexts only
   *              * 5 = create an archive from the table and then purge the records
   *              * other = purge the records
   * @exception IllegalArgumentException if an error occur creating the components
   */
  public void startPurgeHistory(String target) {
    StringParser sp = new StringParser(target, "\f");
    purgeProcName = sp.nextToken();
    purgeStartTime = Long.parseLong(sp.nextToken());
    purgeEndTime = Long.parseLong(sp.nextToken());
    purgeMode = Integer.parseInt(sp.nextToken());

    if (debug)
      System.err.println("--> Admin.startPurgeHistory(" + purgeProcName + "," + purgeStartTime + "," + purgeEndTime//
          + "," + purgeMode + ")");

    // Close last connection that has not been closed by method 'endPurgeHistory'
    if (purgeConnection != null)
      try {
        purgeConnection.close();
      } catch (Exception e) {
      }
    purgeConnection = null;
    if (purgeStorage != null)
      try {
        purgeStorage.close();
      } catch (Exception e) {
      }
    purgeStorage = null;

    try {
      purgeT0 = System.currentTimeMillis(); // Use current time as t0
      purgeT1 = System.currentTimeMillis();
      if (purgeMode == Admin.PURGE_AND_ARCHIVE) {
        StringBuilder sb = new StringBuilder(zenvizoBase);
        sb.append(File.separator).append("apps");
        sb.append(File.separator).append(purgeProcName);
        sb.append(File.separator).append("META-INF");
        sb.append(File.separator).append("process.xml");
        File proc = new File(sb.toString());
        if (!proc.exists())
          throw new IllegalArgumentException(purgeProcName + ": process does not exists");

        String xml = new String(FileContent.getContent(sb.toString()));
        purgeProcess = new zenvizo.process.bpel.Process();
        purgeProcess.load(xml);
        String path;
        if (purgeProcess.getArchivePath() != null)
          path = StringUtility.parseSystemProperty(purgeProcess.getArchivePath());
        else {
          StringBuilder ss = new StringBuilder(System.getProperty("zenvizo.base"));
          ss.append(File.separatorChar).append("backup");
          ss.append(File.separatorChar).append("process");
          path = ss.toString();
        }

        File dir = new File(path);
        if (!dir.exists())
          dir.mkdirs();

        if (purgeStartTime != 0)
          purgeT0 = purgeStartTime;
        if (purgeEndTime != 0)
          purgeT1 = purgeEndTime;

        purgeArchive = new File(dir, purgeProcName + '-' + archiveSdf.format(new java.util.Date(purgeT0)) + '-' + archiveSdf.format(new java.util.Date(purgeT1)) + ".sql");
        purgeFos = new FileOutputStream(purgeArchive);
      }

      purgeConnection = Manager.getInstance().getBpmConnection();
      purgeStatement = purgeConnection.createStatement();

      StringBuilder req = new StringBuilder("select PROC_NAME,SESSID,HAS_CONTEXT,START_T from ZENVIZO_BPM_PROCESS");
      boolean where = false;
      if (purgeProcName.length() > 0) {
        req.append(" where PROC_NAME='").append(purgeProcName.replace("'", "''")).append("'");
        where = true;
      }
      if (purgeStartTime > 0) {
        req.append(where ? " and " : " where ");
        req.append(" START_T > ").append(purgeStartTime);
        where = true;
      }
      if (purgeEndTime > 0) {
        req.append(where ? " and " : " where ");
        req.append(" END_T < ").append(purgeEndTime);
        where = true;
      }
      if (purgeMode == Admin.PURGE_ERROR) {
        req.append(where ? " and " : " where ");
        req.append(" STATE_ID=").append(1);
        where = true;
      }
      req.append(" order by START_T");

      purgeResultSet = purgeStatement.executeQuery(fixSql(purgeConnection, req.toString()));

      purgePs = purgeConnection.prepareStatement("select CONTEXT from ZENVIZO_BPM_CONTEXT where SESSID=?");
      purgeStorage = new Storage();
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Do the purge history operation on the next selected process.
   *
   * @return <code>true</code> if a process has been read, <code>false</code> when no process is left
   */
  public String purgeHistory() {
    String ret = "false";
    purgeCurrentStatus = "false";

    try {
      // Read the next selected process
      boolean b = purgeResultSet.next();
      ret = "" + b;
      if (debug)
        System.err.println("--> Admin.purgeHistory: ret=" + ret);

      if (b) {
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("logs");
        File logDir = new File(sb.toString());

        String name = purgeResultSet.getString(1);
        purgeCurrentSessid = purgeResultSet.getString(2);
        String hasProc = purgeResultSet.getString(3);
        long t = purgeResultSet.getLong(4);

        if (t < purgeT0 && purgeStartTime == 0)
          purgeT0 = t;

        if (purgeMode == Admin.PURGE_CONTEXT) {
          purgeStorage.removeContext(name, purgeCurrentSessid);

          String traceName = TraceReader.getTrace(name, purgeCurrentSessid);
          if (traceName != null) {
            File trace = new File(logDir, traceName);
            if (trace.exists())
              trace.delete();
          }
          ++nbPurged;
          purgeCurrentStatus = "true";
        } else {
          boolean dopurge = false;

          // Purge process only if it has a context stored and its context is not
          // serializable with the new component version
          if (purgeMode == Admin.PURGE_OBSOLETE && "1".equals(hasProc)) {
            String jndiName = null;
            try {
              purgePs.setString(1, purgeCurrentSessid);
              ResultSet rs2 = purgePs.executeQuery();
              if (rs2.next()) {
                byte[] buff = rs2.getBytes(1);
                jndiName = "ejb/" + Character.toLowerCase(name.charAt(0)) + name.substring(1);
                ClassLoader cl = null;
                try {
                  cl = Manager.getInstance().getRtServerObject(jndiName).getRtJar().getJar().getClassLoader();
                } catch (NoSuchObjectException nsoe) {
                  // Component doesn't exist, find class loader with deployed component
                  if (cl == null)
                    cl = DelegateSrv.getComponentClassLoader(jndiName);
                }
                ProcessEngine pe;
                try {
                  pe = (ProcessEngine) Serialization.getBufferedObject(buff, cl);
                } catch (java.io.InvalidClassException ice) {
                  dopurge = true;
                }
              }
            } catch (Exception e) {
              System.err.println(">>> jndiName=" + jndiName);
              e.printStackTrace();
            }
          } else {
            dopurge = true;
          }

          if (dopurge) {
            purgeStorage.removeProcess(name, purgeCurrentSessid, purgeFos);

            String traceName = TraceReader.getTrace(name, purgeCurrentSessid);
            if (traceName != null) {
              File trace = new File(logDir, traceName);
              if (trace.exists())
                trace.delete();
            }
            ++nbPurged;
            purgeCurrentStatus = "true";
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * End the previously launched purge history processing.
   *
   * @return the number of purged process
   */
  public int endPurgeHistory() {
    if (debug)
      System.err.println("--> Admin.endPurgeHistory");

    try {
      purgeResultSet.close();
      purgePs.close();
      purgeStatement.close();

      if (purgeFos != null) {
        purgeFos.flush();
        purgeFos.close();

        // If start time is not known yet, name the file with the procname-times
        if (purgeStartTime == 0) {
          File f = new File(purgeArchive.getParentFile(), //
              purgeProcName + '-' + archiveSdf.format(new java.util.Date(purgeT0)) + '-' + archiveSdf.format(new java.util.Date(purgeT1)) + ".sql");
          purgeArchive.renameTo(f);
          purgeArchive = f;
        }
        File zip = new File(purgeArchive.getParentFile(), purgeArchive.getName() + ".gz");
        ZipUtility.Gzip(purgeArchive, zip);
        purgeArchive.delete();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally { // Always close the connection
      try {
        purgeConnection.close();
      } catch (Exception e) {
      }
      purgeConnection = null;
      try {
        purgeStorage.close();
      } catch (Exception e) {
      }
      purgeStorage = null;
    }

    return nbPurged;
  }

	
}
