package kd.epm.eb.common.olapdao;

import static kd.epm.eb.common.olapdao.BgmdShrekDaoTest.at;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.impl.CellImpl;
import kd.epm.eb.algo.olap.impl.DimensionImpl;
import kd.epm.eb.algo.olap.impl.MdxResultImpl;
import kd.epm.eb.algo.olap.impl.MemberImpl;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.testkit.ModelFixture;

class BGCellsTest {

    private static final DimensionImpl ENT = new DimensionImpl("ENT", "ENT");
    private static final DimensionImpl ACC = new DimensionImpl("ACC", "ACC");

    /**
     * Builds a cell with an ENT member then an ACC member as coordinates; the value may be null.
     */
    private static Cell cell(Object value, String entity, String account) {
        return new CellImpl(new Member[]{new MemberImpl(ENT, entity, 0), new MemberImpl(ACC, account, 0)}, value);
    }

    @Test
    void mdxCellsBecomeBudgetCellsWithFixedMembersForTheOtherDimensions() {
        ModelFixture f = ModelFixture.create();
        List<Dimension> dims = f.cache().getDimensionList();
        // Account is fixed to A01, but the expected map shows the cell's own A0101, so a member
        // carried by the MDX cell wins over the fixed one.
        List<FixMember> fixed = f.firstLeaves().entrySet().stream().filter(e -> !e.getKey().equals("Entity"))
                .map(e -> new FixMember(e.getKey(), "Account".equals(e.getKey()) ? "A01" : e.getValue()))
                .collect(Collectors.toList());
        List<BGCell> cells = BGCells.of(new MdxResultImpl(Arrays.asList(cell(new BigDecimal("10"), "E0101", "A0101"),
                cell(null, "E0102", "A0102"))), fixed, dims);

        assertEquals(2, cells.size());
        assertEquals(at(f), cells.get(0).getMemberMap());
        // Keys follow the fixture's dimension order, not the MDX order or the fixed-list order.
        assertEquals(f.dimNumbers(), cells.get(0).getMemberMap().keySet().stream().collect(Collectors.toList()));
        assertEquals(new BigDecimal("10"), cells.get(0).getValue());
        assertEquals(at(f, "Entity=E0102", "Account=A0102"), cells.get(1).getMemberMap());
        // A null cell value stays null rather than becoming zero.
        assertNull(cells.get(1).getValue());

        List<String> writeDims = Arrays.asList("Account", "Entity", "Metric");
        // toArray puts the value first, then the members in writeDims order, here 10, A0101,
        // E0101, Money.
        Object[] row = BGCells.toArray(cells.get(0), writeDims);
        assertArrayEquals(new Object[]{new BigDecimal("10"), "A0101", "E0101", "Money"}, row);
        // The reverse reads index 0 as the value and the rest as members in the given order, so
        // the map values come back as A0101, E0101, Money.
        BGCell back = BGCells.of(row, writeDims);
        assertEquals(new BigDecimal("10"), back.getValue());
        Map<String, String> members = back.getMemberMap();
        assertEquals(Arrays.asList("A0101", "E0101", "Money"), members.values().stream().collect(Collectors.toList()));
        // ofDistinct reads the array as members only, with no value slot. A0102 maps to Account
        // and E0102 to Entity, and the value is null.
        BGCell distinct = BGCells.ofDistinct(new Object[]{"A0102", "E0102"}, writeDims.subList(0, 2));
        assertEquals("E0102", distinct.getMemberMap().get("Entity"));
        assertNull(distinct.getValue());
    }
}
