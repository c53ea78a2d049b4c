package zenvizo.server.security;

import java.util.Properties;

/**
 * Utility class to encapsulate person properties.
 */
public class Person extends Properties
{
  //-- Cool label: Generic.    
  public void setName(String val) { put("commonName", val); }
  /**
   * setName and setCommonName both write the "commonName" key, so each overwrites the other and
   * getName returns the same value as getCommonName. Every getter returns null while its key is
   * unset. Because Properties is a Hashtable, passing null to any setter throws
   * NullPointerException.
   */
  public String getName() { return getProperty("commonName"); }

  //-- Cool label: DN, Display Name
  public void setCommonName(String val) { put("commonName", val); }
  public String getCommonName() { return getProperty("commonName"); }
   
  //-- Cool label: Nombre de pila
  public void setGivenName(String val) { put("givenName", val); }
  public String getGivenName() { return getProperty("givenName"); }
    
  //-- Cool label: Apellido
  public void setSurname(String val) {put("surname", val); }
  public String getSurname() { return getProperty("surname");   }
 
  //-- Cool label: Description 
  public void setDescription(String val) { put("description", val); }
  public String getDescription() { return getProperty("description"); } 
   
  //-- Cool label: Departamento    
  public void setBusinessCategory(String val) { put("businessCategory", val); }
  public String getBusinessCategory() { return getProperty("businessCategory"); }
    
  //-- Cool label: Seccion     
  public void setDepartmentNumber(String val) { put("departmentNumber", val); }
  public String getDepartmentNumber() { return getProperty("departmentNumber"); }
    
  //-- Cool label: puesto       
  public void setTitle(String val) { put("title", val); }
  public String getTitle() { return getProperty("title"); }  
    
  //-- Cool label: Correo Electronico      
  public void setMail(String val) { put("mail", val); }
  public String getMail() { return getProperty("mail"); }
  
  //-- Cool label: superior
  public void setManager(String val) { put("manager", val); }
  public String getManager() { return getProperty("manager"); }
   
  /**
   * Every key shown here has exactly one setter and one getter, so renaming a key string means
   * changing both lines of the pair.
   */
  public void setEmployeeNumber(String val) { put("employeeNumber", val); }
  public String getEmployeeNumber() { return getProperty("employeeNumber"); }
  
  public void setTelephoneNumber(String val) { put("telephoneNumber", val); }
  public String getTelephoneNumber() { return getProperty("telephoneNumber"); }

  //-- Cool label: Telefono celular       
  public void setMobile(String val) { put("mobile", val); }
  public String getMobile() { return getProperty("mobile"); }
  
  //-- Cool label: Fax
  public void setFacsimileTelephone(String val) { put("facsimileTelephone", val); }
  public String getFacsimileTelephone() { return getProperty("facsimileTelephone"); }

  //-- Cool label: Oficina
  public void setPostalAddress(String val) { put("postalAddress", val); }
  public String getPostalAddress() { return getProperty("postalAddress"); }
  
  /**
   * Values are stored under their key names, so iterating or storing this object exposes them
   * under these names.
   */
  public void setSecretary(String val) { put("secretary", val); }
  public String getSecretary() { return getProperty("secretary"); }
  
}

// end of Person.java
//----------------------------------------------------------------------------
