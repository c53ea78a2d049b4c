/*
 * Associates a role name and a uniqueRole string with the users and groups granted that role.
 * hasUser checks direct users first, then group membership through the Manager's principals.
 * getContentString and the static toString build sorted text forms. equals ignores the order of
 * users and groups, and clone copies every string into a new instance through the setters.
 */
package zenvizo.server.deploy.runtime;

import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;

import zenvizo.server.Manager;
import zenvizo.server.deploy.SecurityRole;

public class RoleMap
	extends SecurityRole
{
	static final long serialVersionUID  = 6461653600274225743L;
	String roleName;
	String uniqueRole;
	String []   user;
	String []   group;

   public transient String contentString;

	public void setRoleName( String name )
	{
		// A null name leaves the current value unchanged
		try {
			// The copy means the field never shares the caller's String instance.
			roleName = new String( name );
		} catch( NullPointerException nx ) {
		}
	}


	public String getRoleName()
	{
		return roleName;
	}


	public void setUniqueRole( String d )
	{
		// A null value leaves the current value unchanged
		try {
			uniqueRole = new String( d );
		} catch( NullPointerException nx ) {
		}
	}


	public String getUniqueRole()
	{
		return uniqueRole;
	}


	public void setUser( String[] users )
	{
		user = users;
	}


	public String[] getUser()
	{
		return user;
	}


	public void setGroup( String[] groups )
	{
		group = groups;
	}


	public String[] getGroup()
	{
		return group;
	}


   /**
    * Direct users are checked before groups. A group name unknown to the principals gives null and
    * is skipped, so it never grants membership.
    */
   public boolean hasUser( String name ) {
      if( user != null ) {
         for( int i = 0; i < user.length; i++ ) {
            if( user[i].equals(name) ) {
               return true;
            }
         }
      }
      if( group != null ) {
         Principals ps = Manager.getInstance().getPrincipals();
         for( int i = 0; i < group.length; i++ ) {
            Group grp = ps.getGroup(group[i]);
            if( grp != null && grp.hasMember(name) ) {
               return true;
            }
         }
      }
      return false;
   }


   /**
    * Users and groups go into one TreeMap ordered by StringCompare, so a name listed as both user
    * and group appears once. Names are joined with ':'. For example, users [x, y] and groups [y]
    * give two names separated by one colon; with no users and no groups the result is empty.
    */
   public String getContentString() {
      StringBuffer sb = new StringBuffer();
      TreeMap prop = new TreeMap(new StringCompare());
      if( user != null ) {
         for( int i = 0; i < user.length; i++ ) {
            prop.put(user[i], "");
         }
      }
      if( group != null ) {
         for( int i = 0; i < group.length; i++ ) {
            prop.put(group[i], "");
         }
      }
      int i = 0;
      for( Iterator it = prop.keySet().iterator(); it.hasNext(); i++ ) {
         if( i != 0 ) {
            sb.append(':');
         }
         sb.append((String)it.next());
      }
      return sb.toString();
   }


   /**
    * Emits "name=content," for each role in StringCompare order of role names, so the text always
    * ends with a comma. If two roles share a name, the later one's content wins. An empty array
    * gives an empty string.
    */
   public static String toString( RoleMap[] rm ) {
      StringBuffer sb = new StringBuffer();

      TreeMap prop = new TreeMap(new StringCompare());
      for( int i = 0; i < rm.length; i++ ) {
         prop.put(rm[i].getRoleName(), rm[i].getContentString());
      }
      for( Iterator it = prop.keySet().iterator(); it.hasNext(); ) {
         String name = (String)it.next();
         sb.append(name);
         sb.append('=');
         sb.append((String)prop.get(name));
         sb.append(',');
      }
      return sb.toString();
   }


	/**
	 * Null arrays print as nothing after their labels.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer( "roleName=" );
		sb.append( roleName );
		sb.append( " " );
		sb.append( "uniqueRole=" ).append( uniqueRole ).append( " " );
		sb.append( "users=" );
		for( int i = 0; user != null && i < user.length; i++ ) {
			if( i != 0 ) {
				sb.append( "," );
			}
			sb.append( user[i] );
		}
		sb.append( " " );
		sb.append( "group=" );
		for( int i = 0; group != null && i < group.length; i++ ) {
			if( i != 0 ) {
				sb.append( "," );
			}
			sb.append( group[i] );
		}
		return sb.toString();
	}


	/**
	 * User and group arrays are compared without regard to order. Lengths must match, and each
	 * entry of either array must occur somewhere in the other.
	 */
	public boolean equals( Object o )
	{
		if( o == null || !(o instanceof RoleMap) ) {
			return false;
		}
		RoleMap rm = (RoleMap)o;
		// Role names must both be null or be equal.
		if( roleName == null && rm.getRoleName() != null ) {
			return false;
		}
		if( roleName != null && rm.getRoleName() == null ) {
			return false;
		}
		if( roleName != null && !roleName.equals( rm.getRoleName() ) ) {
			return false;
		}
		if( uniqueRole == null && rm.getUniqueRole() != null ) {
			return false;
		}
		if( uniqueRole != null && rm.getUniqueRole() == null ) {
			return false;
		}
		if( uniqueRole != null && rm.getUniqueRole() != null ) {
			if( !uniqueRole.equals( rm.getUniqueRole() ) ) {
				return false;
			}
		}
		if( user == null && rm.getUser() != null ) {
			return false;
		}
		if( user != null && rm.getUser() == null ) {
			return false;
		}
		if( user != null && rm.getUser() != null ) {
			if( user.length != rm.getUser().length ) {
				return false;
			}
			// This loop checks that each of this instance's users occurs in the other; the
			// containsAll below checks the reverse. Counts of repeats are not compared, so [a, a,
			// b] and [a, b, b] are equal.
			for( int i = 0; i < user.length; i++ ) {
				boolean found = false;
				for( int j = 0; j < rm.getUser().length; j++ ) {
					if( user[i].equals( rm.getUser()[j] ) ) {
						found = true;
						break;
					}
				}
				if( !found ) {
					return false;
				}
			}
			if( !Arrays.asList( user ).containsAll( Arrays.asList( rm.getUser() ) ) ) {
				return false;
			}
		}
		if( group == null && rm.getGroup() != null ) {
			return false;
		}
		if( group != null && rm.getGroup() == null ) {
			return false;
		}
		if( group != null && rm.getGroup() != null ) {
			if( group.length != rm.getGroup().length ) {
				return false;
			}
			// Group check, with the same two-way containment as for users.
			for( int i = 0; i < group.length; i++ ) {
				boolean found = false;
				for( int j = 0; j < rm.getGroup().length; j++ ) {
					if( group[i].equals( rm.getGroup()[j] ) ) {
						found = true;
						break;
					}
				}
				if( !found ) {
					return false;
				}
			}
			if( !Arrays.asList( group ).containsAll( Arrays.asList( rm.getGroup() ) ) ) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Builds a new RoleMap rather than calling super.clone. A null roleName or uniqueRole is
	 * skipped by the setters, so it stays null in the copy.
	 */
	public Object clone()
	{
		RoleMap rm = new RoleMap();
		rm.setRoleName( getRoleName() );
		rm.setUniqueRole( getUniqueRole() );
		if( getUser() != null ) {
			String [] usr = new String[getUser().length];
			for( int i = 0; i < getUser().length; i++ ) {
				// Null entries stay null in the copy
				try {
					usr[i] = new String( getUser()[i] );
				} catch( Exception ex ) {
				}
			}
			rm.setUser( usr );
		}
		if( getGroup() != null ) {
			String [] grp = new String[getGroup().length];
			for( int i = 0; i < getGroup().length; i++ ) {
				// Null entries stay null in the copy
				try {
					grp[i] = new String( getGroup()[i] );
				} catch( Exception ex ) {
				}
			}
			rm.setGroup( grp );
		}
		return rm;
	}
}
