/*
 * Tests OlapService request checks against a fixture model created once for the class. query names
 * the first leaf member of each fixture dimension except the skipped ones. request wraps queries
 * with model, business-model and dataset ids, and members reads back the first member of each
 * dimension. verifyQuery and verifyDimension run in that order on the same request.
 * verifyDimension fills the optional InternalCompany and Project dimensions with their None
 * members and rejects a missing required dimension. Each failure is a KDBizException whose message
 * is matched by substring.
 */
package kd.epm.eb.olap;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.impl.base.KDProperties;
import kd.epm.eb.olap.impl.dataSource.KDOlapQuery;
import kd.epm.eb.olap.impl.dataSource.KDOlapRequest;
import kd.epm.eb.olap.impl.query.KDQuery;
import kd.epm.eb.olap.impl.utils.PropertyUtils;
import kd.epm.eb.olap.service.OlapService;

class AbstractOlapServiceCallerTest {

    private static ModelFixture fx;
    private final OlapService caller = new OlapService();

    @BeforeAll
    static void model() {
        // Static so that the @BeforeAll method can set it. The same model serves every test.
        fx = ModelFixture.create();
    }

    private static Dimension dim(String number, String... members) {
        // Uses null ids and reuses the number as the name. With no members it gives an empty
        // dimension, which the member-data check rejects.
        Dimension d = new Dimension(null, number, number);
        for (String m : members) {
            d.add(new Member(null, m, m));
        }
        return d;
    }

    /** a query naming the first leaf of every dimension but the skipped ones */
    private static KDQuery query(String... skip) {
        KDQuery q = new KDQuery();
        for (Map.Entry<String, String> leaf : fx.firstLeaves().entrySet()) {
            // Matches skipped names against dimension numbers, so query("Account") leaves out only
            // Account.
            if (!java.util.Arrays.asList(skip).contains(leaf.getKey())) {
                q.addDimension(dim(leaf.getKey(), leaf.getValue()));
            }
        }
        return q;
    }

    private static KDOlapRequest request(Long cubeId, Long busModelId, Long datasetId, KDQuery... queries) {
        // The query always uses the fixture model id, while cubeId goes only to the request.
        // busModelId and datasetId may be null so the null checks can be reached.
        KDOlapQuery olapQuery = new KDOlapQuery(fx.modelId(), busModelId, datasetId);
        olapQuery.getQueries().addAll(java.util.Arrays.asList(queries));
        KDOlapRequest request = new KDOlapRequest(cubeId);
        request.setOlapQuery(olapQuery);
        return request;
    }

    private static Map<String, String> members(KDQuery q) {
        Map<String, String> map = new TreeMap<>();
        for (Dimension d : q.getDimension()) {
            // Records null for a dimension without members, and the TreeMap orders entries by
            // dimension number.
            map.put(d.getNumber(), d.getMembers().isEmpty() ? null : d.getMembers().get(0).getNumber());
        }
        return map;
    }

    private static void fails(String text, Executable call) {
        // The message is also passed as the assertion text, so a mismatch shows what was actually
        // thrown.
        KDBizException e = assertThrows(KDBizException.class, call);
        assertTrue(e.getMessage().contains(text), e.getMessage());
    }

    @Test
    void verifiesQueryAndFillsOptionalDimensions() {
        KDQuery q1 = query("InternalCompany", "Project");
        // Both queries skip the two optional dimensions, but q2 then adds InternalCompany IC01
        // itself, so only its Project is filled in.
        KDQuery q2 = query("Project", "InternalCompany").addDimension(dim("InternalCompany", "IC01"));
        KDOlapRequest request = request(fx.modelId(), fx.busModelId(), fx.datasetId(), q1, q2);
        caller.verifyQuery(request);
        caller.verifyDimension(request, false);
        assertEquals("ICNone", members(q1).get("InternalCompany"));
        assertEquals("PJNone", members(q1).get("Project"));
        assertEquals("IC01", members(q2).get("InternalCompany"));
        assertEquals("PJNone", members(q2).get("Project"));
        assertEquals("E0101", members(q1).get("Entity"));
        // Verification leaves a model cache helper on the request's query.
        assertTrue(request.getOlapQuery().getModelCacheHelper() != null);

        // Without the IGN_DATASET property, a null dataset id is rejected.
        fails("数据集id不能为空", () -> caller.verifyQuery(request(fx.modelId(), fx.busModelId(), null, q1)));
    }

    @Test
    void rejectsIncompleteRequests() {
        long m = fx.modelId();
        long bm = fx.busModelId();
        long ds = fx.datasetId();
        fails("请求不能为空", () -> caller.verifyQuery(null));
        // A cube id of 0 is rejected with the same message as a missing one.
        fails("体系id不能为空", () -> caller.verifyQuery(request(0L, bm, ds, query())));
        fails("业务模型id不能为空", () -> caller.verifyQuery(request(m, null, ds, query())));
        fails("请求不能为空", () -> caller.verifySave(null));
        fails("体系id不能为空", () -> caller.verifySave(new KDOlapRequest(null)));
        // With a cube id present, verifySave fails next on the missing user.
        fails("用户不能为空", () -> caller.verifySave(new KDOlapRequest(m)));

        fails("参数缺少 ", () -> caller.verifyDimension(request(m, bm, ds, query("Account")), false));
        fails("维度成员数据不能为空", () -> caller.verifyDimension(request(m, bm, ds, query().addDimension(dim("Version"))), false));
        fails("维度数据不能为空", () -> caller.verifyDimension(request(m, bm, ds, new KDQuery()), false));

        // Account is missing from the fixed dimensions but listed as a float column. With the
        // second argument true this passes, and the query keeps one dimension fewer than the model
        // has.
        KDQuery floating = query("Account");
        floating.getFloatCols().add(dim("Account"));
        caller.verifyDimension(request(m, bm, ds, floating), true);
        assertEquals(fx.dimNumbers().size() - 1, floating.getDimension().size());
    }

    @Test
    void ignoreDatasetChecksFixedDimensions() {
        KDOlapRequest request = request(fx.modelId(), fx.busModelId(), null, query("InternalCompany", "Project"));
        ((KDProperties) request.getProperties()).setPropertyValue(PropertyUtils.IGN_DATASET, true);
        caller.verifyQuery(request);
        caller.verifyDimension(request, false);
        // With the dataset ignored, the two skipped optional dimensions are not filled in, so the
        // count stays at all dimensions minus 2.
        assertEquals(fx.dimNumbers().size() - 2, ((KDQuery) request.getOlapQuery().getQueries().get(0)).getDimension().size());

        KDOlapRequest noCurrency = request(fx.modelId(), fx.busModelId(), null, query("Currency"));
        ((KDProperties) noCurrency.getProperties()).setPropertyValue(PropertyUtils.IGN_DATASET, "true");
        // Currency is still required when the dataset check is ignored.
        fails("参数缺少 Currency 维度", () -> caller.verifyDimension(noCurrency, false));
    }
}
