/*
 * Serializable holder for one rule's definition and the values derived from it. It holds the
 * identity and ownership ids, status, the formula text and its left and right MDX parts, period
 * offset settings, two leaf features, and maps from string keys to string sets for the left side,
 * right side, page members and calculation dependencies. Every accessor reads or replaces a field
 * directly, so getters return the live collections and setters keep the caller's reference.
 * Equality and hashing use only id, and the text form is the rule number.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

public class RuleDto implements Serializable {

    /**
     * Explicit serialization id, so deserialization checks this value instead of one computed from
     * the class's members.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The only field that equals and hashCode use: two DTOs with the same id compare equal
     * whatever else they hold.
     */
    private Long id;

    private Long modelId;

    private String number;

    private String name;

    private Long groupId;

    private Long bizCtrlRangeId;

    private Long mainDimensionId;

    private String useScope;

    private String formulaString;

    /**
     * Boxed, so besides true and false it can be null; callers that unbox it must handle the null
     * case.
     */
    private Boolean status;

    private String mdxLeft;

    private String mdxRight;

    private Long dataSetId;
    /**
     * 跳过节点
     */
    private boolean skipSelf;

    /**
     * The two leaf-feature types from different packages are kept side by side. Each has its own
     * getter and setter, and neither is derived from the other.
     */
    private LeafFeature leafFeature;
    private kd.epm.eb.olap.service.LeafFeature newLeafFeature;

    /**
     * Kept as raw text. offsetMap holds integer offsets per string key and is set separately;
     * nothing in this class keeps the two in step.
     */
    private String periodOffset;
    private String successors;

    private String offSuccessors;

    /**
     * 规则关联的属性
     * 维度关联的属性
     */
    private Map<String, Set<String>> dimRefProp;

    /**
     * offsetMap, leftMembers, rightMembers and oriRightMembers start as empty maps with small
     * capacities, so their getters return null only after a setter has been given null.
     */
    private Map<String, Integer> offsetMap = new HashMap<>(2);
    private Map<String, Set<String>> leftMembers = new HashMap<>(1);

    /**
     * Null until set, as are functions, rightMemberCacheNav, rightPageMembers,
     * unionPageRightMembers, calcRefMember and dimRefProp. RuleBo wraps several of these in
     * read-only views, and building those views fails on null.
     */
    private List<RuleRightItemDto> ruleRightItemDto;

    private List<RuleFunction> functions;

    private Map<String, Map<String, Set<String>>> rightMembers = new HashMap<>(1);

    // 规则的多个右表达式的成员原值
    private Map<String, Map<String, Set<String>>> oriRightMembers = new HashMap<>(1);

    // 规则右侧成员缓存及导航信息
    private Map<String, Map<String, String>> rightMemberCacheNav;

    // 右侧页面成员
    private Map<String, Map<String, Set<String>>> rightPageMembers;

    /**
     * Has one level of string keys where rightPageMembers has two; it is filled only through its
     * setter.
     */
    private Map<String, Set<String>> unionPageRightMembers;


    // 计算字典依赖
    private Map<String, Set<String>> calcRefMember;

    /**
     * False by default; only its setter changes it.
     */
    private boolean ifHasNotParam;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getMdxLeft() {
        return mdxLeft;
    }

    public void setMdxLeft(String mdxLeft) {
        this.mdxLeft = mdxLeft;
    }

    public String getMdxRight() {
        return mdxRight;
    }

    public void setMdxRight(String mdxRight) {
        this.mdxRight = mdxRight;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public void setLeafFeature(LeafFeature leafFeature) {
        this.leafFeature = leafFeature;
    }

    public kd.epm.eb.olap.service.LeafFeature getNewLeafFeature() {
        return newLeafFeature;
    }

    public void setNewLeafFeature(kd.epm.eb.olap.service.LeafFeature newLeafFeature) {
        this.newLeafFeature = newLeafFeature;
    }

    public String getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(String periodOffset) {
        this.periodOffset = periodOffset;
    }

    public String getSuccessors() {
        return successors;
    }

    public void setSuccessors(String successors) {
        this.successors = successors;
    }

    public String getOffSuccessors() {
        return offSuccessors;
    }

    public void setOffSuccessors(String offSuccessors) {
        this.offSuccessors = offSuccessors;
    }

    public Map<String, Set<String>> getDimRefProp() {
        return dimRefProp;
    }

    public void setDimRefProp(Map<String, Set<String>> dimRefProp) {
        this.dimRefProp = dimRefProp;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    public Long getMainDimensionId() {
        return mainDimensionId;
    }

    public void setMainDimensionId(Long mainDimensionId) {
        this.mainDimensionId = mainDimensionId;
    }

    /**
     * Returns the live map. RuleBo exposes a read-only view of this same object, so entries put
     * here through the DTO show through that view.
     */
    public Map<String, Integer> getOffsetMap() {
        return offsetMap;
    }

    public void setOffsetMap(Map<String, Integer> offsetMap) {
        this.offsetMap = offsetMap;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    public Map<String, Map<String, Set<String>>> getRightMembers() {
        return rightMembers;
    }

    public void setRightMembers(Map<String, Map<String, Set<String>>> rightMembers) {
        this.rightMembers = rightMembers;
    }

    public Map<String, Map<String, String>> getRightMemberCacheNav() {
        return rightMemberCacheNav;
    }

    public void setRightMemberCacheNav(Map<String, Map<String, String>> rightMemberCacheNav) {
        this.rightMemberCacheNav = rightMemberCacheNav;
    }

    public Map<String, Set<String>> getUnionPageRightMembers() {
        return unionPageRightMembers;
    }

    public void setUnionPageRightMembers(final Map<String, Set<String>> unionPageRightMembers) {
        this.unionPageRightMembers = unionPageRightMembers;
    }

    public Map<String, Map<String, Set<String>>> getRightPageMembers() {
        return rightPageMembers;
    }

    public void setRightPageMembers(final Map<String, Map<String, Set<String>>> rightPageMembers) {
        this.rightPageMembers = rightPageMembers;
    }

    public List<RuleFunction> getFunctions() {
        return functions;
    }

    public void setFunctions(final List<RuleFunction> functions) {
        this.functions = functions;
    }


    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(final Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    /**
     * The getClass check means an instance of a subclass never equals a plain RuleDto. Two DTOs
     * whose ids are both null compare equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        final RuleDto ruleDto = (RuleDto) o;
        return Objects.equals(id, ruleDto.id);
    }


    /**
     * Hashes the id alone to match equals; a null id hashes to 31 through Objects.hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Returns number directly, so the result is null until setNumber has been called.
     */
    @Override
    public String toString() {
        return number;
    }

    public void setRuleRightItemDto(List<RuleRightItemDto> ruleRightItemDto) {
        this.ruleRightItemDto = ruleRightItemDto;
    }

    public List<RuleRightItemDto> getRuleRightItemDto() {
        return ruleRightItemDto;
    }

    /**
     * Primitive flag that defaults to false.
     */
    public boolean isSkipSelf() {
        return skipSelf;
    }

    public void setSkipSelf(final boolean skipSelf) {
        this.skipSelf = skipSelf;
    }

    public void setCalcRefMember(final Map<String, Set<String>> calcRefMember) {
        this.calcRefMember = calcRefMember;
    }

    public Map<String, Set<String>> getCalcRefMember() {
        return calcRefMember;
    }

    public boolean isIfHasNotParam() {
        return ifHasNotParam;
    }

    public void setIfHasNotParam(final boolean ifHasNotParam) {
        this.ifHasNotParam = ifHasNotParam;
    }

    public Map<String, Map<String, Set<String>>> getOriRightMembers() {
        return oriRightMembers;
    }

    public void setOriRightMembers(Map<String, Map<String, Set<String>>> oriRightMembers) {
        this.oriRightMembers = oriRightMembers;
    }
}
