/*
 * Seeds a fresh ModelFixture with three stored cells through OlapManager.saveList. It builds a
 * report request over both accounts of period M01 and opens cube connections through a minimal
 * subclass of the query framework's base class. KDOlapResultTest reuses the public static helpers
 * and the fx field, so data() must have run before request() or cell() is called. The tests check
 * which dimensions, facts and members the opened cube holds, with and without IGN_DATASET.
 */
package kd.epm.eb.olap.impl.query.queryData;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.Connection;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.impl.DimensionImpl;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.impl.base.KDProperties;
import kd.epm.eb.olap.impl.dataSource.KDOlapQuery;
import kd.epm.eb.olap.impl.dataSource.KDOlapRequest;
import kd.epm.eb.olap.impl.query.KDQuery;
import kd.epm.eb.olap.impl.query.kd.mdx.IMdxStrategy;
import kd.epm.eb.olap.impl.query.kd.param.ParamManager;
import kd.epm.eb.olap.impl.query.kd.rst.IKDOlapResult;
import kd.epm.eb.olap.impl.query.param.QueryParameter;
import kd.epm.eb.olap.impl.utils.PropertyUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;

public class AbstractDataQueryBaseTest {

    /**
     * Reassigned on every data() call, so request() and cell() always refer to the most recently
     * created fixture.
     */
    public static ModelFixture fx;

    /** the query framework's base, as a report query would extend it */
    public static class ReportQuery extends AbstractDataQueryBase {
        public ReportQuery(KDOlapRequest request) {
            super(new QueryParameter(), null, request, new ParamManager());
        }

        /**
         * Exposes the protected openConnection. The tests pass null or 0L as the dataset id.
         */
        public Connection open(Long datasetId) {
            return openConnection(datasetId);
        }

        @Override
        protected void calcRule(Connection rootCon, Map<String, Connection> allConMap) {
        }

        @Override
        protected IMdxStrategy getMdxStrategy() {
            return null;
        }

        @Override
        protected IKDOlapResult getResult() {
            return null;
        }

        @Override
        protected void optimize() {
        }
    }

    @BeforeAll
    public static void data() {
        fx = ModelFixture.create();
        List<BGCell> cells = new ArrayList<>();
        // Each cell starts on the first leaf of every dimension and changes only Account,
        // BudgetPeriod and Metric. The M02 value 7 lies outside every request built below.
        cells.add(cell("A0101", "FY2026.M01", "100"));
        cells.add(cell("A0102", "FY2026.M01", "50"));
        cells.add(cell("A0101", "FY2026.M02", "7"));
        OlapManager.getInstance().saveList(new SaveRequest(fx.modelId(), fx.datasetId(), cells));
    }

    /**
     * The copy is a LinkedHashMap, so putting an existing key keeps its position and the member
     * map stays in the fixture's dimension order.
     */
    static BGCell cell(String account, String period, String value) {
        Map<String, String> members = new LinkedHashMap<>(fx.firstLeaves());
        members.put("Account", account);
        members.put("BudgetPeriod", period);
        members.put("Metric", "Money");
        return new BGCell(members, new BigDecimal(value));
    }

    /** a report request over both accounts of period M01; the skipped dimensions are left out of the result dimensions */
    public static KDOlapRequest request(String... skipDims) {
        KDQuery query = new KDQuery();
        for (Map.Entry<String, String> leaf : cell("A0101", "FY2026.M01", "0").getMemberMap().entrySet()) {
            // Fully qualified because the imported Dimension is the cache type used for the
            // dataset's dimension list.
            kd.epm.eb.common.model.Dimension dim = new kd.epm.eb.common.model.Dimension(null, leaf.getKey(), leaf.getKey());
            dim.add(new kd.epm.eb.common.model.Member(null, leaf.getValue(), leaf.getValue()));
            if ("Account".equals(leaf.getKey())) {
                dim.add(new kd.epm.eb.common.model.Member(null, "A0102", "A0102"));
            }
            query.addDimension(dim);
        }
        KDOlapQuery olapQuery = new KDOlapQuery(fx.modelId(), fx.busModelId(), fx.datasetId());
        olapQuery.getQueries().add(query);
        olapQuery.setUseDimensions(fx.cache().getDimensionList(fx.datasetId()).stream()
                .filter(d -> !Arrays.asList(skipDims).contains(d.getNumber())).collect(Collectors.toList()));
        KDOlapRequest request = new KDOlapRequest(fx.modelId());
        request.setOlapQuery(olapQuery);
        return request;
    }

    /**
     * Matches a dimension by its cube name, which is its short number (such as ACC). Keys are
     * member names, and a later cell with the same member overwrites the value of an earlier one.
     */
    static Map<String, BigDecimal> facts(Connection conn, String dimShortNumber) {
        Map<String, BigDecimal> facts = new TreeMap<>();
        for (Iterator<Cell> it = conn.executeMdxQuery(null, null).getCellIterator(); it.hasNext(); ) {
            Cell cell = it.next();
            for (Member m : cell.getMemberContext()) {
                if (m.getDimension().getName().equals(dimShortNumber)) {
                    facts.put(m.getName(), (BigDecimal) cell.getValue());
                }
            }
        }
        return facts;
    }

    @Test
    void opensConnectionOnTheQueriedData() {
        // The cube's dimension names must equal the dataset's short numbers, in the dataset's
        // order.
        Connection conn = new ReportQuery(request()).open(null);
        List<String> shortNumbers = fx.cache().getDimensionList(fx.datasetId()).stream()
                .map(Dimension::getShortNumber).collect(Collectors.toList());
        assertEquals(shortNumbers, Arrays.stream(conn.getSchemaReader().getCube().getDimensions(false))
                .map(kd.epm.eb.algo.olap.Dimension::getName).collect(Collectors.toList()));
        // Only the M01 facts are loaded: A0101=100 and A0102=50. The M02 value 7 is outside the
        // request.
        Map<String, BigDecimal> byAccount = facts(conn, "ACC");
        assertEquals(2, byAccount.size());
        assertEquals(0, new BigDecimal("100").compareTo(byAccount.get("A0101")));
        assertEquals(0, new BigDecimal("50").compareTo(byAccount.get("A0102")));
        DimensionImpl entity = (DimensionImpl) conn.getSchemaReader().getCube().getDimension("ENT");
        // E0101 is loaded together with its parent E01, while E0102, which the request does not
        // name, is absent from the cube.
        assertEquals("E01", entity.getMember("E0101").getParentMember().getName());
        assertNull(entity.getMember("E0102"));
    }

    @Test
    void ignoreDatasetUsesTheRequestDimensions() {
        KDOlapRequest request = request("Project");
        ((KDProperties) request.getProperties()).setPropertyValue(PropertyUtils.IGN_DATASET, true);
        // With IGN_DATASET and Project skipped, the cube has one dimension fewer than the fixture,
        // and no PJ dimension.
        Connection conn = new ReportQuery(request).open(0L);
        assertEquals(fx.dimNumbers().size() - 1, conn.getSchemaReader().getCube().getDimensions(false).length);
        assertNull(conn.getSchemaReader().getCube().getDimension("PJ"));
        // The request also passes the check taken from the query's ParamConfig.
        assertTrue(new ReportQuery(request).getParamConfig().getCheck().check(request));
    }
}
