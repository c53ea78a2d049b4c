/*
 * Grants a set of role names access to a list of EJB methods. Marking the permission unchecked
 * adds the role "public", and a "public" entry sets publicMethods, after which any caller role
 * passes the role test. checkPermission first calls crossReference, which reapplies both setters
 * if crossDone is false, as it is after deserialization, since both flags are transient.
 */
package zenvizo.server.deploy;

public class MethodPermission
extends Description
{
	static final long serialVersionUID = 74631251541141681L;
	
    String unchecked;
    String[] roleName;
    EjbMethod[] method;
    public transient boolean publicMethods;
    
    public transient boolean crossDone = false;
    
    /**
     * Keeps the caller's array unless unchecked is set and "public" is missing, in which case a
     * new array with "public" appended replaces it. For example, unchecked set and {"admin"} give
     * {"admin","public"} and publicMethods true. A null array clears roleName but leaves
     * publicMethods as it was; crossDone is set either way.
     */
    public void setRoleName (String[] d)
    {
        roleName = d;
        if (unchecked != null && d != null )
        {
            //add in public role because they have specified unchecked
            boolean found = false;
            
            if (roleName != null)
            {
                for ( int i = 0; i < roleName.length; i++ )
                {
                    if ("public".equals(roleName[i]))
                    {
                        found = true;
                        publicMethods = true;
                        break;
                    }
                }
            }
            
            if (!found)
            {
                roleName = new String[d.length+1];
                System.arraycopy(d, 0, roleName, 0, d.length);
                roleName[d.length] = "public";
            }
        }
        if (!publicMethods && d != null)
        {
            for (int i = 0; i < roleName.length; i++)
            {
                if ("public".equals(roleName[i]))
                {
                    publicMethods=true;
                    break;
                }
            }
        }
        
        crossDone = true;
    }    
    
    public String[] getRoleName ()
    {
        return roleName;
    }   
    


    
    /**
     * A null argument makes new String throw, so the catch resets unchecked to null and leaves
     * roles and publicMethods untouched. Otherwise "public" is appended when absent, or becomes
     * the only role when none are set.
     */
    public void setUnchecked (String d)
    {
        try
        {
            unchecked = new String (d);
            //add in public role
            if (roleName != null)
            {
                boolean found = false;
                for (int i = 0; i< roleName.length; i++)
                {
                    if ("public".equals(roleName[i]))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    String[] rn = new String[roleName.length+1];
                    System.arraycopy(roleName, 0, rn, 0 , roleName.length);
                    rn[roleName.length] = "public";
                    roleName = rn;
                }
            }
            else
            {
                //only been told we are public
                roleName = new String[1];
                roleName[0] = "public";
            }
            publicMethods = true;
        }
        catch (NullPointerException x)
        {
            unchecked = null;
        }
    }
    
    public String getUnchecked ()
    {
        return unchecked;
    }
    
    

    
    

    public void setMethod (EjbMethod[] d)
    {
        method = d;
    }
    
    public EjbMethod[] getMethod ()
    {
        return method;
    }
    
    
    
    /**
     * Any mt containing "ejbTimeout(javax.ejb.Timer)" is allowed once role names exist. Otherwise
     * the first role equal to role decides, or the first role of all when publicMethods is set. It
     * scans every method entry for this ejb that implies mt; the scan ignores which role matched,
     * so one pass is enough. An empty role list gives false.
     */
    public boolean checkPermission ( String ejb, String mt, String role)
    {
        crossReference();
           
        if (roleName == null)
            return false;
        
        //if it's an ejbTimeout permission, allow
        if (mt.indexOf("ejbTimeout(javax.ejb.Timer)") != -1)
            return true;
        
        //check there is a role that satisfies this check
        for (int i = 0; i < roleName.length; i++)
        {
            if (publicMethods || role.equals(roleName[i]))
            {
                //check if there is a method permission matching this check
                for (int j = 0; j < method.length; j++)
                {
                    if (ejb.equals(method[j].getEjbName()))
                    {
                        if (method[j].implies(mt))
                        {
                            return true;
                        }
                    }
                }
                return false; //didn't get a match
            }
        }
        return false;
    }      
    
    @Override
    public Object clone ()
    {
        // setRoleName runs while unchecked is still null on the copy, so any "public" append
        // happens in setUnchecked. Unless that append replaces it, the copy holds this object's
        // role array itself.
        MethodPermission mp = new MethodPermission();
        
        mp.setDescription(getDescription());
        
        if (getRoleName()!= null)
        {  
            mp.setRoleName(getRoleName());
        }
        
        mp.setUnchecked (getUnchecked());
        
        if (method != null)
        {
            int n = method.length;
            EjbMethod[] m = new EjbMethod[n];
            for (int i=0;i<n;i++)
            {
                if (method[i] != null)
                    m[i] = (EjbMethod)method[i].clone();
                else
                    m[i] = null;
            }
            mp.setMethod(m);
        }
        
        return mp;
    }
    
    /**
     * Reapply the unchecked and role-name settings if not yet done
     */
    public synchronized void crossReference ()
    {
        if (!crossDone)
        {
            if ( unchecked != null)
                setUnchecked(unchecked);
            if (roleName != null)
                setRoleName(roleName);
        }
    }
    
}
