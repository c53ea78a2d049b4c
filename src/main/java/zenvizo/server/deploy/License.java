/*
 * Records whether a license is required; the Boolean stays null when never set.
 */
package zenvizo.server.deploy;

public class License extends Description {
	static final long serialVersionUID = 8187958875294349227L;
	
	Boolean licenseRequired;
	public void setLicenseRequired(Boolean value) {licenseRequired=value;}
	public Boolean getLicenseRequired() {return licenseRequired;}
}
