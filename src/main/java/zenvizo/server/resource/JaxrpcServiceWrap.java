/*
 * Wraps an Apache Axis client Service behind the JAX-RPC Service interface for one deployed
 * service reference. The constructor builds the Axis service under doPrivileged and keeps the
 * reference's JNDI name and endpoint URL. Every port and Call handed out afterwards is wrapped in
 * a JaxPortProxy or JaxCallProxy tagged with that JNDI name, and newly created Calls are first
 * aimed at the configured endpoint. Name, port and WSDL-location queries go straight to Axis,
 * while the type-mapping and handler registries are refused.
 */
package zenvizo.server.resource;

import java.net.URL;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerRegistry;

import zenvizo.server.deploy.ServiceRef;
import zenvizo.server.deploy.runtime.RtServiceRef;

public class JaxrpcServiceWrap implements Service {

	org.apache.axis.client.Service service;

	String endpoint;

	String wsdl;

	String qName;

	String jndi;

	JaxrpcServiceWrap(ServiceRef sr, RtServiceRef rtref) throws Exception {
		wsdl = sr.getWsdlFile();
		qName = sr.getServiceQname();
		jndi = rtref.getJndiName();
		// The Axis service is built inside doPrivileged, so permission checks made while it is
		// constructed stop at this code's protection domain rather than the caller's. When both a
		// WSDL file and a service QName are present, the service is WSDL-driven; otherwise a bare
		// service is created.
		service = (org.apache.axis.client.Service) AccessController
				.doPrivileged(new PrivilegedExceptionAction() {
					@Override
					public Object run() throws Exception {
						String locWsdl = wsdl;
						String locQName = qName;
						org.apache.axis.client.Service locSrv = null;
						if (locWsdl != null && locQName != null) {
							// QName.valueOf accepts either a bare local part or the
							// {namespace}local form, for example {urn:x}Svc.
							locSrv = new org.apache.axis.client.Service(locWsdl, QName.valueOf(locQName));
						} else {
							locSrv = new org.apache.axis.client.Service();
						}
						return locSrv;
					}
				});
		// May be null, in which case createCall leaves whatever target address Axis set up.
		endpoint = rtref.getEndpointUrl();
	}

	public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
		Object port = service.getPort(portName, serviceEndpointInterface);
		return (Remote) JaxPortProxy.newProxy(port, jndi, serviceEndpointInterface);
	}

	public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
		Object port = service.getPort(serviceEndpointInterface);
		return (Remote) JaxPortProxy.newProxy(port, jndi, serviceEndpointInterface);
	}

	/**
	 * Each Call from Axis is wrapped one-for-one, keeping the array order.
	 */
	public Call[] getCalls(QName portName) throws ServiceException {
		Call[] call = service.getCalls(portName);
		Call[] proxy = new Call[call.length];
		for (int i = 0; i < call.length; i++) {
			proxy[i] = (Call) JaxCallProxy.newProxy(call[i], jndi);
		}
		return proxy;
	}

	/**
	 * The endpoint override is applied before wrapping, so the proxy receives a Call already aimed
	 * at the runtime URL. A null Call from Axis is still passed to JaxCallProxy unchanged.
	 */
	public Call createCall(QName portName) throws ServiceException {
		Call call = service.createCall(portName);
		if (call != null) {
			if (endpoint != null) {
				call.setTargetEndpointAddress(endpoint);
			}
		}
		return (Call) JaxCallProxy.newProxy(call, jndi);
	}

	public Call createCall(QName portName, QName operationName) throws ServiceException {
		Call call = service.createCall(portName, operationName);
		if (call != null) {
			if (endpoint != null) {
				call.setTargetEndpointAddress(endpoint);
			}
		}
		return (Call) JaxCallProxy.newProxy(call, jndi);
	}

	public Call createCall(QName portName, String operationName) throws ServiceException {
		Call call = service.createCall(portName, operationName);
		if (call != null) {
			if (endpoint != null) {
				call.setTargetEndpointAddress(endpoint);
			}
		}
		return (Call) JaxCallProxy.newProxy(call, jndi);
	}

	public Call createCall() throws ServiceException {
		Call call = service.createCall();
		if (call != null) {
			if (endpoint != null) {
				call.setTargetEndpointAddress(endpoint);
			}
		}
		return (Call) JaxCallProxy.newProxy(call, jndi);
	}

	public QName getServiceName() {
		return service.getServiceName();
	}

	public Iterator getPorts() throws ServiceException {
		return service.getPorts();
	}

	public URL getWSDLDocumentLocation() {
		return service.getWSDLDocumentLocation();
	}

	public TypeMappingRegistry getTypeMappingRegistry() {
		throw new UnsupportedOperationException();
	}

	public HandlerRegistry getHandlerRegistry() {
		throw new UnsupportedOperationException();
	}
}
