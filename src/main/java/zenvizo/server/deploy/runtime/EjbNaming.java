/*
 * Carries the settings for a naming lookup as plain string properties, stored without checks:
 * vendor, initial factory, URL packages, provider URL, principal and credentials. clone copies
 * only these six values and no state kept by the superclass.
 */
package zenvizo.server.deploy.runtime;

public class EjbNaming extends NamedDescription {

    String vendor;
    String factoryInitial;
    String factoryUrlPkgs;
    String providerUrl;
    String principal;
    String credentials;

    public EjbNaming() {}

    public void setVendor(String val) { this.vendor = val; }
    public String getVendor() { return vendor; }

    public void setFactoryInitial(String val) { this.factoryInitial = val; }
    public String getFactoryInitial() { return factoryInitial; }

    public void setFactoryUrlPkgs(String val) { this.factoryUrlPkgs = val; }
    public String getFactoryUrlPkgs() { return factoryUrlPkgs; }

    public void setProviderUrl(String val) { this.providerUrl = val; }
    public String getProviderUrl() { return providerUrl; }

    public void setPrincipal(String val) { this.principal = val; }
    public String getPrincipal() { return principal; }

    public void setCredentials(String val) { this.credentials = val; }
    public String getCredentials() { return credentials; }

    /**
     * Builds a fresh EjbNaming through the setters instead of using Object.clone, so no Cloneable
     * is needed and no CloneNotSupportedException can occur; the strings are shared, which is
     * harmless because they are immutable.
     */
    public EjbNaming clone() {
        EjbNaming en = new EjbNaming();
	en.setVendor(getVendor());
        en.setFactoryInitial(getFactoryInitial());
	en.setFactoryUrlPkgs(getFactoryUrlPkgs());
	en.setProviderUrl(getProviderUrl());
	en.setPrincipal(getPrincipal());
	en.setCredentials(getCredentials());
	return en;
    }

}
