/*
 * Decides where the server obtains its development license and checks it before server objects
 * run. The constructor derives the license server URL from the server's license config and then
 * builds a license client. That client is connected with a one-second test request that is freed
 * at once. check() caches a successful grant for a fixed period. request() and release() hand out
 * and return individual license strings through the same client, and all of them share its state.
 */
package zenvizo.server;

import java.io.PrintWriter;

import zenvizo.license.LicenseException;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.ServerObject;
import zenvizo.server.deploy.Service;
import zenvizo.server.deploy.runtime.LicenseConfig;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.util.LogRecord;

/**
* Logika czyt. licencji. <br> 
*/

class DevLicense {

	/**
	 * 28,800,000 ms is eight hours; check() trusts a previous grant for this long before asking
	 * the server again.
	 */
	static final long oneDay = 28800000L;
	
	
	long grantTime;
	boolean granted;
	Manager manager;
	
	String category;
	String url; 

	LicenseClientImpl licenseClient;

	/**
	 * If the server has no license config, url stays null and createLicenseClient uses the
	 * constructor form that takes a number instead of a URL.
	 */
	DevLicense( Manager mgr ) {

		manager = mgr;
		category = mgr.getZenvizoServer().getLicenseCategory();
		if( category == null )
			category = "";
		LicenseConfig lc = manager.getZenvizoServer().getLicenseConfig();

		if( lc != null ) {
			// With forceLocal, the URL is resolved once and stored on the manager, so later
			// instances reuse the stored value instead of recomputing it; without forceLocal it is
			// recomputed each time and never stored.
			if( lc.getForceLocal() ) {
				url = manager.getLicenseServerUrl();
				if( url == null ) {
					url = lc.getJndiName();
					// An empty JNDI name plus a configured license server falls back to the
					// manager's RMI uid followed by zenvizo/LicenseServer.
					if( (url == null || url.length() == 0) && lc.getLicenseServer() != null ) {
						url = mgr.getUid( "rmi" ) + "zenvizo/LicenseServer";
					}
					manager.setLicenseServerUrl( url );
				}
			}
			else {
				url = lc.getJndiName();
				if( (url == null || url.length() == 0) && lc.getLicenseServer() != null ) {
					url = mgr.getUid( "rmi" ) + "zenvizo/LicenseServer";
				}
			}
		}

		createLicenseClient();
	}

	synchronized void check( ServerObject so ) throws LicenseException {

		if( granted && System.currentTimeMillis() - grantTime < oneDay )
			return;

		if( so != null ) {
			String beanClass = null;
			if( so instanceof Service ) {
				beanClass = ((Service) so).getServiceClass();
			}
			else if( so instanceof Bean ) {
				beanClass = ((Bean) so).getEjbClass();
			}
			else if( so instanceof MessageDriven ) {
				beanClass = ((MessageDriven) so).getEjbClass();
			}
			
			// Classes under zenvizo.server.system. never need a license.
			if( beanClass.startsWith( "zenvizo.server.system." ) )
				return;
		}
		
		
		// A client whose creation threw in the constructor is retried here on every check until
		// one is built.
		if( licenseClient == null ) {
			createLicenseClient();
		}
		
		if( licenseClient != null ) {
			// The license is freed straight after it is obtained; the grant only records that one
			// could be had, with a 5000 ms wait.
			String lic = licenseClient.request( 5000 );
			granted = true;
			grantTime = System.currentTimeMillis();			
			licenseClient.free( lic );
		}
		else 
			throw new LicenseException( LogRecord.getServerString("security.dev-license") );
	}


	synchronized String request( RtServerObject rtso ) throws LicenseException {

		if( licenseClient != null ) {
			// A wait timeout of zero or below, from the runtime object or absent, falls back to
			// 5000 ms.
			int to = 5000;
			if( rtso != null )
				to = rtso.getWaitTimeout();
			
			if( to <= 0 )
				to = 5000;
				
			String licenseString =  licenseClient.request( to );
			System.err.println( "DevLicense got license" );
			return licenseString;
		}
		else 
			throw new LicenseException( LogRecord.getServerString("security.dev-license") );
	}

	void release( String lic ) {
		
		licenseClient.free( lic );
	}


	private void createLicenseClient() {

		PrintWriter logWriter = manager.getLogWriter();
		LogRecord logRecord = manager.getLogRecord();
		
		try {
			// Bit 0x2000 of the server trace level switches the client's debug mode on.
			boolean debug = (manager.getZenvizoServer().getTraceLevel() & 0x2000) > 0;
			
			System.err.println( "License URL=[" + url + "]" );
			
			if ( url == null || url.length() == 0)
				licenseClient = new LicenseClientImpl( category, "srv.ejb",  10000, debug );
			else 
				licenseClient = new LicenseClientImpl( category, "srv.ejb",  url, debug );
			licenseClient.connect();

			// Jedno zapytanie testowe z natychmiastowym zwolnieniem licencji.
			String fake = licenseClient.request( 1000 );
			licenseClient.free( fake );
			
			System.err.println( "Server reads license from "+ licenseClient.getJndiName() + " - '" + category + "'" );
			if ( logRecord.fill("start", "security.dev-license" ) ) {
				logRecord.addField("license-server", licenseClient.getJndiName() );
				logRecord.addField("category", category );
				logWriter.print(logRecord );
				logWriter.flush();
			}			
		} 
		catch ( Throwable t ) {
			if ( logRecord.fill("error", "security.dev-license-error" ) ) {
				if ( url != null  && ! logRecord.addField("license-server", url ) ) 
					return;
				logRecord.addField("category", category );
				logWriter.print(logRecord );
				logWriter.flush();
			}
		}
	}

}
