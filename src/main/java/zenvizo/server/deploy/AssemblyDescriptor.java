/*
 * Collects the assembly-level security roles, method permissions, container transactions, message
 * destinations and excluded entries. hasSecurityRole answers role-name lookups against the stored
 * roles. clone produces a copy in which each set array is new and each element object is cloned,
 * so the copy can be edited without touching this one.
 */
package zenvizo.server.deploy;

public class AssemblyDescriptor extends Description
{
    static final long serialVersionUID = -459701328316568517L;
    SecurityRole[] securityRole;
    MethodPermission[] methodPermission;
    ContainerTransaction[] containerTransaction;
    MessageDestination[] messageDestination;
    /**
     * Excluded entries are plain strings; unlike the other collections they have no element
     * objects to clone.
     */
    String[] excludeList;


    public void setSecurityRole(SecurityRole[] d) {
        securityRole = d;
    }
    public SecurityRole[] getSecurityRole() {
        return securityRole;
    }
    public boolean hasSecurityRole(String name) {
	// With no roles set, no name is found.
	if (securityRole == null) return false;
	for (int i = 0; i < securityRole.length; i++) {
	    // Returns on the first role whose name equals the argument, so duplicate role names make
	    // no difference.
	    if (securityRole[i].getRoleName().equals(name)) return true;
	}
	return false;
    }

    public void setMethodPermission(MethodPermission[] d) {
        methodPermission = d;
    }
    public MethodPermission[] getMethodPermission() {
        return methodPermission;
    }

    public void setContainerTransaction(ContainerTransaction[] d) {
        containerTransaction = d;
    }
    public ContainerTransaction[] getContainerTransaction() {
        return containerTransaction;
    }
    public void setMessageDestination(MessageDestination[] md) {
	messageDestination = md;
    }
    public MessageDestination[] getMessageDestination() {
	return messageDestination;
    }
    public void setExcludeList(String[] v) {
	excludeList = v;
    }
    public String[] getExcludeList() {
	return excludeList;
    }

    public Object clone()
    {
        AssemblyDescriptor ad = new AssemblyDescriptor();
        ad.setDescription(getDescription());

        if (securityRole != null)
        {
            int n = securityRole.length;
            SecurityRole[] sr = new SecurityRole[n];
            for (int i = 0; i < n; i++)
            {
                // Null slots are kept as null in the copy so indexes line up with the original.
                if (securityRole[i] != null)
                {
                    sr[i] = (SecurityRole)securityRole[i].clone();
                }
                else sr[i] = null;
            }
            ad.setSecurityRole(sr);
        }

        // Each array is copied only when set; an unset array stays null in the copy instead of
        // becoming empty.
        if (methodPermission != null)
        {
            int n = methodPermission.length;
            MethodPermission[] mp = new MethodPermission[n];
            for (int i = 0; i < n; i++)
            {
                if (methodPermission[i] != null)
                {
                    mp[i] = (MethodPermission)methodPermission[i].clone();
                }
                else mp[i] = null;
            }
            ad.setMethodPermission(mp);
        }

        if (containerTransaction != null)
        {
            int n = containerTransaction.length;
            ContainerTransaction[] ct = new ContainerTransaction[n];
            for (int i = 0; i < n; i++)
            {
                if (containerTransaction[i] != null)
                {
                    ct[i] = (ContainerTransaction)containerTransaction[i].clone();
                }
                else ct[i] = null;
            }
            ad.setContainerTransaction(ct);
        }
	if (messageDestination != null) {
	    int n = messageDestination.length;
	    MessageDestination[] md = new MessageDestination[n];
	    for (int i = 0; i < n; i++) {
		// Message destinations are cloned element by element into a fresh array of the same
		// length.
		md[i] = (MessageDestination)messageDestination[i].clone();
	    }
	    ad.setMessageDestination(md);
	}
	if (excludeList != null) {
	    int n = excludeList.length;
	    String[] el = new String[n];
	    for (int i = 0; i < n; i++) {
		// Strings are immutable, so copying references still gives an independent array.
		el[i] = excludeList[i];
	    }
	    ad.setExcludeList(el);
	}
        return ad;
    }


}
