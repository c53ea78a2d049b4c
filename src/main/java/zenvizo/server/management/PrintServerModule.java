/*
 * Manages a print server as a J2EE module. The constructor describes a printers attribute and a
 * reconfigure operation, runs configure, names the bean name=default under this server, and passes
 * that name to the PrintServerConfig target. start, stop and reconfigure move the module through
 * the inherited RUNNING, STOPPED and FAILED states, and all three are synchronized on the bean.
 * start applies the print server definition through reconfigure, which reloads the definition only
 * when its file is newer than the loaded copy.
 */
package zenvizo.server.management;

import java.util.HashMap;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;

import zenvizo.printer.PrintServerDef;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.runtime.PrintServerConfig;

import tyrex.concurrency.LockSet;

/**
 * Implementation of the zenvizo J2EE Server print server module management
 */
public class PrintServerModule extends J2EEModule
{

	HashMap resourceAdapters;
	/**
	 * Construction time in milliseconds.
	 */
	long startTime=System.currentTimeMillis();

	/**
	 * Field initializers run after the superclass constructors, so manager is already set at this
	 * point.
	 */
	LockSet configLock=manager.getLock("config");



/**
 * common attribute available for all PrintServerModule
 */
static final MBeanAttributeInfo attrPrt[] =
{
	new MBeanAttributeInfo("printers","java.lang.String[]",
		LocalizedMessages.getString("printServerModule.attr.printers"),true,false, false)
};



/**
 * common operation available for all PrintServerModule
 */
static final MBeanOperationInfo operRe[] =
{
	new MBeanOperationInfo("reconfigure",
		LocalizedMessages.getString("printServerModule.oper.reconfigure"),
		new MBeanParameterInfo[0],
		"java.lang.Void",
		MBeanOperationInfo.ACTION)
};



/**
 * PrintServerModule specific constructor, do not use directly
 *
 * @param mor ZENVIZO MObjectRegistration instance
 *
 */
public PrintServerModule(MObjectRegistration mor,PrintServerConfig prt)
{
	super(mor);

	// If prt can name itself, setTarget takes that name first; setName below replaces it.
	setTarget(prt);

// merge attributes from ManagedObject and this object
	MBeanAttributeInfo[] attr=createAttributeArray(attrPrt);


	MBeanConstructorInfo[] constr=
	{
		new MBeanConstructorInfo("",getClass().getConstructors()[0])
	};

	MBeanOperationInfo[] oper=createOperationArray(operRe);


	String descr=prt.getDescription();
	if(descr==null) descr="";

// get MBeanInfo
	MBeanInfo mbi=new MBeanInfo(getClass().getName(),descr,
		attr,constr,oper,new MBeanNotificationInfo[0]);

	super.configure(mbi);

	if(introspectionError!=null)
	{
		introspectionError.printStackTrace();
		logIntrospectionError(serverName,"PrintServerModule");
		throw new IllegalArgumentException(introspectionError.toString());
	}

	StringBuffer sn=new StringBuffer(domainName);
	sn.append(':').append("j2eeType=PrintServerModule,name=default");
	sn.append(",J2EEServer=");
	sn.append(serverName);

	try
	{
		setName(new ObjectName(sn.toString()));
	}
	catch(Exception x)
	{
		logNameError(x);
		throw  new IllegalArgumentException(x.toString());
	}

	prt.setObjectName(getName());
}



public synchronized String getDeployementDescriptor()
{
	return "";
}



public synchronized String[] getPrinters()
{
	if(state!=RUNNING) return null;
	return null;
}


public synchronized void start() throws Exception
{
	// Starting is only allowed from STOPPED or FAILED; any other state throws with that state's
	// name.
	if(state!=STOPPED && state!=FAILED) throw new IllegalStateException(stateNames[state]);

	try
	{
		// A failing reconfigure does not propagate: the exception is kept in failure and the state
		// becomes FAILED.
		reconfigure();
		state=RUNNING;
	}
	catch(Exception x)
	{
		failure=x;
		state=FAILED;
	}
}


public synchronized void startRecursive() throws Exception
{
	start();
}




public synchronized void stop() throws Exception
{
	// Only a running module can stop. stopPrinter runs before the state changes, so if it throws,
	// the state stays RUNNING.
	if(state!=RUNNING) throw new IllegalStateException(stateNames[state]);

	((PrintServerConfig)target).getServer().stopPrinter();
	state=STOPPED;
}


public synchronized void reconfigure() throws Exception
{
	PrintServerConfig prt=(PrintServerConfig)target;

	PrintServerDef psdef=prt.getPrintServerDef();
	String path=prt.getFile();
	// The reload is skipped when the loaded definition is at least as new as the file. Example: a
	// load time of 5000 and a file modified at 4000 return here, while a file modified at 6000 is
	// reloaded.
	if(prt!=null && psdef.getLoadTime()>=DeployDescriptor.lastModified(path)) return;

	prt.load();
	// The definition is fetched again after load, so the server receives the freshly loaded copy.
	psdef=prt.getPrintServerDef();
	prt.getServer().reconfigure(psdef);
}


}
