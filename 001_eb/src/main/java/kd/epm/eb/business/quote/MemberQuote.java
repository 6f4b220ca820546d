/*
 * Reads rows of t_eb_memberquote that match a CheckQuote. queryQuotes builds a parameterized query
 * with optional business-model and dimension filters and returns each row as a QuoteRow;
 * checkQuote reduces those rows to the distinct member ids, while QuoteCheck uses the full rows to
 * test whether the referencing resource still exists. One shared instance is reached through
 * get().
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 成员引用记录（t_eb_memberquote）的查询：哪些成员（变量、指标、模板等）被业务数据引用
 */
public class MemberQuote {

    public static final String TABLE = "t_eb_memberquote";

    private static final MemberQuote instance = new MemberQuote();

    public static MemberQuote get() {
        return instance;
    }

    private MemberQuote() {
    }

    /**
     * @return 被引用的成员id
     */
    public Set<Long> checkQuote(CheckQuote checkQuote) {
        Set<Long> result = new HashSet<>(16);
        for (QuoteRow row : queryQuotes(checkQuote)) {
            result.add(row.memberId);
        }
        return result;
    }

    /**
     * 查询引用了检查条件中成员的引用记录
     */
    List<QuoteRow> queryQuotes(CheckQuote checkQuote) {
        List<QuoteRow> rows = new ArrayList<>(16);
        // An empty id set returns before any SQL is built, so no empty IN list is ever sent.
        if (checkQuote.getMemberIds().isEmpty()) {
            return rows;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fmemberid, fresourcetype, fresourceid from " + TABLE + " where fmodelid = ?",
                checkQuote.getModelId());
        sql.append(" and fmembertype = ?", checkQuote.getMemberType().getType());
        // Business model 0 means any; otherwise rows saved with business model 0 match as well,
        // e.g. condition 5 matches fbizmodelid 0 or 5.
        if (checkQuote.getBizModelId() != 0L) {
            sql.append(" and fbizmodelid in (0, ?)", checkQuote.getBizModelId());
        }
        // Dimension 0 means any dimension.
        if (checkQuote.getDimensionId() != 0L) {
            sql.append(" and fdimensionid = ?", checkQuote.getDimensionId());
        }
        sql.append(" and ");
        sql.appendIn("fmemberid", new ArrayList<Object>(checkQuote.getMemberIds()));
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = DB.queryDataSet("MemberQuote.checkQuote", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                rows.add(new QuoteRow(row.getLong("fmemberid"), row.getInteger("fresourcetype"),
                        row.getLong("fresourceid")));
            }
        }
        return rows;
    }

    /**
     * One stored reference: the referenced member and the resource type and id that refer to it.
     */
    static class QuoteRow {
        final Long memberId;
        final Integer resourceType;
        final Long resourceId;

        QuoteRow(Long memberId, Integer resourceType, Long resourceId) {
            this.memberId = memberId;
            this.resourceType = resourceType;
            this.resourceId = resourceId;
        }
    }
}
