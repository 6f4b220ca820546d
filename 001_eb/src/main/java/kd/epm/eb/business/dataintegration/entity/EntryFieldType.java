/*
 * Marks an entry field as a source, target or assist field.
 */
package kd.epm.eb.business.dataintegration.entity;

public enum EntryFieldType {

    /**
     * 来源字段
     */
    SOURCE,

    /**
     * 目标字段
     */
    TARGET,

    /**
     * 辅助字段
     */
    ASSIST

}
