/*
 * Tracks what is left of a document's occupations, oldest first, and spends write-offs against
 * them first-in, first-out. add feeds records in. occupation only plans how a write-off amount
 * would be split. addRecord applies one planned piece once the write-off record exists. Remaining
 * amounts change only through add and addRecord.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.control.face.IControlParam;

/**
 * 一个单据、一个预算维度组合、一个期间上的占用余额：按时间先后的占用记录及各自未核销的金额，核销按先进先出
 */
public class ControlOccValue {

    private final List<BgControlRecord> occRecords = new ArrayList<>(4);

    /**
     * Keyed by object identity, so two record objects with equal contents keep separate remaining
     * amounts.
     */
    private final Map<BgControlRecord, BigDecimal> remains = new IdentityHashMap<>(4);

    /**
     * 不可归到某条占用记录的核销（例如历史核销），先进先出地从占用中扣减
     */
    private BigDecimal unassigned = BigDecimal.ZERO;

    /**
     * 加入一条占用记录（正数）或核销记录（负数）
     */
    public void add(BgControlRecord record) {
        BigDecimal amount = record.getAmount() == null ? BigDecimal.ZERO : record.getAmount();
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            occRecords.add(record);
            remains.put(record, amount);
            applyUnassigned();
        } else if (amount.compareTo(BigDecimal.ZERO) < 0) {
            // A negative record becomes a positive unassigned amount and is spread over earlier
            // occupations; for example, occupations of 100 and 50 followed by a -120 record leave
            // remains of 0 and 30, with nothing unassigned.
            unassigned = unassigned.add(amount.negate());
            applyUnassigned();
        }
    }

    private void applyUnassigned() {
        for (BgControlRecord r : occRecords) {
            // Whatever cannot be spread stays in unassigned and is taken from the next occupation
            // that is added.
            if (unassigned.compareTo(BigDecimal.ZERO) <= 0) {
                return;
            }
            BigDecimal remain = remains.get(r);
            BigDecimal use = remain.min(unassigned);
            remains.put(r, remain.subtract(use));
            unassigned = unassigned.subtract(use);
        }
    }

    /**
     * 剩余占用
     */
    public BigDecimal getOccValue() {
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal v : remains.values()) {
            sum = sum.add(v);
        }
        // Can be negative: after a single occupation of 100 and a -150 record, remains are 0 and
        // unassigned is 50, giving -50.
        return sum.subtract(unassigned);
    }

    /**
     * 从剩余占用中先进先出地分配核销金额
     *
     * @param result 分配结果
     * @param value  要核销的金额（正数）
     */
    public void occupation(List<ControlOccRecord> result, BigDecimal value, IControlParam param) {
        BigDecimal left = value;
        for (BgControlRecord r : occRecords) {
            // Records with nothing left are skipped, and if value exceeds all remains the
            // uncovered part appears in no result entry.
            if (left.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            BigDecimal remain = remains.get(r);
            if (remain.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            BigDecimal use = remain.min(left);
            result.add(new ControlOccRecord(r, use));
            left = left.subtract(use);
        }
    }

    /**
     * 核销记录已生成：从对应占用中扣减
     */
    public void addRecord(ControlOccRecord occRecord, BgControlRecord writeOff) {
        BgControlRecord source = occRecord.getAmount();
        // A record this object does not hold is treated like an unassigned write-off and spread
        // over the oldest occupations first.
        if (source != null && remains.containsKey(source)) {
            remains.put(source, remains.get(source).subtract(occRecord.getOccValue()));
        } else {
            unassigned = unassigned.add(occRecord.getOccValue());
            applyUnassigned();
        }
    }
}
