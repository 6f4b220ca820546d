/*
 * Describes one right-hand expression of a rule: member key, aggregation type, period-shift flag
 * and offset, dataset, the dimensions to skip or referenced by functions, the formula members used
 * for querying, and referenced member maps. getDataType works out the value type of the expression
 * once, from the metric member among the formula members, and caches it. Some list and map getters
 * return read-only views or null, while formulaMemberList and refMemberMap are returned live.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.RealDataType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * 规则右侧的表达式
 */
public class RuleRightItemDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String memberKey;
    private int aggType;
    private boolean periodshift;
    private Long dataSetId;
    private Integer periodOffset;
    private List<String> skipDimList;
    private boolean isLoop;
    private List<String> functionRefDimList;
    // 查询用 member 信息
    private List<FormulaMemberDto> formulaMemberList;
    private Map<String, Set<String>> refMemberMap;
    private Map<String, Set<String>> filterRefMemberMap;
    private String refFunctionKey;
    /**
     * Cache for getDataType. It has no setter, so only the first call of that method fills it, and
     * nothing resets it.
     */
    private RealDataType dataType;

    public RuleRightItemDto() {

    }

    /**
     * Leaves dataSetId, periodOffset, both string lists, filterRefMemberMap and refFunctionKey
     * null, and isLoop false.
     */
    public RuleRightItemDto(String memberKey, int aggType, boolean periodshift, List<FormulaMemberDto> formulaMemberList, Map<String, Set<String>> refMemberMap) {
        this.memberKey = memberKey;
        this.aggType = aggType;
        this.periodshift = periodshift;
        this.formulaMemberList = formulaMemberList;
        this.refMemberMap = refMemberMap;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public int getAggType() {
        return aggType;
    }

    /**
     * 判断规则的右侧的表达式 是否对应指标的值
     * 如果是  根据不同的指标 获取不同的值
     */
    public RealDataType getDataType() {
        // The lookup runs only while dataType is null. Every later call returns the cached value,
        // even if formulaMemberList has changed since.
        if (dataType == null) {
            // Assigned before any lookup, so BigDecimal is both the result and the cached value
            // when the list is empty, when no metric member exists, when the record is missing or
            // when its datatype matches none of the three checks.
            dataType = RealDataType.BigDecimal;
            if(formulaMemberList == null || formulaMemberList.isEmpty()) {
                return dataType;
            }
            // Takes the first member whose dimension number equals the Metric dimension's number.
            // The constant is the receiver of equals, so a member with a null dimension number is
            // skipped rather than throwing.
            Optional<FormulaMemberDto> optional = formulaMemberList.stream().filter(dto -> SysDimensionEnum.Metric.getNumber().equals(dto.getDimNumber())).findFirst();
            if (optional.isPresent()) {
                // 获取指标的类型
                FormulaMemberDto metricMemberDto = optional.get();
                Long metricId = metricMemberDto.getId();
                // Loads the metric's epm_metricmembertree record by id through the platform's
                // cache-backed single load; a null result keeps the BigDecimal default.
                DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache(metricId, "epm_metricmembertree");
                if (doj != null) {
                    String datatype = doj.getString("datatype");
                    // The checks run in the order number, string, date. For example, a metric
                    // whose datatype passes only isString yields RealDataType.String, which then
                    // stays cached for the object's lifetime.
                    if (MetricDataTypeEnum.isNumber(datatype)) {
                        dataType = RealDataType.BigDecimal;
                    } else if (MetricDataTypeEnum.isString(datatype)) {
                        dataType = RealDataType.String;
                    } else if (MetricDataTypeEnum.isDate(datatype)) {
                        dataType = RealDataType.Date;
                    }
                }
            }
        }
        return dataType;
    }

    public Integer getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(Integer periodOffset) {
        this.periodOffset = periodOffset;
    }

    public boolean isPeriodshift() {
        return periodshift;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    /**
     * Returns a read-only view when the list is set and null otherwise. getFunctionRefDimList and
     * getFilterRefMemberMap follow the same rule, so callers must check for null.
     */
    public List<String> getSkipDimList() {
        if (skipDimList != null) {
            return Collections.unmodifiableList(skipDimList);
        }
        return null;
    }

    public void setSkipDimList(List<String> skipDimList) {
        this.skipDimList = skipDimList;
    }

    public boolean isLoop() {
        return isLoop;
    }

    public void setLoop(final boolean loop) {
        isLoop = loop;
    }

    public List<String> getFunctionRefDimList() {
        if (functionRefDimList != null) {
            return Collections.unmodifiableList(functionRefDimList);
        }
        return null;
    }

    public void setFunctionRefDimList(final List<String> functionRefDimList) {
        this.functionRefDimList = functionRefDimList;
    }

    /**
     * Returned live, unlike the views above. Changing it after getDataType has run does not update
     * the cached type.
     */
    public List<FormulaMemberDto> getFormulaMemberList() {
        return formulaMemberList;
    }

    public void setFormulaMemberList(final List<FormulaMemberDto> formulaMemberList) {
        this.formulaMemberList = formulaMemberList;
    }

    public Map<String, Set<String>> getRefMemberMap() {
        return refMemberMap;
    }

    public void setRefMemberMap(final Map<String, Set<String>> refMemberMap) {
        this.refMemberMap = refMemberMap;
    }

    public Map<String, Set<String>> getFilterRefMemberMap() {
        if (filterRefMemberMap != null) {
            return Collections.unmodifiableMap(filterRefMemberMap);
        }
        return null;
    }

    public void setFilterRefMemberMap(final Map<String, Set<String>> filterRefMemberMap) {
        this.filterRefMemberMap = filterRefMemberMap;
    }

    public void setRefFunctionKey(String refFunctionKey) {
        this.refFunctionKey = refFunctionKey;
    }

    public String getRefFunctionKey() {
        return refFunctionKey;
    }
}
