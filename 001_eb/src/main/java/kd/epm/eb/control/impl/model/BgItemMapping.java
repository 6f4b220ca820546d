/*
 * Keeps one dimension-mapping scheme as two lookup tables, one by business member number and one
 * by business member id. Each table gives a budget member and an actual member. Entries are loaded
 * through addEntry and read through mapping, which returns fresh copies flagged as mapped and logs
 * misses to the optional stats.
 */
package kd.epm.eb.control.impl.model;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.LogStats;

/**
 * 一个维度映射方案（eb_bgmembmap）：业务成员 -> 预算成员、实际成员
 */
public class BgItemMapping {

    private Long id;

    private String number;

    private String dimNumber;

    /**
     * 业务成员编码 -> [预算成员, 实际成员]
     */
    private final Map<String, Member[]> numberMap = new HashMap<>(64);

    /**
     * 业务成员id -> [预算成员, 实际成员]
     */
    private final Map<Long, Member[]> idMap = new HashMap<>(64);

    private transient LogStats stats;

    public BgItemMapping(Long id, String number, String dimNumber) {
        this.id = id;
        this.number = number;
        this.dimNumber = dimNumber;
    }

    public void addEntry(Long srcId, String srcNumber, Member budgetMember, Member actualMember) {
        // When no actual member is given, the budget member fills both slots, so slot 1 is null
        // only when both members are null.
        Member[] pair = new Member[]{budgetMember, actualMember == null ? budgetMember : actualMember};
        if (srcNumber != null) {
            numberMap.put(srcNumber, pair);
        }
        // Null and zero ids are not indexed, so such entries are found by number only; a repeated
        // number or id replaces the earlier pair.
        if (srcId != null && srcId != 0L) {
            idMap.put(srcId, pair);
        }
    }

    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    /**
     * 按编码或id取映射；没有映射时返回 null
     */
    public BgItemMappingMember mapping(boolean equalsNumber, BgControlScheme scheme, Member member, Map<String, Object> propValueMap) {
        if (member == null) {
            return null;
        }
        // Id lookups fall back to the number table, while number lookups do not try the id table.
        Member[] pair = equalsNumber ? numberMap.get(member.getNumber()) : idMap.get(member.getId());
        if (pair == null && !equalsNumber) {
            pair = numberMap.get(member.getNumber());
        }
        if (pair == null) {
            if (stats != null) {
                stats.addInfo("mapping " + number + " not found member " + member.getNumber());
            }
            return null;
        }
        BgItemMappingMember result = new BgItemMappingMember();
        // Copies are handed out so callers can change them without touching the shared table; each
        // copy is marked as a mapping member.
        result.member = new Member[]{copy(pair[0]), copy(pair[1])};
        return result;
    }

    private static Member copy(Member m) {
        if (m == null) {
            return null;
        }
        Member c = new Member(m.getId(), m.getName(), m.getNumber());
        c.setLongNumber(m.getLongNumber());
        c.setLeaf(m.isLeaf());
        c.setMapping(true);
        c.setDimension(m.getDimension());
        return c;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    /**
     * Counts number entries only, so entries added with a null number are not counted.
     */
    public int size() {
        return numberMap.size();
    }
}
