/*
 * Holds one member of a displayed business rule: its identifying data, its dimension scope and the
 * raw cell values collected for it. The values are folded into a single shown value on demand.
 * Aggregation follows the data type and aggregation type, and the result is cached in value until
 * value is cleared.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.RealDataType;
import kd.epm.eb.common.utils.convert.Convert;

public class ReportShowBizRuleMemberBo implements Serializable {
	private static final long serialVersionUID = 1571068451058750883L;
	private boolean left;
	private Long dataSetId;
	private String[] dimensionNums;
	private String memberKey;
	private Map<String, String> dimNumberToMemberNumber;
	// 是否可以穿透查询
	private boolean canTraceBack = true;
	// 维度编码到成员编码的映射关系
	private Map<String, Set<String>> dimToMemMap;

	// 原始的value值
	private Object originValueObject;

	private String name;

	private String accountName;

	/**
	 * Cached result of getValue. Once it is non-null, later addValue calls do not change what
	 * getValue returns unless setValue(null) is called.
	 */
	private Object value;
	private AggType aggType;
	private RealDataType dataType;

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public boolean isLeft() {
		return left;
	}

	public void setLeft(boolean left) {
		this.left = left;
	}

	public Long getDataSetId() {
		return dataSetId;
	}

	public void setDataSetId(Long dataSetId) {
		this.dataSetId = dataSetId;
	}

	public String getMemberKey() {
		return memberKey;
	}

	public void setMemberKey(String memberKey) {
		this.memberKey = memberKey;
	}

	public Map<String, String> getDimNumberToMemberNumber() {
		return dimNumberToMemberNumber;
	}

	public void setDimNumberToMemberNumber(Map<String, String> dimNumberToMemberNumber) {
		this.dimNumberToMemberNumber = dimNumberToMemberNumber;
	}

	public boolean isCanTraceBack() {
		return canTraceBack;
	}

	public void setCanTraceBack(boolean canTraceBack) {
		this.canTraceBack = canTraceBack;
	}

	public Map<String, Set<String>> getDimToMemMap() {
		return dimToMemMap;
	}

	public void setDimToMemMap(Map<String, Set<String>> dimToMemMap) {
		this.dimToMemMap = dimToMemMap;
	}

	/**
	 * Raw values in insertion order. They are the input to every aggregation in getValue.
	 */
	private List<Object> values = new LinkedList<>();

	/**
	 * With no raw values this returns null, even if setValue was called. For BigDecimal data with
	 * a null aggregation type, the values are summed.
	 */
	public Object getValue() {
		if (values.isEmpty()) {
			return null;
		}
		if (value == null) {
			if (RealDataType.BigDecimal == dataType) {
				BigDecimal newValue = null;
				// Sum: values 2, 3, 5 give 10.
				if (aggType == null || AggType.SUM == aggType) {
					for (Object value : values) {
						if (newValue == null) {
							newValue = Convert.toBigDecimal(value);
						} else {
							newValue = newValue.add(Convert.toBigDecimal(value));
						}
					}
				} else if (AggType.AVG == aggType) {
					for (Object value : values) {
						if (newValue == null) {
							newValue = Convert.toBigDecimal(value);
						} else {
							newValue = newValue.add(Convert.toBigDecimal(value));
						}
					}
					// The sum is set to scale 10 before dividing. Divide then rounds half up (mode
					// 4) and keeps scale 10. Values 1 and 2 give 3.0000000000 / 2 = 1.5000000000.
					if (newValue != null) {
						newValue = newValue.setScale(10, BigDecimal.ROUND_HALF_UP);
						newValue = newValue.divide(BigDecimal.valueOf(values.size()), 4);
					}
				}else if (AggType.AVGINCLUDEEMPTY == aggType) {
					for (Object value : values) {
						if (newValue == null) {
							newValue = Convert.toBigDecimal(value);
						} else {
							newValue = newValue.add(Convert.toBigDecimal(value));
						}
					}
					if (newValue != null) {
						// The divisor is the product of the member-set sizes in dimToMemMap, so
						// cells with no value still count. Dimensions with 3 and 4 members give
						// 12, and a sum of 6 gives 0.5000000000. dimToMemMap must be set, and
						// every set in it must be non-empty, or the count is 0.
						int count = 1;
						for (Map.Entry<String, Set<String>> entry : getDimToMemMap().entrySet()) {
							count = count * entry.getValue().size();
						}
						newValue = newValue.setScale(10, BigDecimal.ROUND_HALF_UP);
						newValue = newValue.divide(BigDecimal.valueOf(count), 4);
					}
				} else if (AggType.MAX == aggType) {
					for (Object value : values) {
						if (newValue == null) {
							newValue = Convert.toBigDecimal(value);
						} else {
							BigDecimal second = Convert.toBigDecimal(value);
							if (second.compareTo(newValue) > 0) {
								newValue = second;
							}
						}
					}
				} else if (AggType.MIN == aggType) {
					for (Object value : values) {
						if (newValue == null) {
							newValue = Convert.toBigDecimal(value);
						} else {
							BigDecimal second = Convert.toBigDecimal(value);
							if (second.compareTo(newValue) < 0) {
								newValue = second;
							}
						}
					}
				} else if (AggType.NPV == aggType || AggType.IRR == aggType) {
					//均摊是npv和irr时，值默认取第一个
					newValue = Convert.toBigDecimal(values.get(0));
				}
				// For an aggregation type not handled above, newValue stays null. Nothing is
				// cached, and the result is recomputed on the next call.
				value = newValue;
			} else {
				// Non-decimal data shows the first raw value, without conversion.
				value = values.get(0);
			}
		}

		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Only strings are added here, and the conversion to decimal happens later, in getValue.
	 */
	public void addValue(String value) {
		values.add(value);
	}

	public List<Object> getValues() {
		return values;
	}

	public void setValues(List<Object> values) {
		this.values = values;
	}

	public Object getOriginValueObject() {
		return originValueObject;
	}

	public void setOriginValueObject(Object originValueObject) {
		this.originValueObject = originValueObject;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getDimensionNums() {
		return dimensionNums;
	}

	public void setDimensionNums(String[] dimensionNums) {
		this.dimensionNums = dimensionNums;
	}

	public void setAggType(AggType aggType) {
		this.aggType = aggType;
	}

	public AggType getAggType() {
		return aggType;
	}

	public void setDataType(RealDataType dataType) {
		this.dataType = dataType;
	}

	public RealDataType getDataType() {
		return dataType;
	}
}
