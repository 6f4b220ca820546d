/*
 * Multidimensional cell made of an ordered member array, whose positions follow a dimension order
 * chosen by the caller, plus a value. The factories build the array from a raw array, which is
 * copied, from a budget data row read by dimension numbers, or from an algorithm-engine result
 * cell. getKey joins the members with "|".
 */
package kd.epm.eb.olap.impl.metadata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;

/**
 * 多维单元格
 */
public class KDCell implements IKDCell, Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] members;

    private IKDValue value;

    private KDCell(String[] members) {
        this.members = members;
    }

    public static KDCell of(String[] members) {
        // Copying keeps later changes to the caller's array out of this cell.
        return new KDCell(members.clone());
    }

    /** 预算数据按维度顺序取成员的单元格 */
    public static KDCell of(BgData bgData, Object value, String[] dims) {
        String[] members = new String[dims.length];
        for (int i = 0; i < dims.length; i++) {
            members[i] = bgData.getMember(dims[i]);
        }
        KDCell cell = new KDCell(members);
        cell.setValue(KDValue.valueOf(value));
        return cell;
    }

    /**
     * 算法引擎的结果单元格转为多维单元格：成员按 useDimensions 顺序，结果中没有的维度取默认成员（按维度短编码）；
     * 值为空或有维度没有成员时返回 null
     */
    public static KDCell of(Cell cell, List<Dimension> useDimensions, Map<String, String> defaultMemberMap) {
        if (cell == null || cell.getValue() == null) {
            return null;
        }
        // Members are indexed by the dimension name reported by the engine, and that name is
        // matched below against the short numbers of useDimensions.
        Map<String, String> memberByShortNumber = new HashMap<>(16);
        for (Member member : cell.getMemberContext()) {
            if (member != null && !member.isNull()) {
                memberByShortNumber.put(member.getDimension().getName(), member.getName());
            }
        }
        String[] members = new String[useDimensions.size()];
        for (int i = 0; i < useDimensions.size(); i++) {
            String shortNumber = useDimensions.get(i).getShortNumber();
            String member = memberByShortNumber.get(shortNumber);
            // e.g. with useDimensions [A,B] and a result holding only A, B takes the
            // defaultMemberMap entry for B; if there is none, the whole cell is dropped as null.
            if (member == null && defaultMemberMap != null) {
                member = defaultMemberMap.get(shortNumber);
            }
            if (member == null) {
                return null;
            }
            members[i] = member;
        }
        KDCell kdCell = new KDCell(members);
        kdCell.setValue(KDValue.valueOf(cell.getValue()));
        return kdCell;
    }

    @Override
    public String getKey() {
        // e.g. members [a1,b2] give "a1|b2"; a null member appears as the text "null".
        return String.join("|", members);
    }

    @Override
    public String[] getMembers() {
        // Returns the internal array, not a copy.
        return members;
    }

    @Override
    public IKDValue getValue() {
        return value;
    }

    @Override
    public void setValue(IKDValue value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return getKey() + "=" + value;
    }
}
