/*
 * Wraps one cached Model and answers dimension, member, view and dataset lookups against it. Most
 * lookups pick a dimension's tree for a view id and walk or filter that tree's members. Range and
 * level queries delegate to ModelCacheServiceHelper, then drop members whose number ends in the
 * sync suffix unless the method name says IncludeCosmic. Sort variants use sorted traversal
 * instead of plain tree order. Parent, brother and descendant lookups return new lists, filtered
 * for disabled members by their containForbidden flag. getAnalyzeMemberViewId is the only method
 * here that calls QueryServiceHelper. The model reference, which setModelobj can swap, is the
 * helper's only instance state.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 体系缓存的访问入口：在 {@link ModelCacheContext} 缓存的 {@link Model} 上回答维度、成员、视图、数据集的查询。
 */
public class ModelCacheHelper implements IModelCacheHelper {

    /**
     * Used by the reBuildDimension mismatch warning and by logModelVersion.
     */
    private static final Log log = LogFactory.getLog(ModelCacheHelper.class);

    /** 基础资料同步的不可见成员编码后缀 */
    private static final String COSMIC_SUFFIX = "._inv";

    /**
     * Lookups read this field each time, so swapping it through setModelobj changes later answers
     * at once.
     */
    private Model modelobj;

    public ModelCacheHelper(Model model) {
        this.modelobj = model;
        // The dimension version check runs here at construction, and only when the model asks for
        // it; a null model skips it.
        if (model != null && model.isCheckVersion()) {
            model.checkDimensionVersion();
        }
    }

    @Override
    public Model getModelobj() {
        return modelobj;
    }

    @Override
    public void setModelobj(Model modelobj) {
        this.modelobj = modelobj;
    }

    // ------------------------------ 维度 ------------------------------

    @Override
    public Dimension getDimension(String dimNumber) {
        // A null number answers null without touching the model.
        if (dimNumber == null) {
            return null;
        }
        return modelobj.getDimension(dimNumber);
    }

    @Override
    public Dimension getDimension(Long dimId) {
        if (dimId == null) {
            return null;
        }
        return modelobj.getDimension(dimId);
    }

    /**
     * Null when the dimension number is unknown. The view id goes to the dimension unchanged, and
     * the default-view overloads pass null.
     */
    private AbstractTree getTree(String dimNumber, Long viewId) {
        Dimension dimension = getDimension(dimNumber);
        if (dimension == null) {
            return null;
        }
        return dimension.getTree(viewId);
    }

    /**
     * Resolves the tree through the member's own dimension instead of a number lookup. A null
     * member, or one without a dimension, gives null.
     */
    private AbstractTree getTree(Member member, Long viewId) {
        if (member == null || member.getDimension() == null) {
            return null;
        }
        return member.getDimension().getTree(viewId);
    }

    // ------------------------------ 成员 ------------------------------

    @Override
    public Map<Dimension, Collection<Member>> getMembers(Map<String, Collection<String>> dimMemberNums) {
        // Keeps the input's key order. Dimension numbers the model does not know are left out, so
        // the result can have fewer keys than the input.
        Map<Dimension, Collection<Member>> result = new LinkedHashMap<>(16);
        if (dimMemberNums == null) {
            return result;
        }
        for (Map.Entry<String, Collection<String>> entry : dimMemberNums.entrySet()) {
            Dimension dimension = getDimension(entry.getKey());
            if (dimension == null) {
                continue;
            }
            result.put(dimension, getMembers(dimension, entry.getValue()));
        }
        return result;
    }

    @Override
    public List<Member> getMembers(String dimNumber, Collection<String> memberNums) {
        return getMembers(getDimension(dimNumber), null, memberNums);
    }

    @Override
    public List<Member> getMembers(String dimNumber, Long viewId, Collection<String> memberNums) {
        return getMembers(getDimension(dimNumber), viewId, memberNums);
    }

    @Override
    public List<Member> getMembers(Dimension dim, Collection<String> memberNums) {
        return getMembers(dim, null, memberNums);
    }

    @Override
    public List<Member> getMembers(Dimension dim, Long viewId, Collection<String> memberNums) {
        // Members come back in the order of the input numbers, and numbers missing from the view's
        // tree are dropped without error. A null dimension or null number list gives an empty
        // list.
        List<Member> list = new ArrayList<>(memberNums == null ? 0 : memberNums.size());
        if (dim == null || memberNums == null) {
            return list;
        }
        AbstractTree tree = dim.getTree(viewId);
        for (String number : memberNums) {
            Member member = tree.getMember(number);
            if (member != null) {
                list.add(member);
            }
        }
        return list;
    }

    @Override
    public List<Member> getMembers(String dimNumber) {
        // Default view with disabled members included. Sync-suffixed members are kept too, since
        // filter is called with includeCosmic true.
        return getMembers(null, dimNumber, true);
    }

    @Override
    public List<Member> getMembers(String dimNumber, int level) {
        List<Member> list = new ArrayList<>();
        for (Member member : getMembers(dimNumber)) {
            // Exact level match only. E.g. level 2 returns just the members at that level, not
            // their descendants.
            if (member.getLevel() == level) {
                list.add(member);
            }
        }
        return list;
    }

    @Override
    public List<Member> getMembers(Long viewId, String dimNumber) {
        return getMembers(viewId, dimNumber, true);
    }

    @Override
    public List<Member> getMembers(Long viewId, String dimNumber, boolean containForbidden) {
        AbstractTree tree = getTree(dimNumber, viewId);
        if (tree == null) {
            return new ArrayList<>();
        }
        // Sync-suffixed members are always kept here; only disabled ones can be dropped.
        return filter(tree.getAllMembers(), containForbidden, true);
    }

    @Override
    public Map<String, Member> getMemberMap(Long viewId, String dimNumber) {
        Map<String, Member> map = new LinkedHashMap<>(16);
        for (Member member : getMembers(viewId, dimNumber)) {
            // A later member with the same number overwrites the earlier value while keeping its
            // first insertion position.
            map.put(member.getNumber(), member);
        }
        return map;
    }

    @Override
    public Member getMember(String dimNumber, String memberNum) {
        return getMember(dimNumber, null, memberNum);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String memberNum) {
        AbstractTree tree = getTree(dimNumber, viewId);
        // An unknown dimension gives null.
        return tree == null ? null : tree.getMember(memberNum);
    }

    /**
     * 按成员id取成员（第二个参数为成员id）
     */
    @Override
    public Member getMember(String dimNumber, Long memberId) {
        // Looks the id up on the dimension itself rather than on a view tree.
        Dimension dimension = getDimension(dimNumber);
        return dimension == null ? null : dimension.getMember(memberId);
    }

    /**
     * 按视图和成员id取成员（第三个参数为成员id）
     */
    @Override
    public Member getMember(String dimNumber, Long viewId, Long memberId) {
        AbstractTree tree = getTree(dimNumber, viewId);
        // Unlike the two-argument id lookup, this searches the chosen view's tree.
        return tree == null ? null : tree.getMember(memberId);
    }

    /**
     * 成员id -> 成员编码
     */
    @Override
    public Map<Long, String> getMemberRate(String dimNumber, Long viewId) {
        Map<Long, String> map = new LinkedHashMap<>(16);
        // Built from getMembers(viewId, dimNumber), so disabled and sync-suffixed members are
        // included.
        for (Member member : getMembers(viewId, dimNumber)) {
            map.put(member.getId(), member.getNumber());
        }
        return map;
    }

    @Override
    public List<Member> getMember(String dimNumber, String level, int maxDepth) {
        return getMember(dimNumber, null, level, maxDepth);
    }

    /**
     * 按范围取成员：level 为成员编码，maxDepth 为范围 {@link RangeEnum}
     */
    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String level, int maxDepth) {
        // The range result is in plain tree order, and then sync-suffixed members are removed.
        // Disabled members stay, because filterCosmic passes containForbidden true.
        return filterCosmic(ModelCacheServiceHelper.getMembersByRange(getTree(dimNumber, viewId), level, maxDepth, false), false);
    }

    /**
     * 成员（编码 level）的子孙中，层级在 [startLevel, maxLevel] 之间的成员（含自身）
     */
    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String level, int startLevel, int maxLevel) {
        // Same suffix filtering applied to the level-band selection.
        return filterCosmic(getMembersByLevel(dimNumber, viewId, level, startLevel, maxLevel, false), false);
    }

    @Override
    public List<Member> getMemberSort(String dimNumber, String level, int maxDepth) {
        return getMemberSort(dimNumber, null, level, maxDepth);
    }

    @Override
    public List<Member> getMemberSort(String dimNumber, Long viewId, String level, int maxDepth) {
        // As the unsorted range query, but the range helper is asked for sorted order.
        return filterCosmic(ModelCacheServiceHelper.getMembersByRange(getTree(dimNumber, viewId), level, maxDepth, true), false);
    }

    @Override
    public List<Member> getMemberSort(String dimNumber, Long viewId, String level, int startLevel, int maxLevel) {
        return filterCosmic(getMembersByLevel(dimNumber, viewId, level, startLevel, maxLevel, true), false);
    }

    @Override
    public List<Member> getMembersIncludeCosmic(String dimNumber, String level, int maxDepth) {
        return getMemberIncludeCosmic(dimNumber, null, level, maxDepth);
    }

    @Override
    public List<Member> getMemberIncludeCosmic(String dimNumber, Long viewId, String level, int maxDepth) {
        // The same range query without the suffix filter.
        return ModelCacheServiceHelper.getMembersByRange(getTree(dimNumber, viewId), level, maxDepth, false);
    }

    @Override
    public List<Member> getMemberIncludeCosmic(String dimNumber, Long viewId, String level, int startLevel, int maxLevel) {
        return getMembersByLevel(dimNumber, viewId, level, startLevel, maxLevel, false);
    }

    @Override
    public List<Member> getMemberSortIncludeCosmic(String dimNumber, String level, int maxDepth) {
        return getMemberSortIncludeCosmic(dimNumber, null, level, maxDepth);
    }

    @Override
    public List<Member> getMemberSortIncludeCosmic(String dimNumber, Long viewId, String level, int maxDepth) {
        return ModelCacheServiceHelper.getMembersByRange(getTree(dimNumber, viewId), level, maxDepth, true);
    }

    @Override
    public List<Member> getMemberSortIncludeCosmic(String dimNumber, Long viewId, String level, int startLevel, int maxLevel) {
        return getMembersByLevel(dimNumber, viewId, level, startLevel, maxLevel, true);
    }

    /**
     * Finds the start member by number in the view's tree, takes it with all its descendants
     * (sorted or plain), and keeps those whose level lies in [startLevel, maxLevel] inclusive.
     * E.g. a level-2 member with startLevel 3 and maxLevel 4 gives descendants on levels 3 and 4
     * but not itself. An unknown dimension or number gives an empty list.
     */
    private List<Member> getMembersByLevel(String dimNumber, Long viewId, String number, int startLevel, int maxLevel,
            boolean isSort) {
        List<Member> list = new ArrayList<>();
        AbstractTree tree = getTree(dimNumber, viewId);
        if (tree == null) {
            return list;
        }
        Member member = tree.getMember(number);
        if (member == null) {
            return list;
        }
        List<Member> all = isSort ? ModelCacheServiceHelper.sortTree(member) : member.getAllMembers();
        for (Member m : all) {
            if (m.getLevel() >= startLevel && m.getLevel() <= maxLevel) {
                list.add(m);
            }
        }
        return list;
    }

    // ------------------------------ 偏移 ------------------------------

    @Override
    public Member getMemberOffset(String dimNumber, String level, int offset) {
        // Disabled members stay in the same-level list.
        return getMemberOffset(dimNumber, level, offset, false);
    }

    /**
     * 同层级成员中按顺序偏移 offset 个位置的成员
     */
    @Override
    public Member getMemberOffset(String dimNumber, String level, int offset, boolean filterForbidden) {
        // Both the member and the same-level list come from the default tree.
        return offset(getTree(dimNumber, null), getMember(dimNumber, level), offset, filterForbidden);
    }

    /**
     * Builds the members on the member's level in sorted tree order. Sync-suffixed members are
     * skipped, and so, with filterForbidden, are disabled ones other than the starting member,
     * whose index can therefore still be found. E.g. same-level list [A, B, C] with member B
     * (index 1): offset -1 gives A, offset 1 gives C, and offset 2 gives index 3, which is out of
     * range, so null.
     */
    private Member offset(AbstractTree tree, Member member, int offset, boolean filterForbidden) {
        if (tree == null || member == null) {
            return null;
        }
        List<Member> sameLevel = new ArrayList<>();
        for (Member m : tree.getAllMemberSort()) {
            if (m.getLevel() == member.getLevel() && !m.getNumber().endsWith(COSMIC_SUFFIX)
                    && (!filterForbidden || !m.isDisable() || m.getId().equals(member.getId()))) {
                sameLevel.add(m);
            }
        }
        int index = -1;
        for (int i = 0; i < sameLevel.size(); i++) {
            // Matched by number rather than object identity.
            if (sameLevel.get(i).getNumber().equals(member.getNumber())) {
                index = i;
                break;
            }
        }
        int target = index + offset;
        // index stays -1 when the member is not in the list, for example because its own number
        // ends in the sync suffix.
        if (index < 0 || target < 0 || target >= sameLevel.size()) {
            return null;
        }
        return sameLevel.get(target);
    }

    @Override
    public Member getMemberOffsetByLevel(String dimNumber, Long viewId, String level, int levelNo, int offset) {
        return getMemberOffsetByLevel(dimNumber, viewId, level, levelNo, false, offset);
    }

    /**
     * 把成员在层级 offset 上的祖先（或自身）偏移 levelNo 个位置，返回偏移后的祖先。
     * 例如期间 FY2021.M03 在年度层级（2）偏移 1，得到 FY2022。
     */
    @Override
    public Member getMemberOffsetByLevel(String dimNumber, Long viewId, String level, int levelNo,
            boolean filterForbidden, int offset) {
        AbstractTree tree = getTree(dimNumber, viewId);
        if (tree == null) {
            return null;
        }
        Member member = tree.getMember(level);
        if (member == null) {
            return null;
        }
        // Here the parameter named offset is the target level and levelNo is the shift. A member
        // whose level is below the target (nearer the root) gives null.
        int targetLevel = offset;
        if (member.getLevel() < targetLevel) {
            return null;
        }
        // 由成员上溯到目标层级
        Member current = member;
        // Climbs parents until the level is no greater than the target. E.g. a member on level 4
        // with target 2 stops at its level-2 ancestor. A missing parent on the way gives null.
        while (current != null && current.getLevel() > targetLevel) {
            Member parent = tree.getParent(current);
            if (parent == null) {
                return null;
            }
            current = parent;
        }
        if (current == null) {
            return null;
        }
        // The ancestor is then shifted within its own level under the same rules as
        // getMemberOffset.
        return offset(tree, current, levelNo, filterForbidden);
    }

    /**
     * Matches by number; -1 when absent.
     */
    private static int indexOf(List<Member> list, Member member) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getNumber().equals(member.getNumber())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 同层级中两个成员之间（含两端）的成员
     */
    @Override
    public List<Member> getMemberBetween(String dimNumber, String level1, String level2, boolean isSort) {
        // Both members are located on level1's level in sorted default-tree order. Unlike offset,
        // disabled and sync-suffixed members are kept. If level2 sits on another level it is not
        // in the list and the result is empty.
        List<Member> list = new ArrayList<>();
        AbstractTree tree = getTree(dimNumber, null);
        if (tree == null) {
            return list;
        }
        Member m1 = tree.getMember(level1);
        Member m2 = tree.getMember(level2);
        if (m1 == null || m2 == null) {
            return list;
        }
        List<Member> sameLevel = new ArrayList<>();
        for (Member m : tree.getAllMemberSort()) {
            if (m.getLevel() == m1.getLevel()) {
                sameLevel.add(m);
            }
        }
        int i1 = indexOf(sameLevel, m1);
        int i2 = indexOf(sameLevel, m2);
        if (i1 < 0 || i2 < 0) {
            return list;
        }
        int from = Math.min(i1, i2);
        int to = Math.max(i1, i2);
        list.addAll(sameLevel.subList(from, to + 1));
        // E.g. same-level list [M01..M12], level1 M05 (index 4), level2 M02 (index 1): the slice
        // is M02..M05. With isSort false and i1 > i2 it is reversed to M05..M02, so the result
        // runs from level1 toward level2.
        if (!isSort && i1 > i2) {
            Collections.reverse(list);
        }
        return list;
    }

    // ------------------------------ 上下级 ------------------------------

    @Override
    public List<Member> getDirect(Member member) {
        // The children are copied into a new list, so callers can change it.
        return member == null ? new ArrayList<>() : new ArrayList<>(member.getChildren());
    }

    @Override
    public List<Member> getDirectSort(Member member) {
        return member == null ? new ArrayList<>() : new ArrayList<>(member.getChildrenBySort());
    }

    /**
     * 所有下级（不含自身）
     */
    @Override
    public List<Member> getChildren(Member rowLevel, boolean containForbidden) {
        if (rowLevel == null) {
            return new ArrayList<>();
        }
        List<Member> all = new ArrayList<>(rowLevel.getAllMembers());
        // Drops the first element, relying on getAllMembers listing the member itself first, so
        // only descendants remain before filtering.
        all.remove(0);
        return filter(all, containForbidden, true);
    }

    @Override
    public List<Member> getAllChildrenSort(Member member, boolean containForbidden) {
        if (member == null) {
            return new ArrayList<>();
        }
        List<Member> all = ModelCacheServiceHelper.sortTree(member);
        // Same first-element removal on the sorted traversal.
        all.remove(0);
        return filter(all, containForbidden, true);
    }

    @Override
    public List<Member> getNotDetailChildren(Member node) {
        // Non-leaf descendants, disabled ones included.
        return select(getChildren(node, true), m -> !m.isLeaf());
    }

    @Override
    public List<Member> getNotDetailChildrenSort(Member member) {
        return select(getAllChildrenSort(member, true), m -> !m.isLeaf());
    }

    @Override
    public List<Member> getDetailChildren(Member node) {
        // Leaf descendants, disabled ones included.
        return select(getChildren(node, true), Member::isLeaf);
    }

    @Override
    public List<Member> getDetailChildrenSort(Member member) {
        return select(getAllChildrenSort(member, true), Member::isLeaf);
    }

    @Override
    public List<String> getLeafOfNumbers(Member rowLevel) {
        List<String> list = new ArrayList<>();
        // Numbers in the order getLeaf returns the members.
        for (Member member : getLeaf(rowLevel)) {
            list.add(member.getNumber());
        }
        return list;
    }

    @Override
    public List<String> getLeafOfNumsSort(Member rowLevel) {
        List<String> list = new ArrayList<>();
        for (Member member : getLeafSort(rowLevel)) {
            list.add(member.getNumber());
        }
        return list;
    }

    /**
     * 叶子成员，成员本身为叶子时返回自身
     */
    @Override
    public List<Member> getLeaf(Member rowLevel) {
        return rowLevel == null ? new ArrayList<>() : new ArrayList<>(rowLevel.getLeaf());
    }

    @Override
    public List<Member> getLeafSort(Member rowLevel) {
        if (rowLevel == null) {
            return new ArrayList<>();
        }
        // The sorted traversal includes the member itself, so a leaf member returns just itself.
        return select(ModelCacheServiceHelper.sortTree(rowLevel), Member::isLeaf);
    }

    /**
     * 非叶子成员（含自身）
     */
    @Override
    public List<Member> getNoLeaf(Member node) {
        return node == null ? new ArrayList<>() : select(node.getAllMembers(), m -> !m.isLeaf());
    }

    @Override
    public List<Member> getNoLeafSort(Member member) {
        return member == null ? new ArrayList<>() : select(ModelCacheServiceHelper.sortTree(member), m -> !m.isLeaf());
    }

    @Override
    public Member getParent(Member member) {
        // Default view.
        return getParent(null, member);
    }

    @Override
    public Member getParent(Long viewId, Member member) {
        // A null member, or one without a dimension, gives null.
        AbstractTree tree = getTree(member, viewId);
        return tree == null ? null : tree.getParent(member);
    }

    @Override
    public List<Member> getParents(Member rowLevel, boolean containForbidden) {
        return getParents(null, rowLevel, containForbidden);
    }

    /**
     * 所有上级，由近及远
     */
    @Override
    public List<Member> getParents(Long viewId, Member rowLevel, boolean containForbidden) {
        AbstractTree tree = getTree(rowLevel, viewId);
        if (tree == null) {
            return new ArrayList<>();
        }
        // Sync-suffixed parents are always kept; the flag drops only disabled ones.
        return filter(tree.getParents(rowLevel), containForbidden, true);
    }

    /**
     * 所有上级，由根到近
     */
    @Override
    public List<Member> getParentsByOrder(Long viewId, Member rowLevel, boolean containForbidden) {
        List<Member> parents = getParents(viewId, rowLevel, containForbidden);
        // Reverses the nearest-first list. E.g. [Q1, FY2021, Root] becomes [Root, FY2021, Q1].
        Collections.reverse(parents);
        return parents;
    }

    @Override
    public List<Member> getBrother(Member rowLevel, boolean containForbidden) {
        return getBrother(null, rowLevel, containForbidden);
    }

    /**
     * 同级成员（不含自身）
     */
    @Override
    public List<Member> getBrother(Long viewId, Member rowLevel, boolean containForbidden) {
        AbstractTree tree = getTree(rowLevel, viewId);
        if (tree == null) {
            return new ArrayList<>();
        }
        List<Member> brothers = tree.getBrothers(rowLevel);
        // The member itself is removed by number before filtering, so the flag affects only its
        // siblings.
        brothers.removeIf(m -> m.getNumber().equals(rowLevel.getNumber()));
        return filter(brothers, containForbidden, true);
    }

    @Override
    public List<Member> getBrotherSort(Member rowLevel, boolean containForbidden) {
        return getBrotherSort(null, rowLevel, containForbidden);
    }

    @Override
    public List<Member> getBrotherSort(Long viewId, Member rowLevel, boolean containForbidden) {
        List<Member> brothers = getBrother(viewId, rowLevel, containForbidden);
        // Sorted with MEMBER_ORDER after filtering.
        brothers.sort(ModelCacheServiceHelper.MEMBER_ORDER);
        return brothers;
    }

    // ------------------------------ 维度集合 ------------------------------

    @Override
    public Map<Long, Dimension> getDimensions() {
        return modelobj.getDimensions();
    }

    /**
     * 数据集引用的维度（参数为数据集id）
     */
    @Override
    public Map<Long, Dimension> getDimensions(Long datasetId) {
        return modelobj.getDimensions(datasetId);
    }

    @Override
    public Map<String, Dimension> getDimensionMap() {
        return modelobj.getDimensionMapByNum(null);
    }

    @Override
    public Map<Long, Dimension> getDimensionMapById() {
        // A new LinkedHashMap, so adding or removing entries leaves the model's map alone.
        return new LinkedHashMap<>(modelobj.getDimensions());
    }

    /**
     * 数据集引用的维度（参数为数据集id）
     */
    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        // Keyed by number, in the dataset's dimension order; a later duplicate number overwrites
        // the earlier value.
        Map<String, Dimension> map = new LinkedHashMap<>(16);
        for (Dimension dimension : getDimensionList(datasetId)) {
            map.put(dimension.getNumber(), dimension);
        }
        return map;
    }

    @Override
    public Map<String, Dimension> getDimensionMap(String[] dimNums) {
        return modelobj.getDimensionMapByNum(dimNums);
    }

    @Override
    public List<Dimension> getDimensionList() {
        // A new list, so callers can reorder or change it without touching the model.
        return new ArrayList<>(modelobj.getDimension());
    }

    @Override
    public Dataset getDataSet(Long dataSetId) {
        return modelobj.getDataset(dataSetId);
    }

    /**
     * 数据集引用的维度（参数为数据集id）
     */
    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        return new ArrayList<>(modelobj.getDimensionByDataset(datasetId));
    }

    @Override
    public List<Dimension> getDimensionListByBusModel(Long busModelId) {
        return new ArrayList<>(modelobj.getDimensionByBusModel(busModelId));
    }

    @Override
    public Map<String, Long> getViewsByBusModel(Long busModelId) {
        return modelobj.getViewsByBusModel(busModelId);
    }

    @Override
    public Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId) {
        return modelobj.getViewsByBusModelIncludeBase(busModelId);
    }

    @Override
    public Map<String, Long> getViewsByDataSet(Long dataSetId) {
        return modelobj.getViewsByDataSet(dataSetId);
    }

    @Override
    public Map<String, Long> getViewsByDataSetIncludeBase(Long dataSetId) {
        return modelobj.getViewsByDataSetIncludeBase(dataSetId);
    }

    @Override
    public Long getViewByDataSetAndDimNumber(Long dataSetId, String dimNum) {
        return modelobj.getViewByDataSetAndDimNumber(dataSetId, dimNum);
    }

    @Override
    public Long getViewByBusModelAndDimNumber(Long busModelId, String dimNum) {
        return modelobj.getViewByBusModelAndDimNumber(busModelId, dimNum);
    }

    @Override
    public Long getBusModelByDataSet(Long dataSetId) {
        return modelobj.getBusModelByDataSet(dataSetId);
    }

    @Override
    public String getDataSetNumberByDataSet(Long dataSetId) {
        return modelobj.getDataSetNumberByDataSet(dataSetId);
    }

    @Override
    public List<Dimension> getDimensionList(String[] dimNums) {
        return modelobj.getDimensionList(dimNums);
    }

    @Override
    public String[] getDimensionNums() {
        return modelobj.getDimensionNums();
    }

    /**
     * 数据集引用的维度编码（参数为数据集id）
     */
    @Override
    public String[] getDimensionNums(Long datasetId) {
        // Numbers follow the order of getDimensionList(datasetId); getDimIndexMap turns that order
        // into positions.
        List<Dimension> list = getDimensionList(datasetId);
        String[] nums = new String[list.size()];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = list.get(i).getNumber();
        }
        return nums;
    }

    @Override
    public String[] getDimensionNumsByBusModel(Long busModelId) {
        // Numbers follow the order of getDimensionListByBusModel.
        List<Dimension> list = getDimensionListByBusModel(busModelId);
        String[] nums = new String[list.size()];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = list.get(i).getNumber();
        }
        return nums;
    }

    @Override
    public Map<String, Integer> getDimIndexMap(boolean upper) {
        return toIndexMap(getDimensionNums(), upper);
    }

    @Override
    public Map<String, Integer> getDimIndexMap(Long datasetId, boolean upper) {
        return toIndexMap(getDimensionNums(datasetId), upper);
    }

    @Override
    public Map<String, Integer> getDimIndexMapByBusModel(Long busModelId, boolean upper) {
        return toIndexMap(getDimensionNumsByBusModel(busModelId), upper);
    }

    /**
     * Number-to-position map. E.g. ["Entity", "Period"] with upper true gives {ENTITY=0,
     * PERIOD=1}. If two numbers collide after upper-casing, the later position wins.
     */
    private static Map<String, Integer> toIndexMap(String[] nums, boolean upper) {
        // Capacity sized to hold all entries without resizing under the default load factor.
        Map<String, Integer> map = new LinkedHashMap<>(nums.length * 2 + 2);
        for (int i = 0; i < nums.length; i++) {
            map.put(upper ? nums[i].toUpperCase() : nums[i], i);
        }
        return map;
    }

    /**
     * 重新加载维度：按维度最新数据重建成员（下次访问时加载）
     */
    @Override
    public void reBuildDimension(Dimension oldDim, Long modelId) {
        // A null dimension means nothing to rebuild.
        if (oldDim == null) {
            return;
        }
        // A modelId that is set but differs from the wrapped model is logged and ignored; an id
        // IDUtils treats as null skips the check.
        if (IDUtils.isNotNull(modelId) && !modelId.equals(modelobj.getId())) {
            log.warn("budget-model-log : reBuildDimension model mismatch " + modelId);
            return;
        }
        Set<String> changed = new LinkedHashSet<>(1);
        // Only the old dimension's number is used to pick what the model rebuilds.
        changed.add(oldDim.getNumber());
        modelobj.buildDimensions(changed);
    }

    /**
     * 成员是否在范围成员（scopeNum）之下或就是它
     */
    @Override
    public boolean checkContainByScope(Member baseMem, String scopeNum, String dimNumber) {
        // Walks the default-view parent chain, disabled parents included. E.g. scope FY2021
        // contains FY2021.M03 when FY2021 is one of its parents.
        if (baseMem == null || StringUtils.isEmpty(scopeNum)) {
            return false;
        }
        if (scopeNum.equals(baseMem.getNumber())) {
            return true;
        }
        for (Member parent : getParents(baseMem, true)) {
            if (scopeNum.equals(parent.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 成员 memberNum 是否在成员 scopeNum 的范围 nodeScope（{@link RangeEnum}）中
     */
    @Override
    public boolean checkContainByScope(String dimNum, Long viewId, String memberNum, String scopeNum, int nodeScope) {
        // An empty member or scope number gives false.
        if (StringUtils.isEmpty(memberNum) || StringUtils.isEmpty(scopeNum)) {
            return false;
        }
        // Linear scan of the scope's range members, sync-suffixed ones included.
        for (Member member : ModelCacheServiceHelper.getMembersByRange(getTree(dimNum, viewId), scopeNum, nodeScope, false)) {
            if (memberNum.equals(member.getNumber())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Member> getEntityViewMembersByBusModel(Long busModelId) {
        // Entity members under the view the business model uses for the Entity dimension, disabled
        // ones included.
        Long viewId = getViewByBusModelAndDimNumber(busModelId, SysDimensionEnum.Entity.getNumber());
        return getMembers(viewId, SysDimensionEnum.Entity.getNumber());
    }

    @Override
    public void logModelVersion() {
        // Writes a single info line with the model number, version, create time and each
        // dimension's number=version.
        StringBuilder sb = new StringBuilder("budget-model-log : model = ").append(modelobj.getNumber())
                .append(", version = ").append(modelobj.getVersion())
                .append(", createTime = ").append(modelobj.getCreateTime());
        for (Dimension dimension : modelobj.getDimension()) {
            sb.append(", ").append(dimension.getNumber()).append('=').append(dimension.getVersion());
        }
        log.info(sb.toString());
    }

    /**
     * 分析成员所在的分析视图id，找不到时返回0
     */
    @Override
    public Long getAnalyzeMemberViewId(Long modelId, Member member) {
        // A null member or member id gives 0 without querying.
        if (member == null || member.getId() == null) {
            return 0L;
        }
        // A null modelId falls back to the wrapped model's id.
        QFilter[] filters = new QFilter[]{new QFilter("model", "=", IDUtils.isNull(modelId) ? modelobj.getId() : modelId),
                new QFilter("memberid", "=", member.getId())};
        Set<Long> viewIds = new LinkedHashSet<>(4);
        for (DynamicObject row : QueryServiceHelper.query("eb_viewmember", "view", filters)) {
            viewIds.add(row.getLong("view"));
        }
        // A member found in no view gives 0 without the second query.
        if (viewIds.isEmpty()) {
            return 0L;
        }
        // Among the member's views, one with the analyse usage is returned; when none has it, the
        // result is 0.
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter[]{
                new QFilter("id", "in", viewIds), new QFilter("usage", "=", View.USAGE_ANALYSE)});
        return view == null ? 0L : view.getLong("id");
    }

    @Override
    public Long getBaseViewIdOnDim(String busDim) {
        Dimension dimension = getDimension(busDim);
        return dimension == null ? null : dimension.getBaseViewId();
    }

    // ------------------------------ 工具 ------------------------------

    private static List<Member> filter(List<Member> members, boolean containForbidden, boolean includeCosmic) {
        // Two independent drops: disabled members when containForbidden is false, and numbers
        // ending in the sync suffix when includeCosmic is false. A member with a null number
        // passes the suffix test. Order is preserved.
        List<Member> list = new ArrayList<>(members.size());
        for (Member member : members) {
            if (!containForbidden && member.isDisable()) {
                continue;
            }
            if (!includeCosmic && member.getNumber() != null && member.getNumber().endsWith(COSMIC_SUFFIX)) {
                continue;
            }
            list.add(member);
        }
        return list;
    }

    private static List<Member> filterCosmic(List<Member> members, boolean includeCosmic) {
        // Always keeps disabled members; only the suffix rule can drop a member.
        return filter(members, true, includeCosmic);
    }

    private static List<Member> select(List<Member> members, Predicate<Member> predicate) {
        // Keeps the input order.
        List<Member> list = new ArrayList<>(members.size());
        for (Member member : members) {
            if (predicate.test(member)) {
                list.add(member);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        // A null model prints as null.
        return "ModelCacheHelper[" + (modelobj == null ? null : modelobj.getNumber()) + "]";
    }
}
