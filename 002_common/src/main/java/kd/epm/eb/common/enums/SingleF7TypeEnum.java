/*
 * Lists the single F7 selection kinds, each with a localized name and an integer value from 1 to
 * 4, and resolves a value back to its kind.
 */
package kd.epm.eb.common.enums;

public enum SingleF7TypeEnum {
    COMMON(getCOMMON(),1),LEAF(getLEAF(),2),NOLEAF(getNOLEAF(),3),ROOT(getROOT(),4);

    private MultiLangEnumBridge name;

    private int val;

    SingleF7TypeEnum(MultiLangEnumBridge name, int val) {
        this.name = name;
        this.val = val;
    }

    public String getName() {
        return name.loadKDString();
    }

    public int getVal() {
        return val;
    }

    /**
     * Throws a RuntimeException naming the value instead of returning null, so any value outside 1
     * to 4, such as 0 or 5, raises an error at the caller.
     */
    public static SingleF7TypeEnum getSingleF7TypeByVal(int val) {
        for (SingleF7TypeEnum p : SingleF7TypeEnum.values()) {
            if (p.getVal() == val) {
                return p;
            }
        }
        throw new RuntimeException("error permEnum value : " + val);
    }

    private static MultiLangEnumBridge getCOMMON() {
        return new MultiLangEnumBridge("标准", "SingleF7TypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getLEAF() {
        return new MultiLangEnumBridge("明细", "SingleF7TypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getNOLEAF() {
        return new MultiLangEnumBridge("非明细", "SingleF7TypeEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getROOT() {
        return new MultiLangEnumBridge("根节点", "SingleF7TypeEnum_3", "epm-eb-common");
    }
}
