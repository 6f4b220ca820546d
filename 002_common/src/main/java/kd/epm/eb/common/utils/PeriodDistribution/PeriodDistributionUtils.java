/*
 * Validates a user-selected region of report cells for period distribution and builds the page
 * data for it. The entry point is filterDetailMember. It records where the budget-period and
 * metric dimensions sit in the dataset's dimension order, then keeps only cells whose every member
 * passes a per-dimension rule. Next, filterBperiod picks the selected budget period with the
 * lowest level value and lists that member's leaf periods, sorted by the number after their last
 * "M". It also keeps only the cells on that top period. Separately, checkDimRelation rejects the
 * region when any cell fails the dimension-relation check, and getSubMenus supplies the two
 * distribution menu entries.
 */
package kd.epm.eb.common.utils.PeriodDistribution;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.perioddistribution.domain.PeriodDisPageDomain;
import kd.epm.eb.common.perioddistribution.domain.PeriodDisPeriodInfo;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 期间分布帮助类
 *
 */
public class PeriodDistributionUtils {

    /**
     * 检测区域选择的维度之间是否存在有效的关系
     */
    public static void checkDimRelation(List<Map<String, String>> cells,
                                        IModelCacheHelper modelCache, long bizModelId, Long currPeriodId,
                                        Map<String, Set<String>> dimRelMap, List<Long> dimRelList) {
        // The first invalid cell throws, so later cells are not checked. An empty list passes.
        cells.forEach(cell -> {
            boolean validRelation = DimensionRelationUtils.isValidRelation(modelCache, bizModelId,currPeriodId, cell, dimRelMap,dimRelList);
            if (!validRelation) {
                throw new KDBizException(ResManager.loadKDString("框选的数据区域不存在有效成员，请重新框选区域。",
                        "PeriodDistributionUtils_0", "epm-eb-common"));
            }
        });
    }


    /**
     *
     * 过滤并设置剔除非明细后的区域数据集
     * @param cells     原始数据集
     * @param datasetID 数据源ID
     * @param modelCache 模型缓存
     * @return 期间分布页面数据，参数无效时返回 null
     * @throws KDBizException 区域内不存在有效成员时抛出
     */
    public static PeriodDisPageDomain filterDetailMember(List<Map<String, String>> cells, Long datasetID,
                                                           IModelCacheHelper modelCache) throws KDBizException {
        // Each surviving cell is stored as member numbers in the same order as dimensionNums, so
        // index i always refers to dimension i.
        List<String[]> _cells = new ArrayList<>(16);
        // Invalid arguments return null rather than throwing, so callers must handle a null
        // result.
        if(CollectionUtils.isEmpty(cells) || datasetID == null || datasetID == 0 || modelCache == null) {
            return null;
        }
        PeriodDisPageDomain pageDomain = new PeriodDisPageDomain();
        // This order fixes the array layout that putIndex indexes and filterBperiod reads.
        String[] dimensionNums = modelCache.getDimensionNums(datasetID);
        putIndex(dimensionNums, pageDomain);
        for (Map<String, String> cell : cells) {
            boolean isadd = true;
            String[] membNums = new String[dimensionNums.length];
            for (int i = 0; i < dimensionNums.length; i++) {
                String dimensionNum = dimensionNums[i];
                String memberNum = cell.get(dimensionNum);
                // An empty member rejects the cell without breaking the loop, so the remaining
                // dimensions are still looked up. A failed rule, by contrast, breaks at once.
                if (StringUtils.isEmpty(memberNum)) {
                    isadd = false;
                } else {
                    Dimension dimension = modelCache.getDimension(dimensionNum);
                    // Members are resolved within the view the dataset assigns to this dimension.
                    Long viewID = modelCache.getViewsByDataSet(datasetID).get(dimensionNum);
                    Member member = dimension.getMember(viewID, memberNum);
                    // On rejection the loop breaks and the unfilled slots stay null. That is
                    // harmless because the array is discarded.
                    if (!getMemberBooleanByDimNumber(dimensionNum, member)) {
                        isadd = false;
                        break;
                    } else {
                        membNums[i] = memberNum;
                    }
                }
            }
            if (isadd) {
                _cells.add(membNums);
            }
        }
        // If no cell survives, the same message as checkDimRelation is raised.
        if (_cells.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("框选的数据区域不存在有效成员，请重新框选区域。",
                    "PeriodDistributionUtils_0", "epm-eb-common"));
        }
        // This step fills the top period, the sorted leaf periods and the filtered cells into
        // pageDomain.
        filterBperiod(_cells, modelCache, pageDomain);
        return pageDomain;
    }

    /**
     * Scans the dimension order once and stores the positions of budget period and metric. If a
     * number occurred twice, the later position would win.
     */
    private static void putIndex(String []dimensionNums, PeriodDisPageDomain pageDomain) {
        for (int i = 0; i < dimensionNums.length; i++) {
            String dimensionNum = dimensionNums[i];
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum)) {
                pageDomain.setPeriodIndex(i);
            }
            if (SysDimensionEnum.Metric.getNumber().equals(dimensionNum)) {
                pageDomain.setMetricIndex(i);
            }
        }

    }

    private static void filterBperiod(List<String[]> cells,
                                      IModelCacheHelper modelCache, PeriodDisPageDomain pageDomain) {
        // This relies on putIndex having set the period index. It is unboxed when used as an array
        // index.
        Integer periodIndex = pageDomain.getPeriodIndex();
        Member mdxMember = null;
        for (String[] cell : cells) {
            String bpmember = cell[periodIndex];
            Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),bpmember);
            // The member with the smallest level value wins, and ties keep the first one seen. For
            // example, cells whose periods have levels 3, 2 and 2 select the first level-2 member.
            if (member != null && (mdxMember == null
                    || mdxMember.getLevel() > member.getLevel()) ) {
                mdxMember = member;
            }
        }
        // This is reached when no cell's period number resolves to a member in the model cache.
        if (mdxMember == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择完整的维度成员", "PeriodDistributionUtils_1", "epm-eb-common"));
        }
        String topPeriodNumber = mdxMember.getNumber();
        pageDomain.setTopPeriodNumber(topPeriodNumber);
        List<PeriodDisPeriodInfo> periodInfos = new ArrayList<>(16);
        // Only leaf members are kept, and numbers ending in "._inv" are excluded from the period
        // list.
        for (Member member : mdxMember.getAllMembers()) {
            if (!member.isLeaf() || member.getNumber().endsWith("._inv")) {
                continue;
            }
            PeriodDisPeriodInfo periodInfo = new PeriodDisPeriodInfo();
            String number = member.getNumber();
            periodInfo.setNumber(number);
            // The text after the last "M" must be an integer. A number ending in M03 gives 3,
            // while a number without "M" yields an empty string and parseInt throws
            // NumberFormatException.
            String period = org.apache.commons.lang3.StringUtils.substringAfterLast(number, "M");
            int periodInteger = Integer.parseInt(period);
            periodInfo.setSuff(periodInteger);
            periodInfos.add(periodInfo);
        }
        // Sorting on the integer suffix puts 2 before 10, which a plain string sort would not.
        periodInfos = periodInfos.stream()
                .sorted(Comparator.comparing(PeriodDisPeriodInfo::getSuff)).collect(Collectors.toList());
        pageDomain.setPeriodInfos(periodInfos);

        // This reassigns the local list, so the caller's list is unchanged. Cells on any period
        // other than the top one are dropped; for example, if the top period is chosen over a
        // lower-level one, cells on the lower one disappear.
        cells = cells.stream()
                .filter(cell -> topPeriodNumber.equals(cell[periodIndex]))
                .collect(Collectors.toList());
        pageDomain.setCells(cells);
    }

    /**
     * Returns a localized rejection message for the budget period, change type, metric and data
     * type dimensions, matching the rules in getMemberBooleanByDimNumber. Every other dimension
     * gets a formatted message that includes its name.
     */
    private static String getMessageByDimNumber(Dimension dimension) {
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
            return ResManager.loadKDString("区域内期间维度没有选择非明细成员，请重新框选区域",
                    "PeriodDistributionUtils_2", "epm-eb-common");
        }
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
            return ResManager.loadKDString("区域内变动类型维度没有开启期间分布属性的成员，请重新框选区域",
                    "PeriodDistributionUtils_3", "epm-eb-common");
        }
        if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
            return ResManager.loadKDString("区域内度量维度没有货币、数值、百分比类型的成员，请重新框选区域",
                    "PeriodDistributionUtils_4", "epm-eb-common");
        }
        if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
            return ResManager.loadKDString("区域内数据类型维度没有预算数的下级明细成员，请重新框选区域",
                    "PeriodDistributionUtils_5", "epm-eb-common");
        }
        return ResManager.loadResFormat("区域内%1维度没有明细成员，请重新框选区域",
                "PeriodDistributionUtils_6", "epm-eb-common", dimension.getName());
    }

    /**
     * Per-dimension rules: budget period needs a non-leaf member, change type needs the
     * period-distribution flag, metric needs a currency, non-monetary or rate data type, and data
     * type needs a leaf other than "Actual". Any other dimension needs a leaf that is not an
     * analyze member. A null member always fails.
     */
    private static boolean getMemberBooleanByDimNumber(String dimensionNum, Member member) {
        if (member == null) {
            return false;
        }
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum)) {
            return !member.isLeaf();
        }
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimensionNum)) {
            return member.hasPeriodDistribution();
        }
        if (SysDimensionEnum.Metric.getNumber().equals(dimensionNum)) {
            return MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype())
                    || MetricDataTypeEnum.NONMONETARY.getIndex().equals(member.getDatatype())
                    || MetricDataTypeEnum.RATE.getIndex().equals(member.getDatatype());
        }
        if (SysDimensionEnum.DataType.getNumber().equals(dimensionNum)) {
            return member.isLeaf()
                    && !"Actual".equals(member.getNumber());
        }
        if (member.isAnalyzeMember()) {
            return false;
        }
        return member.isLeaf();
    }

    /**
     * 期间分布平均分布和按比例分布菜单项
     */
    public static List<Map<String, Object>> getSubMenus() {
        // The list keeps insertion order, so average distribution appears before rate
        // distribution. Each entry carries a display text and a name that identifies the action.
        List<Map<String, Object>> subMenus = new LinkedList<>();
        Map<String, Object> subMenu1 = new HashMap<>();
        subMenu1.put("text", ResManager.loadKDString("平均分布", "PeriodDistributionUtils_8", "epm-eb-formplugin"));
        subMenu1.put("name", "periodDistributionAverage");
        Map<String, Object> subMenu2 = new HashMap<>();
        subMenu2.put("text", ResManager.loadKDString("比例分布", "PeriodDistributionUtils_9", "epm-eb-formplugin"));
        subMenu2.put("name", "periodDistributionRate");
        subMenus.add(subMenu1);
        subMenus.add(subMenu2);
        return subMenus;
    }

}
