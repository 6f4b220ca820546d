/*
 * Member range choices over a dimension tree, from the member itself through children,
 * descendants, siblings, details, ancestors and the same level. Each constant carries a localized
 * name, a text number and an integer index in steps of ten, from 10 to 140. The three
 * getRangeByVal overloads resolve an index given as an int, an Integer or a String, and the boxed
 * and string forms funnel into the int lookup.
 */
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.utils.StringUtils;

/**
 * 成员范围
 */
public enum RangeEnum {
    ONLY(new MultiLangEnumBridge("本身", "RangeEnum_0", "epm-eb-common"), "Only", 10),
    DIRECTSUB_EXCLUDE(new MultiLangEnumBridge("直接下级（不含本身）", "RangeEnum_1", "epm-eb-common"), "DirectSubExclude", 20),
    DIRECTSUB(new MultiLangEnumBridge("本身及直接下级", "RangeEnum_2", "epm-eb-common"), "DirectSub", 30),
    ALL_EXCLUDE(new MultiLangEnumBridge("所有下级（不含本身）", "RangeEnum_3", "epm-eb-common"), "AllExclude", 40),
    ALL(new MultiLangEnumBridge("本身及所有下级", "RangeEnum_4", "epm-eb-common"), "All", 50),
    PEERS_EXCLUDE(new MultiLangEnumBridge("同级（不含本身）", "RangeEnum_5", "epm-eb-common"), "PeersExclude", 60),
    PEERS(new MultiLangEnumBridge("本身及同级", "RangeEnum_6", "epm-eb-common"), "Peers", 70),
    ALL_DETAIL(new MultiLangEnumBridge("所有明细", "RangeEnum_7", "epm-eb-common"), "AllDetail", 80),
    ALL_DETAIL_INCLUDE(new MultiLangEnumBridge("本身及所有明细", "RangeEnum_8", "epm-eb-common"), "AllDetailInclude", 90),
    ALL_NOTDETAIL(new MultiLangEnumBridge("所有非明细", "RangeEnum_9", "epm-eb-common"), "AllNotDetail", 100),
    ANCESTOR_EXCLUDE(new MultiLangEnumBridge("所有上级（不含本身）", "RangeEnum_10", "epm-eb-common"), "AncestorExclude", 110),
    ANCESTOR(new MultiLangEnumBridge("本身及所有上级", "RangeEnum_11", "epm-eb-common"), "Ancestor", 120),
    LEVEL_EXCLUDE(new MultiLangEnumBridge("同层级（不含本身）", "RangeEnum_12", "epm-eb-common"), "LevelExclude", 130),
    LEVEL(new MultiLangEnumBridge("本身及同层级", "RangeEnum_13", "epm-eb-common"), "Level", 140);

    private final MultiLangEnumBridge bridge;
    private final String number;
    private final int index;

    RangeEnum(MultiLangEnumBridge bridge, String number, int index) {
        this.bridge = bridge;
        this.number = number;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public int getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    public static RangeEnum getRangeByVal(int val) {
        for (RangeEnum r : values()) {
            if (r.index == val) {
                return r;
            }
        }
        // An index not in the table, such as 15, returns null.
        return null;
    }

    public static RangeEnum getRangeByVal(Integer val) {
        // Null maps to null; any other value is unboxed and passed to the int lookup.
        return val == null ? null : getRangeByVal(val.intValue());
    }

    public static RangeEnum getRangeByVal(String val) {
        if (StringUtils.isEmpty(val)) {
            return null;
        }
        // Surrounding spaces are trimmed, so " 50 " resolves to ALL. Non-numeric text such as
        // "All" raises NumberFormatException, which is caught and turned into null.
        try {
            return getRangeByVal(Integer.parseInt(val.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 不含层级范围的所有范围
     */
    public static List<RangeEnum> valuesByNoLevel() {
        // The list is sized for all constants and keeps declaration order. It leaves out LEVEL and
        // LEVEL_EXCLUDE, so it holds twelve of the fourteen ranges.
        List<RangeEnum> list = new ArrayList<>(values().length);
        for (RangeEnum r : values()) {
            if (r != LEVEL && r != LEVEL_EXCLUDE) {
                list.add(r);
            }
        }
        return list;
    }
}
