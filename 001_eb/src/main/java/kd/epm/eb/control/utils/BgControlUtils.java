/*
 * Builds member keys and groups occupation balances by document. getMemberKey walks a dimension
 * list in order and joins dim_member parts from either a control record or a control parameter,
 * optionally skipping the change-type or period dimensions. getRecordPeriod passes historical and
 * new records through addRecord. addRecord keeps live occupation records, plus execute records
 * when asked, and assigns each to its own document or, for a write-off, to the referenced
 * document. It then files the record under a period-free key, with the execute change type
 * rewritten to occupation, and then under the record's period.
 */
package kd.epm.eb.control.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.ControlOccValue;

/**
 * 预算控制的公共方法：成员键、占用余额的整理
 */
public class BgControlUtils {

    public static final String OCCUPATION = "Occupation";

    public static final String EXECUTE = "Execute";

    private BgControlUtils() {
    }

    private static boolean isPeriodDim(String dimNumber) {
        return SysDimensionEnum.Period.getNumber().equals(dimNumber) || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber);
    }

    private static void appendKey(StringBuilder sb, String dimNumber, Member member) {
        if (sb.length() > 0) {
            sb.append(',');
        }
        // A null member still emits "dim_", so keys from different sources line up part by part.
        // For example, dimensions Entity and Account with no Account member give
        // "Entity_E1,Account_".
        sb.append(dimNumber).append('_').append(member == null ? "" : member.getNumber());
    }

    /**
     * 控制记录的成员键：维度_成员,维度_成员...（按维度顺序）
     */
    public static String getMemberKey(BgControlRecord record, boolean ignoreChangeType, boolean ignorePeriod, List<Dimension> dims) {
        return getMemberKey(record::getMember, ignoreChangeType, ignorePeriod, dims);
    }

    /**
     * 控制参数的成员键
     *
     * @param isBudget 取预算维度成员还是业务成员
     */
    public static String getMemberKey(IControlParam param, boolean isBudget, boolean ignoreChangeType, boolean ignorePeriod, List<Dimension> dims) {
        return getMemberKey(dimNumber -> param.getMember(isBudget, dimNumber), ignoreChangeType, ignorePeriod, dims);
    }

    private static String getMemberKey(Function<String, Member> memberOf, boolean ignoreChangeType, boolean ignorePeriod,
                                       List<Dimension> dims) {
        StringBuilder sb = new StringBuilder();
        if (dims == null) {
            return sb.toString();
        }
        for (Dimension dim : dims) {
            String dimNumber = dim.getNumber();
            // A skipped dimension leaves no part at all, and ignorePeriod drops both Period and
            // BudgetPeriod.
            if ((ignoreChangeType && SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) || (ignorePeriod && isPeriodDim(dimNumber))) {
                continue;
            }
            appendKey(sb, dimNumber, memberOf.apply(dimNumber));
        }
        return sb.toString();
    }

    /**
     * 核销记录对应的占用记录键：变动类型按占用
     */
    public static String getWriteOffKey(BgControlRecord record) {
        String key = record.getMemberKey();
        String ct = SysDimensionEnum.ChangeType.getNumber();
        // Rewrites the change-type part from ..._Execute to ..._Occupation, so a write-off
        // record's key equals the key of the occupation it relieves. A key without the Execute
        // part is returned unchanged.
        return key.replace(ct + "_" + EXECUTE, ct + "_" + OCCUPATION);
    }

    /**
     * 控制记录所属的期间编码：有占用期间时取占用期间
     */
    public static String getRecordPeriodNumber(BgControlRecord record) {
        // The occupation period takes precedence over the record's period member.
        if (record.getOccPeriod() != null) {
            return record.getOccPeriodNumber();
        }
        String periodDim = record.getBizModel() != null && record.getBizModel().isEBByModel()
                ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber();
        return record.getMemberNumber(periodDim);
    }

    /**
     * 整理各单据的占用余额：单据id -> 成员键（不含期间，变动类型按占用） -> 期间 -> 占用余额。
     * 占用记录（无关联单据）计入自身单据；核销记录计入其关联单据。
     *
     * @param records       历史控制记录，可为空
     * @param newRecords    本次新生成的占用记录
     * @param isExecute     是否执行（执行记录也作为可核销的占用）
     * @param bizIds        关注的单据
     * @param currBizId     当前单据
     * @param periodMap     已有的结果，为空时新建
     * @param isReviewOcc   重审时当前单据自身的占用不计入
     */
    public static Map<String, Map<String, Map<String, ControlOccValue>>> getRecordPeriod(Collection<BgControlRecord> records,
                                                                                      Map<String, BgControlRecord> newRecords, boolean isExecute,
                                                                                      Collection<String> bizIds, String currBizId,
                                                                                      Map<String, Map<String, Map<String, ControlOccValue>>> periodMap,
                                                                                      Boolean isReviewOcc) {
        // Reusing periodMap lets callers gather several batches into one map.
        Map<String, Map<String, Map<String, ControlOccValue>>> result = periodMap == null ? new HashMap<>(16) : periodMap;
        if (records != null) {
            for (BgControlRecord record : records) {
                addRecord(result, record, isExecute, bizIds, currBizId, isReviewOcc);
            }
        }
        if (newRecords != null) {
            for (BgControlRecord record : newRecords.values()) {
                addRecord(result, record, isExecute, bizIds, currBizId, isReviewOcc);
            }
        }
        return result;
    }

    private static void addRecord(Map<String, Map<String, Map<String, ControlOccValue>>> result, BgControlRecord record, boolean isExecute,
                                  Collection<String> bizIds, String currBizId, Boolean isReviewOcc) {
        // Deleted and check-only records never count toward the balance.
        if (record == null || record.isDel() || record.isOnlyCheck()) {
            return;
        }
        String changeType = record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
        // Occupation records always count and execute records only when isExecute is set; any
        // other change type is ignored.
        if (!OCCUPATION.equals(changeType) && !(isExecute && EXECUTE.equals(changeType))) {
            return;
        }
        boolean writeOff = record.getRefBizId() != null && !record.getRefBizId().isEmpty();
        String owner = writeOff ? record.getRefBizId() : record.getBizId();
        // A null bizIds accepts every owner.
        if (owner == null || (bizIds != null && !bizIds.contains(owner))) {
            return;
        }
        // On review, the current document's own occupations are left out, but write-offs that
        // point at it still count.
        if (Boolean.TRUE.equals(isReviewOcc) && !writeOff && owner.equals(currBizId)) {
            return;
        }
        // The period is left out of the key because it becomes the third map level. A record
        // without a model gets an empty key.
        String key = getMemberKey(record, false, true, record.getBizModel() == null ? null : record.getBizModel().getDimensions());
        String ct = SysDimensionEnum.ChangeType.getNumber();
        key = key.replace(ct + "_" + EXECUTE, ct + "_" + OCCUPATION);
        String period = getRecordPeriodNumber(record);
        // Records without any period number are dropped.
        if (period == null) {
            return;
        }
        // For example, an occupation of document D1 in period P01 and a write-off of D2 against D1
        // in P01, with the same members, both reach the same ControlOccValue under
        // result[D1][key][P01] through add.
        result.computeIfAbsent(owner, k -> new HashMap<>(8))
                .computeIfAbsent(key, k -> new HashMap<>(8))
                .computeIfAbsent(period, k -> new ControlOccValue())
                .add(record);
    }
}
