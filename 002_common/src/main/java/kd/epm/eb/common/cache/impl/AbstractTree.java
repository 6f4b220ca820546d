/*
 * Holds the members of one dimension or view as a forest linked by parent id, with lookup maps by
 * id and by number. A separate list holds view members that are never linked into the tree.
 * Subclasses load data in init(), feed members to buildMemberTree and addViewMember, and may call
 * afterInit to fill in descendant counts. Every public query calls init() first. Lookups by id or
 * number check the tree maps before the view member maps.
 */
package kd.epm.eb.common.cache.impl;

import kd.epm.eb.common.enums.SysDimensionEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

/**
 * 成员树：维度和视图共用的成员存储。
 * 成员按 id、编码建索引，按父级 id 组成树；分析视图成员（虚拟成员）单独存放，不参与树的构建。
 * 首次访问时调用 {@link #init()} 加载。
 */
public abstract class AbstractTree extends BaseCache {

    private static final long serialVersionUID = 4733154180914217722L;

    /**
     * Because it is transient, a deserialized tree reads false here. Because it is volatile, a
     * value set by one thread is seen by other threads.
     */
    private transient volatile boolean init = false;

    private boolean hasAgg = false;

    /** 根成员（无父级或父级不在树中） */
    private List<Member> roots = new ArrayList<>(2);

    /** 树内所有成员，按加载顺序 */
    private List<Member> members = new ArrayList<>(16);

    private Map<Long, Member> idMap = new LinkedHashMap<>(16);

    /**
     * Tree members by number. For a duplicate number, the first member in load order is kept.
     */
    private Map<String, Member> numberMap = new LinkedHashMap<>(16);

    /** 分析视图成员等不参与树构建的成员 */
    private List<Member> viewMembers = new ArrayList<>(2);

    private Map<Long, Member> viewMemberIdMap = new LinkedHashMap<>(2);

    private Map<String, Member> viewMemberNumberMap = new LinkedHashMap<>(2);

    /** 加载数据 */
    protected abstract void init();

    /** 树所属的维度 */
    public abstract Dimension getDimension();

    protected boolean isInit() {
        return init;
    }

    protected void setInit(boolean init) {
        this.init = init;
    }

    public boolean isHasAgg() {
        return hasAgg;
    }

    public void setHasAgg(boolean hasAgg) {
        this.hasAgg = hasAgg;
    }

    /** 维度编码 */
    public String getDimNum() {
        Dimension dimension = getDimension();
        return dimension == null ? getNumber() : dimension.getNumber();
    }

    /**
     * Members of the Account system dimension are created as AccountMember so they carry a balance
     * direction. All other dimensions get plain Member.
     */
    protected Member createMember() {
        if (SysDimensionEnum.Account.getNumber().equals(getDimNum())) {
            return new AccountMember(getDimension());
        }
        return new Member(getDimension());
    }

    /** 加载结束后的处理 */
    protected void afterInit() {
        // childCount counts all descendants, not only direct children. Example: a root with two
        // children that each have one child gives countAll 5, so childCount is 4.
        for (Member member : members) {
            member.setChildCount(countAll(member) - 1);
        }
    }

    private int countAll(Member member) {
        int count = 1;
        for (Member child : member.getChildren()) {
            count += countAll(child);
        }
        return count;
    }

    /**
     * New collections are assigned instead of clearing the old ones. Lists already handed out by
     * getRoots or getViewMember therefore keep their old content.
     */
    protected void clear() {
        roots = new ArrayList<>(2);
        members = new ArrayList<>(16);
        idMap = new LinkedHashMap<>(16);
        numberMap = new LinkedHashMap<>(16);
        viewMembers = new ArrayList<>(2);
        viewMemberIdMap = new LinkedHashMap<>(2);
        viewMemberNumberMap = new LinkedHashMap<>(2);
        setInit(false);
    }

    /** 登记成员编码索引 */
    protected void addRefNumMember(Member member) {
        if (member == null || member.getNumber() == null) {
            return;
        }
        numberMap.putIfAbsent(member.getNumber(), member);
    }

    /**
     * 按父级 id 构造成员树
     */
    protected void buildMemberTree(List<Member> list, LogStats stats) {
        // Null members and members without an id are dropped. Each kept member gets a fresh
        // children list, so calling this again does not duplicate children. A repeated id keeps
        // both members in the list, but the later one wins in the id map.
        List<Member> _members = new ArrayList<>(list == null ? 0 : list.size());
        Map<Long, Member> _idMap = new LinkedHashMap<>(_members.size() * 2 + 2);
        if (list != null) {
            for (Member member : list) {
                if (member == null || member.getId() == null) {
                    continue;
                }
                member.setChildren(new LinkedList<>());
                _members.add(member);
                _idMap.put(member.getId(), member);
            }
        }
        List<Member> _roots = new ArrayList<>(2);
        for (Member member : _members) {
            Long parentId = member.getParentId();
            // A member becomes a root when its parent id is null, is absent from this list, or
            // resolves to itself. An attached member takes its parent's number.
            Member parent = IDUtils.isNull(parentId) ? null : _idMap.get(parentId);
            if (parent == null || parent == member) {
                _roots.add(member);
            } else {
                parent.getChildren().add(member);
                member.setParentNumber(parent.getNumber());
            }
        }
        this.members = _members;
        this.idMap = _idMap;
        this.roots = _roots;
        // The number map is rebuilt from scratch so that it matches exactly the members just
        // loaded. The new collections are swapped in only after they are fully built.
        this.numberMap = new LinkedHashMap<>(_members.size() * 2 + 2);
        for (Member member : _members) {
            addRefNumMember(member);
        }
        if (stats != null) {
            stats.addInfo("buildMemberTree size = " + _members.size() + ", roots = " + _roots.size());
        }
    }

    /** 添加不参与树构建的成员（分析视图成员、视图成员） */
    protected void addViewMember(List<Member> list) {
        // View members are appended, not replaced, and never touch the tree. For a repeated id the
        // later member wins in the id map, while for a repeated number the first one is kept.
        if (list == null) {
            return;
        }
        for (Member member : list) {
            if (member == null || member.getId() == null) {
                continue;
            }
            viewMembers.add(member);
            viewMemberIdMap.put(member.getId(), member);
            if (member.getNumber() != null) {
                viewMemberNumberMap.putIfAbsent(member.getNumber(), member);
            }
        }
    }

    // ------------------------------ 查询 ------------------------------

    public List<Member> getRoots() {
        init();
        return Collections.unmodifiableList(roots);
    }

    /** 按编码取成员，树中没有时取分析视图成员 */
    public Member getMember(String number) {
        if (number == null) {
            return null;
        }
        init();
        // A number present in both the tree and the view members resolves to the tree member.
        Member member = numberMap.get(number);
        if (member == null) {
            member = viewMemberNumberMap.get(number);
        }
        return member;
    }

    /** 按 id 取成员，树中没有时取分析视图成员 */
    public Member getMember(Long id) {
        if (id == null) {
            return null;
        }
        init();
        Member member = idMap.get(id);
        if (member == null) {
            member = viewMemberIdMap.get(id);
        }
        return member;
    }

    public boolean contains(String number) {
        return getMember(number) != null;
    }

    /** 按 id 集合取成员 */
    public List<Member> getMemberByIds(Collection<Long> ids) {
        // The result follows the order of ids. Unknown ids are skipped, and a null collection
        // gives an empty list.
        List<Member> list = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            for (Long id : ids) {
                Member member = getMember(id);
                if (member != null) {
                    list.add(member);
                }
            }
        }
        return list;
    }

    /** 树内所有成员（先序遍历：父在前） */
    public List<Member> getAllMembers() {
        init();
        List<Member> list = new ArrayList<>(members.size());
        // Concatenates each root's own getAllMembers result, with roots taken in load order.
        for (Member root : roots) {
            list.addAll(root.getAllMembers());
        }
        return list;
    }

    /** 树内所有成员，同级按序号、编码排序（先序遍历） */
    public List<Member> getAllMemberSort() {
        init();
        List<Member> list = new ArrayList<>(members.size());
        // Roots are copied before sorting so the stored root order is left unchanged.
        List<Member> sortedRoots = new ArrayList<>(roots);
        sortedRoots.sort(AbstractTree::compare);
        for (Member root : sortedRoots) {
            addSorted(root, list);
        }
        return list;
    }

    private static void addSorted(Member member, List<Member> list) {
        list.add(member);
        for (Member child : member.getChildrenBySort()) {
            addSorted(child, list);
        }
    }

    /**
     * Orders by seq ascending, then by number ignoring case; a null number compares as the text
     * null. Example: seq 1 B and seq 1 a put a before B.
     */
    static int compare(Member o1, Member o2) {
        int seq = o1.getSeq() - o2.getSeq();
        if (seq == 0) {
            return String.valueOf(o1.getNumber()).compareToIgnoreCase(String.valueOf(o2.getNumber()));
        }
        return seq;
    }

    /** 树内成员数量 */
    public int size() {
        init();
        return members.size();
    }

    /** 所有叶子成员 */
    public List<Member> getLeafMembers() {
        // Walks getAllMembers, so leaves come in the same order as there.
        List<Member> list = new ArrayList<>();
        for (Member member : getAllMembers()) {
            if (member.isLeaf()) {
                list.add(member);
            }
        }
        return list;
    }

    /** 指定成员编码的叶子成员编码（成员本身为叶子时返回自身） */
    public Set<String> getLeaf(Collection<String> numbers) {
        Set<String> leafs = new LinkedHashSet<>();
        if (numbers == null) {
            return leafs;
        }
        // Numbers that are not found are skipped. The set drops leaves shared by several given
        // members and keeps first-seen order.
        for (String number : numbers) {
            Member member = getMember(number);
            if (member == null) {
                continue;
            }
            for (Member leaf : member.getLeaf()) {
                leafs.add(leaf.getNumber());
            }
        }
        return leafs;
    }

    /** 父成员 */
    public Member getParent(Member member) {
        if (member == null) {
            return null;
        }
        // The parent id is read from the member stored in this tree when there is one. A copy
        // passed in with another parent id still resolves by this tree's structure.
        Member self = getMember(member.getId());
        Long parentId = self != null ? self.getParentId() : member.getParentId();
        if (IDUtils.isNull(parentId)) {
            return null;
        }
        return getMember(parentId);
    }

    /** 所有上级成员，由近及远 */
    public List<Member> getParents(Long memberId) {
        return getParents(getMember(memberId));
    }

    /** 所有上级成员，由近及远 */
    public List<Member> getParents(String memberNumber) {
        return getParents(getMember(memberNumber));
    }

    public List<Member> getParents(Member member) {
        List<Member> parents = new ArrayList<>(8);
        Set<Long> visited = new LinkedHashSet<>();
        Member parent = getParent(member);
        // The visited set stops the walk if parent ids form a loop. Example: with A under B and B
        // under A, getParents(A) returns B and then A, each only once.
        while (parent != null && visited.add(parent.getId())) {
            parents.add(parent);
            parent = getParent(parent);
        }
        return parents;
    }

    /** 同一父级下的成员（含自身） */
    public List<Member> getBrothers(Member member) {
        if (member == null) {
            return new ArrayList<>();
        }
        // A member with no parent in this tree is treated as a root, so its siblings are a copy of
        // all roots.
        Member parent = getParent(member);
        if (parent == null) {
            return new ArrayList<>(getRoots());
        }
        return new ArrayList<>(parent.getChildren());
    }

    /** 不参与树构建的成员（分析视图成员） */
    public List<Member> getViewMember() {
        init();
        return Collections.unmodifiableList(viewMembers);
    }

    /**
     * 指定视图下的虚拟成员（分析视图成员）
     */
    public List<Member> getVirtualMember(Long viewId) {
        init();
        return new ArrayList<>(viewMembers);
    }
}
