/*
 * Turns a dimension's range conditions into a set of member numbers. A plain member condition is
 * expanded through the model cache from a member number and a numeric range code. A property
 * condition is resolved through the property cache to the members that carry that property value.
 * The two lists are then joined by union or intersection, optionally cut down to leaf members, and
 * reduced to distinct numbers. The richer entry point also resolves template variables to concrete
 * members and subtracts the members of conditions flagged as removed.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.common.var.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class AnalyzeRangeUtils {

    public static Set<String> analyzeMemberConditionToMember2(String dimNumber, List<MemberCondition> memberList,
                                                             String examinePropRelation, IModelCacheHelper modelCache,
                                                             MemberPropCache memberPropCache,
                                                             Map<String, Map<String, Set<String>>> varValues,
                                                             boolean onlyLeaf) {
        // The view id comes from the first condition before removed rows are filtered out. An
        // empty list or an empty view string keeps 0, and a non-numeric string makes parseLong
        // throw.
        Long viewId = 0L;
        if (!memberList.isEmpty()) {
            String viewStr = memberList.get(0).getViewId();
            if (StringUtils.isNotEmpty(viewStr)) {
                viewId = Long.parseLong(viewStr);
            }
        }
        //去除用户编辑删除的行数据
        memberList = memberList.stream().filter(e -> !(Boolean.TRUE.equals(e.getRemoveBoolean()))).collect(Collectors.toList());
        //拆分非属性数据和属性数据,1 范围成员数据，2 范围属性值数据
        List<MemberCondition> realMemberList = memberList.stream()
                .filter(e -> !e.isProp()).collect(Collectors.toList());
        List<MemberCondition> propValueList = memberList.stream().filter(MemberCondition::isProp)
                .collect(Collectors.toList());
        // 所有适用的成员集合
        List<Member> members = new LinkedList<>();
        // 1 处理非属性必录,且能直接获取的数据。
        for (MemberCondition memberCondition : realMemberList) {
            // The range string must be a numeric code, or Integer.parseInt throws
            // NumberFormatException. Members from successive conditions are appended as they come,
            // so overlaps stay duplicated until the final set.
            List<Member> currentRangeMembers = modelCache
                    .getMember(dimNumber, viewId,
                            memberCondition.getNumber(), Integer.parseInt(memberCondition.getRange()));
            members.addAll(currentRangeMembers);
        }
        //获取属性的有效成员编码
        List<Member> propMembers = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(propValueList)) {
            for (MemberCondition prop : propValueList) {
                // The property value is looked up by the dimension number and the property's long
                // number joined with "!", the same key form that getMemberList uses.
                CustomPropertyValue customPropertyValue = MemberPropCache
                        .getCustomPropertyValue(memberPropCache,
                                String.join("!", dimNumber, prop.getLongnumber()));
                List<Member> propMemberList =
                        MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewId, customPropertyValue);
                propMembers.addAll(propMemberList);
            }
        }
        // 同时存在成员和属性时，按组合规则处理
        if (!realMemberList.isEmpty() && !propValueList.isEmpty()) {
            if ("intersection".equals(examinePropRelation)) {
                // 交集：只保留属性成员中也存在的成员
                Set<String> propSet = propMembers.stream().map(e -> e.getNumber()).collect(Collectors.toSet());
                members = members.stream().filter(e -> propSet.contains(e.getNumber()))
                        .collect(Collectors.toList());
            } else {
                // 并集：添加到一起
                members.addAll(propMembers);
            }
        } else {
            members.addAll(propMembers);
        }
        // 处理明细数据；把所有的末级数据给过滤出来
        if (onlyLeaf) {
            // Leaf filtering runs after the combination, so a non-leaf that survived the
            // intersection is still dropped here.
            members = members.stream().filter(Member::isLeaf).collect(Collectors.toList());
        }
        // Collecting to a set removes the duplicates left by overlapping ranges or by the union.
        return members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
    }


    /**
     * 解析
     *
     * @param dimensionNumberString            维度编码
     * @param viewIdLong                       视图id
     * @param memberConditionList              规则列表
     * @param modelCacheHelper                 模型缓存
     * @param memberPropCache                  属性缓存辅助类
     * @param varValues                        变量取值
     * @param varList                          模板变量配置
     * @param onlyLeaf                         true:只保留所有末级
     *                                         false: 保留所有成员
     * @param customAttributeRelationTypeEnum  成员与属性的组合规则
     * @return 成员编码集合
     */
    public static Set<String> analyzeMemberConditionToMember(String dimensionNumberString, Long viewIdLong,
                                                             List<kd.epm.eb.common.f7.MemberCondition> memberConditionList,
                                                             IModelCacheHelper modelCacheHelper,
                                                             MemberPropCache memberPropCache, Map<String, Map<String, Set<String>>> varValues,
                                                             DynamicObjectCollection varList,
                                                             boolean onlyLeaf,
                                                             CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum) {

        // 从配置的项中过滤不是移除的部分
        Pair<List<kd.epm.eb.common.f7.MemberCondition>, List<kd.epm.eb.common.f7.MemberCondition>> matchedAndNotMatchedListPair =
                LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item -> !(Boolean.TRUE.equals(item.getRemoveBoolean())));

        // 获取配置的有效成员
        Set<String> memberNumberStringSet = LambdaUtils.get(() -> {
            // 获取有效实体
            List<Member> memberList = getMemberList(customAttributeRelationTypeEnum, matchedAndNotMatchedListPair.getLeft(), modelCacheHelper, memberPropCache, dimensionNumberString, viewIdLong, varValues, varList);

            // Leaf filtering applies only to the kept members. The removal set below is built from
            // every member its conditions reach, so a removal strips each covered number, leaf or
            // not.
            if (onlyLeaf) {
                // 保留所有末级
                return memberList.stream().filter(Member::isLeaf).map(item -> item.getNumber()).collect(Collectors.toSet());
            }

            return memberList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
        });

        // 需要移除的成员
        Set<String> removeMemberNumberStringSet = LambdaUtils.get(() -> {

            // The right side of the pair holds the conditions that failed the not-removed
            // predicate, that is those flagged as removed. They are resolved with the same
            // relation rule, view and variables as the kept ones.
            List<kd.epm.eb.common.f7.MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();

            if (CollectionUtils.isEmpty(removeMemberConditionList)) {
                // null stands for nothing to remove, and the emptiness check below treats it the
                // same as an empty resolution.
                return null;
            }
            List<Member> removeMemberList = getMemberList(customAttributeRelationTypeEnum, removeMemberConditionList, modelCacheHelper, memberPropCache, dimensionNumberString, viewIdLong, varValues, varList);

            if (CollectionUtils.isEmpty(removeMemberList)) {
                return null;
            }

            return removeMemberList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
        });


        if (CollectionUtils.isEmpty(removeMemberNumberStringSet)) {
            return memberNumberStringSet;
        }

        // Example: kept {A, B, C} and removed {B} give {A, C}; removed numbers that were never
        // kept have no effect.
        return memberNumberStringSet.stream().filter(item -> {
            return !removeMemberNumberStringSet.contains(item);
        }).collect(Collectors.toSet());
    }

    /**
     * 获取成员实体列表
     *
     * @param customAttributeRelationTypeEnum 解析规则
     * @param memberConditionList             成员条件列表
     * @param modelCacheHelper                模型缓存
     * @param memberPropCache                 属性缓存辅助类
     * @param dimensionNumberString           维度
     * @param viewIdLong                      视图id
     * @param varValues                       变量数值
     * @param varList                         配置的变量
     * @return 成员列表
     */
    public static List<Member> getMemberList(CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum, List<kd.epm.eb.common.f7.MemberCondition> memberConditionList, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String dimensionNumberString, Long viewIdLong, Map<String, Map<String, Set<String>>> varValues, DynamicObjectCollection varList) {
        // 普通成员数据
        List<kd.epm.eb.common.f7.MemberCondition> normalMemberConditionList = memberConditionList.stream().filter(e -> !e.isProp())
                .collect(Collectors.toList());

        // 属性成员数据
        List<kd.epm.eb.common.f7.MemberCondition> propMemberConditionList = memberConditionList.stream().filter(kd.epm.eb.common.f7.MemberCondition::isProp)
                .collect(Collectors.toList());

        // 成员列表
        List<Member> memberList = Lists.newLinkedList();
        // Each plain condition contributes the members its range reaches from the condition's
        // number; the range string must parse as an integer.
        for (kd.epm.eb.common.f7.MemberCondition memberCondition : normalMemberConditionList) {
            // 是否为变量的维度
            if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimensionNumberString)) {
                // 报错提示
                String messageString = String.format(ResManager.loadKDString("规则上设置的%1$s维度变量%2$s没有设置值，请在规则列表-变量赋值中设置。",
                                "RuleService_1", "epm-eb-olap",
                                new Object[0]),
                        dimensionNumberString, memberCondition.getNumber());

                // 获取实际成员
                Set<String> memberNumberStringSet = ReportVarUtil.getRealDimByVar(
                        modelCacheHelper.getModelobj().getId(),
                        memberCondition.getNumber(), dimensionNumberString,
                        varValues, messageString, varList);

                // 获取所有成员
                for (String memberNumberString : memberNumberStringSet) {
                    // Example: a variable resolving to two member numbers adds the range result of
                    // each number, one after the other, with no deduplication.
                    memberList.addAll(
                            modelCacheHelper.getMemberIncludeCosmic(dimensionNumberString, viewIdLong,
                                    memberNumberString,
                                    Integer.parseInt(memberCondition.getRange())));
                }
            } else {
                memberList.addAll(
                        modelCacheHelper.getMemberIncludeCosmic(dimensionNumberString, viewIdLong, memberCondition.getNumber(),
                                Integer.parseInt(memberCondition.getRange())));
            }
        }

        // 属性成员数据
        List<Member> propMemberList = Lists.newArrayList();

        // 循环属性条件
        if (CollectionUtils.isNotEmpty(propMemberConditionList)) {
            // Each property condition is looked up by dimension number and long number joined with
            // "!" in the property cache instance, then expanded to the members holding that value.
            // Results from several conditions are appended without deduplication.
            for (kd.epm.eb.common.f7.MemberCondition propMemberCondition : propMemberConditionList) {
                // 属性值
                CustomPropertyValue customPropertyValue = memberPropCache
                        .getPropertyValue(String.join("!", dimensionNumberString, propMemberCondition.getLongnumber()));
                // 获取属性数据
                propMemberList.addAll(MemberPropCache.getMembersByPropValues(modelCacheHelper, memberPropCache, viewIdLong,
                        customPropertyValue));
            }
        }

        // A null relation is treated as union, so callers that pass no rule get plain and property
        // members concatenated.
        boolean unionBoolean = customAttributeRelationTypeEnum == null || CustomAttributeRelationTypeEnum.union == customAttributeRelationTypeEnum;

        // 获取并集数据
        if (unionBoolean) {
            // 如果不是交集，直接放到一起
            memberList.addAll(propMemberList);
        } else {
            // Under intersection a side with no conditions does not empty the result: the other
            // side's list is returned unchanged. Property-only or member-only ranges therefore
            // behave as they do under union.
            if (normalMemberConditionList.isEmpty()) {
                // 如果普通属性列表为空
                return propMemberList;
            }
            if (propMemberConditionList.isEmpty()) {
                // 如果属性数据为空
                return memberList;
            }

            // 获取属性的所有编码
            Set<String> memberNumberStringSet = propMemberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());

            // 保留属性不为空时存在的成员
            return memberList.stream().filter(item -> {
                // Matching is by member number and keeps the plain members' order and any
                // duplicates among them. Example: plain A, B, B against property B gives B, B.
                return memberNumberStringSet.contains(item.getNumber());
            }).collect(Collectors.toList());
        }

        return memberList;
    }
}
