/*
 * Wraps one examine formula (ExamineDto) together with the scheme's variable values and business
 * model id, and lazily derives what checking it needs. getScopes copies the formula's scope
 * members per dimension, adds the members resolved from its variable conditions and then removes
 * the members matched by its remove conditions. initRefMembers parses the formula once through
 * getExpr and has ExamineUtils fill the referenced members per dataset and the list of examine
 * items. It then records the dimensions of each item's dataset and indexes the items by member
 * key. A static, size-bounded Guava cache shares model cache helpers across all instances.
 */
package kd.epm.eb.business.examinev2.domain;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.examinev2.ExamineUtils;
import kd.epm.eb.business.examinev2.FillEnvironment;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.var.ReportVarUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @Description 校验公式Bo
 */
public class ExamineBo implements Serializable {

    /**
     * 校验公式
     */
    private final ExamineDto examineDto;

    /**
     * 方案环境下，的参数
     * Map<varnumber, Map<varmembernumber, membernumber>>
     */
    private Map<String, Map<String, String>> varValues;

    /**
     * 业务模型ID
     */
    private Long busModelId;

    /**
     * 表达式
     */
    private IExpress expr;

    /**
     * 需要校验成员
     * Map<维度number, Set<成员number>>
     */
    private Map<String, Set<String>> scopes;

    /**
     * 校验成员指标
     * Map<数据集Id，Map<维度number，需要维度成员number>>
     */
    private Map<Long, Map<String, Set<String>>> exprRefMembers;

    /**
     * 校验项信息
     */
    private List<ExamineItem> examineItemList;


    /**
     * Map<memberKey，ExamineItem>
     */
    private Map<String, ExamineItem> examineItemMap;


    /**
     * 本业务规则下，使用到的所有维度number
     */
    private Set<String> usedDimNumbers;


    /**
     * Map<examineItemMemberKey,[areaDimNumber,accountDimNumber,flexDimNumber]>
     */
    private Map<String, Set<String>> memberKeyUsedDimMap;

    /**
     * varValues maps a variable number to its variable-member-to-member numbers; it is used both
     * to resolve variable members in getScopes and to build the fill environment in
     * initRefMembers.
     */
    public ExamineBo(ExamineDto examineDto, long busModelId, Map<String, Map<String, String>> varValues) {
        this.examineDto = examineDto;
        this.busModelId = busModelId;
        this.varValues = varValues;
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    public IExpress getExpr() {
        // The formula string is parsed on first use and the result is reused; the check is not
        // synchronized.
        if(expr == null) {
            expr = ExamineUtils.parse(examineDto.getFormulaStr());
        }
        return expr;
    }

    /**
     * Static, so shared by all instances: it holds at most three model helpers and drops a helper
     * that has not been read for ten minutes, loading it again through ModelCacheContext on the
     * next request.
     */
    private static LoadingCache<Long, IModelCacheHelper> modelMap = CacheBuilder.newBuilder()
            .maximumSize(3)
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .build(new CacheLoader<Long, IModelCacheHelper>() {
                @Override
                public IModelCacheHelper load(Long modelId) {
                    return ModelCacheContext.getOrCreate(modelId);
                }
            });


    /**
     * Returns null if the loader fails with a checked exception; unchecked failures from the
     * loader are rethrown by Guava wrapped in UncheckedExecutionException.
     */
    public static IModelCacheHelper getModelCache(Long modelId) {
        IModelCacheHelper modelCache = null;
        try {
            modelCache = modelMap.get(modelId);
        } catch (ExecutionException e) {
            // ignore
        }
        return modelCache;
    }

    public Map<String, Set<String>> getScopes() {
        // Built once; later changes to the dto's scopes or conditions are not picked up by this
        // instance.
        if(scopes == null) {
            scopes = new HashMap<>(16);
            // Each member set is copied so that the additions and removals below do not modify the
            // dto's own sets.
            examineDto.getScopes().forEach((k,v)-> scopes.put(k,new HashSet<>(v)));

            IModelCacheHelper modelCache = getModelCache(examineDto.getModelId());

            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(examineDto.getModelId());

            // Default view id per dimension for this business model, used when a condition has no
            // view id or one below 1.
            Map<String, Long> viewMap = modelCache.getViewsByBusModel(getBusModelId());

            // 加入变量对应的成员
            if (!MapUtils.isEmpty(examineDto.getVarConditions())) {

                // Every variable condition is resolved through varValues, unlike the remove
                // conditions, which check isVariable first; msg is the localized text handed to
                // the resolver for a variable without a value.
                for (Map.Entry<String, List<MemberCondition>> entry : examineDto.getVarConditions().entrySet()) {
                    String dimNumber = entry.getKey();
                    Set<String> scope = scopes.computeIfAbsent(dimNumber, v -> new HashSet<>(16));
                    for (MemberCondition memberCondition : entry.getValue()) {
                        String msg = ResManager.loadResFormat("勾稽关系[%1]使用到的%2维度变量%3没有设置值，请在方案中设置。", "ReportVarUtil_8", "epm-eb-spread",
                                new Object[]{examineDto.getNumber(), dimNumber, memberCondition.getNumber()});
                        String realMemberNumber = ReportVarUtil.transVarNumToRealNum(examineDto.getModelId(), dimNumber, memberCondition.getNumber(), varValues, msg);

                        Long viewId = viewMap.get(dimNumber);
                        // Example: a view id string of "0" parses to 0, which is below 1, so the
                        // business model's view for the dimension is used instead; a non-numeric
                        // string throws NumberFormatException.
                        if (StringUtils.isNotEmpty(memberCondition.getViewId())) {
                            viewId = Long.parseLong(memberCondition.getViewId());
                            if (viewId < 1) {
                                viewId = viewMap.get(dimNumber);
                            }
                        }

                        // The condition's range string must parse as an integer, which getMember
                        // uses to select members relative to realMemberNumber; only the member
                        // numbers are kept.
                        List<Member> member = modelCache.getMember(dimNumber, viewId, realMemberNumber,
                                Integer.parseInt(memberCondition.getRange()));
                        Set<String> memNumberSet = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                        scope.addAll(memNumberSet);
                    }
                }
            }

            // 去除排除的成员
            if (!MapUtils.isEmpty(examineDto.getRemoveConditions())) {

                // Removals run after the additions, so a member both added by a variable condition
                // and matched here ends up outside the scope.
                for (Map.Entry<String, List<MemberCondition>> entry : examineDto.getRemoveConditions().entrySet()) {
                    String dimNumber = entry.getKey();
                    // A dimension named only in remove conditions gets an empty set here, so
                    // scopes holds an entry for it.
                    Set<String> scope = scopes.computeIfAbsent(dimNumber, v -> new HashSet<>(16));
                    for (MemberCondition memberCondition : entry.getValue()) {
                        Long viewId = viewMap.get(dimNumber);
                        if (StringUtils.isNotEmpty(memberCondition.getViewId())) {
                            viewId = Long.parseLong(memberCondition.getViewId());
                            if (viewId < 1) {
                                viewId = viewMap.get(dimNumber);
                            }
                        }

                        // 处理属性
                        if (memberCondition.isProp()) {
                            // The property value is looked up by the key dimension number plus "!"
                            // plus the condition's long number; for dimension "D" and long number
                            // "P1" the key is "D!P1", and the members in the view carrying that
                            // value are removed.
                            CustomPropertyValue customPropertyValue =
                                    MemberPropCache.getCustomPropertyValue(memberPropCache,
                                            String.join("!", dimNumber, memberCondition.getLongnumber()));

                            List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache,
                                    memberPropCache, viewId, customPropertyValue);
                            Set<String> propSet = propMemberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            scope.removeAll(propSet);
                        } else {
                            String realMemberNumber;
                            if (memberCondition.isVariable()) {
                                String msg = ResManager.loadResFormat("勾稽关系[%1]使用到的%2维度变量%3没有设置值，请在方案中设置。", "ReportVarUtil_8", "epm-eb-spread",
                                        new Object[]{examineDto.getNumber(), dimNumber, memberCondition.getNumber()});
                                realMemberNumber = ReportVarUtil.transVarNumToRealNum(examineDto.getModelId(), dimNumber, memberCondition.getNumber(), varValues, msg);
                            } else {
                                // A non-variable condition uses its member number as it stands.
                                realMemberNumber = memberCondition.getNumber();
                            }

                            List<Member> member = modelCache.getMember(dimNumber, viewId, realMemberNumber,
                                    Integer.parseInt(memberCondition.getRange()));
                            Set<String> memNumberSet = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            scope.removeAll(memNumberSet);
                        }
                    }
                }
            }

        }
        return scopes;
    }

    public Long getBusModelId() {
        return busModelId;
    }


    /**
     * 获取公式引用的成员
     *
     * @return Map<数据集Id，Map<维度number，成员number>>
     */
    public Map<Long, Map<String, Set<String>>> getExprRefMembers() {
        // Each of these five getters calls initRefMembers when its own field is null, and that
        // call rebuilds all five fields at once.
        if (exprRefMembers == null) {
            initRefMembers();
        }
        return exprRefMembers;
    }

    /**
     * 获取Examine项目
     *
     * @return List<ExamineItem>
     */
    public List<ExamineItem> getExamineItemList() {
        if (examineItemList == null) {
            initRefMembers();
        }
        return examineItemList;
    }

    /**
     * 构建examineItem索引
     *
     * @return Map<String, ExamineItem>
     */
    public Map<String, ExamineItem> getExamineItemMap() {
        if (examineItemMap == null) {
            initRefMembers();
        }
        return examineItemMap;
    }

    /**
     * 获取此校验公式使用到的所有维度
     *
     * @return Set<String>
     */
    public Set<String> getUsedDimNumbers() {
        if (usedDimNumbers == null) {
            initRefMembers();
        }
        return usedDimNumbers;
    }

    /**
     * 获取每个校验项使用到的维度
     *
     * @return Map<String, Set<String>>
     */
    public Map<String, Set<String>> getMemberKeyUsedDimMap() {
        if (memberKeyUsedDimMap == null) {
            initRefMembers();
        }
        return memberKeyUsedDimMap;
    }

    /**
     * Resets all five collections before filling them, so whichever getter runs first also fills
     * the others.
     */
    private void initRefMembers() {
        exprRefMembers = new HashMap<>(16);
        examineItemList = new ArrayList<>(16);
        usedDimNumbers = new HashSet<>(16);
        memberKeyUsedDimMap = new HashMap<>(16);
        IExpress expr = getExpr();

        FillEnvironment fillEnvironment = new FillEnvironment(ExamineBo.getModelCache(examineDto.getModelId()), this.examineDto,
                this.examineDto.getDatasetId(), varValues, true, true);
        // Fills exprRefMembers with the members the expression references per dataset and
        // examineItemList with one item per reference, using the scope and variable values of this
        // formula.
        ExamineUtils.fillExprRefMembers(expr, exprRefMembers, examineItemList, fillEnvironment);

        for (ExamineItem examineItem : examineItemList) {
            // The helper comes from the static cache, so fetching it on each pass is a cache
            // lookup rather than a reload.
            IModelCacheHelper modelCache = getModelCache(examineDto.getModelId());
            Long itemDatasetId = examineItem.getDatasetId();
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(itemDatasetId);
            // The stored value is the dimension map's own key set, not a copy; an item whose
            // member key repeats overwrites the earlier item's entry here.
            memberKeyUsedDimMap.put(examineItem.getMemberKey(), dimensionMap.keySet());
            usedDimNumbers.addAll(dimensionMap.keySet());
        }

        // 按memberKey建立校验项索引
        examineItemMap = examineItemList.stream().collect(Collectors.toMap(ExamineItem::getMemberKey, v -> v));
    }

}
