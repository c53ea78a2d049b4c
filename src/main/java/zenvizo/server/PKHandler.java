/*
 * Value object for an entity's remote handle: primary key, name and object-handler string.
 * Equality and hash use only key and name.
 */
package zenvizo.server;

public class PKHandler {
	Object primaryKey;
	String name;
	String objectHandler;

	public void setPrimaryKey(Object pk) {
		primaryKey = pk;
	}
	public Object getPrimaryKey() {
		return primaryKey;
	}
	
	public void setName(String n) {
		if(n != null) name = new String(n);
		else name = null;
	}
	public String getName() {
		return name;
	}
	
	public void setObjectHandler(String n) {
		if(n != null) objectHandler = new String(n);
		else objectHandler = null;
	}
	public String getObjectHandler() {
		return objectHandler;
	}
	
	/**
	 * The handler string is not compared, so handles with equal key and name match even when their
	 * handler ids differ.
	 */
	public boolean equals(Object o) {
		if(o == null) return false;
		if((o instanceof PKHandler)) {
			PKHandler hand = (PKHandler) o;
			Object pk = hand.getPrimaryKey();
			if(primaryKey == null? pk != null: !primaryKey.equals(pk)) return false;

			String nm = hand.getName();
			return name == null? nm == null: name.equals(nm);
		}
		return false;
	}

	public int hashCode() {
		int h = primaryKey == null? 0: primaryKey.hashCode();
		// Matches equals. For example, Integer key 5 and name "A" give 31*5 + 65 = 220.
		return 31 * h + (name == null? 0: name.hashCode());
	}

}
