/*
 * Extends the member tree with lazily loaded views of the same dimension and a cache of leaf
 * members per dataset. getView loads a view from eb_dimensionview on first use and keeps it until
 * removeView or clear. getTree and the member lookups that take a view id run against that view.
 * They run against the dimension itself when the view id is empty or no view is found.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 缓存的维度：成员树（见 {@link AbstractDimension}）和按需加载的维度视图。
 */
public class Dimension extends AbstractDimension {

    private static final Log log = LogFactory.getLog(Dimension.class);

    private static final long serialVersionUID = -3029161245014528133L;

    /** 维度的基础视图（source = 1） */
    private Long baseViewId = null;

    /** 已加载的视图 */
    private transient Map<Long, View> views = new ConcurrentHashMap<>(4);

    /** 科目方案等按数据集划分的叶子成员缓存，加载后清空 */
    private transient Map<Long, List<Member>> datasetLeafMap = new ConcurrentHashMap<>(2);

    public Dimension() {
    }

    @Override
    public Dimension getDimension() {
        return this;
    }

    public Long getBaseViewId() {
        return baseViewId;
    }

    public void setBaseViewId(Long baseViewId) {
        this.baseViewId = baseViewId;
    }

    /** 不选成员时使用的“无”成员编码 */
    public String getNoneNumber() {
        // Example: a short number AC gives ACNone.
        return getShortNumber() + "None";
    }

    /** 是否保留父子结构 */
    public boolean isKeepTree() {
        return isTreeModel();
    }

    /** 是否有汇总权重（存在减、忽略汇总的成员） */
    public boolean hasWeight() {
        return isHasAgg();
    }

    /** 是否有“不汇总”属性（度量） */
    public boolean hasAggregate() {
        return SysDimensionEnum.Metric.getNumber().equals(getNumber());
    }

    /** 是否有日期/忽略属性（预算期间） */
    public boolean hasProperty() {
        return SysDimensionEnum.BudgetPeriod.getNumber().equals(getNumber());
    }

    @Override
    protected void clearScheme() {
        if (datasetLeafMap != null) {
            datasetLeafMap.clear();
        }
    }

    @Override
    protected void clear() {
        // super.clear resets the tree and its init flag. The scheme cache and the loaded views are
        // dropped too, so they are rebuilt from fresh data on next access.
        super.clear();
        clearScheme();
        if (views != null) {
            views.clear();
        }
    }

    /**
     * 某个数据集下的科目叶子成员（科目按数据集划分时）
     */
    public List<Member> getLeafMembersByDataset(Long datasetId) {
        if (datasetLeafMap == null) {
            datasetLeafMap = new ConcurrentHashMap<>(2);
        }
        // Leaf members with no dataset id are included for every dataset. The list is computed
        // once per dataset id and reused until clearScheme empties the map.
        return datasetLeafMap.computeIfAbsent(datasetId, k -> {
            List<Member> list = new ArrayList<>();
            for (Member member : getLeafMembers()) {
                if (member.getDatasetId() == null || member.getDatasetId().equals(k)) {
                    list.add(member);
                }
            }
            return list;
        });
    }

    // ------------------------------ 视图 ------------------------------

    /**
     * 取视图，视图id为空、为0或不属于本维度时返回null
     */
    public View getView(Long viewId) {
        if (IDUtils.isNull(viewId)) {
            return null;
        }
        if (views == null) {
            views = new ConcurrentHashMap<>(4);
        }
        View view = views.get(viewId);
        if (view == null) {
            // Only a view that loads and passes the dimension check is cached, so an unknown id is
            // looked up again on every call.
            view = loadView(viewId);
            if (view != null) {
                views.put(viewId, view);
            }
        }
        return view;
    }

    private View loadView(Long viewId) {
        DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview",
                "id, number, name, source, usage, version, baseview, dimension");
        if (viewObj == null) {
            return null;
        }
        Long dimId = IDUtils.toLong(viewObj.get("dimension"));
        // A view tied to a different dimension is rejected. When either id is missing, the view is
        // accepted.
        if (IDUtils.isNotNull(dimId) && getId() != null && !dimId.equals(getId())) {
            log.warn("budget-model-log : view " + viewId + " is not of dimension " + getNumber());
            return null;
        }
        return View.of(this, viewObj);
    }

    /** 移除已加载的视图，下次访问时重新加载 */
    public void removeView(Long viewId) {
        if (views == null) {
            return;
        }
        // A null view id drops every loaded view.
        if (viewId == null) {
            views.clear();
        } else {
            views.remove(viewId);
        }
    }

    public AbstractTree getTree(Long viewId) {
        // Falls back to this dimension's own tree, so callers always get a tree to query.
        View view = getView(viewId);
        return view == null ? this : view;
    }

    public Member getMember(Long viewId, String number) {
        return getTree(viewId).getMember(number);
    }

    public Member getMember(Long viewId, Long memberId) {
        return getTree(viewId).getMember(memberId);
    }

    public List<Member> getParents(Long viewId, Member member) {
        return getTree(viewId).getParents(member);
    }

    /**
     * 虚拟成员：有视图时取视图下的分析成员，否则取维度的全部分析成员
     */
    @Override
    public List<Member> getVirtualMember(Long viewId) {
        // When a valid view is found, that view's own view members are returned; otherwise the
        // dimension's view members are returned.
        View view = getView(viewId);
        if (view != null) {
            return view.getVirtualMember(viewId);
        }
        return super.getVirtualMember(viewId);
    }
}
