/*
 * Member of the account dimension whose getDirection turns the stored direction value into an
 * AccountDirectionEnum index. It falls back to the debit index when the value is missing or
 * matches no enum constant.
 */
package kd.epm.eb.common.cache.impl;

import kd.epm.eb.common.ebcommon.common.enums.AccountDirectionEnum;

/**
 * 科目成员：带余额方向
 */
public class AccountMember extends Member {

    private static final long serialVersionUID = -3196220014917781452L;

    public AccountMember() {
    }

    public AccountMember(Dimension dim) {
        super(dim);
    }

    /** 余额方向值（{@link AccountDirectionEnum#getIndex()}），未设置时为借方 */
    public Integer getDirection() {
        AccountDirectionEnum direction = AccountDirectionEnum.getByValue(getAccountDirection());
        return (direction == null ? AccountDirectionEnum.DEBIT : direction).getIndex();
    }
}
