/*
 * Shared steps for running business rules on the algorithm engine. The helpers pick the calc
 * dimension from the rules, set single-member dimensions aside as fixed members, build MDX text
 * over the remaining dimensions, widen a period set for offsets and keep the rules whose scope
 * meets a range. After calculation, getChangeCell keeps only cells whose value differs, and
 * filterPermWrite drops cells that cannot be written. toBGCell converts engine cells into budget
 * cells by the order of the dataset's dimensions.
 */
package kd.epm.eb.olap.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.rule.ruleFunction.YearValueRuleFunction;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.utils.OlapUtils;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 业务规则计算的公共方法：多维数据包编码、计算维、固定维、MDX查询语句、期间偏移范围、规则范围过滤、差异单元格
 */
public class AlgoCalcUtils {

    private AlgoCalcUtils() {
    }

    /** 数据集对应的多维数据包编码 */
    public static String getCubeNumber(Long datasetId) {
        return getCubeNumber(DatasetServiceHelper.getInstance().getDataSet(datasetId));
    }

    public static String getCubeNumber(Dataset dataset) {
        return ShrekOlapUtils.getCubeNumber(dataset);
    }

    /**
     * 计算维：所有规则的主维度相同时取该维度，否则取科目维（其他主维度的规则按科目成员展开，见 ${account}）
     */
    public static String genCalcDimNumber(IModelCacheHelper modelCache, List<RuleDto> rules) {
        Set<String> mainDims = new LinkedHashSet<>(4);
        for (RuleDto rule : rules) {
            // Every rule's main dimension id must resolve in the cache, because the lookup result
            // is dereferenced.
            mainDims.add(modelCache.getDimension(rule.getMainDimensionId()).getNumber());
        }
        // e.g. three rules all on dimension D give D; rules on D and E give the account dimension.
        if (mainDims.size() == 1) {
            return mainDims.iterator().next();
        }
        return SysDimensionEnum.Account.getNumber();
    }

    /**
     * 只选了一个成员的维度作为固定维（不进入算法引擎的数据包）；计算维、规则引用了属性的维度和需要全部成员的维度除外
     */
    public static List<FixMember> genFixMembers(String calcDimNumber, Map<String, Set<String>> memberMap,
            Map<String, Set<String>> refPropMap, List<String> needAllDims) {
        // No other-cube members are considered in this overload.
        return genFixMembers(calcDimNumber, memberMap, Collections.emptyMap(), refPropMap, needAllDims);
    }

    /**
     * 同上；其他数据集在该维度上有别的成员时也不能固定
     */
    public static List<FixMember> genFixMembers(String calcDimNumber, Map<String, Set<String>> memberMap,
            Map<String, Set<String>> otherCubeMembers, Map<String, Set<String>> refPropMap, List<String> needAllDims) {
        List<FixMember> fixMembers = new ArrayList<>(memberMap.size());
        for (Map.Entry<String, Set<String>> entry : memberMap.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> members = entry.getValue();
            // The calc dimension, and any dimension whose member set is not exactly one, are never
            // fixed; e.g. {A:[a1], B:[b1,b2]} yields only A as fixed.
            if (dimNumber.equals(calcDimNumber) || members == null || members.size() != 1) {
                continue;
            }
            // Dimensions whose properties a rule references stay in the engine data.
            if (refPropMap != null && CollectionUtils.isNotEmpty(refPropMap.get(dimNumber))) {
                continue;
            }
            if (needAllDims != null && needAllDims.contains(dimNumber)) {
                continue;
            }
            String memberNumber = members.iterator().next();
            Set<String> otherMembers = otherCubeMembers == null ? null : otherCubeMembers.get(dimNumber);
            // Another dataset's members block fixing unless they are exactly this one member; e.g.
            // other {A:[a1]} keeps a1 fixed, while {A:[a2]} or {A:[a1,a2]} does not.
            if (otherMembers != null && !otherMembers.isEmpty()
                    && !(otherMembers.size() == 1 && otherMembers.contains(memberNumber))) {
                continue;
            }
            fixMembers.add(new FixMember(dimNumber, memberNumber));
        }
        return fixMembers;
    }

    /** 固定维（数据集包含的维度）中是否有非末级成员 */
    public static boolean fixMemberHasNotLeaf(List<FixMember> fixMembers, Set<String> datasetDims,
            Map<String, Long> viewMap, IModelCacheHelper modelCache) {
        for (FixMember fixMember : fixMembers) {
            String dimNumber = fixMember.getDimNumber();
            // When datasetDims is given, dimensions outside the dataset are ignored; null means
            // every fixed member is checked.
            if (datasetDims != null && !datasetDims.contains(dimNumber)) {
                continue;
            }
            Long viewId = viewMap == null ? null : viewMap.get(dimNumber);
            Member member = modelCache.getMember(dimNumber, viewId, fixMember.getMemberNumber());
            // Falls back to the lookup without a view when the view lookup finds nothing.
            if (member == null) {
                member = modelCache.getMember(dimNumber, fixMember.getMemberNumber());
            }
            // A member found in neither lookup counts as a leaf.
            if (member != null && !member.isLeaf()) {
                return true;
            }
        }
        return false;
    }

    public static boolean fixMemberHasNotLeaf(List<FixMember> fixMembers, Map<String, Long> viewMap,
            IModelCacheHelper modelCache) {
        return fixMemberHasNotLeaf(fixMembers, null, viewMap, modelCache);
    }

    /**
     * 算法引擎的查询语句：非固定维成员集合的交叉作为列，数据包为数据集
     * <pre>SELECT {`A`->`a1`,`A`->`a2`}*{`B`->`b1`} ON COLUMNS FROM `cube`</pre>
     */
    public static String genMdxQuerySql(IModelCacheHelper modelCache, String cubeName,
            Map<String, Set<String>> memberInfo, List<FixMember> fixMembers) {
        // Selects the dimensions in the map's key order.
        return genMdxQuerySql(modelCache, cubeName, memberInfo, fixMembers, new ArrayList<>(memberInfo.keySet()));
    }

    public static String genMdxQuerySql(IModelCacheHelper modelCache, String cubeName,
            Map<String, Set<String>> memberInfo, List<FixMember> fixMembers, List<String> selectDims) {
        Set<String> fixDims = new LinkedHashSet<>();
        for (FixMember fixMember : fixMembers) {
            fixDims.add(fixMember.getDimNumber());
        }
        StringBuilder sets = new StringBuilder();
        for (String dimNumber : selectDims) {
            Set<String> members = memberInfo.get(dimNumber);
            // Fixed dimensions and dimensions with no members are left out of the column sets.
            if (fixDims.contains(dimNumber) || CollectionUtils.isEmpty(members)) {
                continue;
            }
            // Each selected dimension must exist in the cache, because its short number is read
            // from the lookup result.
            String shortNumber = modelCache.getDimension(dimNumber).getShortNumber();
            if (sets.length() > 0) {
                sets.append('*');
            }
            sets.append('{');
            boolean first = true;
            for (String member : members) {
                if (!first) {
                    sets.append(',');
                }
                first = false;
                // Members appear in the set's iteration order.
                sets.append(OlapUtils.handlerDimShortNum(shortNumber)).append("->`").append(member).append('`');
            }
            sets.append('}');
        }
        StringBuilder mdx = new StringBuilder("SELECT ");
        // When every dimension is fixed or empty, the column set is {}, e.g. SELECT {} ON COLUMNS
        // FROM `c`.
        mdx.append(sets.length() == 0 ? "{}" : sets).append(" ON COLUMNS FROM `").append(cubeName).append('`');
        return mdx.toString();
    }

    /** 期间成员按偏移范围扩展（同层级的最小期间向前 min 期、最大期间向后 max 期） */
    public static Set<String> calcBp(IModelCacheHelper modelCache, Set<String> bpSet, int min, int max) {
        // Null or empty input returns an empty set without calling the rule function.
        if (CollectionUtils.isEmpty(bpSet)) {
            return new LinkedHashSet<>();
        }
        return YearValueRuleFunction.calcBp(modelCache, bpSet, min, max);
    }

    /**
     * 保留公式范围与计算范围有交集的规则（同一维度都有成员时成员必须相交）；
     * leafFeature 为 LEAF 时去掉只算非末级的规则，为 NOTLEAF 时去掉只算末级的规则
     */
    public static List<RuleDto> filterRuleByScope(Map<String, Set<String>> range, List<RuleDto> rules,
            LeafFeature leafFeature) {
        List<RuleDto> result = new ArrayList<>(rules.size());
        for (RuleDto rule : rules) {
            // Rules whose leaf setting is the opposite of the requested one are dropped; any other
            // leafFeature, including null, drops nothing here.
            if (leafFeature == LeafFeature.LEAF && rule.getNewLeafFeature() == LeafFeature.NOTLEAF
                    || leafFeature == LeafFeature.NOTLEAF && rule.getNewLeafFeature() == LeafFeature.LEAF) {
                continue;
            }
            if (inScope(range, rule.getLeftMembers())) {
                result.add(rule);
            }
        }
        return result;
    }

    private static boolean inScope(Map<String, Set<String>> range, Map<String, Set<String>> leftMembers) {
        // A missing scope on either side counts as intersecting.
        if (leftMembers == null || range == null) {
            return true;
        }
        for (Map.Entry<String, Set<String>> entry : leftMembers.entrySet()) {
            Set<String> rangeMembers = range.get(entry.getKey());
            // A dimension constrains the match only when both sides list members; e.g. rule
            // {A:[a1]} with range {A:[a2]} fails, but with range {B:[b1]} it passes.
            if (CollectionUtils.isEmpty(entry.getValue()) || rangeMembers == null) {
                continue;
            }
            if (Collections.disjoint(entry.getValue(), rangeMembers)) {
                return false;
            }
        }
        return true;
    }

    /** 计算结果中值与原数据不同的单元格 */
    public static LinkedList<BGCell> getChangeCell(List<BGCell> oldCells, List<BGCell> newCells,
            List<Dimension> dimensions) {
        // Old cells are indexed by the key built from the same dimension list as the new cells; a
        // later old cell with a duplicate key overwrites the earlier one.
        Map<String, BGCell> oldMap = new HashMap<>(oldCells == null ? 16 : oldCells.size() * 2);
        if (oldCells != null) {
            for (BGCell cell : oldCells) {
                oldMap.put(cell.getKey2(dimensions), cell);
            }
        }
        LinkedList<BGCell> changes = new LinkedList<>();
        // Without new cells there are no changes.
        if (newCells == null) {
            return changes;
        }
        for (BGCell cell : newCells) {
            BGCell old = oldMap.get(cell.getKey2(dimensions));
            Object oldValue = old == null ? null : old.getValue();
            // A new cell missing from the old list compares against null, so it counts as changed
            // unless its value is also null.
            if (!sameValue(oldValue, cell.getValue())) {
                changes.add(cell);
            }
        }
        return changes;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            // Null equals only null.
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers compare by value through BigDecimal, so 1.0 and 1 match; a number whose text
            // is not a valid decimal, such as NaN, throws NumberFormatException.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        // Values of other types compare by their text.
        return Objects.equals(a.toString(), b.toString());
    }

    /**
     * 去掉不能写入的单元格：维度不全、成员不存在（或不在数据集视图中）或成员已禁用
     */
    public static void filterPermWrite(SaveRequest request, IModelCacheHelper modelCache) {
        // Runs only when isValidPerm is true and the request has cells.
        if (!request.isValidPerm() || CollectionUtils.isEmpty(request.getDatas())) {
            return;
        }
        List<Dimension> dimensions = modelCache.getDimensionList(request.getDatasetId());
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
        List<BGCell> result = new ArrayList<>(request.getDatas().size());
        for (BGCell cell : request.getDatas()) {
            if (canWrite(cell, dimensions, viewMap, modelCache)) {
                result.add(cell);
            }
        }
        // Replaces the request's cells with a new list holding only the kept cells.
        request.setDatas(result);
    }

    private static boolean canWrite(BGCell cell, List<Dimension> dimensions, Map<String, Long> viewMap,
            IModelCacheHelper modelCache) {
        Map<String, String> memberMap = cell.getMemberMap();
        for (Dimension dimension : dimensions) {
            String memberNumber = memberMap.get(dimension.getNumber());
            // A cell missing any dataset dimension is dropped.
            if (memberNumber == null) {
                return false;
            }
            Member member = modelCache.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()), memberNumber);
            if (member == null || member.isDisable()) {
                return false;
            }
        }
        return true;
    }

    /** 多维单元格（成员按数据集维度顺序）转为预算单元格 */
    public static BGCell toBGCell(IKDCell kdCell, IModelCacheHelper modelCache, List<Dimension> dimensions) {
        String[] members = kdCell.getMembers();
        Map<String, String> memberMap = new LinkedHashMap<>(dimensions.size());
        for (int i = 0; i < dimensions.size(); i++) {
            // Members map by position; e.g. three dimensions with members [a,b] leave the third
            // null, and members beyond the dimension count are dropped.
            memberMap.put(dimensions.get(i).getNumber(), i < members.length ? members[i] : null);
        }
        IKDValue value = kdCell.getValue();
        // A cell without a value becomes a budget cell with a null value.
        return new BGCell(memberMap, value == null ? null : value.getObject());
    }

}
