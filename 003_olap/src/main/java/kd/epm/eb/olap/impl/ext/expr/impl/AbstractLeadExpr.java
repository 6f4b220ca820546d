/*
 * Base for report expressions that read a cell's value at a shifted budget period. Callers fill
 * the period mapping through getLeads and set the params, data rows, common members and model
 * cache. calc then finds the period position through dimIndexMap, maps the current period through
 * leads and looks up the rewritten key in the supplied cell map. Subclasses state which extra
 * members must be queried by implementing getMetas, and can shift a key directly with leadPeriod.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 带期间偏移的报表表达式的基类：参数为数据行key，getMetas 给出需要额外取数的期间，
 * calc 默认取当前单元格在偏移期间上的值
 */
public abstract class AbstractLeadExpr {

    /** 需要额外查询的成员 key:维度编码 */
    protected Map<String, Set<String>> metas = null;

    /** key:期间成员编码 value:偏移后的期间成员编码（不存在时为 null） */
    private final Map<String, String> leads = new HashMap<>(8);

    private List<String> params = new ArrayList<>(2);

    private Map<String, IDataRow> dataRowMap = new HashMap<>(8);

    private Map<String, String> commMemberMap;

    private IModelCacheHelper modelCacheHelper;

    public Map<String, String> getLeads() {
        return leads;
    }

    public abstract Map<String, Set<String>> getMetas();

    public List<String> getParams() {
        return params;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    public Map<String, IDataRow> getDataRowMap() {
        return dataRowMap;
    }

    public void setDataRowMap(Map<String, IDataRow> dataRowMap) {
        this.dataRowMap = dataRowMap;
    }

    /** 报表的公共维度成员 key:维度编码 */
    public Map<String, String> getCommMemberMap() {
        return commMemberMap;
    }

    public void setCommMemberMap(Map<String, String> commMemberMap) {
        this.commMemberMap = commMemberMap;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    /**
     * 当前单元格在偏移期间（getLeads）上的值
     *
     * @param dimIndexMap key:维度编码 value:在 MembersKey 中的位置
     */
    public BigDecimal calc(MembersKey currKey, Map<MembersKey, IKDCell> membersKeys, Map<String, Integer> dimIndexMap) {
        // Missing inputs give null rather than zero, so callers cannot tell "no data" from "no
        // context".
        if (currKey == null || membersKeys == null || dimIndexMap == null) {
            return null;
        }
        // Without a budget period dimension in the key layout there is nothing to shift.
        Integer index = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (index == null) {
            return null;
        }
        // A period with no entry, or one mapped to null, yields null; e.g. with leads {P2→P1}, a
        // key whose period is P2 is looked up with P1, while a key at P3 returns null.
        String leadNumber = leads.get(currKey.get(index));
        if (leadNumber == null) {
            return null;
        }
        // The lookup uses a new key with only the period position replaced; a missing cell, or a
        // cell whose value is null, gives null.
        IKDCell cell = membersKeys.get(replace(currKey, index, leadNumber));
        return cell == null || cell.getValue() == null ? null : cell.getValue().getDecimal();
    }

    /** 单元格的期间按偏移设置移动后的单元格key */
    protected MembersKey leadPeriod(MembersKey key, PeriodLeadUtils.PeriodLead lead, Map<String, Integer> dimIndexMap) {
        Integer index = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        // With no period dimension or no lead setting, the key comes back unchanged.
        if (index == null || lead == null) {
            return key;
        }
        String shifted = PeriodLeadUtils.get(key.get(index), lead);
        // When the period utility gives no shifted member the original key is returned, so the
        // cell is read at its own period.
        return shifted == null ? key : replace(key, index, shifted);
    }

    private static MembersKey replace(MembersKey key, int index, String member) {
        // The array is cloned so the source MembersKey's array is never modified.
        String[] keys = key.getKeys().clone();
        keys[index] = member;
        return new MembersKey(keys);
    }
}
