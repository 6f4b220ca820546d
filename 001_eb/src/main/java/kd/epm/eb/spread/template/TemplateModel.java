/*
 * Holds a report template's page-dimension entries and its area settings, and answers which
 * members each dimension references. All three retrieve methods walk the same entries: page
 * entries first, then each area's row dimensions and columns. retrieveQuoteMembers returns member
 * numbers as written. retrieveQuoteMembersWithChildren expands each reference through expand,
 * which uses the model cache, variable values and property caches. The by-column variant builds a
 * separate member scope for each data column. It starts from the page scope, adds the area's row
 * dimensions, and then lets the column's own dimensions replace matching ones.
 */
package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.PageDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * 报表模板模型（模板 data 字段的 JSON：pagemembentry、areaRanges）
 */
public class TemplateModel implements ITemplateModel {

    /**
     * Never null: the setter turns null into an empty list, so the getters and allEntries never
     * need a null check.
     */
    private List<PageDimensionEntry> pagemembentry = new ArrayList<>(4);

    private List<MultiAreaSetting> areaRanges = new ArrayList<>(2);

    @Override
    public List<IMultiAreaSetting> getAreaRanges() {
        // Returns a new list typed to the interface; adding to or removing from it does not change
        // the model, though the elements themselves are shared.
        return new ArrayList<>(areaRanges);
    }

    public void setAreaRanges(List<MultiAreaSetting> areaRanges) {
        this.areaRanges = areaRanges == null ? new ArrayList<>(0) : areaRanges;
    }

    @Override
    public List<IPageDimensionEntry> getPagemembentry() {
        return new ArrayList<>(pagemembentry);
    }

    public void setPagemembentry(List<PageDimensionEntry> pagemembentry) {
        this.pagemembentry = pagemembentry == null ? new ArrayList<>(0) : pagemembentry;
    }

    /**
     * 页面维度、各区域的行维度和数据列中的全部维度引用
     */
    private List<IPageDimensionEntry> allEntries() {
        // Order is page entries, then for each area its row dimensions followed by every column,
        // so results keyed by dimension keep this first-seen order.
        List<IPageDimensionEntry> all = new ArrayList<>(getPagemembentry());
        for (IMultiAreaSetting area : getAreaRanges()) {
            all.addAll(area.getRowDimensions());
            for (List<IPageDimensionEntry> col : area.getColumns()) {
                all.addAll(col);
            }
        }
        return all;
    }

    @Override
    public Map<String, Collection<String>> retrieveQuoteMembers() {
        Map<String, Collection<String>> result = new LinkedHashMap<>(16);
        for (IPageDimensionEntry entry : allEntries()) {
            // Entries with no dimension are skipped, since there is no key to file their members
            // under.
            if (entry.getDimension() == null) {
                continue;
            }
            // Linked map and set keep first-seen order and drop a number already collected for
            // that dimension from an earlier entry; numbers are not expanded, so a parent or a
            // variable stays as written.
            Collection<String> numbers = result.computeIfAbsent(entry.getDimension().getNumber(), k -> new LinkedHashSet<>(8));
            for (MemberCondition m : entry.getMembers()) {
                numbers.add(m.getNumber());
            }
        }
        return result;
    }

    @Override
    public Map<String, Set<String>> retrieveQuoteMembersWithChildren(long modelId, MemberPropCache memberPropCache,
                                                                    Map<String, Map<String, String>> varValues) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Set<String>> result = new LinkedHashMap<>(16);
        for (IPageDimensionEntry entry : allEntries()) {
            if (entry.getDimension() == null) {
                continue;
            }
            // Expanded members from every entry of the same dimension are unioned, so the result
            // has one set per dimension number across page, rows and columns.
            Set<String> numbers = result.computeIfAbsent(entry.getDimension().getNumber(), k -> new LinkedHashSet<>(16));
            for (TemplateTaskMemberDto dto : expand(modelCache, modelId, memberPropCache, varValues, entry)) {
                numbers.add(dto.getNumber());
            }
        }
        return result;
    }

    @Override
    public List<Map<String, Set<TemplateTaskMemberDto>>> retrieveQuoteMembersWithChildrenByColumn(long modelId, MemberPropCache memberPropCache,
                                                                                                Map<String, Map<String, String>> varValues) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Page entries form the base scope that every area and column starts from.
        Map<String, Set<TemplateTaskMemberDto>> pageScope = new HashMap<>(16);
        for (IPageDimensionEntry entry : getPagemembentry()) {
            merge(pageScope, entry, expand(modelCache, modelId, memberPropCache, varValues, entry));
        }
        List<Map<String, Set<TemplateTaskMemberDto>>> result = new ArrayList<>(8);
        for (IMultiAreaSetting area : getAreaRanges()) {
            // Each area works on its own copy, so one area's row dimensions do not leak into the
            // page scope or into the next area.
            Map<String, Set<TemplateTaskMemberDto>> areaScope = copy(pageScope);
            for (IPageDimensionEntry entry : area.getRowDimensions()) {
                merge(areaScope, entry, expand(modelCache, modelId, memberPropCache, varValues, entry));
            }
            List<List<IPageDimensionEntry>> columns = area.getColumns();
            // An area with no data columns still contributes one scope: page plus its row
            // dimensions.
            if (columns.isEmpty()) {
                result.add(areaScope);
                continue;
            }
            for (List<IPageDimensionEntry> column : columns) {
                Map<String, Set<TemplateTaskMemberDto>> colScope = copy(areaScope);
                for (IPageDimensionEntry entry : column) {
                    // A column's own dimensions replace, rather than add to, members that page or
                    // rows gave for the same dimension: with page Period={M01} and a column
                    // Period={M02}, that column's map holds Period={M02}. All of the column's
                    // dimensions are removed before any merge, so two entries of one dimension
                    // inside the column are unioned, not overwritten.
                    if (entry.getDimension() != null) {
                        colScope.remove(entry.getDimension().getNumber());
                    }
                }
                for (IPageDimensionEntry entry : column) {
                    merge(colScope, entry, expand(modelCache, modelId, memberPropCache, varValues, entry));
                }
                result.add(colScope);
            }
        }
        // With no areas at all, the page scope alone is returned if it has members; with neither,
        // the list is empty.
        if (result.isEmpty() && !pageScope.isEmpty()) {
            result.add(pageScope);
        }
        return result;
    }

    private static Map<String, Set<TemplateTaskMemberDto>> copy(Map<String, Set<TemplateTaskMemberDto>> src) {
        // New sets per dimension, so later merges into the copy leave the source map's sets
        // unchanged; the member DTOs themselves are shared.
        Map<String, Set<TemplateTaskMemberDto>> copy = new HashMap<>(src.size() * 2);
        src.forEach((k, v) -> copy.put(k, new LinkedHashSet<>(v)));
        return copy;
    }

    private static void merge(Map<String, Set<TemplateTaskMemberDto>> scope, IPageDimensionEntry entry, Set<TemplateTaskMemberDto> members) {
        // Entries without a dimension add nothing; otherwise the members join any set already
        // there.
        if (entry.getDimension() != null) {
            scope.computeIfAbsent(entry.getDimension().getNumber(), k -> new LinkedHashSet<>(16)).addAll(members);
        }
    }

    /**
     * 一个维度引用的成员按范围展开；变量按取值替换，没有取值时保留变量；属性成员取有该属性值的成员
     */
    private static Set<TemplateTaskMemberDto> expand(IModelCacheHelper modelCache, long modelId, MemberPropCache memberPropCache,
                                                     Map<String, Map<String, String>> varValues, IPageDimensionEntry entry) {
        Set<TemplateTaskMemberDto> result = new LinkedHashSet<>(16);
        if (entry.getDimension() == null) {
            return result;
        }
        String dimNumber = entry.getDimension().getNumber();
        for (MemberCondition m : entry.getMembers()) {
            Long viewId = parseViewId(m.getViewId());
            String number = m.getNumber();
            // Property members are resolved through the property cache by the key
            // dimension!longnumber and add every member carrying that property value; continue
            // skips range expansion. Without a property cache, the condition falls through and is
            // treated as an ordinary member number.
            if (m.isProp() && memberPropCache != null) {
                CustomPropertyValue value = MemberPropCache.getCustomPropertyValue(memberPropCache, String.join("!", dimNumber, m.getLongnumber()));
                for (Member member : MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewId, value)) {
                    result.add(new TemplateTaskMemberDto(viewId, member.getNumber()));
                }
                continue;
            }
            // Without variable values a variable is kept as its own number; otherwise it is
            // replaced by the member it resolves to, and that member is then expanded by range
            // like any other.
            if (TemplateVarCommonUtil.checkIsVar(number, dimNumber)) {
                if (varValues == null) {
                    result.add(new TemplateTaskMemberDto(viewId, number));
                    continue;
                }
                number = ReportVarUtil.getRealDimByVar(modelId, number, dimNumber, varValues);
            }
            // A missing or empty range means the member alone (RangeEnum.ONLY); otherwise the
            // stored text is the range index.
            int range = m.getRange() == null || m.getRange().isEmpty() ? RangeEnum.ONLY.getIndex() : Integer.parseInt(m.getRange());
            List<Member> members = modelCache.getMember(dimNumber, viewId, number, range);
            // When the cache returns nothing, the number is kept as is, so an unresolved member or
            // variable still appears in the scope rather than vanishing.
            if (members == null || members.isEmpty()) {
                result.add(new TemplateTaskMemberDto(viewId, number));
            } else {
                for (Member member : members) {
                    result.add(new TemplateTaskMemberDto(viewId, member.getNumber()));
                }
            }
        }
        return result;
    }

    private static Long parseViewId(String viewId) {
        // Null, empty and non-numeric view ids all become 0, so expand always has a view id to
        // pass on.
        if (viewId == null || viewId.isEmpty()) {
            return 0L;
        }
        try {
            return Long.valueOf(viewId);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
