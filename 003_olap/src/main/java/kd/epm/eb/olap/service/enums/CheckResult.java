package kd.epm.eb.olap.service.enums;

/**
 * 规则简化检查结果：决定规则由哪个引擎计算
 */
public enum CheckResult {
    /** 算法引擎（MDX）计算 */
    AlgoCalc,
    /** 计算范围全部数据锁定，不计算 */
    AllDataLock,
    /** 计算范围部分数据锁定，算法引擎计算后恢复锁定单元格 */
    PartDataLock,
    /** 多维数据库（Shrek）公式计算 */
    OlapCalc
}
