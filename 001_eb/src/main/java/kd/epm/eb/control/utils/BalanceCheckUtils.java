/*
 * Totals requested amounts before the balance check, using member keys of the form
 * dim_member,dim_member. calcParentAmount adds each key's amounts into a running map and records
 * the EB flag per key, which the period summing later reads to choose the period dimension. The
 * period methods sum the same key across the periods of each add-up parameter and store the result
 * under key + SUM_SUFFIX. The group variants do the same for group keys, over the periods that
 * have actual data. When any summed period key is occupied, the SUM key is added to
 * hasOccMemberKeys as well.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;

/**
 * 余额校验前的金额汇总。成员键为 维度_成员,维度_成员...；
 * 按期间范围累计控制的参数，其累计金额放在 “成员键 + SUM_SUFFIX”（明细）与 “组键 + SUM_SUFFIX”（组）下，
 * 供 IControlParam.calc 读取。
 */
public class BalanceCheckUtils {

    public static final String SUM_SUFFIX = "#SUM";

    private BalanceCheckUtils() {
    }

    /**
     * 汇总明细：每个成员键下的申请金额合计（跨调用累加），并登记键所属的业务模型与是否 EB 模型
     *
     * @return 成员键 -> 申请金额合计
     */
    public static Map<String, BigDecimal> calcParentAmount(LogStats stats, Map<String, BigDecimal> mergeAmends,
                                                           Map<String, List<IControlAmount>> amountMap, Map<String, Boolean> isEbModelMap,
                                                           Map<String, BigDecimal> parentAmends, Map<Long, Set<String>> members,
                                                           Set<String> hasOccMemberKeys) {
        // Reuses the caller's map when one is given, so totals build up across calls. For example,
        // if parentAmends already holds 100 for key K and amountMap brings amounts 30 and null for
        // K, K ends at 130.
        Map<String, BigDecimal> result = parentAmends == null ? new HashMap<>(16) : parentAmends;
        if (amountMap == null) {
            return result;
        }
        for (Map.Entry<String, List<IControlAmount>> entry : amountMap.entrySet()) {
            String key = entry.getKey();
            BigDecimal sum = result.getOrDefault(key, BigDecimal.ZERO);
            for (IControlAmount amount : entry.getValue()) {
                // Null amounts are skipped rather than counted as zero or rejected.
                if (amount.getAmount() != null) {
                    sum = sum.add(amount.getAmount());
                }
                BizModel model = amount.getBizModel();
                if (model != null) {
                    // When several amounts for a key carry a model, the last one sets the key's EB
                    // flag. sumPeriod uses that flag to choose Period or BudgetPeriod.
                    isEbModelMap.put(key, model.isEBByModel());
                    // Indexes keys by model id; the LinkedHashSet keeps first-seen order and
                    // ignores repeats.
                    members.computeIfAbsent(model.getId(), k -> new LinkedHashSet<>(16)).add(key);
                }
            }
            result.put(key, sum);
            // Registers the key in mergeAmends with zero, without overwriting a value already
            // there.
            mergeAmends.putIfAbsent(key, BigDecimal.ZERO);
        }
        if (stats != null) {
            stats.addInfo("calcParentAmount keys = " + result.size());
        }
        return result;
    }

    /**
     * 按期间范围累计：参数期间范围内各期间同成员键的金额合计
     */
    public static void calcSumPeriodAmount(LogStats stats, Map<String, BigDecimal> mergeAmends, Map<String, BigDecimal> parentAmends,
                                           Map<String, List<IControlParam>> controlParamMap, Map<String, Boolean> isEbModelMap,
                                           Set<String> hasOccMemberKeys) {
        sumPeriod(mergeAmends, controlParamMap, isEbModelMap, hasOccMemberKeys);
        if (stats != null) {
            stats.addInfo("calcSumPeriodAmount done");
        }
    }

    /**
     * 按期间范围累计的组金额：组内参数有实际数据的各期间的组键金额合计
     */
    public static void calcSumPeriodGroupAmount(LogStats stats, Map<String, BigDecimal> groupAmends,
                                                Map<String, List<IControlParam>> groupParamMap, Set<String> hasOccMemberKeys) {
        sumGroupPeriod(groupAmends, groupParamMap, hasOccMemberKeys);
    }

    public static void calcSumAdjustCheckPeriodAmount(LogStats stats, Map<String, BigDecimal> mergeAdjustCheckAmends,
                                                      Map<String, List<IControlParam>> controlParamMap) {
        // Passes an empty EB map, so the period dimension comes from each parameter's own model.
        // Passing null occupation keys means no SUM key is marked as occupied.
        sumPeriod(mergeAdjustCheckAmends, controlParamMap, new HashMap<>(0), null);
    }

    public static void calcSumAdjustCheckPeriodPeriodGroupAmount(LogStats stats, Map<String, BigDecimal> groupAdjustCheckAmends,
                                                                 Map<String, List<IControlParam>> groupParamMap) {
        sumGroupPeriod(groupAdjustCheckAmends, groupParamMap, null);
    }

    /**
     * 未经过占用处理（仅校验）的参数，实际金额即申请金额
     */
    public static void handleBalanceCheckControlParam(Collection<IControlParam> controlParams, boolean isNeedOccupation) {
        if (controlParams == null) {
            return;
        }
        for (IControlParam param : controlParams) {
            // Fills amend only when it is unset. If no occupation is needed, or the parameter is
            // check-only, the requested amount counts as actual; otherwise amend starts at zero.
            if (param.getAmend() == null) {
                param.setAmend(!isNeedOccupation || param.isOnlyCheck() ? param.getAmount() : BigDecimal.ZERO);
            }
        }
    }

    private static void sumPeriod(Map<String, BigDecimal> amends, Map<String, List<IControlParam>> paramMap, Map<String, Boolean> isEbModelMap,
                                  Set<String> hasOccMemberKeys) {
        if (amends == null || paramMap == null) {
            return;
        }
        Map<String, BigDecimal> sums = new HashMap<>(16);
        for (Map.Entry<String, List<IControlParam>> entry : paramMap.entrySet()) {
            String key = entry.getKey();
            for (IControlParam param : entry.getValue()) {
                // Only add-up parameters are summed, and only the first such parameter per key,
                // because the sums map guards against repeats.
                if (!param.isAddup() || sums.containsKey(key)) {
                    continue;
                }
                Boolean isEb = isEbModelMap.get(key);
                if (isEb == null && param.getBizModel() != null) {
                    isEb = param.getBizModel().isEBByModel();
                }
                // EB-model keys carry their period under Period and other keys under BudgetPeriod.
                // If neither the map nor the parameter supplies a model, isEb stays null and
                // BudgetPeriod is used.
                String periodDim = Boolean.TRUE.equals(isEb) ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber();
                Set<String> periods = new HashSet<>(16);
                if (param.getBgPeriod() != null) {
                    for (List<String> p : param.getBgPeriod()) {
                        // Each bgPeriod entry supplies its second element as the period number.
                        // Entries shorter than two are skipped, and the set removes repeated
                        // periods.
                        if (p.size() > 1) {
                            periods.add(p.get(1));
                        }
                    }
                }
                BigDecimal sum = BigDecimal.ZERO;
                boolean occ = false;
                for (String period : periods) {
                    // For example, key "Entity_E1,Period_P01" with periods P01 and P02 reads the
                    // amounts stored under "Entity_E1,Period_P01" and "Entity_E1,Period_P02". Keys
                    // with no amount add nothing.
                    String periodKey = replacePeriod(key, periodDim, period);
                    BigDecimal v = amends.get(periodKey);
                    if (v != null) {
                        sum = sum.add(v);
                    }
                    occ |= hasOccMemberKeys != null && hasOccMemberKeys.contains(periodKey);
                }
                // With no usable period, the sum falls back to the key's own amount.
                if (periods.isEmpty()) {
                    sum = amends.getOrDefault(key, BigDecimal.ZERO);
                }
                sums.put(key, sum);
                if (occ && hasOccMemberKeys != null) {
                    hasOccMemberKeys.add(key + SUM_SUFFIX);
                }
            }
        }
        // Results go under key + SUM_SUFFIX, so the per-period amounts in the same map keep their
        // values.
        sums.forEach((k, v) -> amends.put(k + SUM_SUFFIX, v));
    }

    private static void sumGroupPeriod(Map<String, BigDecimal> groupAmends, Map<String, List<IControlParam>> groupParamMap,
                                       Set<String> hasOccMemberKeys) {
        if (groupAmends == null || groupParamMap == null) {
            return;
        }
        Map<String, BigDecimal> sums = new HashMap<>(16);
        for (Map.Entry<String, List<IControlParam>> entry : groupParamMap.entrySet()) {
            String groupKey = entry.getKey();
            for (IControlParam param : entry.getValue()) {
                // Parameters without a setting are skipped because each period's group key is
                // built from the setting's member-number map and dimension ids.
                if (!param.isAddup() || sums.containsKey(groupKey) || param.getSetting() == null) {
                    continue;
                }
                BigDecimal sum = BigDecimal.ZERO;
                Set<String> periods = param.getHasActualPeriods();
                // Without periods that have actual data, the group's own amount is used as its
                // sum.
                if (periods == null || periods.isEmpty()) {
                    sum = groupAmends.getOrDefault(groupKey, BigDecimal.ZERO);
                } else {
                    for (String period : periods) {
                        String key = param.getGroupKey(param, param.getSetting().getOboMemberNumberMap(), param.getSetting().getOboDimIds(), period);
                        BigDecimal v = groupAmends.get(key);
                        if (v != null) {
                            sum = sum.add(v);
                        }
                        // Finding any occupied period group key marks the whole group's SUM key as
                        // occupied.
                        if (hasOccMemberKeys != null && hasOccMemberKeys.contains(key)) {
                            hasOccMemberKeys.add(groupKey + SUM_SUFFIX);
                        }
                    }
                }
                sums.put(groupKey, sum);
            }
        }
        sums.forEach((k, v) -> groupAmends.put(k + SUM_SUFFIX, v));
    }

    /**
     * 成员键中期间维度的成员换为指定期间
     */
    public static String replacePeriod(String key, String periodDim, String period) {
        // Splits on commas and rewrites only the parts starting with periodDim + "_". For example,
        // replacePeriod("Account_A1,BudgetPeriod_Q1", "BudgetPeriod", "Q2") gives
        // "Account_A1,BudgetPeriod_Q2". A key without that dimension comes back unchanged.
        StringBuilder sb = new StringBuilder();
        for (String part : key.split(",")) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            if (part.startsWith(periodDim + "_")) {
                sb.append(periodDim).append('_').append(period);
            } else {
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
