/*
 * The constants have lowercase names, so name() yields union or intersection.
 */
package kd.epm.eb.common.pojo;

/**
 * 多个自定义属性条件之间的关系：并集、交集
 */
public enum CustomAttributeRelationTypeEnum {
    union,
    intersection
}
