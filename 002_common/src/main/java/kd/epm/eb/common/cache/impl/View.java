/*
 * Builds and holds the member tree of one dimension view from its eb_viewmember rows. `of` copies
 * a view record's header fields, and the members are loaded only when `init` first runs.
 * `initData` takes each dimension member named by a row, clones it without children and re-parents
 * it by the view row. It then passes the list to `buildMemberTree` and marks the view as
 * initialised. The static checks classify a view record by its source and usage strings.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 维度视图：同一维度成员在视图下的另一棵树（eb_viewmember）。
 * 视图成员是维度成员的副本，父级按视图关系重新指定。
 */
public class View extends AbstractTree {

    private static final Log log = LogFactory.getLog(View.class);

    private static final long serialVersionUID = 6279305170312447801L;

    /** 没有视图的维度 */
    public static final Set<String> NoViewDimNums = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.Currency.getNumber())));

    /** 视图来源：1 为系统（基础）视图 */
    public static final String SOURCE_SYS = "1";

    /** 视图用途：1 为分析视图 */
    public static final String USAGE_ANALYSE = "1";

    /**
     * Not serialized, so after deserialization it stays null until `setDimension` is called;
     * `initData` then skips every row and builds an empty tree.
     */
    private transient Dimension dimension;

    private String source;

    private String usage;

    private Long baseViewId;

    public View() {
    }

    public View(Dimension dimension) {
        this.dimension = dimension;
    }

    public static View of(Dimension dimension, DynamicObject viewObj) {
        View view = new View(dimension);
        view.setId(viewObj.getLong("id"));
        view.setNumber(viewObj.getString("number"));
        view.setName(viewObj.getString("name"));
        view.setSource(viewObj.getString("source"));
        view.setUsage(viewObj.getString("usage"));
        view.setVersion(viewObj.getLong("version"));
        view.setBaseViewId(IDUtils.toLong(viewObj.get("baseview")));
        return view;
    }

    /** 是否系统（基础）视图 */
    public static boolean checkHasSysView(DynamicObject viewObj) {
        // A null record counts as not a system view.
        return viewObj != null && SOURCE_SYS.equals(viewObj.getString("source"));
    }

    /** 是否可编辑的视图：非系统视图且不是分析视图 */
    public static boolean checkHasEditView(DynamicObject viewObj) {
        // A source of "1" gives false whatever the usage; a source and a usage both other than "1"
        // give true.
        return viewObj != null && !checkHasSysView(viewObj) && !USAGE_ANALYSE.equals(viewObj.getString("usage"));
    }

    @Override
    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public Long getBaseViewId() {
        return baseViewId;
    }

    public void setBaseViewId(Long baseViewId) {
        this.baseViewId = baseViewId;
    }

    public boolean isSysView() {
        return SOURCE_SYS.equals(source);
    }

    public boolean isAnalyseView() {
        return USAGE_ANALYSE.equals(usage);
    }

    /**
     * The second `isInit` check inside the lock stops a thread that waited on the lock from
     * building the tree again after another thread finished it.
     */
    @Override
    protected void init() {
        if (isInit()) {
            return;
        }
        synchronized (this) {
            if (isInit()) {
                return;
            }
            initData();
        }
    }

    private void initData() {
        LogStats stats = new LogStats("budget-model-init-log : ");
        stats.addInfo("begin build view members. view = " + getNumber() + ", dimension = " + getDimNum());
        QFBuilder builder = new QFBuilder("view", "=", getId());
        // Rows come ordered by long number.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_viewmember",
                "id, memberid, parent, longnumber, level, dseq", builder.toArray(), "longnumber");
        // 视图成员行id -> 维度成员id
        Map<Long, Long> rowToMember = new HashMap<>(rows.size() * 2 + 2);
        // Every row id is mapped first, so a child row can resolve a parent row that comes later
        // in the result.
        for (DynamicObject row : rows) {
            rowToMember.put(row.getLong("id"), row.getLong("memberid"));
        }
        List<Member> members = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Member base = dimension == null ? null : dimension.getMember(row.getLong("memberid"));
            if (base == null) {
                continue;
            }
            Member member = base.cloneNoChild();
            Long parentRowId = row.getLong("parent");
            // An empty parent row id makes the member a root (parent 0); otherwise the parent row
            // id becomes that row's member id, e.g. parent row 10 holding member 500 gives parent
            // 500.
            Long parentId = IDUtils.isNull(parentRowId) ? Long.valueOf(0L) : rowToMember.get(parentRowId);
            // A parent id that is not a row of this view is kept as it stands and used as a member
            // id.
            if (parentId == null) {
                // 父级直接存为成员id的数据
                parentId = parentRowId;
            }
            member.setParentId(parentId);
            // The parent number from the dimension hierarchy is cleared because the parent now
            // comes from the view.
            member.setParentNumber(null);
            String longNumber = row.getString("longnumber");
            // An empty long number or a level of 0 or less keeps the base member's value; the
            // sequence always comes from `dseq`.
            if (StringUtils.isNotEmpty(longNumber)) {
                member.setLongNumber(longNumber);
            }
            int level = row.getInt("level");
            if (level > 0) {
                member.setLevel(level);
            }
            member.setSeq(row.getInt("dseq"));
            members.add(member);
        }
        // The init flag is set only after the tree is built, then `afterInit` runs.
        buildMemberTree(members, stats);
        setInit(true);
        afterInit();
        stats.addInfo("end build view members.");
        log.info(stats.toString());
    }

    /**
     * 视图下的分析成员（虚拟成员）
     */
    @Override
    public List<Member> getVirtualMember(Long viewId) {
        // Analyze members of this view come first, then the base class's virtual members for
        // `viewId` are appended; duplicates are not removed.
        List<Member> list = new ArrayList<>();
        for (Member member : getAllMembers()) {
            if (member.isAnalyzeMember()) {
                list.add(member);
            }
        }
        list.addAll(super.getVirtualMember(viewId));
        return list;
    }
}
