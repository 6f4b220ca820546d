/*
 * Enumerates the two metric layouts of source data with their stored codes "1" and "2", and looks
 * a layout up by its code.
 */
package kd.epm.eb.business.dataintegration.entity;

/**
 * 源数据的度量类型：单度量（一个值字段）或多度量（多个值字段分别映射到度量成员）
 */
public enum DataIntegrationMetricType {

    SINGLE("1"),

    MULTIPLE("2");

    private final String code;

    DataIntegrationMetricType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Unknown or null codes return null.
     */
    public static DataIntegrationMetricType getByCode(String code) {
        for (DataIntegrationMetricType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
