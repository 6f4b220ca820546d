/*
 * Service entry for member references. save hands the list to QuoteSave, which replaces each
 * resource's rows. filterQuote loads the member references of all given templates in one query,
 * replaces each variable reference by the member the variable currently holds, and keeps a
 * template unless, on some requested dimension, it references members and the requested member is
 * not among them. toDimMemberMap flattens the dimension-to-member argument, which may be a map or
 * a collection of maps.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 成员引用微服务（DispatchServiceHelper "epm", "eb", "MemberQuoteService"）
 */
public class MemberQuoteService {

    /**
     * 保存引用
     */
    public void save(List<MemberQuoteDao> quotes) {
        QuoteSave.get().save(quotes);
    }

    /**
     * 过滤模板：模板在某个维度上有成员引用时，必须引用了给定的成员（直接引用，或通过取值为该成员的变量引用）；
     * 模板在该维度上没有引用时视为不限定。
     *
     * @param modelId      体系
     * @param bizModelId   业务模型
     * @param templateIds  待过滤的模板
     * @param variableMap  变量id -> 当前取值的成员id
     * @param dimMemberIds 维度id -> 成员id（可以是包在列表中的 Map）
     * @return 通过的模板id
     */
    public Set<Long> filterQuote(Long modelId, Long bizModelId, Collection<Long> templateIds, Map<Long, Long> variableMap,
                                 Object dimMemberIds) {
        // Insertion-ordered, so results follow the order of templateIds and a repeated template id
        // appears once.
        Set<Long> result = new LinkedHashSet<>(16);
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        Map<Long, Long> dimMembers = toDimMemberMap(dimMemberIds);
        // 模板 -> 维度 -> 引用的成员（变量已换成取值成员）
        Map<Long, Map<Long, Set<Long>>> templateQuotes = new HashMap<>(templateIds.size());
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fresourceid, fdimensionid, fmemberid, fmembertype from " + MemberQuote.TABLE
                + " where fmodelid = ? and fresourcetype = ? and ", modelId, MemberQuoteResourceEnum.Template.getType());
        sql.appendIn("fresourceid", new ArrayList<Object>(templateIds));
        try (DataSet ds = DB.queryDataSet("MemberQuoteService.filterQuote", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                Long dimId = row.getLong("fdimensionid");
                // Rows without a dimension (null or 0) restrict nothing and are skipped.
                if (dimId == null || dimId == 0L) {
                    continue;
                }
                Long memberId = row.getLong("fmemberid");
                // A variable reference becomes its current member from variableMap; a variable
                // with no entry becomes null, so it never matches a non-null requested member.
                if (Integer.valueOf(MemberTypeEnum.VARIABLE.getType()).equals(row.getInteger("fmembertype"))) {
                    memberId = variableMap == null ? null : variableMap.get(memberId);
                } else if (!Integer.valueOf(MemberTypeEnum.MEMBER.getType()).equals(row.getInteger("fmembertype"))) {
                    continue;
                }
                templateQuotes.computeIfAbsent(row.getLong("fresourceid"), k -> new HashMap<>(8))
                        .computeIfAbsent(dimId, k -> new HashSet<>(8)).add(memberId);
            }
        }
        // Example: template 7 references {11, 12} on dimension 3; with dimMembers {3→12} it
        // passes, with {3→13} it fails; a dimension it has no references on does not restrict it,
        // and a template with no references passes.
        for (Long templateId : templateIds) {
            Map<Long, Set<Long>> quotes = templateQuotes.get(templateId);
            boolean pass = true;
            if (quotes != null) {
                for (Map.Entry<Long, Long> entry : dimMembers.entrySet()) {
                    Set<Long> members = quotes.get(entry.getKey());
                    if (members != null && !members.contains(entry.getValue())) {
                        pass = false;
                        break;
                    }
                }
            }
            if (pass) {
                result.add(templateId);
            }
        }
        return result;
    }

    /**
     * Nested collections are flattened recursively and, on a repeated dimension id, the later map
     * wins; any other input, null included, gives an empty map, so every template passes.
     */
    @SuppressWarnings("unchecked")
    private Map<Long, Long> toDimMemberMap(Object dimMemberIds) {
        Map<Long, Long> result = new HashMap<>(16);
        if (dimMemberIds instanceof Map) {
            result.putAll((Map<Long, Long>) dimMemberIds);
        } else if (dimMemberIds instanceof Collection) {
            for (Object item : (Collection<Object>) dimMemberIds) {
                result.putAll(toDimMemberMap(item));
            }
        }
        return result;
    }
}
