/*
 * Contract for asking whether budget data is locked, either by a case lookup followed by a pair
 * check, or in one call from a member map.
 */
package kd.epm.eb.common.bgmddatalock.v2;

import java.util.Map;

/**
 * 数据锁定检查器
 */
public interface IDataLockChecker {

    boolean isEmpty();

    /** 版本+数据类型+审计线索 下的锁定明细，没有时返回null */
    DetailCase getCase(String version, String dataType, String auditTrail);

    /** 组织+期间 在锁定明细中是否锁定 */
    boolean checkLock(DetailCase detailCase, String entity, String period);

    /** 维度编码 -> 成员编码 的单元格是否锁定 */
    boolean isDataLock(Map<String, String> memberMap);
}
