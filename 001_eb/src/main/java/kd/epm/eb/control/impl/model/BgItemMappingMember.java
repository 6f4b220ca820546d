/*
 * Holds a mapping result as a two-slot array, budget member first and actual member second, with
 * getters that return null when the array is missing.
 */
package kd.epm.eb.control.impl.model;

import kd.epm.eb.common.model.Member;

/**
 * 维度映射的结果：member[0] 预算成员，member[1] 实际（业务）成员
 */
public class BgItemMappingMember {

    public Member[] member;

    public Member getBudgetMember() {
        return member == null ? null : member[0];
    }

    public Member getActualMember() {
        return member == null || member.length < 2 ? null : member[1];
    }
}
