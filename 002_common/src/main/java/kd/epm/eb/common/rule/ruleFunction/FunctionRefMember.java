/*
 * Mutable result object that a rule function fills to describe which members of one dimension it
 * references. It also carries flags for how callers should treat those members, the property keys
 * the function reads, and an optional link to another function's result. members, filterMembers
 * and otherFuncRefMem start as null; refPropSet starts as an empty set.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.HashSet;
import java.util.Set;

/**
 * 函数中成员引用
 */

public class FunctionRefMember {
	//维度编码
	private String dimNumber;

	//成员编码集合
	private Set<String> members;

	//过滤的成员编码集合
	private Set<String> filterMembers;

	//是否跳过
	private boolean skip;

	//是否循环
	private boolean loop;

	//是否所有成员
	private boolean allMember;

	//引用属性
	private Set<String> refPropSet = new HashSet<>(16);

	//其他函数引用成员,函数间关联用,例SIC#1.[CT_SIC_4_水泥制造].[CT_SIC_4_水泥制造].EXCLUSIVE.1;  -> @IsStartWithFun(SIC,<`@SimpleMemberSetFun(SIC,[a]()>)
	private FunctionRefMember otherFuncRefMem;

	public String getDimNumber() {
		return dimNumber;
	}

	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

	public Set<String> getMembers() {
		return members;
	}

	public void setMembers(Set<String> members) {
		this.members = members;
	}

	public Set<String> getFilterMembers() {
		return filterMembers;
	}

	public void setFilterMembers(Set<String> filterMembers) {
		this.filterMembers = filterMembers;
	}

	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public boolean isAllMember() {
		return allMember;
	}

	public void setAllMember(boolean allMember) {
		this.allMember = allMember;
	}

	/**
	 * Returns the live set, not a copy. Rule functions add their attribute key to it directly.
	 */
	public Set<String> getRefPropSet() {
		return refPropSet;
	}

	public void setRefPropSet(Set<String> refPropSet) {
		this.refPropSet = refPropSet;
	}

	public FunctionRefMember getOtherFuncRefMem() {
		return otherFuncRefMem;
	}

	public void setOtherFuncRefMem(FunctionRefMember otherFuncRefMem) {
		this.otherFuncRefMem = otherFuncRefMem;
	}
}
