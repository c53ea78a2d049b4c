/*
 * Holds the login page and error page used for form-based login, as referenced from LoginConfig.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

public class FormLoginConfig implements Serializable {
    String formLoginPage;
    String formErrorPage;

    public FormLoginConfig() {
    }

    public void setFormLoginPage(String value) {formLoginPage=value;}

    public String getFormLoginPage() {return formLoginPage;}

    public void setFormErrorPage(String value) {formErrorPage=value;}

    public String getFormErrorPage() {return formErrorPage;}
}
