/*
 * Three values that a rule's cell scope can take; the enum holds no logic of its own.
 */
package kd.epm.eb.olap.service;

/**
 * 规则作用的单元格：全部、只作用于末级、只作用于非末级
 */
public enum LeafFeature {
    ALL,
    LEAF,
    NOTLEAF
}
