/*
 * Holds one dimension mapping entry: a dimension id and number, a dimensionRememberId, a member
 * number and a variable flag.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

public class DataMapDimension implements Serializable {

	private static final long serialVersionUID = 5978085340963357267L;

	private long dimensionId; // 维度ID
	private String dimNum; //维度编码

	private long dimensionRememberId; // 记忆维度Id
	private String membNum; // 成员编码
	/**
	 * 是否是变量  true 是
	 */
	private boolean isVar; // 是否变量

	/**
	 * 维度ID
	 */
	public long getDimensionId() {
		return dimensionId;
	}

	public void setDimensionId(long dimensionId) {
		this.dimensionId = dimensionId;
	}

	public long getDimensionRememberId() {
		return dimensionRememberId;
	}

	public void setDimensionRememberId(long dimensionRememberId) {
		this.dimensionRememberId = dimensionRememberId;
	}

	/**
	 * 成员编码
	 */
	public String getMembNum() {
		return membNum;
	}

	public void setMembNum(String membNum) {
		this.membNum = membNum;
	}

	/**
	 * 是否变量
	 */
	public boolean isVar() {
		return isVar;
	}

	/**
	 * The isVar/setVar pair gives the bean name var, not isVar.
	 */
	public void setVar(boolean var) {
		isVar = var;
	}


	public String getDimNum() {
		return dimNum;
	}

	public void setDimNum(String dimNum) {
		this.dimNum = dimNum;
	}

	/**
	 * Prints only dimNum, membNum and isVar and leaves out both ids, so two entries that differ
	 * only by id print the same.
	 */
	@Override
	public String toString() {
		return "DataMapDimension{" +
				"dimNum='" + dimNum + '\'' +
				", membNum='" + membNum + '\'' +
				", isVar=" + isVar +
				'}';
	}
}
