/*
 * Static helpers for report function variables. One finds the dimension numbers used as function
 * members in a business model. Another walks a function's step data, of any nesting, to gather
 * referenced dimension groups and judge conditions, and appends a member-quote record for each. A
 * third joins a show layout's column titles into display text. The methods share no state;
 * selQuoteInfo both returns the gathered info and appends to the caller's list.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FieldLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 分析报告函数变量的辅助方法
 */
public class AnalyseRptFuncUtil {

    private AnalyseRptFuncUtil() {
    }

    /**
     * 业务模型下数值型指标中作为函数维度（成员类型为函数）的维度编码
     */
    public static Set<String> getDimNumsOnFuncDimGroup(Long bizModelId) {
        // Only numeric dimension groups of this business model, restricted to entries whose member
        // type is function.
        QFilter filter = new QFilter("bizmodel", "=", bizModelId);
        filter.and("dimgrouptype", "=", DimGroupTypeEnum.NUMBER.getIndex());
        filter.and("memberentry.dimmembertype", "=", DimMemberTypeEnum.FUNCTION.getIndex());
        Set<String> dimNumbers = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(VariableTypeEnum.Combination.getMetadata(),
                "memberentry.dimension.number as dimnumber, memberentry.dimmembertype as dimmembertype",
                filter.toArray())) {
            // Each result row is one member entry, so the type is checked again per row and rows
            // with an empty dimension number are dropped.
            if (DimMemberTypeEnum.FUNCTION.getIndex().equals(row.getString("dimmembertype"))
                    && StringUtils.isNotEmpty(row.getString("dimnumber"))) {
                // The set keeps a dimension used by several groups only once.
                dimNumbers.add(row.getString("dimnumber"));
            }
        }
        return dimNumbers;
    }

    /**
     * 收集函数各步骤引用的指标、判断条件，并生成引用记录
     *
     * @param modelId            体系
     * @param stepDataContainer  函数的步骤数据（步骤、步骤集合或以步骤为值的 Map）
     * @param memberQuoteList    引用记录，追加到此列表
     * @param functionId         函数id
     * @return 引用信息
     */
    public static VarQuoteInfo selQuoteInfo(Long modelId, Object stepDataContainer, List<MemberQuoteDao> memberQuoteList,
                                            Long functionId) {
        VarQuoteInfo quoteInfo = new VarQuoteInfo();
        for (FunctionStepData stepData : collectSteps(stepDataContainer)) {
            // Every step writes its references into the same quoteInfo, so references from all
            // steps accumulate.
            stepData.selectQuote(quoteInfo);
        }
        // Null and zero ids are skipped; each remaining dimension group id adds one DIMGROUP quote
        // with source RptFunction and the function id.
        quoteInfo.getRefDimGroupIds().stream().filter(id -> id != null && id != 0L).forEach(id ->
                memberQuoteList.add(new MemberQuoteDao(modelId, 0L, 0L, id, MemberTypeEnum.DIMGROUP,
                        MemberQuoteResourceEnum.RptFunction, functionId)));
        // Same rule for judge conditions, recorded with type JUDGECONDITION.
        quoteInfo.getRefConditionIds().stream().filter(id -> id != null && id != 0L).forEach(id ->
                memberQuoteList.add(new MemberQuoteDao(modelId, 0L, 0L, id, MemberTypeEnum.JUDGECONDITION,
                        MemberQuoteResourceEnum.RptFunction, functionId)));
        return quoteInfo;
    }

    /**
     * Flattens recursively. A step adds itself, a Map adds its values and a Collection adds each
     * element, at any depth; anything else, null included, adds nothing. Example: {a: s1, b: [s2,
     * s3]} yields [s1, s2, s3].
     */
    private static List<FunctionStepData> collectSteps(Object container) {
        List<FunctionStepData> steps = new ArrayList<>(8);
        if (container instanceof FunctionStepData) {
            steps.add((FunctionStepData) container);
        } else if (container instanceof Map) {
            steps.addAll(collectSteps(((Map<?, ?>) container).values()));
        } else if (container instanceof Collection) {
            for (Object item : (Collection<?>) container) {
                steps.addAll(collectSteps(item));
            }
        }
        return steps;
    }

    /**
     * 显示字段：按位置排列的列标题，以逗号连接；没有标题的维度列用维度名称
     */
    public static String buildShowField(ShowLayout showLayout, IModelCacheHelper modelCache) {
        // A missing layout or field list gives an empty string.
        if (showLayout == null || showLayout.getFieldLayoutList() == null) {
            return "";
        }
        // Sorting a copy leaves the layout's own list in its original order.
        List<FieldLayout> layouts = new ArrayList<>(showLayout.getFieldLayoutList());
        layouts.sort(Comparator.comparingInt(FieldLayout::getLocation));
        List<String> titles = new ArrayList<>(layouts.size());
        for (FieldLayout layout : layouts) {
            String title = layout.getTitle();
            if (StringUtils.isEmpty(title)) {
                String fieldType = layout.getFieldType();
                String showField = layout.getShowField();
                // Columns that are neither dimension groups nor conditions treat showField as a
                // dimension number. If the cache has no such dimension, the number itself becomes
                // the title; with no cache, showField is used as is.
                if (!FieldTypeEnum.DIMGROUP.getValue().equals(fieldType)
                        && !FieldTypeEnum.CONDITION.getValue().equals(fieldType) && showField != null
                        && modelCache != null) {
                    Dimension dimension = modelCache.getDimension(showField);
                    title = dimension == null ? showField : dimension.getName();
                } else {
                    title = showField;
                }
            }
            // Columns still without a title are left out, and null pre or back text counts as
            // empty. Example: "(" + "Year" + ")" and "Entity" join to "(Year),Entity".
            if (StringUtils.isNotEmpty(title)) {
                titles.add(StringUtils.defaultString(layout.getPreText()) + title
                        + StringUtils.defaultString(layout.getBackText()));
            }
        }
        return String.join(",", titles);
    }
}
