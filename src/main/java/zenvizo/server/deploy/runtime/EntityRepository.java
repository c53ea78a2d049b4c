/*
 * Describes how an entity maps to a table: the data source name, table name, an existence flag and
 * per-field mappings. setFieldMap also indexes each mapping by field name in search, and
 * setFieldMapField later attaches a reflected Field to the matching entry, so setFieldMap must run
 * first.
 */
package zenvizo.server.deploy.runtime;

import java.lang.reflect.Field;
import java.util.HashMap;

public class EntityRepository {

    String jdbcDataSource;
    boolean exists = false;
    String tableName;
    FieldMap fieldMap[];
    transient HashMap search = new HashMap();

    public EntityRepository() {}

    public void setJdbcDataSource(String val) {
        // new String(null) throws NullPointerException, which is rethrown as
        // IllegalArgumentException so a null value is refused.
        try {
            jdbcDataSource = new String(val);
        } catch (NullPointerException exc) {
	    throw new IllegalArgumentException("jdbcDataSource is mandatory !");
	}
    }
    public String getJdbcDataSource() { return jdbcDataSource; }

    public void setTableName(String val) {
        try {
	    tableName = new String(val);
        } catch (NullPointerException exc) {
	    throw new IllegalArgumentException("tableName is mandatory !");
	}
    }
    public String getTableName() { return tableName; }

    public void setExists(boolean val) { exists = val; }
    public boolean isExists() { return exists; }

    public void setFieldMap(FieldMap val[]) {
        fieldMap = val;
	// search is never cleared, so entries from an earlier call remain, and a later mapping with
	// the same field name replaces an earlier one.
	for (int i=0; i<fieldMap.length; i++) {
	    search.put(fieldMap[i].getFieldName(), fieldMap[i]);
        }
    }
    public FieldMap[] getFieldMap() { return fieldMap; }

    public void setFieldMapField(String name, Field f) {
        for (int i=0; i<fieldMap.length; i++) {
	    if (name.equals(fieldMap[i].getFieldName())) {
	        fieldMap[i].setField(f);
		break;
            }
        }
    }

    public HashMap getSearch() { return search; }

}
