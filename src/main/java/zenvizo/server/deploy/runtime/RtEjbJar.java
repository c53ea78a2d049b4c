/*
 * Ties the runtime bean definitions of one EJB jar to the beans parsed from its ejb-jar.xml and
 * registers them. `loadEjbJar` reads the descriptor and links each RtEjb and RtMessageDriven to
 * its bean. It stores each one under its JNDI name, both in the enterprise application and in this
 * jar's serverObjects map. The enterprise application must already be set, and `createProxies`
 * relies on the server objects linked by that load. `unlink` breaks the links afterwards.
 */
package zenvizo.server.deploy.runtime;

import java.util.ArrayList;

import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.Webservices;

/**
 * Runtime definition of a EJB Jar
 */
public class RtEjbJar extends RtJar
{
	static final long serialVersionUID=5493680036356904270L;
	RtEjb[] rtEjb;
	RtMessageDriven[] rtMessageDriven;

	// EJB jar settings
	public String specificationVersion="2.0";
	public void setSpecificationVersion(String v) {
		this.specificationVersion=v;
	}

	public String getSpecificationVersion() {
		return(specificationVersion);
	}

	String ejbType;
	public void setEjbType(String v) {
		this.ejbType=v;
	}

	public String getEjbType() {
		return(ejbType);
	}

	// Ejb(s)
	public void setRtEjb(RtEjb[] e) {
		rtEjb=e;
	}

	public RtEjb[] getRtEjb() {
		return(rtEjb);
	}

	@Override
	public RtServerObject getRtServerObject(String ejbName) {
		if(rtEjb!=null) {
			for(int i=0;i<rtEjb.length;i++) {
				if(ejbName.equals(rtEjb[i].getEjbName())) return(rtEjb[i]);
			}
		}
		if(rtMessageDriven!=null) {
			for(int i=0;i<rtMessageDriven.length;i++) {
				if(ejbName.equals(rtMessageDriven[i].getEjbName())) return(rtMessageDriven[i]);
			}
		}
		return(null);
	}

	/**
	 * load ejb-jar.xml and webservices.xml files
	 */
	public void loadEjbJar() throws Exception {
		EjbJar ejbJar=(EjbJar)DeployDescriptor.load(jarContainer,getName(),"ejb-jar.xml");
		// The timestamp is read from the descriptor file only when it is not already positive, so
		// a value set earlier is kept.
		if(lastModified<=0) lastModified=DeployDescriptor.lastModified(getName(),"ejb-jar.xml");
		// webservices.xml is optional: any failure while loading it is ignored and the field is
		// left unchanged.
		try {
			webservices=(Webservices)DeployDescriptor.load(jarContainer,getName(),"webservices.xml");
		} catch(Exception x) {
		}
		loadTime=System.currentTimeMillis();
		this.jar=ejbJar;

		// linking to EnterpriseApplication/EjbJar/Ejb objects
		try {
			if(rtEjb!=null) {
			 	for(int i=0;i<rtEjb.length;i++) {
					Bean ejb=ejbJar.getEjb(rtEjb[i].getEjbName());
					// A runtime bean whose name is not in ejb-jar.xml stops the load; beans linked
					// before it stay registered.
					if(ejb==null) throw new IllegalArgumentException(rtEjb[i].getEjbName()+": bean not found in ejb-jar");
					rtEjb[i].setServerObject(ejb);
					rtEjb[i].setRtJar(this);
					ejb.setJar(ejbJar);
					// enterpriseApplication is dereferenced here, so setEnterpriseApplication must
					// run before loadEjbJar.
					enterpriseApplication.putRtServerObject(rtEjb[i].getJndiName(),rtEjb[i]);
					serverObjects.put(rtEjb[i].getJndiName(),rtEjb[i]);
				}
			}
			if(rtMessageDriven!=null) {
			 	for(int i=0;i<rtMessageDriven.length;i++) {
					MessageDriven md=ejbJar.getMessageDriven(rtMessageDriven[i].getEjbName());
					rtMessageDriven[i].setServerObject(md);
					rtMessageDriven[i].setRtJar(this);
					md.setJar(ejbJar);
					// Unlike beans, message-driven definitions also get the enterprise application
					// directly; setEnterpriseApplication passes it on again when it changes.
					rtMessageDriven[i].setEnterpriseApplication(enterpriseApplication);
					enterpriseApplication.putRtServerObject(rtMessageDriven[i].getJndiName(),rtMessageDriven[i]);
					serverObjects.put(rtMessageDriven[i].getJndiName(),rtMessageDriven[i]);
				}
			}
		} catch(Exception x) {
			x.printStackTrace();
			throw(x);
		}
	};

	@Override
	public void setEnterpriseApplication(EnterpriseApplication ea) {
		super.setEnterpriseApplication(ea);
		if(rtMessageDriven!=null) {
			for(int i=0;i<rtMessageDriven.length;i++) {
				rtMessageDriven[i].setEnterpriseApplication(ea);
			}
		}
	}

	// MessageDriven(s)
	public void setRtMessageDriven(RtMessageDriven[] e) {
		this.rtMessageDriven=e;
	}

	public RtMessageDriven[] getRtMessageDriven() {
		return(rtMessageDriven);
	}

	public RtMessageDriven getRtMessageDriven(String ejbName) {
		if(rtMessageDriven==null) return(null);
		for(int i=0;i<rtMessageDriven.length;i++) {
			if(ejbName.equals(rtMessageDriven[i].getEjbName())) return(rtMessageDriven[i]);
		}
		return(null);
	}

	// Create Zenvizo proxies
	void createProxies() throws Exception {
		if(rtEjb!=null) {
			for(int i=0;i<rtEjb.length;i++) {
				Bean ejb=(Bean)rtEjb[i].getServerObject();
				ejb.createProxies(getAbsoluteUnixPath(),rtEjb[i].getProtocol());
			}
		}
	}

	public EjbJar getEjbJar() {
		return((EjbJar)jar);
	}

	// webservices.xml
	public transient Webservices webservices;
	public void setWebservices(Webservices ws) {
		this.webservices=ws;
	}
	public Webservices getWebservices() {
		return(webservices);
	}

	// ServiceRef(s)
	@Override
	public RtServiceRef[] getRtServiceRef() {
		// Collects the service refs of all beans, then of all message-driven beans, and returns
		// null rather than an empty array when there are none.
		ArrayList lst=new ArrayList();
		if(rtEjb!=null) {
			for(int i=0;i<rtEjb.length;i++) {
				RtServiceRef[] rr=rtEjb[i].getRtServiceRef();
				if(rr!=null) {
					for(int j=0;j<rr.length;j++) lst.add(rr[j]);
				}
			}
		}
		if(rtMessageDriven!=null) {
			for(int i=0;i<rtMessageDriven.length;i++) {
				RtServiceRef[] rr=rtMessageDriven[i].getRtServiceRef();
				if(rr!=null) {
					for(int j=0;j<rr.length;j++) lst.add(rr[j]);
				}
			}
		}
		if(lst.size()==0) return(null);
		return((RtServiceRef[])lst.toArray(new RtServiceRef[0]));
	}

	@Override
	public void unlink() {
		// Breaking down linking from EnterpriseApplication/EjbJar/Ejb(s)
		enterpriseApplication=null;
		// Each child is unlinked before its slot is cleared, then the arrays themselves are
		// dropped; the parsed EjbJar is unlinked last, so jar must still be set when this runs.
		if(rtEjb!=null) {
			for(int i=0;i<rtEjb.length;i++) {
				rtEjb[i].unlink();
				rtEjb[i]=null;
			}
			rtEjb=null;
		}
		if(rtMessageDriven!=null) {
			for(int i=0;i<rtMessageDriven.length;i++) {
				rtMessageDriven[i].unlink();
				rtMessageDriven[i]=null;
			}
			rtMessageDriven=null;
		}
		((EjbJar)jar).unlink();
		jar=null;
	}

	@Override
	public boolean equals(Object o) {
		if(o==null || !(o instanceof RtEjbJar)) return(false);
		RtEjbJar rtj=(RtEjbJar)o;
		RtEjb[] rte=rtj.getRtEjb();
		// Unlike RtEjb's protocol check, the arrays here are compared position by position, so the
		// same beans in another order are not equal.
		if((rtEjb==null && rte!=null) || (rtEjb!=null && rte==null)) return(false);
		if(rtEjb!=null && rte!=null) {
			if(rtEjb.length!=rte.length) return(false);
			for(int i=0;i<rtEjb.length;i++) {
				if(!rtEjb[i].equals(rte[i])) return(false);
			}
		}
		RtMessageDriven[] rtm=rtj.getRtMessageDriven();
		if((rtMessageDriven==null && rtm!=null) || (rtMessageDriven!=null && rtm==null)) return(false);
		if(rtMessageDriven!=null && rtm!=null) {
			if(rtMessageDriven.length!=rtm.length) return(false);
			for(int i=0;i<rtMessageDriven.length;i++) {
				if(!rtMessageDriven[i].equals(rtm[i])) return(false);
			}
		}
		return(super.equals(o));
	}
}
