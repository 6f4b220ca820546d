/*
 * Serializable bean for one dimension placed on a panel of an apply template together with its
 * selected member; the class comment says it is stored as JSON in the template's dimension-area
 * data. Every field except var is a String, so ids travel as text and callers needing numbers must
 * parse them. Nothing is computed: values go in through the setters and come back unchanged from
 * the getters.
 */
package kd.epm.eb.common.applyTemplate;

import java.io.Serializable;

/**
 * A dimension placed on a panel (row, column or hidden) of an apply template, with its chosen member.
 * Kept as JSON in the template's dimension-area data.
 */
public class TempDimConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 维度配置标识，如 hid1 */
    private String key;
    /** 所在面板，见 TempDimConfigType.value */
    private String panel;
    /** 维度id */
    private String dimensionId;
    /** 维度编码 */
    private String dimensionNumber;
    /** 维度名称 */
    private String flag;
    /** 维度成员模型（基础资料标识） */
    private String sign;
    /** 成员id */
    private String memberId;
    /** 成员编码 */
    private String memberNumber;
    /** 成员名称 */
    private String name;
    /** 成员是否为变量 */
    private boolean var;

    /**
     * The key is the only field that tells two configurations of the same panel apart, e.g. hid1
     * and hid2.
     */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPanel() {
        return panel;
    }

    public void setPanel(String panel) {
        this.panel = panel;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(String dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Returned as text; a caller needing a numeric id must convert it and handle null or
     * non-numeric values itself.
     */
    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Bean conventions map isVar/setVar to a property named var. Being primitive, it defaults to
     * false when the stored data omits it.
     */
    public boolean isVar() {
        return var;
    }

    public void setVar(boolean var) {
        this.var = var;
    }
}
