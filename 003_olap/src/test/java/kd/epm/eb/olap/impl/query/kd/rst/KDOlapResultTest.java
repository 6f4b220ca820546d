/*
 * Turns the result of an MDX query into IKDCell lists through KDOlapResult.transRst. Each cell's
 * member array follows the request's list of used dimensions. Dimensions absent from the
 * connection are filled from ParamConfig keys named DEF_MEMBER_NUM_ plus the dimension number. The
 * shared connection is built once from AbstractDataQueryBaseTest's fixture data, with Project
 * skipped and IGN_DATASET set, so its cube has no Project dimension.
 */
package kd.epm.eb.olap.impl.query.kd.rst;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.epm.eb.algo.olap.Connection;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDProperties;
import kd.epm.eb.olap.impl.dataSource.KDOlapRequest;
import kd.epm.eb.olap.impl.query.kd.param.ParamConfig;
import kd.epm.eb.olap.impl.query.kd.param.ParamManager;
import kd.epm.eb.olap.impl.query.queryData.AbstractDataQueryBaseTest;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

class KDOlapResultTest {

    /**
     * Opened once in connection() and read by every test. Each executeMdxQuery(null, null) call
     * re-reads the same cube.
     */
    private static Connection conn;

    @BeforeAll
    static void connection() {
        // data() must run first because it creates the fixture that request() reads. It is called
        // directly because it is the @BeforeAll of another class.
        AbstractDataQueryBaseTest.data();
        KDOlapRequest request = AbstractDataQueryBaseTest.request("Project");
        ((KDProperties) request.getProperties()).setPropertyValue(PropertyUtils.IGN_DATASET, true);
        conn = new AbstractDataQueryBaseTest.ReportQuery(request).open(null);
    }

    /**
     * Wraps one property in a ParamManager and reads ParamConfig from it. A key such as "x"
     * configures no default member.
     */
    private static ParamConfig config(String key, Object value) {
        KDProperties props = new KDProperties();
        props.setPropertyValue(key, value);
        return ParamConfig.get(new ParamManager(props));
    }

    /** "member of dimension dim -> value" of the cells */
    private static Map<String, BigDecimal> byMember(List<IKDCell> cells, List<Dimension> dims, String dim) {
        // Finds the dimension's position by number in dims, which is also its index in each cell's
        // member array. The TreeMap sorts by member name, and a later cell with the same member
        // overwrites the value of an earlier one.
        int idx = dims.stream().map(Dimension::getNumber).collect(Collectors.toList()).indexOf(dim);
        Map<String, BigDecimal> map = new TreeMap<>();
        for (IKDCell cell : cells) {
            map.put(cell.getMembers()[idx], cell.getValue().getDecimal());
        }
        return map;
    }

    @Test
    void turnsResultIntoCells() {
        KDOlapRequest request = AbstractDataQueryBaseTest.request("Project");
        List<Dimension> dims = request.getOlapQuery().getUseDimensions();
        // The query returns the two M01 cells, A0101=100 and A0102=50. The value 7 at M02 is
        // outside the request.
        List<IKDCell> cells = new KDOlapResult(config("x", "y"), request).transRst(conn.executeMdxQuery(null, null));
        assertEquals(2, cells.size());
        // The member array is as long as the request's used dimensions, which here exclude
        // Project.
        assertEquals(dims.size(), cells.get(0).getMembers().length);
        Map<String, BigDecimal> byAccount = byMember(cells, dims, "Account");
        assertEquals(0, new BigDecimal("100").compareTo(byAccount.get("A0101")));
        assertEquals(0, new BigDecimal("50").compareTo(byAccount.get("A0102")));
        assertEquals("E0101", cells.get(0).getMembers()[dims.stream().map(Dimension::getNumber)
                .collect(Collectors.toList()).indexOf("Entity")]);
        // A null result converts to an empty list.
        assertTrue(new KDOlapResult(config("x", "y"), request).transRst(null).isEmpty());
    }

    @Test
    void fillsDimensionsMissingFromTheResultWithDefaultMembers() {
        // The request without skipped dimensions still lists Project, which the connection lacks,
        // so the Project slot of each cell must come from a configured default.
        KDOlapRequest full = AbstractDataQueryBaseTest.request();
        List<Dimension> dims = full.getOlapQuery().getUseDimensions();
        List<IKDCell> cells = new KDOlapResult(config("DEF_MEMBER_NUM_Project", "PJ01"), full)
                .transRst(conn.executeMdxQuery(null, null));
        assertEquals(2, cells.size());
        // Both cells carry the configured default PJ01 in the Project slot, so the key set holds
        // only PJ01.
        assertEquals("PJ01", byMember(cells, dims, "Project").keySet().iterator().next());

        // A non-string default (7) and a null config both lead to an empty list, because Project
        // cannot be filled.
        assertTrue(new KDOlapResult(config("DEF_MEMBER_NUM_Project", 7), full).transRst(conn.executeMdxQuery(null, null)).isEmpty());
        assertTrue(new KDOlapResult(null, full).transRst(conn.executeMdxQuery(null, null)).isEmpty());
        // The map is keyed by the dimension's short number, so the Entity default appears under
        // ENT. A null config gives an empty map.
        Map<String, String> defaults = KDOlapResult.getDefaultMemberMap(full, config("DEF_MEMBER_NUM_Entity", "E01"));
        assertEquals(1, defaults.size());
        assertEquals("E01", defaults.get("ENT"));
        assertTrue(KDOlapResult.getDefaultMemberMap(full, null).isEmpty());
    }
}
