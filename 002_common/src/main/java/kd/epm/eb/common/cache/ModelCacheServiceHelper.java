/*
 * Loads a budget model's header row from epm_model into a Model and expands one member of a
 * dimension or view tree into the list chosen by a range code. getMemberById resolves an id to a
 * member number in the tree picked by viewId and hands off to getMembersByRange. That method
 * builds a pre-order subtree, sorted by MEMBER_ORDER when asked, selects members per RangeEnum and
 * removes duplicates by number. The helper keeps no mutable state, and the single instance serves
 * only initModel.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

/**
 * 体系缓存的加载和成员范围展开。
 */
public class ModelCacheServiceHelper {

    private static final Log log = LogFactory.getLog(ModelCacheServiceHelper.class);

    /** 同级成员顺序：序号，再按编码 */
    public static final Comparator<Member> MEMBER_ORDER = (o1, o2) -> {
        // Subtracting sequences gives a negative value when o1 sorts first, e.g. seq 2 vs 5 gives
        // -3; only equal sequences fall back to a case-insensitive number comparison, where
        // String.valueOf turns a null number into "null".
        int seq = o1.getSeq() - o2.getSeq();
        if (seq == 0) {
            return String.valueOf(o1.getNumber()).compareToIgnoreCase(String.valueOf(o2.getNumber()));
        }
        return seq;
    };

    private static final ModelCacheServiceHelper INSTANCE = new ModelCacheServiceHelper();

    public static ModelCacheServiceHelper getInstance() {
        return INSTANCE;
    }

    private ModelCacheServiceHelper() {
    }

    /**
     * 加载体系：体系信息（epm_model）、维度（epm_dimension）、基础视图、共享成员。
     * 维度成员、视图成员、数据集在首次访问时加载。
     *
     * @return 体系不存在时返回 null
     */
    public Model initModel(Long modelId) {
        // An id that IDUtils treats as null returns null before any query runs.
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        LogStats stats = new LogStats("budget-model-init-log : ");
        stats.addInfo("begin initModel. modelId = " + modelId);
        DynamicObject obj = QueryServiceHelper.queryOne("epm_model",
                "id, name, number, shownumber, reporttype, datasource, creator",
                new QFilter[]{new QFilter("id", "=", modelId)});
        // A missing row is logged as a warning and yields null, the same result callers get for a
        // null id.
        if (obj == null) {
            log.warn("budget-model-init-log : model not found. modelId = " + modelId);
            return null;
        }
        Model model = new Model();
        model.setId(obj.getLong("id"));
        model.setName(obj.getString("name"));
        String showNumber = obj.getString("shownumber");
        // The display number prefers shownumber and falls back to number when it is null or empty,
        // while the cube number always keeps the raw number; e.g. number "M01" with empty
        // shownumber sets both to "M01".
        model.setNumber(showNumber == null || showNumber.isEmpty() ? obj.getString("number") : showNumber);
        model.setCubeNumber(obj.getString("number"));
        model.setReportType(obj.getString("reporttype"));
        model.setDataSourceId(obj.getLong("datasource"));
        model.setCreator(obj.getLong("creator"));
        model.setVersion(ModelCacheContext.getCubeVersion(modelId));
        model.buildDimensions(null);
        model.buildShareMembers();
        stats.addInfo("dimension size = " + model.getDimension().size());
        stats.addInfo("end initModel.");
        log.info(stats.toString());
        return model;
    }

    /**
     * 按成员id和范围取成员
     *
     * @param viewId   视图id，可为空
     * @param memberId 成员id
     * @param range    范围 {@link RangeEnum#getIndex()}
     * @param isSort   是否按同级序号排序
     */
    public static List<Member> getMemberById(Model model, Dimension dimension, Long viewId, Long memberId, int range,
            boolean isSort) {
        if (dimension == null || IDUtils.isNull(memberId)) {
            return new ArrayList<>();
        }
        // The member is looked up by id only to get its number, because the range expansion below
        // works on numbers within the chosen tree.
        AbstractTree tree = dimension.getTree(viewId);
        Member member = tree.getMember(memberId);
        if (member == null) {
            return new ArrayList<>();
        }
        return getMembersByRange(tree, member.getNumber(), range, isSort);
    }

    /**
     * 在成员树中按范围展开成员
     *
     * @param tree   维度或视图
     * @param number 成员编码
     * @param range  范围 {@link RangeEnum#getIndex()}
     */
    public static List<Member> getMembersByRange(AbstractTree tree, String number, int range, boolean isSort) {
        List<Member> result = new ArrayList<>();
        if (tree == null || number == null) {
            return result;
        }
        Member member = tree.getMember(number);
        if (member == null) {
            return result;
        }
        // An unknown range index falls back to ONLY, so the result is just the member itself.
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(range);
        if (rangeEnum == null) {
            rangeEnum = RangeEnum.ONLY;
        }
        // In the sorted path the member is element 0, since addSorted adds a node before its
        // children; the cases that use subList(1, ...) rely on index 0 being the member.
        List<Member> subTree = isSort ? sortTree(member) : new ArrayList<>(member.getAllMembers());
        switch (rangeEnum) {
            case ONLY:
                result.add(member);
                break;
            case DIRECTSUB:
                result.add(member);
                result.addAll(isSort ? member.getChildrenBySort() : member.getChildren());
                break;
            case DIRECTSUB_EXCLUDE:
                result.addAll(isSort ? member.getChildrenBySort() : member.getChildren());
                break;
            case ALL:
                result.addAll(subTree);
                break;
            case ALL_EXCLUDE:
                // For a leaf member subList(1, 1) is empty, so the result is empty.
                result.addAll(subTree.subList(1, subTree.size()));
                break;
            // The member itself is included here when it is a leaf.
            case ALL_DETAIL:
                for (Member m : subTree) {
                    if (m.isLeaf()) {
                        result.add(m);
                    }
                }
                break;
            case ALL_DETAIL_INCLUDE:
                // The member is added unconditionally, and only leaves below it follow, so a leaf
                // member appears once.
                result.add(member);
                for (Member m : subTree.subList(1, subTree.size())) {
                    if (m.isLeaf()) {
                        result.add(m);
                    }
                }
                break;
            case ALL_NOTDETAIL:
                for (Member m : subTree.subList(1, subTree.size())) {
                    if (!m.isLeaf()) {
                        result.add(m);
                    }
                }
                break;
            case PEERS:
            case PEERS_EXCLUDE:
                // Sorting happens in place on the list returned by the tree; the member is
                // excluded by number for PEERS_EXCLUDE.
                List<Member> brothers = tree.getBrothers(member);
                if (isSort) {
                    brothers.sort(MEMBER_ORDER);
                }
                for (Member m : brothers) {
                    if (rangeEnum == RangeEnum.PEERS || !m.getNumber().equals(member.getNumber())) {
                        result.add(m);
                    }
                }
                break;
            case ANCESTOR:
            case ANCESTOR_EXCLUDE:
                List<Member> parents = tree.getParents(member);
                // The parent list is walked backwards, so its last element comes first; ANCESTOR
                // then appends the member at the end.
                for (int i = parents.size() - 1; i >= 0; i--) {
                    result.add(parents.get(i));
                }
                if (rangeEnum == RangeEnum.ANCESTOR) {
                    result.add(member);
                }
                break;
            case LEVEL:
            case LEVEL_EXCLUDE:
                // Every member of the tree is scanned and kept when its level equals the member's
                // level, the member itself only for LEVEL.
                for (Member m : isSort ? tree.getAllMemberSort() : tree.getAllMembers()) {
                    if (m.getLevel() == member.getLevel()
                            && (rangeEnum == RangeEnum.LEVEL || !m.getNumber().equals(member.getNumber()))) {
                        result.add(m);
                    }
                }
                break;
            default:
                result.add(member);
        }
        // Duplicates are removed by number, keeping the first occurrence in order.
        return distinct(result);
    }

    /** 成员及其子孙，同级按序号排序（先序） */
    public static List<Member> sortTree(Member member) {
        List<Member> list = new ArrayList<>();
        addSorted(member, list);
        return list;
    }

    /**
     * Recursive pre-order walk: a node is added before its children, children in getChildrenBySort
     * order, so recursion depth equals tree depth.
     */
    private static void addSorted(Member member, List<Member> list) {
        list.add(member);
        for (Member child : member.getChildrenBySort()) {
            addSorted(child, list);
        }
    }

    private static List<Member> distinct(List<Member> members) {
        // LinkedHashMap keeps first-seen order and putIfAbsent keeps the first member per number;
        // e.g. [A, B, A2] where A2 shares A's number yields [A, B].
        Map<String, Member> map = new LinkedHashMap<>(members.size() * 2 + 2);
        for (Member member : members) {
            map.putIfAbsent(member.getNumber(), member);
        }
        return new ArrayList<>(map.values());
    }
}
