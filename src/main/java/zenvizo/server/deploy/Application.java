/*
 * Describes an application as a list of modules plus security roles, a display name and an icon.
 * addModule appends modules one at a time and skips duplicates. contains matches a file name
 * against module entries chosen by its extension. clone builds a copy with the icon, roles and
 * modules cloned.
 */
package zenvizo.server.deploy;

import zenvizo.server.deploy.runtime.EnterpriseApplication;

public class Application extends Description
{
    static final long serialVersionUID = 7132367318388623239L;
    Icon icon;
    String displayName;
    /**
     * Transient, so Java serialization skips it; a newly constructed instance starts at "1.3".
     */
    public transient String specVersion = "1.3";
    Module[] module;
    SecurityRole[] securityRole;
    
    public transient EnterpriseApplication runtime;

    public void setIcon(Icon i) {
        icon = i;
    }
    public Icon getIcon() {
    return icon;
    }

    public void setSpecVersion(String v) {
	specVersion = v;
    }
    public String getSpecVersion() {
	return specVersion;
    }

    public void setDisplayName(String d) {
        try {
            // A null name is caught and ignored, keeping the previous display name.
            displayName = new String(d);
        } catch (NullPointerException nex) {
            // do nothing
        }
    }
    public String getDisplayName() {
        return displayName;
    }

    public void setModule(Module[] m) {
        module = m; 
    }
    public Module[] getModule() {
        return module;
    }

    public void addModule(Module m) {
	int sz = 0;
	if (module != null) {
	    for (int i = 0; i < module.length; i++) {
		// A module equal to one already present is not added again.
		if (module[i].equals(m)) return;
	    }
	    sz = module.length;
	}
	// The array grows by one. With two modules sz becomes 3, both are copied and the new module
	// lands at index 2. With none, sz is 1 and nothing is copied.
	sz++;
	Module[] nm = new Module[sz];
	if (sz > 1) {
	    System.arraycopy(module, 0, nm, 0, module.length);
	}
	nm[sz-1] = m;
	module = nm;
    }

    public boolean contains(String name) {
	if (module == null || name == null) return false;
	for (int i = 0; i < module.length; i++) {
	    // The extension picks which module entry is compared: ".war" against the web URI, names
	    // ending in rar against the connector, and names ending in jar against the EJB or Java
	    // entry.
	    if (name.endsWith(".war")) {
		Web web = module[i].getWeb();
		if (web != null && name.equals(web.getWebUri())) {
		    return true;
		}
	    } else if (name.endsWith("rar")) {
		if (name.equals(module[i].getConnector())) {
		    return true;
		}
	    } else if (name.endsWith("jar")) {
		if (name.equals(module[i].getEjb())
		    || name.equals(module[i].getJava())) {
		    return true;
		}
	    } else {
		// Any other extension returns false on the first module without looking further.
		return false;
	    }
	}
	return false;
    }


    public void setSecurityRole(SecurityRole[] s) {
        securityRole = s;
    }
    public SecurityRole[] getSecurityRole() {
        return securityRole;
    }

    public Object clone()
    {
        Application appl = new Application();
        appl.setDescription(getDescription());
        appl.setDisplayName(getDisplayName());
        if (getIcon() != null)
        {
            appl.setIcon((Icon)getIcon().clone());
        }
        if (securityRole != null)
        {
            int n = securityRole.length;
            SecurityRole[] sr = new SecurityRole[n];
            for (int i = 0; i < n; i++)
            {
                // Null role slots stay null in the copy rather than being cloned.
                if (securityRole[i] != null)
                {
                    sr[i] = (SecurityRole)securityRole[i].clone();
                }
                else sr[i] = null;
            }
            appl.setSecurityRole(sr);
        }
        if (module != null)
        {
            int n = module.length;
            zenvizo.server.deploy.Module obj[] = new zenvizo.server.deploy.Module[n];
            for (int i = 0; i < n; i++)
            {
                if (module[i] != null)
                {
                    obj[i] = (zenvizo.server.deploy.Module)module[i].clone();
                }
                else obj[i] = null;
            }
            appl.setModule(obj);
        }

        return appl;
    }


}
