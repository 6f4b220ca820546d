/*
 * Narrows MemberQuote's references to those whose referencing resource still exists. For each row
 * from queryQuotes it finds the entity of the resource type and asks whether a record with that id
 * exists, caching the answer per entity and id so each resource is looked up at most once per
 * call.
 */
package kd.epm.eb.business.quote;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * 引用检查：只把引用方仍然存在的引用记录算作引用（忽略引用方已删除留下的记录）
 */
public class QuoteCheck {

    private static final QuoteCheck instance = new QuoteCheck();

    public static QuoteCheck get() {
        return instance;
    }

    private QuoteCheck() {
    }

    /**
     * @return 被有效引用的成员id
     */
    public Set<Long> checkQuote(CheckQuote checkQuote) {
        Set<Long> result = new HashSet<>(16);
        Map<String, Boolean> existCache = new HashMap<>(16);
        for (MemberQuote.QuoteRow row : MemberQuote.get().queryQuotes(checkQuote)) {
            // A member already counted needs no further lookups.
            if (result.contains(row.memberId)) {
                continue;
            }
            MemberQuoteResourceEnum resource = row.resourceType == null ? null
                    : MemberQuoteResourceEnum.getEnum(row.resourceType);
            // An unknown resource type, or one with no entity to look in, counts the reference as
            // valid without a lookup.
            if (resource == null || resource.getEntityNumber() == null) {
                result.add(row.memberId);
                continue;
            }
            // The key combines entity number and resource id, so two entities sharing an id do not
            // share a cache entry.
            String key = resource.getEntityNumber() + "#" + row.resourceId;
            boolean exists = existCache.computeIfAbsent(key, k -> QueryServiceHelper.exists(
                    resource.getEntityNumber(), new QFilter("id", "=", row.resourceId).toArray()));
            if (exists) {
                result.add(row.memberId);
            }
        }
        return result;
    }
}
