/*
 * Describes a report template through its data areas and page-dimension entries. It offers three
 * views of the members the template references: the raw member numbers, the numbers expanded by
 * range with variables replaced by values from varValues, and that same expansion split per data
 * column.
 */
package kd.epm.eb.spread.template;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

/**
 * 报表模板模型：页面维度、数据区域（行维度、数据列），以及模板引用的成员
 */
public interface ITemplateModel {

    /**
     * Each element describes one data area, and EbSpreadManager.of builds one sheet layout per
     * element.
     */
    List<IMultiAreaSetting> getAreaRanges();

    List<IPageDimensionEntry> getPagemembentry();

    /**
     * 模板直接引用的成员编码（含变量），维度编码 -> 成员编码
     */
    Map<String, Collection<String>> retrieveQuoteMembers();

    /**
     * 引用成员按范围展开（变量按取值替换），维度编码 -> 成员编码
     */
    Map<String, Set<String>> retrieveQuoteMembersWithChildren(long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> varValues);

    /**
     * 按数据列展开：每个数据列一个 维度编码 -> 成员（视图, 编码） 的范围，含页面维度与行维度
     */
    List<Map<String, Set<TemplateTaskMemberDto>>> retrieveQuoteMembersWithChildrenByColumn(long modelId, MemberPropCache memberPropCache,
                                                                                         Map<String, Map<String, String>> varValues);
}
