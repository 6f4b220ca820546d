/*
 * Three lock modes, each tied to a fixed string code from "1" to "3" that getVal returns.
 */
package kd.epm.eb.business.dataintegration.entity;

public enum BaseFormLockType {


    NOT("1"),//不锁定
    TYPE("2"),//锁定类型
    TYPEANDNAME("3");//锁定类型和名称

    private String val;

    BaseFormLockType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
