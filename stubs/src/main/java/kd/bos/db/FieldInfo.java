/* Stand-in for the Kingdee Cosmic platform: one column of a table as DB.getFieldInfo describes it (name in lower case,
   SQL data type name). */
package kd.bos.db;

public class FieldInfo {

    private final String fieldName;
    private final String dataType;

    public FieldInfo(String fieldName, String dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return fieldName + " " + dataType;
    }
}
