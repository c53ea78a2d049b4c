/*
 * Maps one entity field to a database column: the field name, SQL column name, SQL type and
 * length, plus a reflected Field attached at runtime. The three string setters turn the
 * NullPointerException from new String(null) into IllegalArgumentException, while the length and
 * Field are stored unchecked.
 */
package zenvizo.server.deploy.runtime;

import java.lang.reflect.Field;

public class FieldMap {

    String fieldName;
    String sqlName;
    String sqlType;
    /**
     * Stays 0 when no length is given.
     */
    int sqlLength = 0;
    transient Field field = null;

    public FieldMap() {}

    public void setFieldName(String val) {
        try {
            fieldName = new String(val);
        } catch (NullPointerException exc) {
	    throw new IllegalArgumentException("fieldName is mandatory !");
	}
    }
    public String getFieldName() { return fieldName; }

    public void setSqlName(String val) {
        try {
            sqlName = new String(val);
        } catch (NullPointerException exc) {
	    throw new IllegalArgumentException("sqlName is mandatory !");
	}
    }
    public String getSqlName() { return sqlName; }

    public void setSqlType(String val) {
        try {
            sqlType = new String(val);
        } catch (NullPointerException exc) {
	    throw new IllegalArgumentException("sqlType is mandatory !");
	}
    }
    public String getSqlType() { return sqlType; }

    public void setSqlLength(int val) {
        sqlLength = val;
    }
    public int getSqlLength() { return sqlLength; }

    public void setField(Field f) { field = f; }
    public Field getField() { return field; }

}
