package kd.epm.eb.common.centralapproval;

/**
 * Kind of a dynamic column in the adjustment records of an approval: a dimension member column, or the value
 * before adjusting, the adjustment, or the value after adjusting.
 */
public enum AppRecordColType {
    DIMENSION,
    PRE_ADJUST,
    ADJUST,
    AFTER_ADJUST
}
