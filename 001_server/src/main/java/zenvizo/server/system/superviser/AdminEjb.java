package zenvizo.server.system.superviser;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.JMSException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.MessageControl;
import zenvizo.jms.server.NamedEntry;
import zenvizo.jms.server.SubscribersList;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.TopicDefinition;
import zenvizo.process.Storage;
import zenvizo.process.bpel.Port;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JmsDestination;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.system.management.LocalZenvizoManagement;
import zenvizo.server.system.management.LocalZenvizoManagementHome;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.LogRecord;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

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
	
	boolean debug ;

	transient OutputStream outputStream ;
	transient InputStream inputStream ;
	transient byte[] bigBuffer ;
	transient byte[] readBuffer ;
	transient int bufferIndex ;
	static final int MAX_SIZE = 4096 ;
    
    
	int command ;
	
	long timeAttachment ;
	long sequenceAttachment ;
	int indexAttachment ;
	
	String transfertOperation ;
	String jmsDestination ;
	String jmsMsgName ;
	String jmsFileName ;
	String jmsAttachmentName ;
	File attachmentFile ;
	
	String processJndiName ;
	String processName , processSessId , processMessage , processMessageFileName ;
	
	transient JavaXML j2x = new JavaXML() ;
	
	transient LogRecord logRecord ;
	transient PrintWriter logWriter ;

		
    SimpleDateFormat archiveSdf = new SimpleDateFormat( "yyyyMMddHHmm" ) ;
    
    static Object checkMutex = new Object() ;
    static boolean oraChecked = false ;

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

	
}
