/*
 * Extends the connector and bracket data with one comparison. It holds a left and right value as
 * Long, a numeric right value, a type string for the right side and a compare sign.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.epm.eb.common.analysereport.jsonutil.CombinationDeserializer;
import kd.epm.eb.common.analysereport.jsonutil.CombinationSerializer;

public class Condition extends AbstractCondition implements Serializable{

	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Both Long values are written and read through the custom Combination serializer pair instead
	 * of Jackson's default number handling.
	 */
	@JsonSerialize(using = CombinationSerializer.class)// 序列化
	@JsonDeserialize(using = CombinationDeserializer.class) // 反序列化
	private Long leftVal; 
	
	@JsonSerialize(using = CombinationSerializer.class)// 序列化
	@JsonDeserialize(using = CombinationDeserializer.class) // 反序列化
	private Long rightVal;
	private BigDecimal rightNumVal;

	private String rightValueType;
	
	/**
	 * 比较符号
	 */
	private String compareSign;

	public Long getLeftVal() {
		return leftVal;
	}

	public void setLeftVal(Long leftVal) {
		this.leftVal = leftVal;
	}

	public Long getRightVal() {
		return rightVal;
	}

	public void setRightVal(Long rightVal) {
		this.rightVal = rightVal;
	}

	/**
	 * A null numeric value is replaced with BigDecimal.ZERO and stored on first read. Callers
	 * therefore never get null here, and the field stays zero afterwards unless setRightNumVal
	 * puts null back.
	 */
	public BigDecimal getRightNumVal() {
		if (this.rightNumVal==null) {
			this.rightNumVal = BigDecimal.ZERO;
		}
		return rightNumVal;
	}

	public void setRightNumVal(BigDecimal rightNumVal) {
		this.rightNumVal = rightNumVal;
	}

	public String getRightValueType() {
		return rightValueType;
	}

	public void setRightValueType(String rightValueType) {
		this.rightValueType = rightValueType;
	}

	public String getCompareSign() {
		return compareSign;
	}

	public void setCompareSign(String compareSign) {
		this.compareSign = compareSign;
	}
}
