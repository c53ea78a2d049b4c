package zenvizo.server.deploy;

/**
 * "The cmp-field element describes a container managed field. The field name must be a public field in the various entity bean implementation classes (e.g., ejbCreate<METHOD> methods, business methods, etc)."
 */
public class CmpField extends Description {
    static final long serialVersionUID =-532627710591993755L;
    String fieldName ;

    /**
     * Charge l'attribut "fieldName"
     */
    public void setFieldName(String value)
    {
        try
        {
            fieldName = new String(value);
        }
        catch (NullPointerException ex) {} // peut etre abandonne si absent
    }
    /**
     * Fournit la valeur de l'attribut "fieldName"
     */
    public String getFieldName()
    {
        return fieldName;
    }

    /**
     * Builds the copy through the setters rather than super.clone. A null field name leaves the
     * copy's field null, because the setter's catch ignores it.
     */
    public Object clone() {
        CmpField cmpFld = new CmpField();
        cmpFld.setDescription(getDescription());
        cmpFld.setFieldName(getFieldName());
        return cmpFld;
    }
}
