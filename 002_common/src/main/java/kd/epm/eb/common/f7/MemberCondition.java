/*
 * Same-named subclass of the formula MemberCondition, placed in the f7 package; both constructors
 * only pass through to the parent and add no fields.
 */
package kd.epm.eb.common.f7;

/**
 * 成员选择条件（与 {@link kd.epm.eb.common.dao.formula.MemberCondition} 相同）
 */
public class MemberCondition extends kd.epm.eb.common.dao.formula.MemberCondition {

    private static final long serialVersionUID = 2447108731266029011L;

    public MemberCondition() {
        super();
    }

    public MemberCondition(Long id, String number, String name, String relation, String range) {
        super(id, number, name, relation, range);
    }
}
