/*
 * Holds the per-call state of one client request: the caller's OS session, address, user,
 * credentials and priority, the service and method called, and flags and ports for the transport.
 * Most members are plain setters and getters. setService is the one with logic: it splits a call
 * string into service, method name and parameter list, and it keeps the service fixed once set.
 * clear resets the caller and call fields. It leaves protocol, ports, client address, qualified
 * service, execution and session ids untouched.
 */
package zenvizo.server;

import java.net.InetAddress;

import javax.transaction.NotSupportedException;

/**
 * Simple implementation of the execution context.
 */
public class SimpleExecutionContext {

    String os; // name of client os
    public transient long osId; // id of client os session

    long clientId;
    public transient InetAddress clientAddress;
    String protocol;

    //Authentication
    public transient String userName;
    public transient String password;
    public transient String[] userParameters;
    public transient int uid;
    public transient int userPriority;

    // Execution parameters
    String service; // object root service
    String qualifiedService; // full call string
    String method; // =methodName+methodParam
    String methodName;
    String methodParameters;
    String objectHandler; // EJB handler
    String transactionId; // transaction id

    int sid;
    public transient boolean spooled;
    public transient boolean secured;
    public transient boolean ordered;
    boolean javaDescription;
    int servicePriority;
    String extraAuthData;

    String secPar;
    String executionId;

    String sessId;
    boolean sessHead;

    String serviceHost;
    String remoteService;
    boolean inputDescription;
    boolean outputDescription;
    boolean compress;
    boolean crypt;
    public transient boolean created;
    int localPort;
    int remotePort;

    /**
     * Because service becomes null here, the next setService may name any object. Without clear, a
     * call naming a different object is refused.
     */
    void clear() {
	os = null;
	osId = 0;
	clientId = 0;
	userName = null;
	password = null;
	uid = 0;
	userParameters = null;
	userPriority = 0;
	service = null;
	method = null;
	methodName = null;
	methodParameters = null;
	sid = 0;
	servicePriority = 0;
	secPar = null;
	inputDescription = false;
	outputDescription = false;
	compress = false;
	crypt = false;
	spooled = false;
	secured = false;
	ordered = false;
	javaDescription = false;
	serviceHost = null;
	remoteService = null;
	extraAuthData = null;
	objectHandler = null;
	transactionId = null;
    }

    public void setUid(int value) {
	uid = value;
    }

    public void setSid(int value) {
	sid = value;
    }

    public void setUserPriority(int value) {
	userPriority = value;
    }

    public void setUserParameters(String[] value) {
	userParameters = value;
    }

    public void setServiceHost(String value) {
	serviceHost = value;
    }

    public void setRemoteService(String value) {
	remoteService = value;
    }

    public void setOrdered(boolean value) {
	ordered = value;
    }

    public void setSpooled(boolean value) {
	spooled = value;
    }

    public void setSecured(boolean value) {
	secured = value;
    }

    public void setServicePriority(int value) {
	servicePriority = value;
    }

    public void setExtraAuthData(String value) {
	extraAuthData = value;
    }

    /**
     * Parses a call string. Without a parenthesis and with no dot, the object name found by
     * ContainerUtility, or else the whole string, is the service. With a dot but no parenthesis,
     * the part before the last dot is the service, and the trimmed rest becomes both methodName
     * and method while methodParameters stays null. With a parenthesis, the last dot before it
     * separates the service from the method name.
     */
    void setService(String call) {
	method = null; // the method parts are reset before parsing the call
	methodName = null;
	methodParameters = null;
	// Kept exactly as given, spaces included, unlike the parameter text built below.
	qualifiedService = call;
	int pidx = call.indexOf('(');
	if (pidx == -1) {
	    int point = call.lastIndexOf('.');
	    if (point == -1) {
		service = ContainerUtility.getObjectName(call);
		if (service == null)
		    service = call;
	    } else {
		String ns = ContainerUtility.getObjectName(call);
		if (ns == null)
		    ns = call.substring(0, point);
		// Once a service is set, a call naming another object is rejected. This branch throws
		// IllegalArgumentException, while the parenthesis branch throws IllegalStateException
		// naming the old service.
		if (service != null && !service.equals(ns)) {
		    throw new IllegalArgumentException();
		}
		service = ns;
		methodName = call.substring(point + 1).trim();
		method = methodName;
	    }
	} else {
	    // For example, Bean.find(a, b) gives pidx 9 and point 4. If getObjectName yields null,
	    // service is Bean, methodName is find, methodParameters is (a,b) and method is find(a,b).
	    int point = call.lastIndexOf('.', pidx);
	    String ns = ContainerUtility.getObjectName(call);
	    if (ns == null)
		ns = call.substring(0, point);
	    methodName = call.substring(point + 1, pidx).trim();

	    if (service != null && !service.equals(ns)) {
		throw new IllegalStateException("session-used " + service);
	    }
	    service = ns;

	    int l = call.length();
	    StringBuffer sb = new StringBuffer();
	    // Copies everything from the opening parenthesis to the end, dropping every space.
	    for (int i = pidx; i < l; i++)
		if (call.charAt(i) != ' ')
		    sb.append(call.charAt(i));
	    methodParameters = sb.toString();

	    sb = new StringBuffer(methodName);
	    sb.append(methodParameters);
	    method = sb.toString();
	}
    }

    public void setLocalPort(int port) {
	localPort = port;
    }

    public int getLocalPort() {
	return localPort;
    }

    public void setRemotePort(int port) {
	remotePort = port;
    }

    public int getRemotePort() {
	return remotePort;
    }

    public void setProtocol(String name) {
	protocol = name;
    }

    public String getProtocol() {
	return protocol;
    }

    public String getMethod() {
	return method;
    }

    public String getMethodName() {
	return methodName;
    }

    public String getMethodParameters() {
	return methodParameters;
    }

    public void setUserName(String name) {
	userName = name;
    }

    public String getUserName() {
	return userName;
    }

    public int getUid() {
	return uid;
    }

    public void setPassword(String value) {
	password = value;
    }

    public String getPassword() {
	return password;
    }

    public int getUserPriority() {
	return userPriority;
    }

    public String[] getUserParameters() {
	return userParameters;
    }

    public String getService() {
	return service;
    }

    public String getQualifiedService() {
	return qualifiedService;
    }

    public int getSid() {
	return sid;
    }

    public int getServicePriority() {
	return servicePriority;
    }

    public boolean getSpooled() {
	return spooled;
    }

    public boolean getSecured() {
	return secured;
    }

    public boolean getOrdered() {
	return ordered;
    }

    public String getServiceHost() {
	return serviceHost;
    }

    public String getRemoteService() {
	return remoteService;
    }

    public long getOsId() {
	return osId;
    }

    void setOs(String osname) {
	os = osname;
    }

    public String getOs() {
	return os;
    }

    public void setClientAddress(InetAddress address) {
	clientAddress = address;
    }

    public InetAddress getClientAddress() {
	return clientAddress;
    }

    /**
     * Gives InetAddress.toString, in the form hostname/address, or null when no address was set.
     */
    public String getRemoteAddress() {
	if (clientAddress != null)
	    return clientAddress.toString();
	return null;
    }

    public boolean getInputDescription() {
	return inputDescription;
    }

    public boolean getOutputDescription() {
	return outputDescription;
    }

    public void setExecutionId(String id) {
	executionId = id;
    }

    public String getExecutionId() {
	return executionId;
    }

    public void setSessId(String id) {
	sessId = id;
    }

    public String getSessId() {
	return sessId;
    }

    public void setSessHead(boolean how) {
	sessHead = how;
    }

    public boolean getSessHead() {
	return sessHead;
    }

    public String getExtraAuthData() {
	return extraAuthData;
    }

    public void setObjectHandler(String id) {
	objectHandler = id;
    }

    public String getObjectHandler() {
	return objectHandler;
    }

    void setTxId(String id) throws NotSupportedException {

    }

}
