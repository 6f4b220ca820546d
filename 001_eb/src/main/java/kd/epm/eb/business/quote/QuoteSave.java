/*
 * Replaces the stored member references of each resource. save groups the input by resource (type
 * plus id) and builds one insert row per member id, then in one transaction deletes all existing
 * rows of those resources and inserts the new ones. The delete must run first, or it would remove
 * the rows just inserted. A failure marks the transaction for rollback, is logged and rethrown.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 保存成员引用：同一引用方（资源类型 + 资源id）的引用整体替换
 */
public class QuoteSave {

    private static final Log log = LogFactory.getLog(QuoteSave.class);

    private static final QuoteSave instance = new QuoteSave();

    public static QuoteSave get() {
        return instance;
    }

    private QuoteSave() {
    }

    public void save(List<MemberQuoteDao> quotes) {
        if (quotes == null || quotes.isEmpty()) {
            return;
        }
        // 引用方 -> 体系
        Map<String, Object[]> resources = new LinkedHashMap<>(16);
        List<Object[]> insertParams = new ArrayList<>(quotes.size());
        for (MemberQuoteDao quote : quotes) {
            // Entries without a resource type are skipped entirely, so they neither delete nor
            // insert.
            if (quote == null || quote.getResourceType() == null) {
                continue;
            }
            int resourceType = quote.getResourceType().getType();
            // A null resource id is stored as 0.
            Long resourceId = quote.getResourceId() == null ? 0L : quote.getResourceId();
            // Keyed by type#id so several entries for one resource cause one delete; e.g. two
            // entries for type 1, id 9 share key "1#9".
            resources.put(resourceType + "#" + resourceId, new Object[]{resourceType, resourceId});
            // An entry with no member ids still deletes its resource's rows, so passing an empty
            // set clears that resource's references.
            Collection<Long> memberIds = quote.getMemberIds() == null ? new LinkedHashSet<Long>(0) : quote.getMemberIds();
            for (Long memberId : memberIds) {
                // Each row gets a new global id; the business control range fills fbizmodelid, and
                // null range, dimension, member and member type all become 0.
                insertParams.add(new Object[]{GlobalIdUtil.genGlobalLongId(), quote.getModelId(),
                        nvl(quote.getBizCtrlRangeId()), nvl(quote.getDimensionId()), nvl(memberId),
                        quote.getMemberType() == null ? 0 : quote.getMemberType().getType(), resourceType, resourceId});
            }
        }
        try (TXHandle tx = TX.required("QuoteSave")) {
            try {
                List<Object[]> deleteParams = new ArrayList<>(resources.values());
                if (!deleteParams.isEmpty()) {
                    DB.executeBatch(BgBaseConstant.epm, "delete from " + MemberQuote.TABLE
                            + " where fresourcetype = ? and fresourceid = ?", deleteParams);
                }
                if (!insertParams.isEmpty()) {
                    DB.executeBatch(BgBaseConstant.epm, "insert into " + MemberQuote.TABLE
                            + "(fid, fmodelid, fbizmodelid, fdimensionid, fmemberid, fmembertype, fresourcetype, fresourceid)"
                            + " values(?, ?, ?, ?, ?, ?, ?, ?)", insertParams);
                }
            } catch (RuntimeException e) {
                // Marking rollback before rethrowing undoes the delete when the insert fails.
                tx.markRollback();
                log.error("save member quote failed", e);
                throw e;
            }
        }
    }

    private static Long nvl(Long value) {
        return value == null ? 0L : value;
    }
}
