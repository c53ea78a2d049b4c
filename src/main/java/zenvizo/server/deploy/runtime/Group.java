/*
 * A principal holding a list of member names, with its name defaulting to users. Equality compares
 * names and compares member lists without regard to order.
 */
package zenvizo.server.deploy.runtime;

public class Group extends ZenvizoPrincipal {

    static final long serialVersionUID = -2796127197227702696L;

    String member[];

    public Group() {
        name = "users";
    }

    public void setMember(String val[]) { this.member = val; }
    public String[] getMember() { return member; }
    /**
     * Returns false when there are no members; a null entry in the array throws
     * NullPointerException because equals is called on each entry.
     */
    public boolean hasMember(String val) {
       if (member == null) return false;
       for (int i=0; i<member.length; i++) {
           if (member[i].equals(val)) return true; 
       }
       return false;
    }


    /**
     * The member array is shared with the clone rather than copied, so changing an element through
     * either object affects both.
     */
    public Object clone() {
        Group grp = new Group();
        grp.setDescription(getDescription());
        grp.setName(getName());
        grp.setMember(getMember());
        return grp;
    }

    /**
     * Arrays must have equal length and every element must appear in the other, so [a,b] equals
     * [b,a]. Two groups with null names reach name.equals and throw NullPointerException.
     */
    public boolean equals(Object o) {
        if (o == null || ! (o instanceof Group)) return false;
        Group g = (Group)o;
        if (name == null && g.getName() != null) return false;
        if (name != null && g.getName() == null) return false;
        if (! name.equals(g.getName())) return false;
        if (member == null && g.getMember() != null) return false;
        if (member != null && g.getMember() == null) return false;
        if (member != null && g.getMember() != null) {
           if (member.length != g.getMember().length) return false;
           for (int i=0; i<member.length; i++) {
               if (! g.hasMember(member[i])) return false;
           }
           String other[] = g.getMember();
           for (int i=0; i<other.length; i++) {
               if (! hasMember(other[i])) return false;
           }
        }
        return true;
    }

}
