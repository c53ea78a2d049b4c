/*
 * Describes a deployment archive: its display name, icons, assembly descriptor and the class
 * loader set for it.
 */
package zenvizo.server.deploy;

public class Jar extends Description {
	static final long serialVersionUID = -2840639441199334672L;
	
	String displayName;
	Icon icon;
	String smallIcon;
	String largeIcon;
	AssemblyDescriptor assemblyDescriptor;
	/**
	 * Transient, so a deserialized Jar has no loader until setClassLoader is called again.
	 */
	public transient ClassLoader classLoader;
	
	public void setDisplayName(String value) {
		try {displayName=new String(value);} catch(NullPointerException nx) {}
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setIcon(Icon value) {icon=value;}
	public Icon getIcon() {return icon;}
    public void setSmallIcon(String value) {
    	try {smallIcon=new String(value);} catch(NullPointerException nx) {}
 	}
    public String getSmallIcon() {
        return smallIcon;
    }
    public void setLargeIcon(String value) {
    	try {largeIcon=new String(value);} catch(NullPointerException nx) {}
  	}
    public String getLargeIcon() {
        return largeIcon;
    }
	public void setAssemblyDescriptor(AssemblyDescriptor value) {assemblyDescriptor=value;}
	public AssemblyDescriptor getAssemblyDescriptor() {return assemblyDescriptor;}
	public void setClassLoader(ClassLoader value) {classLoader=value;}
	public ClassLoader getClassLoader() {return classLoader;}
	/**
	 * Icon and assembly descriptor are cloned when present, but the class loader reference is
	 * shared, so the copy loads classes through the same loader as this one.
	 */
	public Object clone() {
		Jar jar=new Jar();
		jar.setDescription(getDescription());
		if(getIcon()!=null)
			jar.setIcon((Icon)getIcon().clone());
		jar.setDisplayName(getDisplayName());
		jar.setSmallIcon(getSmallIcon());
		jar.setLargeIcon(getLargeIcon());
		jar.setClassLoader(getClassLoader());
		if(getAssemblyDescriptor()!=null)
			jar.setAssemblyDescriptor((AssemblyDescriptor)getAssemblyDescriptor().clone());
		return jar;
	}
}
