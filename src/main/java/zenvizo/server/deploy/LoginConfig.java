/*
 * Groups the authentication method, realm name and optional form login pages, all stored by
 * reference as passed in.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class LoginConfig implements Serializable
{
	String authMethod;
	String realmName;
	FormLoginConfig formLoginConfig;
	public void setAuthMethod(String value) {authMethod=value;}
	public String getAuthMethod() {return authMethod;}
	public void setRealmName(String value) {realmName=value;}
	public String getRealmName() {return realmName;}
	public void setFormLoginConfig(FormLoginConfig value) {formLoginConfig=value;}
	public FormLoginConfig getFormLoginConfig() {return formLoginConfig;}
}
