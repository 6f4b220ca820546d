/*
 * Pairs the occupation record being written off with the amount taken from it: getAmount returns
 * the record itself, and getOccValue returns the amount.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;

/**
 * 一次核销分配：被核销的占用记录，与从中核销的金额
 */
public class ControlOccRecord {

    private final BgControlRecord amount;

    private final BigDecimal occValue;

    public ControlOccRecord(BgControlRecord amount, BigDecimal occValue) {
        this.amount = amount;
        this.occValue = occValue;
    }

    /**
     * 被核销的占用记录
     */
    public BgControlRecord getAmount() {
        return amount;
    }

    /**
     * 核销金额（正数）
     */
    public BigDecimal getOccValue() {
        return occValue;
    }
}
