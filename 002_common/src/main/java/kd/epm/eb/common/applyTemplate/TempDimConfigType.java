/*
 * Pairs each template dimension placement (hidden, row, column) with a localized label, a short
 * number and a panel key, and resolves a placement back from either string. Both lookups fall back
 * to the hidden placement instead of returning null.
 */
package kd.epm.eb.common.applyTemplate;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum TempDimConfigType {


	/**
	 * 隐藏维
	 */
	HIDEDIM(getHideDim(), "hid","panel1"),
	/**
	 * 行维
	 */
	ROWDIM(getRowDim(), "row", "panel3") ,
	/**
	 * 列维
	 */
	COLDIM(getColDim(), "rank", "panel4");


	private final MultiLangEnumBridge name;
	private final String value;

	private final String number;

	/**
	 * The arguments come in the order (name, number, value), which differs from the field order,
	 * so "hid" is the number and "panel1" is the value.
	 */
	TempDimConfigType(MultiLangEnumBridge name, String number, String value) {
		this.name = name;
		this.number = number;
		this.value = value;
	}

	public String getName() {
		return this.name.loadKDString();
	}


	public String getNumber() {
		return number;
	}

	public String getValue() {
		return value;
	}

	private static MultiLangEnumBridge getHideDim() {
		return new MultiLangEnumBridge("隐藏维", "TempDimConfigType_1", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRowDim() {
		return new MultiLangEnumBridge("行维", "TempDimConfigType_2", "epm-eb-common");
	}

	private static MultiLangEnumBridge getColDim() {
		return new MultiLangEnumBridge("列维", "TempDimConfigType_3", "epm-eb-common");
	}

	/**
	 * This scans the panel keys in declaration order. An unmatched or null panel, such as
	 * "panel2", yields HIDEDIM.
	 */
	public static TempDimConfigType getDimFlexTypeByPanel(String panel) {
		for (TempDimConfigType dimConfigType : TempDimConfigType.values()) {
			if (dimConfigType.value.equals(panel)) {
				return dimConfigType;
			}
		}
		return HIDEDIM;
	}

	/**
	 * The number is matched the same way, so "rank" gives COLDIM and any unknown number gives
	 * HIDEDIM.
	 */
	public static TempDimConfigType getDimFlexTypeByNumber(String number) {
		for (TempDimConfigType dimConfigType : TempDimConfigType.values()) {
			if (dimConfigType.number.equals(number)) {
				return dimConfigType;
			}
		}
		return HIDEDIM;
	}

}
