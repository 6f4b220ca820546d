/*
 * Wraps a dimension member tree for one view and indexes that view's virtual members by id when it
 * is built. Id lookups check those virtual members first and fall back to the tree, while number
 * lookups and the dimension number go straight to the tree.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;

import org.jetbrains.annotations.NotNull;

/**
 * 按指定视图包装维度成员树，取成员时优先取该视图下的虚拟成员
 */
public class MemberTree {

    private AbstractTree dimMemberTree;

    private Map<Long, Member> vrMembers;

    private Long viewId;

    public MemberTree(@NotNull AbstractTree dimMemberTree, Long viewId) {
        this.dimMemberTree = dimMemberTree;
        if (viewId == null) {
            this.viewId = 0L;
        }else {
            this.viewId = viewId;
        }
        // Must run after viewId is set, because the virtual members are fetched for that view.
        this.initVrMember();
    }

    private void initVrMember() {
        List<Member> virtualMember = this.getVrMembers();
        if (virtualMember != null && virtualMember.size() > 0) {
            // On duplicate ids the later member wins; the map stays null when the view has no
            // virtual members.
            this.vrMembers = virtualMember.stream().collect(Collectors.toMap(BaseCache::getId, member -> member, (o1,o2) -> o2));
        }
    }

    public String getDimNum() {
        return this.dimMemberTree.getDimNum();
    }

    public Member getMember(Long memberId){
        Member member = null;
        if(vrMembers != null ){
            member = vrMembers.get(memberId);
        }
        if(member == null){
            member = this.dimMemberTree.getMember(memberId);
        }
        return member;
    }

    public Member getMember(String memberNumber){
        return this.dimMemberTree.getMember(memberNumber);
    }

    public List<Member> getVrMembers() {
        return this.dimMemberTree.getVirtualMember(viewId);
    }
}
