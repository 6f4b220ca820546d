/*
 * Holds two fixed lookup maps keyed by EAS budget-data column names. Both are built once in a
 * static block and wrapped as unmodifiable, so callers cannot change them.
 */
package kd.epm.eb.business.easupgrade.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * EAS 预算（MBG）升级、集成用到的常量：EAS 预算数据表的维度字段与 EAS 基础资料表、预算维度的对应关系。
 */
public class EasUpgradeConstants {

    /**
     * EAS 维度字段 -> EAS 中保存该维度成员（fid/fnumber）的数据表
     */
    public static final Map<String, String> EAS_DIM_TABLE_MAP;

    /**
     * EAS 维度字段 -> 预算系统的预置维度
     */
    public static final Map<String, SysDimensionEnum> EAS_EB_DIM_MAP;

    static {
        // Keys are lower-case column names. f2 appears only in the dimension map, so it has no
        // member table here.
        Map<String, String> tableMap = new HashMap<>(16);
        tableMap.put("forgunit", "T_ORG_BASEUNIT");
        tableMap.put("fcurrency", "T_BD_CURRENCY");
        tableMap.put("fversion", "T_MBG_VERSION");
        tableMap.put("fscenario", "T_MBG_SCENARIO");
        tableMap.put("fperiod", "T_MBG_PERIOD");
        tableMap.put("fmeasure", "T_MBG_MEASURE");
        EAS_DIM_TABLE_MAP = Collections.unmodifiableMap(tableMap);

        Map<String, SysDimensionEnum> dimMap = new HashMap<>(16);
        dimMap.put("forgunit", SysDimensionEnum.Entity);
        dimMap.put("f2", SysDimensionEnum.Account);
        dimMap.put("fcurrency", SysDimensionEnum.Currency);
        dimMap.put("fversion", SysDimensionEnum.Version);
        dimMap.put("fscenario", SysDimensionEnum.DataType);
        dimMap.put("fperiod", SysDimensionEnum.BudgetPeriod);
        dimMap.put("fmeasure", SysDimensionEnum.Metric);
        EAS_EB_DIM_MAP = Collections.unmodifiableMap(dimMap);
    }

    /**
     * The private constructor blocks instances, since the class only carries constants.
     */
    private EasUpgradeConstants() {
    }
}
