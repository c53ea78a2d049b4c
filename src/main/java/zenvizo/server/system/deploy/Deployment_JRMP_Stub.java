/*
 * Client-side proxy that lets a caller use a remote Deployment object, together with the EJBObject
 * operations, as if it were a local object. Each public method packs its arguments into an Object
 * array and hands them to the RemoteRef inherited from RemoteStub, along with a cached reflective
 * Method and a fixed long. It then casts or unboxes whatever comes back. The static initializer
 * must complete before any call, because it fills the shared Method fields that the calls pass to
 * invoke. Unchecked exceptions and each method's declared checked exceptions reach the caller
 * unchanged, and any other checked exception is wrapped in UnexpectedException.
 */
package zenvizo.server.system.deploy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

import zenvizo.jms.server.conf.JmsServer;
import zenvizo.license.LicenseServerConfig;
import zenvizo.scheduler.QuartzServerConfig;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.Resources;

/**
 * Instances declare no fields of their own and share the static Method table below, so two stubs
 * differ only in which remote object the RemoteRef held by RemoteStub points at.
 */
public final class Deployment_JRMP_Stub extends RemoteStub
	implements Deployment, EJBObject
{

    // Stub version number
    private static final long serialVersionUID = 2;
        
    // Remote methods
    private static Method $method_available_0;
    /**
     * Each Method field is assigned once in the static initializer and only read afterwards. The
     * stub method of the same name passes it to invoke as the operation to run.
     */
    private static Method $method_beginTransaction_1;
    private static Method $method_checkApplication_2;
    private static Method $method_command_3;
    private static Method $method_endCommand_4;
    private static Method $method_endTransaction_5;
    private static Method $method_getDeployedModules_6;
    private static Method $method_getDeployedModulesAsString_7;
    private static Method $method_getEJBHome_8;
    private static Method $method_getFailOverConfig_9;
    private static Method $method_getFailOverConfigAsString_10;
    private static Method $method_getHandle_11;
    private static Method $method_getZenvizoServer_12;
    private static Method $method_getZenvizoServerAsString_13;
    private static Method $method_getJmsServerConfig_14;
    private static Method $method_getJmsServerConfigAsString_15;
    private static Method $method_getLicenseConfig_16;
    private static Method $method_getLicenseConfigAsString_17;
    private static Method $method_getPrimaryKey_18;
    private static Method $method_getPrincipals_19;
    /**
     * Overloads share a base name and differ by suffix. getPrincipals_19 has no parameters, while
     * getPrincipals_20 is looked up with one String parameter, and the AsString pair 21 and 22
     * splits the same way.
     */
    private static Method $method_getPrincipals_20;
    private static Method $method_getPrincipalsAsString_21;
    private static Method $method_getPrincipalsAsString_22;
    private static Method $method_getQuartzServerConfig_23;
    private static Method $method_getQuartzServerConfigAsString_24;
    private static Method $method_getResources_25;
    private static Method $method_getResourcesAsString_26;
    private static Method $method_isIdentical_27;
    private static Method $method_read_28;
    private static Method $method_remove_29;
    private static Method $method_setFailOverConfig_30;
    private static Method $method_setFailOverConfigAsString_31;
    private static Method $method_setZenvizoServer_32;
    private static Method $method_setZenvizoServerAsString_33;
    private static Method $method_setJmsServerConfig_34;
    private static Method $method_setJmsServerConfigAsString_35;
    private static Method $method_setLicenseConfig_36;
    private static Method $method_setLicenseConfigAsString_37;
    /**
     * setPrincipals_38 is looked up with (String, Principals) and setPrincipals_39 with
     * (Principals) alone. setPrincipalsAsString_40 and _41 likewise differ only by a leading
     * String parameter.
     */
    private static Method $method_setPrincipals_38;
    private static Method $method_setPrincipals_39;
    private static Method $method_setPrincipalsAsString_40;
    private static Method $method_setPrincipalsAsString_41;
    private static Method $method_setQuartzServerConfig_42;
    private static Method $method_setQuartzServerConfigAsString_43;
    private static Method $method_setResources_44;
    private static Method $method_setResourcesAsString_45;
    private static Method $method_startCommand_46;
    private static Method $method_write_47;

	// Classes resolved lazily for the method lookups in the static initializer
	static Class deploymentClass;
	/**
	 * Each of these Class caches starts out null and is set by loadClass the first time the static
	 * initializer needs that type. loadClass therefore runs at most once per field, even though
	 * each type is named on many lines.
	 */
	static Class objectClass;
	static Class stringClass;
	static Class ejbObjectClass;
	static Class failOverConfigClass;
	/**
	 * Filled from the JVM name "[Ljava.lang.String;", which Class.forName accepts for the String[]
	 * type taken by the AsString setters.
	 */
	static Class stringArrayClass;
	static Class zenvizoServerClass;
	static Class jmsServerClass;
	static Class licenseServerConfigClass;
	static Class principalsClass;
	static Class quartzServerConfigClass;
	static Class resourcesClass;
	static Class deployedObjectClass;
	/**
	 * Filled from "[B", the JVM name Class.forName accepts for byte[]; only the write lookup needs
	 * it.
	 */
	static Class byteArrayClass;

    // Stub class constructor
    public Deployment_JRMP_Stub(RemoteRef ref) {
	// RemoteStub keeps this reference as its protected ref field, which every method below calls.
	// The constructor adds no logic of its own.
	super(ref);
    }

    // Methods from javax.ejb.EJBObject
    public EJBHome getEJBHome()
	throws RemoteException
    {
	// The catch order matters. RuntimeException comes first, so unchecked failures, including a
	// failed cast of the result, pass through untouched. RemoteException is rethrown as declared.
	// Only a remaining checked exception reaches the last branch, where it is wrapped in
	// UnexpectedException, itself a RemoteException, so the caller never sees a type outside the
	// throws clause.
	try {
	    // The method takes no arguments, so null is passed as the argument array. The long after
	    // the Method is the method hash that RemoteRef.invoke sends with the call, and it must
	    // stay paired with this Method field.
	    Object $result = ref.invoke(this, $method_getEJBHome_8, null, 3163754803894080547L);
	    // The cast is checked only at run time. A result of another type throws
	    // ClassCastException, which the RuntimeException branch passes straight on.
	    return ((EJBHome) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    /**
     * Forwards exactly like getEJBHome, with its own Method field and hash.
     */
    public Handle getHandle()
	throws RemoteException
    {
	try {
	    Object $result = ref.invoke(this, $method_getHandle_11, null, -1299374689989208114L);
	    return ((Handle) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public Object getPrimaryKey()
	throws RemoteException
    {
	try {
	    // The result is returned as it came back, with no cast, because getPrimaryKey is declared
	    // to return Object.
	    Object $result = ref.invoke(this, $method_getPrimaryKey_18, null, 4840115071604865751L);
	    return $result;
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    /**
     * Sends another EJBObject reference to the remote side and returns the remote answer, rather
     * than comparing anything locally.
     */
    public boolean isIdentical(EJBObject obj)
	throws RemoteException
    {
	try {
	    // The single argument travels in a one-element array, matching the one-entry parameter
	    // list used when isIdentical was looked up.
	    Object $result = ref.invoke(this, $method_isIdentical_27, new Object[] {obj}, -5909123752501984271L);
	    // The reply arrives boxed. A null reply would make booleanValue throw
	    // NullPointerException, which leaves through the RuntimeException branch rather than as a
	    // RemoteException.
	    return ((Boolean) $result).booleanValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public void remove()
	throws RemoteException, RemoveException
    {
	try {
	    // The return value of invoke is ignored because remove is void; only its exceptions matter
	    // here.
	    ref.invoke(this, $method_remove_29, null, -5013858639939630501L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (RemoveException e) {
	    // RemoveException is the extra checked exception this method declares, so it gets its own
	    // branch ahead of the catch for Exception, where it would otherwise be wrapped in
	    // UnexpectedException.
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // Methods from zenvizo.server.system.deploy.Deployment
    public int available()
	throws IOException, IllegalStateException, RemoteException
    {
	try {
	    // Only IOException is caught by name here. RemoteException is a subclass of IOException,
	    // so remote failures also leave unchanged through that branch.
	    Object $result = ref.invoke(this, $method_available_0, null, -2481797889266269180L);
	    // The reply is unboxed from Integer. For example, a reply of Integer 512 returns 512,
	    // while a null reply throws NullPointerException through the RuntimeException branch.
	    return ((Integer) $result).intValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String beginTransaction()
	throws IllegalArgumentException, RemoteException
    {
	try {
	    // Unlike most methods here, this one catches RemoteException rather than IOException. An
	    // IOException that is not a RemoteException would therefore be wrapped in
	    // UnexpectedException.
	    Object $result = ref.invoke(this, $method_beginTransaction_1, null, -6963611004152212225L);
	    return ((String) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String[] checkApplication()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // The reply is cast to String[]. A null reply casts without error and is returned as null,
	    // unlike in the methods that unbox a primitive.
	    Object $result = ref.invoke(this, $method_checkApplication_2, null, 8804735461176769039L);
	    return ((String[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public Object command(Object template, String serializedString)
	throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
	try {
	    // Both arguments go in declared order, template then serializedString, matching the
	    // Object, String parameter list in the lookup. Nothing checks this order before the call,
	    // because the array is typed Object[].
	    Object $result = ref.invoke(this, $method_command_3, new Object[] {template, serializedString}, 597010632391893649L);
	    return $result;
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public void endCommand(String serializedString)
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // A one-argument call with no reply value; only exceptions come back from it.
	    ref.invoke(this, $method_endCommand_4, new Object[] {serializedString}, -1133343565636926035L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    /**
     * Like beginTransaction, this method catches RemoteException by name instead of IOException.
     */
    public Map endTransaction(String uuid, String status)
	throws IllegalArgumentException, RemoteException
    {
	try {
	    // Sends the uuid and status strings and casts the reply to a raw Map, with no check on its
	    // keys or values.
	    Object $result = ref.invoke(this, $method_endTransaction_5, new Object[] {uuid, status}, 7394261088080432510L);
	    return ((Map) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public DeployedModules getDeployedModules()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // Casts the reply to DeployedModules. getDeployedModulesAsString below uses its own Method
	    // field and hash and returns String[] instead.
	    Object $result = ref.invoke(this, $method_getDeployedModules_6, null, -1942244167158443880L);
	    return ((DeployedModules) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String[] getDeployedModulesAsString()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // Has a separate Method field and hash from getDeployedModules, so each method of the pair
	    // is a distinct remote operation.
	    Object $result = ref.invoke(this, $method_getDeployedModulesAsString_7, null, 3679085200130746844L);
	    return ((String[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public FailOverConfig getFailOverConfig()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // Cast to FailOverConfig. As with every cast in this class, a reply of the wrong type
	    // surfaces as ClassCastException from this line.
	    Object $result = ref.invoke(this, $method_getFailOverConfig_9, null, -5461525251771140100L);
	    return ((FailOverConfig) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String[] getFailOverConfigAsString()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // A String[] variant, forwarded in the same way as getDeployedModulesAsString.
	    Object $result = ref.invoke(this, $method_getFailOverConfigAsString_10, null, -4862054603622530874L);
	    return ((String[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public ZenvizoServer getZenvizoServer()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // Follows the same no-argument forwarding. Between these getters, only the Method field,
	    // the hash and the result type change.
	    Object $result = ref.invoke(this, $method_getZenvizoServer_12, null, -7580456177084779345L);
	    return ((ZenvizoServer) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String[] getZenvizoServerAsString()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    Object $result = ref.invoke(this, $method_getZenvizoServerAsString_13, null, -6992181633666571586L);
	    return ((String[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public JmsServer getJmsServerConfig()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // Cast to JmsServer, the same type that setJmsServerConfig takes as its parameter.
	    Object $result = ref.invoke(this, $method_getJmsServerConfig_14, null, -7037828080779444606L);
	    return ((JmsServer) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String[] getJmsServerConfigAsString()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    Object $result = ref.invoke(this, $method_getJmsServerConfigAsString_15, null, -8866816232658187970L);
	    return ((String[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public LicenseServerConfig getLicenseConfig()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // Cast to LicenseServerConfig, the type that setLicenseConfig takes.
	    Object $result = ref.invoke(this, $method_getLicenseConfig_16, null, -794750450711959324L);
	    return ((LicenseServerConfig) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String[] getLicenseConfigAsString()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    Object $result = ref.invoke(this, $method_getLicenseConfigAsString_17, null, 3615475881788330914L);
	    return ((String[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public Principals getPrincipals()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // The no-argument overload, sent with $method_getPrincipals_19.
	    Object $result = ref.invoke(this, $method_getPrincipals_19, null, -1870066455451145554L);
	    return ((Principals) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public Principals getPrincipals(String username)
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // The overload taking a username. It is sent with $method_getPrincipals_20, whose lookup
	    // named a String parameter, so the two overloads never share a Method field or hash.
	    Object $result = ref.invoke(this, $method_getPrincipals_20, new Object[] {username}, 3787878274273030755L);
	    return ((Principals) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String[] getPrincipalsAsString()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // Uses $method_getPrincipalsAsString_21, the overload looked up with no parameters.
	    Object $result = ref.invoke(this, $method_getPrincipalsAsString_21, null, -6824677528710099125L);
	    return ((String[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String[] getPrincipalsAsString(String username)
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // The username overload, sent with $method_getPrincipalsAsString_22.
	    Object $result = ref.invoke(this, $method_getPrincipalsAsString_22, new Object[] {username}, -3889975145229964083L);
	    return ((String[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public QuartzServerConfig getQuartzServerConfig()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // Cast to QuartzServerConfig, the type that setQuartzServerConfig takes.
	    Object $result = ref.invoke(this, $method_getQuartzServerConfig_23, null, -8713182609550087211L);
	    return ((QuartzServerConfig) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String[] getQuartzServerConfigAsString()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    Object $result = ref.invoke(this, $method_getQuartzServerConfigAsString_24, null, -5204600234307014323L);
	    return ((String[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public Resources getResources()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // Cast to Resources, the type that setResources takes.
	    Object $result = ref.invoke(this, $method_getResources_25, null, 8937372267920290342L);
	    return ((Resources) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String[] getResourcesAsString()
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    Object $result = ref.invoke(this, $method_getResourcesAsString_26, null, -5187424241500916501L);
	    return ((String[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public byte[] read()
	throws IOException, IllegalStateException, RemoteException
    {
	try {
	    // Returns the byte[] reply as is; a null reply is passed back as null.
	    Object $result = ref.invoke(this, $method_read_28, null, -852970867388823748L);
	    return ((byte[]) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public long setFailOverConfig(FailOverConfig failOverConfig)
	throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
	try {
	    // Setters of this shape send one object and expect a Long back, which is unboxed to long.
	    // For example, a reply of Long 3 returns 3, while a null reply throws NullPointerException
	    // via the RuntimeException branch.
	    Object $result = ref.invoke(this, $method_setFailOverConfig_30, new Object[] {failOverConfig}, -7207951029809626484L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public long setFailOverConfigAsString(String[] serializedString)
	throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
	try {
	    // The whole String[] is sent as one argument inside a one-element Object array. Passing
	    // the String[] directly would let invoke treat its elements as separate arguments, because
	    // a String[] is also an Object[].
	    Object $result = ref.invoke(this, $method_setFailOverConfigAsString_31, new Object[] {serializedString}, -1316399930010678593L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public long setZenvizoServer(ZenvizoServer zenvizoServer)
	throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
	try {
	    // Forwarded like setFailOverConfig: one object sent, a long returned.
	    Object $result = ref.invoke(this, $method_setZenvizoServer_32, new Object[] {zenvizoServer}, -8935390295858897596L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public long setZenvizoServerAsString(String[] serializedString)
	throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
	try {
	    // Wraps the String[] in a one-element array for the same reason as
	    // setFailOverConfigAsString.
	    Object $result = ref.invoke(this, $method_setZenvizoServerAsString_33, new Object[] {serializedString}, 7279538843127351701L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public long setJmsServerConfig(JmsServer jmsServer)
	throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
	try {
	    // Sends the JmsServer object and unboxes the Long reply.
	    Object $result = ref.invoke(this, $method_setJmsServerConfig_34, new Object[] {jmsServer}, -5995255082492432128L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public long setJmsServerConfigAsString(String[] serializedString)
	throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
	try {
	    // The String[] again goes in a one-element Object array.
	    Object $result = ref.invoke(this, $method_setJmsServerConfigAsString_35, new Object[] {serializedString}, -3183273093519405300L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public long setLicenseConfig(LicenseServerConfig licenseServer)
	throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
	try {
	    // Sends the LicenseServerConfig object and unboxes the Long reply.
	    Object $result = ref.invoke(this, $method_setLicenseConfig_36, new Object[] {licenseServer}, 5648248876905607038L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public long setLicenseConfigAsString(String[] serializedString)
	throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
	try {
	    // The String[] again goes in a one-element Object array.
	    Object $result = ref.invoke(this, $method_setLicenseConfigAsString_37, new Object[] {serializedString}, -8570938925229523753L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String setPrincipals(String userName, Principals principals)
	throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
	try {
	    // This overload returns the reply as a String, not a long. It is sent with
	    // $method_setPrincipals_38, which was looked up with (String, Principals).
	    Object $result = ref.invoke(this, $method_setPrincipals_38, new Object[] {userName, principals}, -4742026546679339832L);
	    return ((String) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public long setPrincipals(Principals searchTemplate)
	throws IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // The single-argument overload returns a long and is sent with $method_setPrincipals_39.
	    // Its throws clause omits IllegalStateException, which, being a RuntimeException, passes
	    // through either way.
	    Object $result = ref.invoke(this, $method_setPrincipals_39, new Object[] {searchTemplate}, 3267941349690939530L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String setPrincipalsAsString(String userName, String[] serializedString)
	throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
	try {
	    // Sends userName and the String[] as two separate entries, so here the array needs no
	    // extra wrapping, and returns a String.
	    Object $result = ref.invoke(this, $method_setPrincipalsAsString_40, new Object[] {userName, serializedString}, -4595293194993156114L);
	    return ((String) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public long setPrincipalsAsString(String[] serializedString)
	throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
	try {
	    // The String[] goes alone in a one-element array, and the reply is unboxed to long.
	    Object $result = ref.invoke(this, $method_setPrincipalsAsString_41, new Object[] {serializedString}, -981857003220251204L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public long setQuartzServerConfig(QuartzServerConfig quartzServerConfig)
	throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
	try {
	    // Sends the QuartzServerConfig object and unboxes the Long reply.
	    Object $result = ref.invoke(this, $method_setQuartzServerConfig_42, new Object[] {quartzServerConfig}, 9183546733656706034L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public long setQuartzServerConfigAsString(String[] serializedString)
	throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
	try {
	    // The String[] again goes in a one-element Object array.
	    Object $result = ref.invoke(this, $method_setQuartzServerConfigAsString_43, new Object[] {serializedString}, 4978244725970220299L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public long setResources(Resources resources)
	throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
	try {
	    // Sends the Resources object and unboxes the Long reply.
	    Object $result = ref.invoke(this, $method_setResources_44, new Object[] {resources}, -5522263617223521793L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public long setResourcesAsString(String[] serializedString)
	throws IOException, IllegalArgumentException, IllegalStateException, RemoteException
    {
	try {
	    // The String[] again goes in a one-element Object array.
	    Object $result = ref.invoke(this, $method_setResourcesAsString_45, new Object[] {serializedString}, -9002549967144262586L);
	    return ((Long) $result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public void startCommand(DeployedObject dobj, String commandString)
	throws FileNotFoundException, IOException, IllegalArgumentException, RemoteException
    {
	try {
	    // FileNotFoundException in the throws clause is an IOException, so it leaves through the
	    // IOException branch without a branch of its own.
	    ref.invoke(this, $method_startCommand_46, new Object[] {dobj, commandString}, -6635664063856075682L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public void write(byte[] b, int off, int len)
	throws IOException, IllegalStateException, RemoteException
    {
	try {
	    // Primitives cannot be stored in an Object[] directly, so off and len are boxed. For
	    // example, write(buf, 4, 16) sends {buf, Integer 4, Integer 16}, matching the byte[], int,
	    // int lookup. This stub does no bounds check on off and len.
	    ref.invoke(this, $method_write_47, new Object[] {b, new Integer(off), new Integer(len)}, -6591990517308001897L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    // Stub class static initializer
    static {
	// Runs once, when the class is initialized and before any instance can call invoke, and
	// resolves every Method field by name and parameter types. The Class caches it reads are still
	// null at this point because they have no initializers.
	try {
	    // The ternary loads Deployment on first use and stores it. Here deploymentClass is null,
	    // so loadClass runs; from the next line on, the same Class object is reused.
	    $method_available_0 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("available");
	    $method_beginTransaction_1 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("beginTransaction");
	    $method_checkApplication_2 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("checkApplication");
	    $method_command_3 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("command", new Class[] {(objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object"))), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
	    $method_endCommand_4 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("endCommand", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
	    $method_endTransaction_5 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("endTransaction", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
	    $method_getDeployedModules_6 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getDeployedModules");
	    $method_getDeployedModulesAsString_7 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getDeployedModulesAsString");
	    // The EJBObject methods are looked up on javax.ejb.EJBObject rather than on Deployment,
	    // each through the ejbObjectClass cache.
	    $method_getEJBHome_8 = (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).getMethod("getEJBHome");
	    $method_getFailOverConfig_9 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getFailOverConfig");
	    $method_getFailOverConfigAsString_10 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getFailOverConfigAsString");
	    $method_getHandle_11 = (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).getMethod("getHandle");
	    $method_getZenvizoServer_12 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getZenvizoServer");
	    $method_getZenvizoServerAsString_13 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getZenvizoServerAsString");
	    $method_getJmsServerConfig_14 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getJmsServerConfig");
	    $method_getJmsServerConfigAsString_15 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getJmsServerConfigAsString");
	    $method_getLicenseConfig_16 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getLicenseConfig");
	    $method_getLicenseConfigAsString_17 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getLicenseConfigAsString");
	    $method_getPrimaryKey_18 = (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).getMethod("getPrimaryKey");
	    $method_getPrincipals_19 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getPrincipals");
	    $method_getPrincipals_20 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getPrincipals", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
	    $method_getPrincipalsAsString_21 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getPrincipalsAsString");
	    $method_getPrincipalsAsString_22 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getPrincipalsAsString", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
	    $method_getQuartzServerConfig_23 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getQuartzServerConfig");
	    $method_getQuartzServerConfigAsString_24 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getQuartzServerConfigAsString");
	    $method_getResources_25 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getResources");
	    $method_getResourcesAsString_26 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("getResourcesAsString");
	    // isIdentical takes an EJBObject, so the same cache supplies both the declaring type and
	    // the parameter type.
	    $method_isIdentical_27 = (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).getMethod("isIdentical", new Class[] {(ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject")))});
	    $method_read_28 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("read");
	    $method_remove_29 = (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).getMethod("remove");
	    $method_setFailOverConfig_30 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("setFailOverConfig", new Class[] {(failOverConfigClass != null ? failOverConfigClass : (failOverConfigClass = loadClass("zenvizo.server.deploy.runtime.FailOverConfig")))});
	    // The String[] parameter type comes from stringArrayClass, and every AsString setter after
	    // this one reuses it.
	    $method_setFailOverConfigAsString_31 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("setFailOverConfigAsString", new Class[] {(stringArrayClass != null ? stringArrayClass : (stringArrayClass = loadClass("[Ljava.lang.String;")))});
	    $method_setZenvizoServer_32 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("setZenvizoServer", new Class[] {(zenvizoServerClass != null ? zenvizoServerClass : (zenvizoServerClass = loadClass("zenvizo.server.deploy.runtime.ZenvizoServer")))});
	    $method_setZenvizoServerAsString_33 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("setZenvizoServerAsString", new Class[] {(stringArrayClass != null ? stringArrayClass : (stringArrayClass = loadClass("[Ljava.lang.String;")))});
	    $method_setJmsServerConfig_34 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("setJmsServerConfig", new Class[] {(jmsServerClass != null ? jmsServerClass : (jmsServerClass = loadClass("zenvizo.jms.server.conf.JmsServer")))});
	    $method_setJmsServerConfigAsString_35 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("setJmsServerConfigAsString", new Class[] {(stringArrayClass != null ? stringArrayClass : (stringArrayClass = loadClass("[Ljava.lang.String;")))});
	    $method_setLicenseConfig_36 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("setLicenseConfig", new Class[] {(licenseServerConfigClass != null ? licenseServerConfigClass : (licenseServerConfigClass = loadClass("zenvizo.license.LicenseServerConfig")))});
	    $method_setLicenseConfigAsString_37 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("setLicenseConfigAsString", new Class[] {(stringArrayClass != null ? stringArrayClass : (stringArrayClass = loadClass("[Ljava.lang.String;")))});
	    $method_setPrincipals_38 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("setPrincipals", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), (principalsClass != null ? principalsClass : (principalsClass = loadClass("zenvizo.server.deploy.runtime.Principals")))});
	    $method_setPrincipals_39 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("setPrincipals", new Class[] {(principalsClass != null ? principalsClass : (principalsClass = loadClass("zenvizo.server.deploy.runtime.Principals")))});
	    $method_setPrincipalsAsString_40 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("setPrincipalsAsString", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), (stringArrayClass != null ? stringArrayClass : (stringArrayClass = loadClass("[Ljava.lang.String;")))});
	    $method_setPrincipalsAsString_41 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("setPrincipalsAsString", new Class[] {(stringArrayClass != null ? stringArrayClass : (stringArrayClass = loadClass("[Ljava.lang.String;")))});
	    $method_setQuartzServerConfig_42 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("setQuartzServerConfig", new Class[] {(quartzServerConfigClass != null ? quartzServerConfigClass : (quartzServerConfigClass = loadClass("zenvizo.scheduler.QuartzServerConfig")))});
	    $method_setQuartzServerConfigAsString_43 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("setQuartzServerConfigAsString", new Class[] {(stringArrayClass != null ? stringArrayClass : (stringArrayClass = loadClass("[Ljava.lang.String;")))});
	    $method_setResources_44 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("setResources", new Class[] {(resourcesClass != null ? resourcesClass : (resourcesClass = loadClass("zenvizo.server.deploy.runtime.Resources")))});
	    $method_setResourcesAsString_45 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("setResourcesAsString", new Class[] {(stringArrayClass != null ? stringArrayClass : (stringArrayClass = loadClass("[Ljava.lang.String;")))});
	    $method_startCommand_46 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("startCommand", new Class[] {(deployedObjectClass != null ? deployedObjectClass : (deployedObjectClass = loadClass("zenvizo.server.deploy.runtime.DeployedObject"))), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
	    // int.class needs no loading, so only byte[] goes through a cache. The three types must
	    // match the order of the arguments that write sends.
	    $method_write_47 = (deploymentClass != null ? deploymentClass : (deploymentClass = loadClass("zenvizo.server.system.deploy.Deployment"))).getMethod("write", new Class[] {(byteArrayClass != null ? byteArrayClass : (byteArrayClass = loadClass("[B"))), int.class, int.class});
	} catch (NoSuchMethodException e) {
	    // NoSuchMethodError is an Error, so it leaves the initializer as is and the class fails to
	    // initialize, after which later attempts to use the class also fail. The
	    // NoSuchMethodException is not attached as the cause, so its message naming the missing
	    // method is lost.
	    throw new NoSuchMethodError(
		"stub class initialization failed");
	}
    }

	/**
	 * Class.forName with one argument uses the class loader that defined this class.
	 */
	private static Class loadClass(String className) {
		
		try {
			return Class.forName(className);
		}
		
		catch (ClassNotFoundException e) {
			
			// Turns the checked ClassNotFoundException into an Error that keeps only its message,
			// so a missing class stops the static initializer.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
    
}
