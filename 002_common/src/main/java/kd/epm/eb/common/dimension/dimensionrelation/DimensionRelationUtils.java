/*
 * Static helpers for dimension relations in a budget model. They collect the relation ids in
 * effect for a model or business model and merge their dimension maps. Cached relation graphs
 * (DimRelationCache, DimRelGraphHelper) are then used to narrow the members allowed in one
 * dimension, given members already picked in others, or to check a whole member combination.
 * Relation schemes loaded through DimRelDao are checked for cycles, for mixed plain and property
 * use of one dimension-view, and for pairs that share two or more dimensions. It also builds the
 * export template header with its dropdowns and works out per-dimension read-permission member
 * sets that feed query filters and member checks.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimMemRelDao;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimRelDao;
import kd.epm.eb.common.enums.PropRangeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.utils.excel.CellDropdown;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DimensionRelationUtils {

    private final static Log log = LogFactory.getLog(DimensionRelationUtils.class);

    /**
     * Insertion order of this LinkedHashSet fixes the order of options in the dimension range
     * dropdown built by getDimRangeDropdown: ONLY, ALL, ALL_DETAIL, ALL_NOTDETAIL.
     */
    public static final Set<RangeEnum> VALID_RANGE = Sets.newLinkedHashSet(
            Lists.newArrayList(RangeEnum.ONLY, RangeEnum.ALL, RangeEnum.ALL_DETAIL, RangeEnum.ALL_NOTDETAIL));

    /**
     * Ordered option list for the range dropdown of dimension columns that carry a property, used
     * by getDimPropRangeDropdown in this order.
     */
    public static final Set<PropRangeEnum> VALID_PROP_RANGE = Sets.newLinkedHashSet(
            Lists.newArrayList(PropRangeEnum.PROP_DETAIL, PropRangeEnum.PROP_NOT_DETAIL, PropRangeEnum.PROP_ALL));

    /**
     * 返回实际生效的维度关系
     * 
     * @param modelId
     * @param bizModelId
     * @return
     */
    public static List<Long> getRelationList(Long modelId, Long bizModelId) {
        // A positive business model id narrows the result to relations tied to that business
        // model; a null, zero or negative id falls back to every relation of the model.
        if (bizModelId != null && bizModelId > 0) {
            return DimRelDao.getInstance().getRelationIdByBizModel(modelId, bizModelId);
        } else {
            return DimRelDao.getInstance().getRelationIdByModel(modelId);
        }
    }

    /**
     * 将维度关系按child:father，father的成员列表封装为map,用于校验child数据
     *
     * @param modelId
     * @param bizModelId
     * @return
     */
    public static Map<String, Set<String>> getRelationMap(Long modelId, Long bizModelId, List<Long> relationIds) {
        // When the caller passes a list, the business-model relation ids are appended to that same
        // list, so the caller's list grows as a side effect.
        if (relationIds == null) {
            relationIds = new ArrayList<>(16);
        }
        // A second variable is needed because relationIds may be reassigned above and the lambda
        // below can only capture an effectively final one; it still points at the same list, so
        // the ids added next are included.
        final List<Long> finalRelationIds = relationIds;
        // Unlike getRelationList, model-level relations are not loaded here; without a positive
        // bizModelId only the passed ids are used. An id present in both sources is visited twice,
        // which is harmless because its sets are merged.
        if (bizModelId != null && bizModelId > 0) {
            List<Long> relIds = DimRelDao.getInstance().getRelationIdByBizModel(modelId, bizModelId);
            if (CollectionUtils.isNotEmpty(relIds)) {
                relationIds.addAll(relIds);
            }
        }
        // LinkedHashMap keeps the keys in the order they were first met across the relations.
        Map<String, Set<String>> relMap = new LinkedHashMap<>(16);
        finalRelationIds.forEach(relationId -> {
            DimRelation dimRel = DimRelationCache.getDimRelation(modelId, relationId);
            // Relations missing from the cache or whose status is false are skipped, so only
            // enabled relations contribute.
            if (dimRel != null && dimRel.getStatus()) {
                Map<String, Set<String>> dimRelMap = dimRel.getDimRelMap();
                dimRelMap.forEach((dim, memSet) -> {
                    // Sets under the same key are unioned across relations; for example relation A
                    // giving X→{Y} and relation B giving X→{Z} yields X→{Y,Z}. The values are
                    // later intersected with dimension numbers in getPreRelationDim.
                    Set<String> allMemSet = relMap.computeIfAbsent(dim, k -> new HashSet<>(16));
                    allMemSet.addAll(memSet);
                });
            }
        });
        return relMap;
    }

    /**
     * 获取前置维度影响的允许成员Id
     *
     * @param modelCache
     * @param bizModelId
     * @param dimNumber
     * @param currPeriodId
     * @param preDimMap
     * @param dimRelMap
     * @param dimRelList
     * @return
     */
    public static Set<Long> getRelationMemId(IModelCacheHelper modelCache, Long bizModelId, String dimNumber,
                                             Long currPeriodId, Map<String, String> preDimMap, Map<String, Set<String>> dimRelMap,
                                             List<Long> dimRelList) {
        // Thin wrapper over getRelationNode that keeps only member ids. An empty result comes back
        // both when no relation list is given and when the relations rule out every member.
        Set<DimRelGraphNode> relNodes = getRelationNode(modelCache, bizModelId, dimNumber, currPeriodId, preDimMap,
                dimRelMap, dimRelList);
        return relNodes.stream().map(e -> e.getMemId()).collect(Collectors.toSet());
    }

    /**
     * 获取前置维度影响的允许成员
     *
     * @param modelCache
     * @param bizModelId
     * @param dimNumber
     * @param currPeriodId
     * @param preDimMap
     * @param dimRelMap
     * @param dimRelList
     * @return
     */
    public static Set<String> getRelationMemNum(IModelCacheHelper modelCache, Long bizModelId, String dimNumber,
                                                Long currPeriodId, Map<String, String> preDimMap, Map<String, Set<String>> dimRelMap,
                                                List<Long> dimRelList) {
        // Same as getRelationMemId but projects member numbers instead of ids.
        Set<DimRelGraphNode> relNodes = getRelationNode(modelCache, bizModelId, dimNumber, currPeriodId, preDimMap,
                dimRelMap, dimRelList);
        return relNodes.stream().map(e -> e.getMemNum()).collect(Collectors.toSet());
    }

    /**
     * 获取前置维度影响的允许成员
     *
     * @param modelCache
     * @param bizModelId
     * @param dimNumber
     * @param currPeriodId
     * @param preDimMap
     * @param dimRelMap
     * @return
     */
    private static Set<DimRelGraphNode> getRelationNode(IModelCacheHelper modelCache, Long bizModelId, String dimNumber,
                                                       Long currPeriodId, Map<String, String> preDimMap, Map<String, Set<String>> dimRelMap,
                                                       List<Long> dimRelList) {
        // No relations to apply gives an empty set, the same value returned when relations exclude
        // every member.
        if (CollectionUtils.isEmpty(dimRelList)) {
            return Collections.emptySet();
        }
        // The model id is the key under which relation graphs are cached.
        long modelId = modelCache.getModelobj().getId();
        // 提取与该维度相关的前置维度，过滤出数据录入中实际选择的成员Id
        List<String> preRelDims = getPreRelationDim(dimNumber, preDimMap.keySet(), dimRelMap);
        // Each chosen member number is resolved through the model cache; numbers that resolve to
        // no member are dropped, and distinct relies on DimRelGraphNode equality to remove
        // repeats.
        DimRelGraphNode[] totalPreNodes = preRelDims.stream().map(preDim -> {
            String preDimMem = preDimMap.get(preDim);
            Member preMember = modelCache.getMember(preDim, preDimMem);
            if (preMember != null) {
                return new DimRelGraphNode(preDim, preMember.getId(), preDimMem);
            }
            return null;
        }).filter(Objects::nonNull).distinct().toArray(DimRelGraphNode[]::new);
        // 循环处理关系集合，获取影响维度的允许成员Id
        Set<DimRelGraphNode> nodeIdSet = new HashSet<>(16);
        for (Long relationId : dimRelList) {
            DimRelGraph dimRelGraph = DimRelationCache.getDimRelationGraph(modelId, relationId);
            // Graphs whose dimension set does not contain the target dimension impose no limit and
            // are skipped.
            if (dimRelGraph != null && dimRelGraph.getDimSet().contains(dimNumber)) {
                // An empty array means no preceding member is fixed; getPostNode is then asked for
                // the target's members with no preceding nodes.
                DimRelGraphNode[] preNodes = new DimRelGraphNode[0];
                if (totalPreNodes.length > 0) {
                    // 根据当前关系实际影响的前置维度，获取这些维度选择的成员，
                    preNodes = Arrays.stream(totalPreNodes).filter(node -> dimRelGraph.getDimSet().contains(node.getDimNum())).toArray(DimRelGraphNode[]::new);

                    // When some members were chosen but none of them belong to this relation's
                    // dimensions, the relation is skipped. If no members were chosen at all, every
                    // relation containing the dimension is still evaluated with the empty array.
                    if (preNodes.length == 0) {
                        continue;
                    }
                }
                Set<DimRelGraphNode> postNode = DimRelGraphHelper.getPostNode(modelCache, bizModelId, currPeriodId, dimNumber, dimRelGraph, preNodes);
                // One relation allowing nothing makes the overall intersection empty, so the
                // search stops here.
                if (CollectionUtils.isEmpty(postNode)) {
                    return Collections.emptySet();
                }
                // The first contributing relation seeds the set; it cannot be empty afterwards,
                // since an empty postNode has already returned.
                if (CollectionUtils.isEmpty(nodeIdSet)) {
                    nodeIdSet.addAll(postNode);
                } else {
                    // Sets.intersection gives a live view of both sets, and later rounds nest
                    // further views. Example: relation 1 allows {a,b,c}, relation 2 allows
                    // {b,c,d}, giving {b,c}; relation 3 allowing only {d} then intersects to
                    // nothing and returns empty.
                    Sets.SetView<DimRelGraphNode> intersection = Sets.intersection(nodeIdSet, postNode);
                    if (CollectionUtils.isEmpty(intersection)) {
                        return Collections.emptySet();
                    }
                    nodeIdSet = intersection;
                }
            }
        }
        // If no relation in the list involves dimNumber, nothing was added and the set comes back
        // empty.
        return nodeIdSet;
    }


    /**
     * 判断成员映射关系是否存在规则中
     * @param modelCache
     * @param bizModelId
     * @param currPeriodId
     * @param memberMap
     * @param dimRelMap
     * @param dimRelList
     * @return
     */
    public static boolean isValidRelation(IModelCacheHelper modelCache,long bizModelId, Long currPeriodId, Map<String, String> memberMap, Map<String, Set<String>> dimRelMap, List<Long> dimRelList) {
        // With no relations to check, any combination counts as valid.
        if (CollectionUtils.isEmpty(dimRelList)) {
            return true;
        }
        Long modelId = modelCache.getModelobj().getId();
        // 获取数据录入中实际选择的成员Id
        DimRelGraphNode[] totalRelNodes = memberMap.entrySet().stream().map(entry -> {
            String dimNum = entry.getKey();
            if (dimRelMap.containsKey(dimNum)){
                    String memNum = entry.getValue();
                    Member member = modelCache.getMember(dimNum,memNum);
                    if (member!=null) {
                        return new DimRelGraphNode(dimNum, member.getId(),memNum);
                    }
            }
            return null;
        }).filter(Objects::nonNull).distinct().toArray(DimRelGraphNode[]::new);

        // 循环处理关系集合，逐个校验所选成员是否符合关系
        for (Long relationId : dimRelList) {
            DimRelGraph dimRelGraph = DimRelationCache.getDimRelationGraph(modelId, relationId);
            // A relation with no cached graph is not checked and so cannot fail the combination.
            if (dimRelGraph == null){
                continue;
            }
            // Each relation sees only the chosen members of its own dimensions; the array can be
            // empty, and DimRelGraphHelper decides that case.
            DimRelGraphNode[] relNodes = Arrays.stream(totalRelNodes).filter(node -> dimRelGraph.getDimSet().contains(node.getDimNum())).toArray(DimRelGraphNode[]::new);
            boolean validRel = DimRelGraphHelper.isValidRel(modelCache,bizModelId,currPeriodId, dimRelGraph, relNodes);
            // All relations must pass, so the first failing one ends the check with false.
            if (!validRel){
                return false;
            }
        }
        return true;
    }

    /**
     * 根据维度，提取与该维度相关的前置维度
     *
     * @param dimNumber
     * @param preDimSet
     * @param relationMap
     * @return
     */
    private static List<String> getPreRelationDim(String dimNumber, Set<String> preDimSet,
                                                  Map<String, Set<String>> relationMap) {
        List<String> relationDimList = new ArrayList<>(10);
        Set<String> set = relationMap.get(dimNumber);
        // A dimension with no entry in the map has no preceding dimensions, so the list is empty.
        if (set == null) {
            return relationDimList;
        }
        // The intersection view is copied into an ArrayList so the result no longer depends on the
        // two source sets.
        return new ArrayList<>(Sets.intersection(set, preDimSet));
    }

    /**
     * 判断是否存在关系循环
     *
     * @param modelId
     * @param bizModelId
     * @param relationIds
     * @return
     */
    public static boolean isCircle(Long modelId, Long bizModelId, List<Long> relationIds) {
        // Each loaded scheme object is wrapped in a DimRelation, in the order returned by
        // DimRelDao.
        List<DimRelation> relationList = getRelationSchemeList(modelId, bizModelId, relationIds);
        // Undirected adjacency map built up relation by relation: dimension → other dimensions
        // that share an already processed relation with it.
        Map<String, Set<String>> relationMap = new HashMap<>(16);
        for (DimRelation dimRelation : relationList) {
            Map<String, DimRelationEntry> dimMap = dimRelation.getDimMap();
            List<String> dimList = dimMap.values().stream().map(DimRelationEntry::getDimNumber)
                    .collect(Collectors.toList());
            // For every dimension of the current relation, collect everything reachable through
            // the relations processed before it.
            for (String dim : dimList) {
                Set<String> dimRelationSet = new HashSet<>(16);
                getDimRelationChain(dimRelationSet, dim, relationMap);
                // The dimension itself is removed so only other dimensions can cause a match.
                dimRelationSet.remove(dim);
                // If another dimension of the current relation is already reachable, adding this
                // relation closes a loop. Example: R1{A,B}, R2{B,C}, R3{A,C}; before R3, A reaches
                // {A,B,C}, minus A gives {B,C}, which meets {A,C} at C, so true.
                if (!Sets.intersection(dimRelationSet, new HashSet<>(dimList)).isEmpty()) {
                    return true;
                }
            }
            // The relation joins the map only after its own check, so its dimensions are never
            // matched against themselves.
            putDimRelationIntoRelationMap(dimRelation, relationMap);
        }
        return false;
    }

    /**
     * 将一条维度关系的维度信息插入到维度关系map中
     *
     * @param dimRelation
     * @param relationMap
     */
    private static void putDimRelationIntoRelationMap(DimRelation dimRelation, Map<String, Set<String>> relationMap) {
        Map<String, DimRelationEntry> dimMap = dimRelation.getDimMap();
        for (DimRelationEntry entry : dimMap.values()) {
            String dimNumber = entry.getDimNumber();
            // An existing set is extended in place; otherwise the new set is stored by the put
            // below.
            Set<String> dimNumberList = relationMap.getOrDefault(dimNumber, new LinkedHashSet<>(10));
            // Every dimension is linked to every other dimension of the same relation, so the map
            // stays symmetric. A single-dimension relation still stores an empty set under its
            // key.
            for (DimRelationEntry entry1 : dimMap.values()) {
                String dimNumber1 = entry1.getDimNumber();
                if (!dimNumber.equals(dimNumber1)) {
                    dimNumberList.add(dimNumber1);
                }
            }
            relationMap.put(dimNumber, dimNumberList);
        }
    }

    /**
     * 递归获取某个维度的关系链
     *
     * @param dimRelationSet
     * @param dim
     * @param relationMap
     */
    private static void getDimRelationChain(Set<String> dimRelationSet, String dim,
                                            Map<String, Set<String>> relationMap) {
        Set<String> dimList = relationMap.get(dim);
        // A dimension with no neighbours is not added to the result at all, so the chain stays
        // empty for it.
        if (dimList == null || dimList.isEmpty()) {
            return;
        }
        // Marking the dimension before recursing keeps the walk from cycling back through the
        // symmetric map.
        dimRelationSet.add(dim);
        for (String relationDim : dimList) {
            if (!dimRelationSet.contains(relationDim)) {
                getDimRelationChain(dimRelationSet, relationDim, relationMap);
            }
        }
        // Direct neighbours are added even when they were reached earlier, so the result always
        // holds them.
        dimRelationSet.addAll(dimList);
    }

    /**
     * 校验维度和属性维度类型不同的情况,若一个化简后的映射规则中有同个维度的类型不同就返回true
     *
     * @param modelId
     * @param bizModelId
     * @param relationIds
     * @return
     */
    public static boolean isDimPropertyNotSameType(Long modelId, Long bizModelId, List<Long> relationIds) {
        List<DimRelation> relationList = getRelationSchemeList(modelId, bizModelId, relationIds);
        // With fewer than two relations the check is not performed, so a single relation is never
        // flagged.
        if (relationList.size() <= 1) {
            return false;
        }
        Map<String, Set<String>> map = new HashMap<>(16);
        for (DimRelation dimRelation : relationList) {
            Map<String, DimRelationEntry> dimMap = dimRelation.getDimMap();
            for (DimRelationEntry entry : dimMap.values()) {
                // Any non-zero property id collapses to "1" and plain dimension use to "0", so
                // only plain-versus-property mixing is detected.
                String property = entry.getPropertyId() == 0 ? "0" : "1";
                // Keying by dimension id and view id tracks the same dimension under different
                // views separately. Example: dimension 10 view 5 used plain in one relation and
                // with a property in another yields {"0","1"} for "10_5" and returns true.
                String key = entry.getDimensionId() + "_" + entry.getViewId();
                Set<String> set = map.getOrDefault(key, new HashSet<>(16));
                set.add(property);
                if (set.size() > 1) {
                    return true;
                }
                map.put(key, set);
            }
        }
        return false;
    }

    /**
     * 校验维度关系有多个相同维度的情况，若一个化简后的映射规则中有同个维度重复出现两次就返回true
     *
     * @param modelId
     * @param bizModelId
     * @param relationIds
     * @return
     */
    public static boolean isDimRepeat(Long modelId, Long bizModelId, List<Long> relationIds) {
        List<DimRelation> relationList = getRelationSchemeList(modelId, bizModelId, relationIds);
        if (relationList.size() <= 1) {
            return false;
        }
        // Each unordered pair of relations is compared once, because j starts after i.
        for (int i = 0; i < relationList.size(); i++) {
            DimRelation dimRelation1 = relationList.get(i);
            Map<String, DimRelationEntry> dimMap = dimRelation1.getDimMap();
            for (int j = i + 1; j < relationList.size(); j++) {
                DimRelation dimRelation2 = relationList.get(j);
                Map<String, DimRelationEntry> dimMap1 = dimRelation2.getDimMap();
                if (dimRepeat2Times(dimMap, dimMap1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查是否有重复的维度出现两次
     *
     * @param dimMap1
     * @param dimMap2
     * @return
     */
    private static boolean dimRepeat2Times(Map<String, DimRelationEntry> dimMap1, Map<String, DimRelationEntry> dimMap2) {
        // Dimension ids of the first map are collected, then every id of the second map that is
        // already in the set counts as a repeat. A repeat within the second map itself also
        // counts, since its ids are added as they go.
        Set<Long> set = new HashSet<>(16);
        int repeatCount = 0;
        for (DimRelationEntry entry:dimMap1.values()){
            set.add(entry.getDimensionId());
        }
        for (DimRelationEntry entry2:dimMap2.values()){
            if(!set.add(entry2.getDimensionId())) {
                // Example: first map dimensions {1,2,3} and second {2,3,4}: 2 gives count 1, 3
                // gives count 2, so true; a second map of {2,4} reaches only 1 and returns false.
                if (++repeatCount>=2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取实际生效的维度关系方案实体
     *
     * @param modelId
     * @param bizModelId
     * @return
     */
    private static List<DimRelation> getRelationSchemeList(Long modelId, Long bizModelId, List<Long> relationIds) {
        // The query gets modelId, bizModelId and relationIds together; which relations come back
        // is decided by DimRelDao.
        DynamicObject[] relationSchemes = DimRelDao.getInstance().getRelation(modelId, bizModelId, relationIds);
        return Arrays.stream(relationSchemes).map(e -> new DimRelation(modelId, e)).collect(Collectors.toList());
    }

    /**
     * 获取维度关系导出模板数据头
     *
     * @param schemeId
     * @return
     */
    public static Pair<List<String[]>, List<CellDropdown>> getHeadDataInfo(String schemeId) {
        // One row per dimension entry of the scheme; fields are read through the entryentity path.
        DynamicObjectCollection dimCollection = getRelationDimension(schemeId);
        // Capacity hint only: three columns per dimension plus the status and two period columns.
        List<String> headDates = new ArrayList<>(dimCollection.size() * 2 + 3);
        boolean hasPeriodDim = false;
        // Overwritten on every row, so the value of the last row decides whether period columns
        // are added.
        String affectRange = "";
        // Starts at -1 and advances by 3 per dimension, pointing at the third of the code, name
        // and range columns, so range columns sit at indexes 2, 5, 8 and so on.
        int rangeColIndex = -1;
        List<CellDropdown> cellDropdownList = new ArrayList<>(6);
        for (DynamicObject object : dimCollection) {
            affectRange = object.getString("affectrange");
            String dimName = object.getString("entryentity.dimension.name");
            String dimNumber = object.getString("entryentity.dimension.number");
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // 预算期间维度单独处理
                hasPeriodDim = true;
            }
            rangeColIndex += 3;
            String dimPropName = object.getString("entryentity.dimproperty.name");
            // A dimension with a property gets "-" and the property name appended to its label,
            // and its range column offers property ranges instead of member ranges.
            if (dimPropName != null) {
                dimName += new LocaleString(ResManager.loadKDString("-", "DimensionRelationListPlugin_40", "epm-eb-formplugin"));
                dimName += dimPropName;
                cellDropdownList.add(getDimPropRangeDropdown(rangeColIndex));
            } else {
                cellDropdownList.add(getDimRangeDropdown(rangeColIndex));
            }
            // These three cells must stay in this order, because rangeColIndex assumes the range
            // cell is the third one of each dimension.
            headDates.add(ResManager.loadResFormat("*%1编码(%2)", "DimensionRelationListPlugin_47", "epm-eb-formplugin", dimName, dimNumber));
            headDates.add(ResManager.loadResFormat("%1名称(%2)", "DimensionRelationListPlugin_48", "epm-eb-formplugin", dimName, dimNumber));
            headDates.add(ResManager.loadResFormat("*%1范围(%2)", "DimensionRelationListPlugin_62", "epm-eb-formplugin", dimName, dimNumber + "Range"));
        }
        // The status column follows all dimension columns, and its dropdown index is taken as
        // size()-1 right after the column is added.
        headDates.add(ResManager.loadResFormat("状态%1","DimensionRelationListPlugin_57","epm-eb-formplugin",new Object[]{"(status)"}));
        String[] statusArr = new String[]{ResManager.loadKDString("启用","DimensionRelationListPlugin_63","epm-eb-formplugin"),ResManager.loadKDString("禁用","DimensionRelationListPlugin_64","epm-eb-formplugin")};
        cellDropdownList.add(new CellDropdown(headDates.size() - 1, statusArr));
        // Start and end period columns appear only when no budget period dimension is present and
        // the scope is not the business model scope.
        if (!hasPeriodDim && !DimRelationScope.BIZMODEL.getIndex().equals(affectRange)) {
            headDates.add(ResManager.loadKDString("启用期间(startperiod)", "DimensionRelationListPlugin_43", "epm-eb-formplugin"));
            headDates.add(ResManager.loadKDString("禁用期间(endperiod)", "DimensionRelationListPlugin_44", "epm-eb-formplugin"));
        }
        String[] headData = headDates.toArray(new String[0]);
        List<String[]> headDataList = new ArrayList<>(16);
        // The header is a single row, wrapped in a list to pair it with the dropdown definitions.
        headDataList.add(headData);
        return Pair.of(headDataList, cellDropdownList);
    }

    /**
     * 获取维度范围对应的下拉菜单
     *
     * @param colIndex 列索引
     */
    private static CellDropdown getDimRangeDropdown(int colIndex) {
        // Offers the names of VALID_RANGE in its insertion order at the given column.
        CellDropdown cellDropdown = new CellDropdown();
        cellDropdown.setColIndex(colIndex);
        cellDropdown.setValues(VALID_RANGE.stream().map(RangeEnum::getName)
                .toArray(String[]::new));
        return cellDropdown;
    }

    /**
     * 获取属性范围对应的下拉菜单
     *
     * @param colIndex
     * @return
     */
    private static CellDropdown getDimPropRangeDropdown(int colIndex) {
        // Offers the names of VALID_PROP_RANGE in its insertion order at the given column.
        CellDropdown cellDropdown = new CellDropdown();
        cellDropdown.setColIndex(colIndex);
        cellDropdown.setValues(VALID_PROP_RANGE.stream().map(PropRangeEnum::getName)
                .toArray(String[]::new));
        return cellDropdown;
    }

    /**
     * 根据方案id获取维度关系信息
     *
     * @param relationId
     * @return
     */
    public static DynamicObjectCollection getRelationDimension(String relationId) {
        // The scheme id is passed to DimRelDao as a string, unchanged.
        return DimRelDao.getInstance().getRelationDimension(relationId);
    }

    /**
     * 数据权限
     *
     * @param qFilter
     * @param curRelation
     * @param dimPermMemIdMap
     */
    public static void addFilterByPerm(QFilter qFilter, DimRelation curRelation, Map<String, Set<Long>> dimPermMemIdMap) {
        // Each map key is used as the filter field, and the entry's dimension number selects the
        // permitted ids. Dimensions missing from dimPermMemIdMap or mapped to null add no
        // condition, leaving them unrestricted.
        Map<String, DimRelationEntry> dimMap = curRelation.getDimMap();
        for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
            DimRelationEntry relationEntry = entry.getValue();
            String dimNumber = relationEntry.getDimNumber();
            Set<Long> set = dimPermMemIdMap.get(dimNumber);
            if (set != null) {
                qFilter.and(new QFilter(entry.getKey(), "in", set));
            }
        }
    }

    /**
     * 合并非明细成员
     *
     * @param modelCache
     * @param viewId
     * @param dimNumber
     * @param relationMembers
     */
    public static void mergeNotLeafMember(IModelCacheHelper modelCache, Long viewId, String dimNumber, Set<String> relationMembers) {
        // Numbers of every non-leaf member of the dimension under this view are added to the
        // caller's set, which is changed in place; numbers already present are absorbed by the
        // set.
        List<Member> members = modelCache.getMembers(viewId, dimNumber);
        relationMembers.addAll(members.stream().filter(member -> !member.isLeaf()).map(BaseCache::getNumber).collect(Collectors.toList()));
    }

    /**
     * Returns dimension number → permitted member ids; a missing key or a null value means the
     * dimension is not restricted. The business models considered come from
     * getBizModelsByRelation, and when that list is empty no dimension gets an entry.
     */
    public static Map<String, Set<Long>> getDimPermMemIdMap(IModelCacheHelper modelCache, DimRelation curRelation) {
        List<Long> bizModelIds = getBizModelsByRelation(modelCache,curRelation);
        String affectRange = curRelation.getAffectRange();
        Long modelId = modelCache.getModelobj().getId();
        Map<String, Set<Long>> dimPermMemIdMap = new HashMap<>(16);
        for (Map.Entry<String, DimRelationEntry> entry : curRelation.getDimMap().entrySet()) {
            DimRelationEntry relationEntry = entry.getValue();
            Dimension dimension = modelCache.getDimension(relationEntry.getDimensionId());
            // Under business-model scope the allowed members are the intersection over the
            // business models. A null permission set is skipped, so a model without control does
            // not widen the result. Example: {1,2,3} and {2,3,4} give {2,3}.
            if (DimRelationScope.BIZMODEL.getIndex().equals(affectRange)) {
                // 成员为各业务模型成员权限集合的交集
                for (Long bizModelId : bizModelIds) {
                    Set<Long> permMembIds = DimMembPermHelper.getReadPermMembIds(dimension.getNumber(), modelId, bizModelId, true);
                    if (permMembIds != null) {
                        Set<Long> set = dimPermMemIdMap.get(dimension.getNumber());
                        if (set == null) {
                            set = permMembIds;
                        } else {
                            // The first non-null set is stored as it is, and later sets narrow it
                            // through retainAll on that stored set.
                            set.retainAll(permMembIds);
                        }
                        dimPermMemIdMap.put(dimension.getNumber(), set);
                    }
                }
            } else {
                // Under the other scope the allowed members are the union over the business
                // models, e.g. {1,2} and {2,5} give {1,2,5}. Once one model returns null, null is
                // stored, and the containsKey/null test skips every later model so the dimension
                // stays unrestricted.
                for (Long bizModelId : bizModelIds) {
                    // 成员为各业务模型成员权限集合的并集
                    if (dimPermMemIdMap.containsKey(dimension.getNumber())
                            && dimPermMemIdMap.get(dimension.getNumber()) == null) {
                        // 已存在无权限控制的业务模型，成员保持不受限
                        continue;
                    }
                    Set<Long> permMembIds = DimMembPermHelper.getReadPermMembIds(dimension.getNumber(), modelId, bizModelId, true);
                    Set<Long> set = dimPermMemIdMap.getOrDefault(dimension.getNumber(), new HashSet<>(16));
                    if (permMembIds != null) {
                        set.addAll(permMembIds);
                    } else {
                        // 存在业务模型中维度没权限控制，成员没有权限限制
                        set = null;
                    }
                    dimPermMemIdMap.put(dimension.getNumber(), set);
                }
            }
        }
        return dimPermMemIdMap;
    }

    /**
     * 获取应用于的业务模型
     *
     * @param modelCache
     * @param curRelation
     * @return
     */
    private static List<Long> getBizModelsByRelation(IModelCacheHelper modelCache, DimRelation curRelation) {
        String affectRange = curRelation.getAffectRange();
        List<Long> bizModelIds;
        // 指定模型后获取具体有哪些业务模型
        if (DimRelationScope.BIZMODEL.getIndex().equals(affectRange)) {
            // Business-model scope uses the business models listed on the relation directly.
            bizModelIds = curRelation.getBizModel();
        } else {
            Set<Long> views = new HashSet<>(16);
            Set<Long> dims = new HashSet<>(16);
            // Gathers the relation's non-zero dimension ids and view ids, which every candidate
            // business model must contain.
            for (Map.Entry<String, DimRelationEntry> entry : curRelation.getDimMap().entrySet()) {
                Long dim = entry.getValue().getDimensionId();
                if (dim != null && dim != 0) {
                    dims.add(dim);
                }
                Long viewId = entry.getValue().getViewId();
                if (viewId != null && viewId != 0) {
                    views.add(viewId);
                }
            }
            // Each view is replaced by its base view when one is set, otherwise by itself, so a
            // derived view is matched through its base.
            QFilter qFilter = new QFilter("id", "in", views);
            DynamicObjectCollection viewCollection = QueryServiceHelper.query("eb_dimensionview",
                    "id,baseview", qFilter.toArray());
            views.clear();
            for (DynamicObject view : viewCollection) {
                long baseview = view.getLong("baseview");
                if (baseview != 0) {
                    views.add(baseview);
                } else {
                    Long id = view.getLong("id");
                    views.add(id);
                }
            }
            // Candidates are all business models of the same model.
            qFilter = new QFilter("model", "=", modelCache.getModelobj().getId());
            DynamicObjectCollection businessModelCollection = QueryServiceHelper.query("eb_businessmodel",
                    "id,name,number", qFilter.toArray());
            bizModelIds = businessModelCollection.stream()
                    .filter(e -> {
                        long id = e.getLong("id");
                        Set<Long> businessModelDims = modelCache.getDimensionListByBusModel(id)
                                .stream().map(BaseCache::getId).collect(Collectors.toSet());
                        // A business model qualifies only when it has every relation dimension and
                        // every resolved view among its views, base views included; with no views
                        // on the relation the view test passes.
                        Set<Long> businessModelViews = new HashSet<>(modelCache.getViewsByBusModelIncludeBase(id).values());
                        if (!businessModelDims.containsAll(dims)) {
                            return false;
                        }
                        if (!businessModelViews.containsAll(views)) {
                            return false;
                        }
                        return true;
                    })
                    .map(e -> e.getLong("id")).collect(Collectors.toList());
        }
        return bizModelIds;
    }

    /**
     * 判断成员是否有权限，true为有权限
     *
     * @param permMemIds
     * @param relationEntry
     * @param memberNumber
     * @return
     */
    public static boolean memberHasPerm(IModelCacheHelper modelCache, Set<Long> permMemIds, DimRelationEntry relationEntry, String memberNumber) {
        Long propertyId = relationEntry.getPropertyId();
        Long viewId = relationEntry.getViewId();
        Dimension dimension = modelCache.getDimension(relationEntry.getDimensionId());
        // Only plain dimension entries are checked; entries backed by a property always count as
        // permitted.
        if (propertyId == null || propertyId == 0) {
            Member member;
            // A non-zero view id makes the lookup view-specific; otherwise the member is looked up
            // by dimension and number alone.
            if (viewId != null && viewId != 0) {
                member = modelCache.getMember(dimension.getNumber(), viewId, memberNumber);
            } else {
                member = modelCache.getMember(dimension.getNumber(), memberNumber);
            }
            // A null permission set means no restriction. A member number that resolves to no
            // member falls through and counts as permitted.
            if (member != null) {
                return permMemIds == null || permMemIds.contains(member.getId());
            }
        }
        return true;
    }

    /**
     * 获取数据集合中属性的id，code，name映射
     *
     * @param docs
     * @param curRelation
     * @return
     */
    public static Map<Long, PropertyInfo> getPropertyInfoMap(DynamicObjectCollection docs, DimRelation curRelation) {
        // Collects the ids stored in the property-backed columns of each row; the dimMap key is
        // the field name read from the row.
        Set<Long> ids = new HashSet<>(docs.size());
        for (DynamicObject doc : docs) {
            Map<String, DimRelationEntry> dimMap = curRelation.getDimMap();
            for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
                DimRelationEntry relationEntry = entry.getValue();
                Long propertyId = relationEntry.getPropertyId();
                long memberId = doc.getLong(entry.getKey());
                if (propertyId != null && propertyId != 0) {
                    ids.add(memberId);
                }
            }
        }
        QFilter qFilter = new QFilter("id", "in", ids);
        // Property values are loaded by those ids through the data cache; ids without a matching
        // record simply have no entry in the returned map.
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("eb_custompropertyvalue",
                "id, name, number", qFilter.toArray());
        Map<Long, PropertyInfo> propertyInfoMap = new HashMap<>(objs.size());
        // Builds the id → PropertyInfo map from each loaded record's id, number and name.
        for (DynamicObject object : objs.values()) {
            long id = object.getLong("id");
            String number = object.getString("number");
            String name = object.getString("name");
            propertyInfoMap.put(id, new PropertyInfo(id, number, name));
        }
        return propertyInfoMap;
    }

    /**
     * 获取映射规则最大序列号
     *
     * @param relationId
     * @return
     */
    public static int getMaxSeq(Long relationId) {
        // Delegates to DimMemRelDao for the highest sequence number stored for the relation's
        // mapping rules.
        return DimMemRelDao.getInstance().getMaxSeq(relationId);
    }
}
