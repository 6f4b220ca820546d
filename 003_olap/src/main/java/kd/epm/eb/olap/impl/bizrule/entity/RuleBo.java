/*
 * Wraps one RuleDto as the business object for a rule, passing each rule attribute through to the
 * wrapped DTO and adding two scope maps that belong to this wrapper alone. The collection getters
 * return read-only views, so callers can read the DTO's maps and lists through this class but
 * cannot change them; changes made on the DTO itself still show through the views. Identity comes
 * from the rule id, so sets or map keys of RuleBo merge wrappers of the same rule.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

public class RuleBo {
	
	/**
	 * Neither this field nor the constructor checks for null, and every delegating getter except
	 * getRuleDto dereferences it, so a RuleBo built with null fails with NullPointerException on
	 * its first attribute read.
	 */
	RuleDto ruleDto;
	
	public RuleBo(RuleDto ruleDto){
		this.ruleDto= ruleDto;
	}
	
	/**
	 * Scope kept per wrapper, keyed by string with string sets as values. It starts as an empty
	 * concurrent map, but the setter can replace it with any map, after which concurrent access
	 * depends on the type of the map supplied.
	 */
	private Map<String, Set<String>> ruleExecutionScope = new ConcurrentHashMap<>(16);

	/**
	 * Two-level scope for the right-hand side. It has the same starting value and the same
	 * replacement rule as ruleExecutionScope.
	 */
	private Map<String, Map<String, Set<String>>> rightDataScope = new ConcurrentHashMap<>(16);
	
	public RuleDto getRuleDto() {
		return ruleDto;
	}

	public Long getId(){
		return ruleDto.getId();
	}
	
	public Long getModelId(){
		return ruleDto.getModelId();
	}
	public Long getDataSetId(){
		return ruleDto.getDataSetId();
	}
	public String getNumber(){
		return ruleDto.getNumber();
	}
	public String getName(){
		return ruleDto.getName();
	}
	
	/**
	 * Returns the same value as getGroupId, since both read the DTO's groupId.
	 */
	public Long getGroupid(){
		return ruleDto.getGroupId();
	}
	
	public String getUseScope(){
		return ruleDto.getUseScope();
	}
	
	public String getFormulaString(){
		return ruleDto.getFormulaString();
	}
	public Boolean getStatus(){
		return ruleDto.getStatus();
	}
	public String getMdxLeft(){
		return ruleDto.getMdxLeft();
	}
	public String getMdxRight(){
		return ruleDto.getMdxRight();
	}
	public LeafFeature getLeafFeature(){
		return ruleDto.getLeafFeature();
	}
	public kd.epm.eb.olap.service.LeafFeature getNewLeafFeature(){
		return ruleDto.getNewLeafFeature();
	}
	
	public String getPeriodOffset(){
		return ruleDto.getPeriodOffset();
	}
	public String getSuccessors(){
		return ruleDto.getSuccessors();
	}
	
	public String getOffSuccessors(){
		return ruleDto.getOffSuccessors();
	}
	
	public Long getGroupId(){
		return ruleDto.getGroupId();
	}
	
	public Long getBizCtrlRangeId(){
		return ruleDto.getBizCtrlRangeId();
	}
	
	public Long getMainDimensionId() {
		return ruleDto.getMainDimensionId();
	}
	
	/**
	 * Collections.unmodifiableMap rejects null, so this and the other view getters below throw
	 * NullPointerException when the DTO field is unset. offsetMap, leftMembers and rightMembers
	 * start non-null in RuleDto; unionPageRightMembers, rightPageMembers, functions and
	 * ruleRightItemDto do not.
	 */
	public Map<String, Integer> getOffsetMap() {
		return Collections.unmodifiableMap(ruleDto.getOffsetMap());
	}
	
	public Map<String, Set<String>> getLeftMembers(){
		return Collections.unmodifiableMap(ruleDto.getLeftMembers());
	}
	
	public Map<String, Map<String, Set<String>>> getRightMembers(){
		return Collections.unmodifiableMap(ruleDto.getRightMembers());
	}
	
	public Map<String, Set<String>> getUnionPageRightMembers() {
		return Collections.unmodifiableMap(ruleDto.getUnionPageRightMembers());
	}
	
	public Map<String, Map<String, Set<String>>> getRightPageMembers() {
		return Collections.unmodifiableMap(ruleDto.getRightPageMembers());
	}
	
	public List<RuleFunction> getFunctions(){
		return Collections.unmodifiableList(ruleDto.getFunctions());
	}
	
	public List<RuleRightItemDto> getRuleRightItemDto() {
		return Collections.unmodifiableList(ruleDto.getRuleRightItemDto());
	}

	
	/**
	 * Returns the live map, not a view, so callers can add entries to it directly.
	 */
	public Map<String, Set<String>> getRuleExecutionScope() {
		return ruleExecutionScope;
	}


	public void setRuleExecutionScope(Map<String, Set<String>> ruleExecutionScope) {
		this.ruleExecutionScope = ruleExecutionScope;
	}


	public Map<String, Map<String, Set<String>>> getRightDataScope() {
		return rightDataScope;
	}


	public void setRightDataScope(Map<String, Map<String, Set<String>>> rightDataScope) {
		this.rightDataScope = rightDataScope;
	}
	
	/**
	 * Two wrappers are equal when they have the same runtime class and their rule ids match, which
	 * includes both ids being null.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		final RuleBo _ruleDto = (RuleBo) o;
		return Objects.equals(_ruleDto.getId(), getId());
	}
	
	/**
	 * Hashes the id alone to stay consistent with equals; for example, a null id gives
	 * Objects.hash(null) = 31.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(getId());
	}
	
	/**
	 * Returns the rule number, which is null until it is set on the DTO.
	 */
	@Override
	public String toString() {
		return getNumber();
	}

}
