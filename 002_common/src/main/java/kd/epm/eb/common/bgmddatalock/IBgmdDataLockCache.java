package kd.epm.eb.common.bgmddatalock;

import java.util.Map;

/**
 * 数据锁定缓存：判断单元格是否被锁定
 */
public interface IBgmdDataLockCache {

    /** 没有任何锁定 */
    boolean isEmpty();

    /** 维度编码 -> 成员编码 的单元格是否锁定 */
    boolean isDataLock(Map<String, String> memberMap);

    /**
     * 按固定顺序的成员判断：预算期间、版本、数据类型、审计线索、组织
     */
    boolean isDataLock(String[] members);
}
