/*
 * Base class for the report-process tests. Before each test it builds a new model fixture and
 * resolves the member and view ids the tests share; after each test it clears the model cache
 * context. Static helpers create ORM objects with a generated id and save them, insert rows
 * straight into t_eb_reportprocess without going through any service, and read those rows back as
 * compact strings, so one assertion can check status and bill together. Subclass @BeforeEach
 * methods run after createModel, so they can use these ids.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;

/** A fresh model per test with the ids the report-process tests use, and the rows they put in. */
public abstract class ReportProcessTestBase {

    /**
     * Direct SQL in the helpers and subclasses goes through this "epm" route.
     */
    protected static final DBRoute EPM = DBRoute.of("epm");
    protected ModelFixture f;
    /**
     * The tests treat e0101 and e0102 as children of e01: requests with range 50 on e01 are
     * expected to produce rows for all three.
     */
    protected long model, view, p, d, v, e01, e0101, e0102;

    @BeforeEach
    void createModel() {
        f = ModelFixture.create();
        model = f.modelId();
        view = f.baseViewId("Entity");
        p = f.memberId("BudgetPeriod", "FY2026");
        d = f.memberId("DataType", "Budget");
        v = f.memberId("Version", "V01");
        e01 = f.memberId("Entity", "E01");
        e0101 = f.memberId("Entity", "E0101");
        e0102 = f.memberId("Entity", "E0102");
    }

    @AfterEach
    void removeModelCache() {
        // Removes the cached model context so cached data does not carry over into the next test's
        // new model.
        ModelCacheContext.remove();
    }

    /**
     * kv alternates field names and values, so it must have even length. The id is set first, so
     * an "id" pair in kv overrides the generated one, which is how the report() helpers align an
     * entity with a table row.
     */
    protected static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", DB.genGlobalLongId());
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Saves the object built by obj() and returns its id. The id was set before the save, so it is
     * known before the object is stored.
     */
    protected static long stored(String entity, Object... kv) {
        DynamicObject o = obj(entity, kv);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o.getLong("id");
    }

    /**
     * Stores a template entity for the model with the given read-only flag and returns its id.
     */
    protected static long template(long model, boolean readOnly) {
        return stored("eb_templateentity", "model", model, "isReadOnly", readOnly);
    }

    /**
     * Inserts one row directly with a generated id and returns that id. Bill and modifier are
     * written as given, 0 included.
     */
    protected static long row(long model, long template, long entity, long p, long d, long v, String status, long bill, long modifier) {
        long id = DB.genGlobalLongId();
        DB.execute(EPM, "insert into t_eb_reportprocess (fid, fmodel, ftemplate, fentity, fperiod, fdatatype, fversion, "
                + "fstatus, fapprovebill, fmodifier) values (?,?,?,?,?,?,?,?,?,?)",
                new Object[]{id, model, template, entity, p, d, v, status, bill, modifier});
        return id;
    }

    /** template#entity -> status#approvebill of the model's rows */
    protected static Map<String, String> rows(long model) {
        // The key holds no version or period, and later rows overwrite earlier ones. Rows on two
        // versions, or duplicate rows, collapse into one entry.
        Map<String, String> result = new HashMap<>();
        try (DataSet ds = DB.queryDataSet("t", EPM, "select ftemplate, fentity, fstatus, fapprovebill from t_eb_reportprocess "
                + "where fmodel = ?", new Object[]{model})) {
            for (Row r : ds) {
                // A row stored with status "3" and bill 77 reads back as "3#77". A row with no
                // bill ends in "#0".
                result.put(r.getLong("ftemplate") + "#" + r.getLong("fentity"), r.getString("fstatus") + "#" + r.getLong("fapprovebill"));
            }
        }
        return result;
    }
}
