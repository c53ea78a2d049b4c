/*
 * Server-side session bean behind the bpm proxy: it lists deployed business processes, describes
 * how each can be called, and forwards calls to them. getProcesses and getProcessDescription both
 * walk Manager's deployed modules and keep only applications outside the system path that carry a
 * business process. getProcessDescription then reads the application's META-INF/process.xml under
 * the zenvizo.base directory. From each operation of a receiving ejb port it builds a
 * BpmDescription with a JNDI name, a full method signature, argument types and names, and an XML
 * schema when one can be built. executeProcess takes such a signature with values, adjusts the
 * value types and hands the call to DelegateSrv.
 */
package zenvizo.server.system.proxy;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import zenvizo.process.BpmArgument;
import zenvizo.process.BpmDescription;
import zenvizo.process.RestrictionsValidator;
import zenvizo.process.bpel.Port;
import zenvizo.server.DelegateSrv;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.BusinessProcess;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.util.FileContent;
import zenvizo.util.JBDate;
import zenvizo.util.StringUtility;

public class BpmproxyEjb
    implements SessionBean
{

    /**
     * Opens the naming context kept in the context field; a naming failure becomes a
     * CreateException that carries only the message.
     */
    public void ejbCreate()
        throws CreateException
    {
        try
        {
            context = new InitialContext();
        }
        catch(NamingException namingexception)
        {
            throw new CreateException(namingexception.getMessage());
        }
    }

    public void ejbActivate()
    {
    }

    public void ejbPassivate()
    {
    }

    public void ejbRemove()
    {
    }

    public void setSessionContext(SessionContext sc)
    {
        sessionContext = sc;
    }

    /**
     * Returns the matching process names in deployment order, or an empty array when none match.
     * An object that throws while being checked is logged and skipped; only a failure to reach the
     * deployed list itself becomes a RuntimeException with the original's toString text.
     */
    public String[] getProcesses()
    {
        try
        {
            ArrayList list = new ArrayList();
            DeployedModules modules = Manager.getInstance().getDeployedModules();
            DeployedObject deployedObjects[] = modules.getDeployedObject();
            for(int i = 0; i < deployedObjects.length; i++)
                try
                {
                    if(!"application".equals(deployedObjects[i].getType()) || "zenvizo/server/system".equals(deployedObjects[i].getPath()) || deployedObjects[i].getBusinessProcess() == null)
                        continue;
                    list.add(deployedObjects[i].getBusinessProcess().getName());
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }

            return (String[])list.toArray(new String[list.size()]);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Returns one BpmDescription per operation of each receiving ejb port, for every deployed
     * application whose process is named name, or an empty array if none match. Errors while
     * describing other applications are logged and skipped, but an error raised for the named
     * process is rethrown as a RuntimeException.
     */
    public BpmDescription[] getProcessDescription(String name)
    {
        try
        {
            ArrayList list = new ArrayList();
            DeployedModules modules = Manager.getInstance().getDeployedModules();
            DeployedObject deployedObjects[] = modules.getDeployedObject();
            for(int i = 0; i < deployedObjects.length; i++)
                try
                {
                    if(!"application".equals(deployedObjects[i].getType()) || "zenvizo/server/system".equals(deployedObjects[i].getPath()))
                        continue;
                    BusinessProcess businessProcess;
                    if((businessProcess = deployedObjects[i].getBusinessProcess()) == null)
                        continue;
                    EnterpriseApplication applications[] = (EnterpriseApplication[])deployedObjects[i].getContent();
                    // Only the first application, its first EJB jar and that jar's first EJB are
                    // used.
                    EnterpriseApplication application = applications[0];
                    if(application.getRtEjbJar() == null || application.getRtEjbJar()[0].getRtEjb() == null || !name.equals(businessProcess.getName()))
                        continue;
                    // Reduces the jar name to its application directory:
                    // file:apps/orders/orders.jar becomes apps/orders/orders.jar, then
                    // orders/orders.jar, then orders.
                    String path = application.getRtEjbJar()[0].getName();
                    if(path.startsWith("file:"))
                        path = path.substring(5);
                    if(path.startsWith("apps/"))
                        path = path.substring(5);
                    int slash = path.indexOf('/');
                    if(slash != -1)
                        path = path.substring(0, slash);
                    // Builds the zenvizo.base directory plus apps, the application directory,
                    // META-INF and process.xml, joined with the platform separator. If the
                    // zenvizo.base property is unset, new StringBuilder(null) throws
                    // NullPointerException, which the per-object catch below handles.
                    StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
                    sb.append(File.separator).append("apps");
                    sb.append(File.separator).append(path);
                    sb.append(File.separator).append("META-INF");
                    sb.append(File.separator).append("process.xml");
                    String xml = new String(FileContent.getContent(sb.toString()));
                    zenvizo.process.bpel.Process process = new zenvizo.process.bpel.Process();
                    process.load(xml);
                    Port ports[] = process.getDefinitions().getPort();
                    for(int k = 0; k < ports.length; k++)
                    {
                        // Only ports of type ejb that receive calls and list operations produce
                        // descriptions.
                        if(!"ejb".equals(ports[k].getType()) || !ports[k].isReceive() || ports[k].getOperation() == null)
                            continue;
                        for(int ii = 0; ii < ports[k].getOperation().length; ii++)
                        {
                            String signature = ports[k].getOperation()[ii].getSignature();
                            BpmDescription desc = new BpmDescription();
                            desc.setJndiName(application.getRtEjbJar()[0].getRtEjb()[0].getJndiName());
                            // The signature joins the port URI after its first colon, the process
                            // name plus Ejb, and the operation signature. For example, URI
                            // x:com/acme/Order with process Order and operation
                            // place(int,java.lang.String) gives
                            // com/acme/Order.OrderEjb.place(int,java.lang.String).
                            desc.setSignature(ports[k].getUri().substring(ports[k].getUri().indexOf(':') + 1) + "." + process.getName() + "Ejb." + signature);
                            try
                            {
                                // class name is the signature up to the method name
                                String clazz = desc.getSignature().substring(0, desc.getSignature().indexOf('('));
                                // Continuing the example, com/acme/Order.OrderEjb.place drops its
                                // method part to give com/acme/Order.OrderEjb, then
                                // com.acme.Order.OrderEjb, which is loaded through the class
                                // loader for the bean's JNDI name.
                                clazz = clazz.substring(0, clazz.lastIndexOf('.'));
                                clazz = clazz.replace('/', '.');
                                ClassLoader loader = DelegateSrv.getClassLoader(desc.getJndiName());
                                Class ejbClass = loader.loadClass(clazz);
                                String xsd = RestrictionsValidator.getXmlSchema(ejbClass, signature);
                                desc.setXsd(xsd);
                            }
                            catch(Throwable throwable)
                            {
                                // Any failure here, even an Error, only leaves the schema unset;
                                // the description is still built and added.
                                throwable.printStackTrace();
                            }
                            // Keeps just the parameter list: place(int,java.lang.String) becomes
                            // int,java.lang.String, and an empty list gives no tokens and a
                            // zero-length argument array.
                            int par = signature.indexOf('(');
                            signature = signature.substring(par + 1);
                            signature = signature.substring(0, signature.length() - 1);
                            StringTokenizer types = new StringTokenizer(signature, ",");
                            // Types and parameter names are paired by position, so the operation
                            // must list at least as many names as types; a shortfall throws
                            // NoSuchElementException, which the catch below handles for the whole
                            // application.
                            StringTokenizer names = new StringTokenizer(ports[k].getOperation()[ii].getParametersName(), ",");
                            BpmArgument arguments[] = new BpmArgument[types.countTokens()];
                            for(int iii = 0; iii < arguments.length; iii++)
                            {
                                arguments[iii] = new BpmArgument();
                                arguments[iii].setType(types.nextToken());
                                arguments[iii].setName(names.nextToken());
                            }

                            desc.setArguments(arguments);
                            list.add(desc);
                        }

                    }

                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                    // The failing object is matched by process name again, so only errors on the
                    // requested process reach the caller; other failing applications are left out
                    // of the result.
                    BusinessProcess failed = deployedObjects[i].getBusinessProcess();
                    if(failed != null && failed.getName() != null && failed.getName().equals(name))
                        throw new RuntimeException(exception.toString());
                }

            return (BpmDescription[])list.toArray(new BpmDescription[list.size()]);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * The signature has the form that getProcessDescription produces; params must hold one value
     * per parameter listed in it, and its elements are converted in place before the call.
     */
    public Object executeProcess(String jndiName, String signature, Object params[])
        throws RuntimeException
    {
        int par = signature.indexOf('(');
        String sig = signature.substring(par + 1);
        sig = sig.substring(0, sig.length() - 1);
        String args[] = StringUtility.toArray(sig, ",");
        // convert generic client values to the parameter types of the signature
        for(int i = 0; i < args.length; i++)
            if(("int".equals(args[i]) || "java.lang.Integer".equals(args[i])) && (params[i] instanceof Long))
            {
                long l = ((Long)params[i]).longValue();
                params[i] = new Integer((int)l);
            } else
            if(("short".equals(args[i]) || "java.lang.Short".equals(args[i])) && (params[i] instanceof Long))
            {
                long l1 = ((Long)params[i]).longValue();
                params[i] = new Short((short)(int)l1);
            } else
            if(("byte".equals(args[i]) || "java.lang.Byte".equals(args[i])) && (params[i] instanceof Long))
            {
                long l2 = ((Long)params[i]).longValue();
                params[i] = new Byte((byte)(int)l2);
            } else
            if(("float".equals(args[i]) || "java.lang.Float".equals(args[i])) && (params[i] instanceof Double))
            {
                double d = ((Double)params[i]).doubleValue();
                params[i] = new Float((float)d);
            } else
            if(("boolean".equals(args[i]) || "java.lang.Boolean".equals(args[i])) && (params[i] instanceof String))
            {
                params[i] = new Boolean(params[i].toString());
            } else
            if("java.util.Date".equals(args[i]) && (params[i] instanceof JBDate))
                params[i] = ((JBDate)params[i]).getDate();

        // Runtime exceptions pass unchanged, and any other Throwable, checked exceptions and
        // Errors alike, is wrapped, so this method throws only unchecked exceptions.
        try
        {
            return DelegateSrv.executeRmiExecution(jndiName, signature, params);
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(Throwable throwable)
        {
            throw new RuntimeException(throwable);
        }
    }

    /**
     * Set by the container through setSessionContext; context is the naming context opened in
     * ejbCreate.
     */
    SessionContext sessionContext;
    InitialContext context;
}
