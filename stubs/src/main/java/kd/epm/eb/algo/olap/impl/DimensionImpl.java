/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.impl.DimensionImpl: a dimension and its members in table order. */
package kd.epm.eb.algo.olap.impl;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Hierarchy;
import kd.epm.eb.algo.olap.Member;

public class DimensionImpl implements Dimension {
    private final String name;
    private final HierarchyImpl hierarchy;
    /** member name -> member, in member table order */
    private final Map<String, MemberImpl> members = new LinkedHashMap<>();

    public DimensionImpl(String name, String hierarchyName) {
        this.name = name;
        this.hierarchy = new HierarchyImpl(this, hierarchyName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUniqueName() {
        return "[" + name + "]";
    }

    @Override
    public Hierarchy getDefaultHierarchy() {
        return hierarchy;
    }

    public MemberImpl getMember(String memberName) {
        return members.get(memberName);
    }

    Map<String, MemberImpl> getMemberMap() {
        return Collections.unmodifiableMap(members);
    }

    MemberImpl addMember(String memberName) {
        return members.computeIfAbsent(memberName, n -> new MemberImpl(this, n, Member.REGULAR_MEMBER_TYPE));
    }

    /** the first root member (the default context member) */
    public MemberImpl getDefaultMember() {
        for (MemberImpl m : members.values()) {
            if (m.getParentMember() == null) {
                return m;
            }
        }
        return null;
    }

    public Iterator<Member> leafMemberIterator() {
        return members.values().stream().filter(MemberImpl::isLeaf).map(m -> (Member) m)
                .collect(Collectors.toList()).iterator();
    }

    /** member table order (0-based) -> member */
    public Map<Integer, Member> getRealMapOrderToMember() {
        Map<Integer, Member> result = new LinkedHashMap<>();
        int i = 0;
        for (MemberImpl m : members.values()) {
            result.put(i++, m);
        }
        return result;
    }

    @Override
    public String toString() {
        return getUniqueName();
    }
}
