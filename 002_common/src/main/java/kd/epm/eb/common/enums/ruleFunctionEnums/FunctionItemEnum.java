/*
 * Describes each input item that a rule function can show. Every item has a key, a caption and
 * help text held as MultiLangEnumBridge values, an input kind from FunctionItemTypeEnum, a flag
 * for whether it accepts input, and the RuleFunctionEnum functions it belongs to. All static
 * lookups scan values() in declaration order. getItemByFunction and getItemKeysByFunctionName
 * collect the items whose function list contains a given function, getItemByKey finds a single
 * item, and getAllItemKey lists every key. As a result, an item's position in the declaration is
 * also its position in every returned list or array.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum FunctionItemEnum	{
	/**
	 * ACCOUNT is the only item tied both to the recognition functions and to YearValue, so it
	 * appears in the item lists of all four.
	 */
	ACCOUNT("account", getACCOUNT(), getACCOUNT_EXP(),
			true, FunctionItemTypeEnum.F7TEXT, RuleFunctionEnum.RecognitionP,
			RuleFunctionEnum.RecognitionPC, RuleFunctionEnum.RecognitionSP, RuleFunctionEnum.YearValue),

	/**
	 * RETURNPERIODNUM is a NUMBER entry used only by RecognitionP, while RETURNPERIOD below is an
	 * F7 pick used only by RecognitionPC.
	 */
	RETURNPERIODNUM("returnperiodnum", getRETURNPERIODNUM(), getRETURNPERIODNUM_EXP(),
			true, FunctionItemTypeEnum.NUMBER, RuleFunctionEnum.RecognitionP),

	RETURNPERIOD("returnperiod", getRETURNPERIOD(), getRETURNPERIOD_EXP(),
			true, FunctionItemTypeEnum.F7TEXT, RuleFunctionEnum.RecognitionPC),

	CONFIRMPERIOD("confirmperiod", getCONFIRMPERIOD(), getCONFIRMPERIOD_EXP(),
			true, FunctionItemTypeEnum.NUMBER, RuleFunctionEnum.RecognitionP, RuleFunctionEnum.RecognitionPC),

	/**
	 * TAXRATECHECK serves the same three recognition functions as TAXRATE, so each of them gets
	 * both the CHECKBOX switch and the DECIMAL rate.
	 */
	TAXRATECHECK("taxratecheck", getTAXRATECHECK(), getTAXRATECHECK_EXP(),
			true, FunctionItemTypeEnum.CHECKBOX, RuleFunctionEnum.RecognitionP, RuleFunctionEnum.RecognitionPC, RuleFunctionEnum.RecognitionSP),


	//维度相关
	DIMENSIONLIST("dimensionlist", getDIMENSIONLIST(), getDIMENSIONLIST_EXP(),
			true, FunctionItemTypeEnum.LIST,
			RuleFunctionEnum.IsAttribute, RuleFunctionEnum.IsChild, RuleFunctionEnum.Count,
			RuleFunctionEnum.Attribute, RuleFunctionEnum.Relative, RuleFunctionEnum.Sibling,
			RuleFunctionEnum.Parent, RuleFunctionEnum.CurrMBR, RuleFunctionEnum.List,
			RuleFunctionEnum.GetAttribute,RuleFunctionEnum.Ancestor,RuleFunctionEnum.Children),

	// 动态维度成员
	DIMEMBER("dimmember", getDIMEMBER(), getDIMEMBER_EXP(),
			true, FunctionItemTypeEnum.F7TEXT,
			RuleFunctionEnum.IsChild,RuleFunctionEnum.Sibling, RuleFunctionEnum.Parent,RuleFunctionEnum.Relative,
			RuleFunctionEnum.GetAttribute,RuleFunctionEnum.Ancestor,RuleFunctionEnum.Children),

	// 维度范围
	DIMEMBERRANGE("dimmemberrange", getDIMEMBERRANGE(), getDIMEMBERRANGE_EXP(),
			true, FunctionItemTypeEnum.F7TEXT,
			RuleFunctionEnum.Count,RuleFunctionEnum.Attribute, RuleFunctionEnum.List),

	/**
	 * ATTRIBUTE and ATTRIBUTEVAL both belong to IsAttribute and Attribute, but GetAttribute takes
	 * only the attribute list and no attribute value.
	 */
	ATTRIBUTE("attribute", getATTRIBUTE(), getATTRIBUTE_EXP(),
			true, FunctionItemTypeEnum.LIST,
			RuleFunctionEnum.IsAttribute, RuleFunctionEnum.Attribute,RuleFunctionEnum.GetAttribute),

	// 自定义属性值
	ATTRIBUTEVAL("attributeval", getATTRIBUTEVAL(), getATTRIBUTEVAL_EXP(),
			true, FunctionItemTypeEnum.F7TEXT,
			RuleFunctionEnum.IsAttribute, RuleFunctionEnum.Attribute),

	// 税率
	TAXRATE("taxrate", new MultiLangEnumBridge("","",""), getTAXRATE_EXP(),
			true, FunctionItemTypeEnum.DECIMAL, RuleFunctionEnum.RecognitionP, RuleFunctionEnum.RecognitionPC, RuleFunctionEnum.RecognitionSP),
	

	//固定文本
	RETURNLABEL("returnlabel", getRETURNLABEL(), new MultiLangEnumBridge("","",""),
			false, FunctionItemTypeEnum.LABEL, RuleFunctionEnum.RecognitionSP),

	/**
	 * RETURNLABEL, RETURNENTITY, RETURNSCALE and RETURNCYCLE are the only items that serve
	 * RecognitionSP alone, and the only ones with canInput set to false.
	 */
	RETURNENTITY("returnentity", getRETURNENTITY(), new MultiLangEnumBridge("","",""),
			false, FunctionItemTypeEnum.ENTITY, RuleFunctionEnum.RecognitionSP),

	//回款比例
	RETURNSCALE("returnscale", getRETURNSCALE(), getRETURNSCALE_EXP(),
			false, FunctionItemTypeEnum.NUMBER, RuleFunctionEnum.RecognitionSP),

	//回款周期
	RETURNCYCLE("returncycle", getRETURNCYCLE(), getRETURNCYCLE_EXP(),
			false, FunctionItemTypeEnum.NUMBER, RuleFunctionEnum.RecognitionSP),

	//日期类型
	PERIOD("period", getPeriod(),getRETURNCYCLE_EXP(),true,FunctionItemTypeEnum.F7TEXT,RuleFunctionEnum.Date),
	/**
	 * Together with PERIOD above, MEMBERFUN and DATETIME form the items of the Date function, and
	 * their keys match the memberKey values of DateFunctionParamEnum. All three take their help
	 * text from getRETURNCYCLE_EXP.
	 */
	MEMBERFUN("memberfun", getMemberFun(),getRETURNCYCLE_EXP(),true,FunctionItemTypeEnum.TEXT,RuleFunctionEnum.Date),
	DATETIME("datetime", getDateTime(),getRETURNCYCLE_EXP(),true,FunctionItemTypeEnum.TEXT,RuleFunctionEnum.Date),

	//年偏移
	YEAROFFSET("yearoffset", getYearOffset(),getYEAROFFSET_EXP(),true,FunctionItemTypeEnum.TEXT,RuleFunctionEnum.YearValue),

	//指定期间
	SPECIFIEDPERIOD("specifiedperiod", getSpecifiedPeriod(),getSPECIFIEDPERIOD_EXP(),true,FunctionItemTypeEnum.TEXT,RuleFunctionEnum.YearValue),

	//层级
	LEVEL("level", getLEVEL(),getLEVEL_EXP(),true,FunctionItemTypeEnum.NUMBER,RuleFunctionEnum.Ancestor),

	//关系函数
	RELATIONFUN("relationfun", getRELATIONFUN(),getRELATIONFUN(),true,FunctionItemTypeEnum.F7TEXT,RuleFunctionEnum.YearValue)
	;


	/**
	 * Each constant has a distinct key, so getItemByKey finds at most one item for any given
	 * string.
	 */
	private String			key;

	/**
	 * Caption and help text are kept as bridges, and getName and getExplain call loadKDString on
	 * them at each call instead of storing the resulting string.
	 */
	private MultiLangEnumBridge			name;
	
	private MultiLangEnumBridge			explain;
	
	/**
	 * Input kind returned by getItemType, for example NUMBER for LEVEL, CHECKBOX for TAXRATECHECK
	 * and LIST for DIMENSIONLIST.
	 */
	private FunctionItemTypeEnum	itemType;
	
	/**
	 * Comes from the constructor's varargs, so every constant lists at least one function. The
	 * lookups only test whether a function is present, so the order of this array does not affect
	 * any result.
	 */
	private RuleFunctionEnum[]		relatedFunction;
	
	private boolean 				canInput;

	/**
	 * The varargs parameter must come last, which is why the functions follow the item type in
	 * each constant; the array it builds is stored as given.
	 */
	FunctionItemEnum(String key,
					 MultiLangEnumBridge  name,
					 MultiLangEnumBridge explain,
					 boolean canInput,
					 FunctionItemTypeEnum itemType,
					 RuleFunctionEnum... relatedFunction) {
		this.key = key;
		this.explain = explain;
		this.canInput = canInput;
		this.name = name;
		this.itemType = itemType;
		this.relatedFunction = relatedFunction;
	}
	private static MultiLangEnumBridge getACCOUNT() {
		return new MultiLangEnumBridge("科目","FunctionItemEnum_0", "epm-eb-common");
	}
	private static MultiLangEnumBridge getACCOUNT_EXP() {
		return new MultiLangEnumBridge("指合同签约收款/收入科目，即待确认科目","FunctionItemEnum_1", "epm-eb-common");
	}
	private static MultiLangEnumBridge getRETURNPERIODNUM() {
		return new MultiLangEnumBridge("回款期数","FunctionItemEnum_2", "epm-eb-common");
	}
	private static MultiLangEnumBridge getRETURNPERIODNUM_EXP() {
		return new MultiLangEnumBridge("指一共分为多少个连续预算期间进行确认","FunctionItemEnum_3", "epm-eb-common");
	}
	/**
	 * Uses the same resource key as getRETURNPERIODNUM, so RETURNPERIOD and RETURNPERIODNUM show
	 * the same caption and differ only in help text, input kind and function.
	 */
	private static MultiLangEnumBridge getRETURNPERIOD() {
		return new MultiLangEnumBridge("回款期数","FunctionItemEnum_2", "epm-eb-common");
	}
	private static MultiLangEnumBridge getRETURNPERIOD_EXP() {
		return new MultiLangEnumBridge("F7选择，选择记录期数的科目及其他维度成本员组合，按照这组维度组合上记录的数据进行分期计算，已选作收入确认主维度的业务维度范围默认取函数的适用范围","FunctionItemEnum_4", "epm-eb-common");
	}
	private static MultiLangEnumBridge getCONFIRMPERIOD() {
		return new MultiLangEnumBridge("开始确认时间","FunctionItemEnum_5", "epm-eb-common");
	}
	private static MultiLangEnumBridge getCONFIRMPERIOD_EXP() {
		return new MultiLangEnumBridge("多少个期间后开始确认收入，不填默认是待确认数所属期间","FunctionItemEnum_6", "epm-eb-common");
	}
	private static MultiLangEnumBridge getTAXRATECHECK() {
		return new MultiLangEnumBridge("税率","FunctionItemEnum_7", "epm-eb-common");
	}
	private static MultiLangEnumBridge getTAXRATECHECK_EXP() {
		return new MultiLangEnumBridge("是否使用税率","FunctionItemEnum_8", "epm-eb-common");
	}
	private static MultiLangEnumBridge getDIMENSIONLIST() {
		return new MultiLangEnumBridge("维度","FunctionItemEnum_9", "epm-eb-common");
	}
	private static MultiLangEnumBridge getDIMENSIONLIST_EXP() {
		return new MultiLangEnumBridge("必填，下拉列表指定参与判断的维度","FunctionItemEnum_10", "epm-eb-common");
	}
	private static MultiLangEnumBridge getDIMEMBER() {
		return new MultiLangEnumBridge("维度成员","FunctionItemEnum_11", "epm-eb-common");
	}
	private static MultiLangEnumBridge getDIMEMBER_EXP() {
		return new MultiLangEnumBridge("必填。F7单选维度成员","FunctionItemEnum_12", "epm-eb-common");
	}
	private static MultiLangEnumBridge getATTRIBUTE() {
		return new MultiLangEnumBridge("属性","FunctionItemEnum_13", "epm-eb-common");
	}
	private static MultiLangEnumBridge getATTRIBUTE_EXP() {
		return new MultiLangEnumBridge("必填，下拉选择自定义属性","FunctionItemEnum_14", "epm-eb-common");
	}
	private static MultiLangEnumBridge getATTRIBUTEVAL() {
		return new MultiLangEnumBridge("属性值","FunctionItemEnum_15", "epm-eb-common");
	}
	private static MultiLangEnumBridge getATTRIBUTEVAL_EXP() {
		return new MultiLangEnumBridge("必填，单选属性成员","FunctionItemEnum_16", "epm-eb-common");
	}
	/**
	 * Shares its resource key with getDIMEMBER, so DIMEMBER and DIMEMBERRANGE show the same
	 * caption. DIMEMBER serves IsChild, Sibling, Parent and similar functions, while DIMEMBERRANGE
	 * serves Count, Attribute and List.
	 */
	private static MultiLangEnumBridge getDIMEMBERRANGE() {
		return new MultiLangEnumBridge("维度成员","FunctionItemEnum_11", "epm-eb-common");
	}
	private static MultiLangEnumBridge getDIMEMBERRANGE_EXP() {
		return new MultiLangEnumBridge("必填。可多选","FunctionItemEnum_17", "epm-eb-common");
	}
	private static MultiLangEnumBridge getTAXRATE_EXP() {
		return new MultiLangEnumBridge("指在确认为收入时，需要口减掉的税金占确认数的比例，不勾选启用或勾选启用后为0","FunctionItemEnum_18", "epm-eb-common");
	}
	private static MultiLangEnumBridge getRETURNLABEL() {
		return new MultiLangEnumBridge("回款进度：","FunctionItemEnum_19", "epm-eb-common");
	}
	private static MultiLangEnumBridge getRETURNENTITY() {
		return new MultiLangEnumBridge("回款进度单据体","FunctionItemEnum_20", "epm-eb-common");
	}
	private static MultiLangEnumBridge getRETURNSCALE() {
		return new MultiLangEnumBridge("汇率比例","FunctionItemEnum_21", "epm-eb-common");
	}
	private static MultiLangEnumBridge getRETURNSCALE_EXP() {
		return new MultiLangEnumBridge("表示本回款周期中回款的比例，支持录入数字（包括小数）","FunctionItemEnum_22", "epm-eb-common");
	}
	private static MultiLangEnumBridge getRETURNCYCLE() {
		return new MultiLangEnumBridge("回款周期","FunctionItemEnum_23", "epm-eb-common");
	}

	private static MultiLangEnumBridge getPeriod() {
		return new MultiLangEnumBridge("预算期间","FunctionItemEnum_25", "epm-eb-common");
	}
	private static MultiLangEnumBridge getMemberFun() {
		return new MultiLangEnumBridge("当前成员函数","FunctionItemEnum_26", "epm-eb-common");
	}
	private static MultiLangEnumBridge getDateTime() {
		return new MultiLangEnumBridge("日期","FunctionItemEnum_27", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRETURNCYCLE_EXP() {
		return new MultiLangEnumBridge("录入数字为多少则表示多少期后开始确认，录入0则表示本期开始确认","FunctionItemEnum_24", "epm-eb-common");
	}

	private static MultiLangEnumBridge getYearOffset() {
		return new MultiLangEnumBridge("年偏移量","FunctionItemEnum_28", "epm-eb-common");
	}


	private static MultiLangEnumBridge getYEAROFFSET_EXP() {
		return new MultiLangEnumBridge("指定右侧成员的年度与左侧成员的年度的偏移，比如0是当年，-1是上一年。","FunctionItemEnum_30", "epm-eb-common");
	}



	private static MultiLangEnumBridge getSPECIFIEDPERIOD_EXP() {
		return new MultiLangEnumBridge("指定偏移年度的具体期间，比如1季度、1月等。","FunctionItemEnum_31", "epm-eb-common");
	}

	private static MultiLangEnumBridge getSpecifiedPeriod() {
		return new MultiLangEnumBridge("指定期间","FunctionItemEnum_29", "epm-eb-common");
	}


	private static MultiLangEnumBridge getLEVEL() {
		return new MultiLangEnumBridge("层级","FunctionItemEnum_32", "epm-eb-common");
	}

	private static MultiLangEnumBridge getLEVEL_EXP() {
		return new MultiLangEnumBridge("此处支持录入1-30内的正整数","FunctionItemEnum_33", "epm-eb-common");
	}

	/**
	 * Supplies both the name and the explain of RELATIONFUN, so that item's caption and help text
	 * are the same string.
	 */
	private static MultiLangEnumBridge getRELATIONFUN() {
		return new MultiLangEnumBridge("关系函数","FunctionItemEnum_34", "epm-eb-common");
	}

	/**
	 * Returns the items of one function in declaration order. For example,
	 * RuleFunctionEnum.Ancestor yields DIMENSIONLIST, DIMEMBER and LEVEL. A null function gives an
	 * empty list rather than null.
	 */
	public static List<FunctionItemEnum> getItemByFunction(RuleFunctionEnum functionEnum){
		List<FunctionItemEnum> items = new ArrayList<>(16);
		if (functionEnum != null) {
			for (FunctionItemEnum itemEnum : FunctionItemEnum.values()) {
				for (RuleFunctionEnum function : itemEnum.relatedFunction) {
					if (function == functionEnum) {
						items.add(itemEnum);
						// Stopping at the first match adds each item at most once, even if its
						// array lists the function twice.
						break;
					}
				}
			}
		}
		return items;
	}
	
	/**
	 * Runs the same membership scan as getItemByFunction, but finds the function by its exact
	 * constant name through valueOf and collects keys instead of items. For "Date" it gives
	 * period, memberfun and datetime.
	 */
	public static String[] getItemKeysByFunctionName(String functionName){
		List<String> itemKeys = new ArrayList<>(16);
		if (functionName != null && !functionName.equals("")) {
			RuleFunctionEnum functionEnum = RuleFunctionEnum.valueOf(functionName);
			if (functionEnum != null) {
				for (FunctionItemEnum itemEnum : FunctionItemEnum.values()) {
					for (RuleFunctionEnum function : itemEnum.relatedFunction) {
						if (function == functionEnum) {
							itemKeys.add(itemEnum.getKey());
							break;
						}
					}
				}
			}
		}
		// Because toArray receives a one-slot array, a null or empty name, or a function with no
		// items, yields a one-element array holding null rather than an empty array. With one or
		// more keys, the result is sized to the list.
		return itemKeys.toArray(new String[1]);
	}
	
	/**
	 * Fills one slot per constant in declaration order; the array length equals values().length,
	 * so no slot stays null.
	 */
	public static String[] getAllItemKey(){
		String[] keys = new String[FunctionItemEnum.values().length];
		int index = 0;
		for (FunctionItemEnum itemEnum : FunctionItemEnum.values()) {
			keys[index++] = itemEnum.key;
		}
		return keys;
	}
	
	/**
	 * Matches the key exactly and case-sensitively, returning null when no item matches. A null
	 * itemKey throws NullPointerException, because equals is called on the argument.
	 */
	public static FunctionItemEnum getItemByKey(String itemKey) {
		FunctionItemEnum itemEnum = null;
		for(FunctionItemEnum item : FunctionItemEnum.values()) {
			if(itemKey.equals(item.getKey())) {
				itemEnum = item;
				break;
			}
		}
		return itemEnum;
	}

	public String getName() {
		return name.loadKDString();
	}

	public String getExplain() {
		return explain.loadKDString();
	}

	public String getKey() {
		return key;
	}
	
	/**
	 * Returns false only for the four items that serve RecognitionSP alone; every other item
	 * returns true.
	 */
	public boolean isCanInput() {
		return canInput;
	}

	public FunctionItemTypeEnum getItemType() {
		return itemType;
	}
}
