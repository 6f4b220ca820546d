/*
 * Bundles what one rule execution needs: the rule DTO, its number, the left and right MDX strings
 * and two flags. The number, both formulas and rightHasNumber are fixed at construction and have
 * no setters, while the DTO can be swapped later and hasVirMember stays false until
 * setHasVirMember is called.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * 执行规则所需的上下文属性
 */
public class RuleCalcContext {

    /**
     * 规则的信息
     */
    private RuleDto ruleDto;
    /**
     * 规则编码
     */
    private String number;
    /**
     * 左侧公式
     */
    private String mdxLeft;
    /**
     * 右侧公式
     */
    private String mdxRight;

    /**
     * 右侧是否有写编码
     */
    private boolean rightHasNumber;
    /**
     * 存在虚体
     */
    private boolean hasVirMember;

    /**
     * Stores the arguments as given, without null checks or copies.
     */
    public RuleCalcContext(final RuleDto ruleDto, final String number, final String mdxLeft, final String mdxRight, final boolean rightHasNumber) {
        this.ruleDto = ruleDto;
        this.number = number;
        this.mdxLeft = mdxLeft;
        this.mdxRight = mdxRight;
        this.rightHasNumber = rightHasNumber;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public String getNumber() {
        return number;
    }

    public String getMdxLeft() {
        return mdxLeft;
    }

    public String getMdxRight() {
        return mdxRight;
    }

    public boolean isRightHasNumber() {
        return rightHasNumber;
    }

    public boolean isHasVirMember() {
        return hasVirMember;
    }

    public void setHasVirMember(boolean hasVirMember) {
        this.hasVirMember = hasVirMember;
    }
}
