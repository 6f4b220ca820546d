/*
 * Builds a small cube in memory from a schema string and three parameter tables, registers custom
 * MDX functions by reflectively calling OlapManager's private addUserDefineFun, then compiles and
 * evaluates hand-built expression trees and checks their results. openCube runs once before any
 * test and fills the static conn and en fields. The helpers m, set, colorIs and eval all read
 * those fields, so they only work after openCube. The second test opens a separate connection to
 * show that registration depends on whether the rule's right-side MDX names one of the functions.
 */
package kd.epm.eb.olap.impl.func;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.epm.eb.algo.olap.Driver;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.MetadataAPI;
import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.impl.ConnectionImpl;
import kd.epm.eb.algo.olap.impl.DimensionImpl;
import kd.epm.eb.algo.olap.impl.MetadataAPIImpl;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.exp.DimensionExp;
import kd.epm.eb.algo.olap.mdx.exp.FunCallExp;
import kd.epm.eb.algo.olap.mdx.exp.LiteralExp;
import kd.epm.eb.algo.olap.mdx.exp.MemberExp;
import kd.epm.eb.algo.olap.mdx.exp.SetExp;
import kd.epm.eb.olap.impl.calc.DimensionInput;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCalcContext;

/** the seven functions OlapManager registers into the MDX engine, compiled and evaluated on a small cube */
class UserDefinedFunTest {

    /**
     * EN is a parent-child dimension whose parent comes from fparent and whose members carry the
     * properties name and color. AC is a flat dimension. Cube DS1 reads the parameter table
     * cubeInput and sums fvalue into measure va. The table names Entity, Account and cubeInput
     * must match the keys that openCube puts into params.
     */
    private static final String SCHEMA = "<Schema name='KDOLAP'><Parameter name='cubeInput' type='Table'/>"
            + "<Dimension name='EN' primaryKey='fid' table='Entity'><Hierarchy name='EN hierarchy'>"
            + "<Level name='EN Level' column='fid' parentColumn='fparent'><Property name='name' column='fnumber'/>"
            + "<Property name='color' column='fcolor'/></Level></Hierarchy></Dimension>"
            + "<Dimension name='AC' primaryKey='fid' table='Account'><Hierarchy name='AC hierarchy'>"
            + "<Level name='AC Level' column='fid'/></Hierarchy></Dimension>"
            + "<Cube name='DS1' table='cubeInput'><DimensionUsage name='EN' foreignKey='Entity'/>"
            + "<DimensionUsage name='AC' foreignKey='Account'/><Measure name='va' column='fvalue' aggregator='sum'/></Cube></Schema>";

    /**
     * Set by openCube and shared by every evaluation in this class. The second test opens its own
     * connection instead of using this one.
     */
    private static ConnectionImpl conn;
    /**
     * The EN dimension of conn, used to look up members by name and to build CurrentMember and
     * DimensionExp nodes.
     */
    private static DimensionImpl en;

    /**
     * Declares every column as StringType and gives each row positionally, so values line up with
     * columns by index. The rows go into a mutable ArrayList built from the varargs array.
     */
    private static DimensionInput table(String[] columns, Object[]... rows) {
        Field[] fields = new Field[columns.length];
        for (int i = 0; i < columns.length; i++) {
            fields[i] = new Field(columns[i], DataType.StringType);
        }
        DimensionInput input = new DimensionInput();
        input.setRowMeta(new RowMeta(fields));
        input.setMembers(new ArrayList<>(Arrays.asList(rows)));
        return input;
    }

    @BeforeAll
    static void openCube() throws Exception {
        Map<String, Object> params = new HashMap<>();
        String[] cols = {"fid", "fnumber", "fparent", "fcolor"};
        // Entity tree: E is the root (null parent) with children E1, E2 and E3, and E1 has
        // children E11 and E12. The colors are E -1, E1 2, E2 -1, E3 2, E11 1 and E12 2, which
        // drive the property-filter and IsAttribute assertions.
        params.put("Entity", table(cols, new Object[]{"E", "E", null, -1}, new Object[]{"E1", "E1", "E", 2},
                new Object[]{"E2", "E2", "E", -1}, new Object[]{"E3", "E3", "E", 2},
                new Object[]{"E11", "E11", "E1", 1}, new Object[]{"E12", "E12", "E1", 2}));
        params.put("Account", table(new String[]{"fid"}, new Object[]{"A1"}));
        // Facts on A1: E1=10, E2=20 and E3=5. E11 and E12 have no fact, which ToNumber relies on
        // when it returns null.
        params.put("cubeInput", table(new String[]{"fvalue", "Entity", "Account"}, new Object[]{new BigDecimal("10"), "E1", "A1"},
                new Object[]{new BigDecimal("20"), "E2", "A1"}, new Object[]{new BigDecimal("5"), "E3", "A1"}));
        conn = (ConnectionImpl) Driver.openConnection(
                new ByteArrayInputStream(SCHEMA.getBytes(StandardCharsets.UTF_8)), params, new OlapConfig());
        en = (DimensionImpl) conn.getSchemaReader().getCube().getDimension("EN");
        // The right side names ToNumber, which is what makes addUserDefineFun add the functions to
        // conn. The second test then expects 7 function definitions on conn.
        register(conn, "ToNumber([AC].[A2])");
    }

    /** OlapManager registers the functions when a rule's right side names one of them */
    private static void register(ConnectionImpl c, String rightMdx) throws Exception {
        // The method is looked up by its exact parameter types (List, MetadataAPI) and made
        // accessible before it is invoked on the OlapManager singleton. It receives a one-element
        // list holding a rule whose left side is [AC].[A1] and whose right side is the MDX given
        // here.
        Method add = OlapManager.class.getDeclaredMethod("addUserDefineFun", List.class, MetadataAPI.class);
        add.setAccessible(true);
        add.invoke(OlapManager.getInstance(), Collections.singletonList(
                new RuleCalcContext(null, "r1", "[AC].[A1]", rightMdx, false)), c.getMetadataAPI());
    }

    private static Exp m(String name) {
        return new MemberExp(en.getMember(name));
    }

    private static Exp set(String... names) {
        return new SetExp(Arrays.stream(names).map(UserDefinedFunTest::m).toArray(Exp[]::new));
    }

    /**
     * Builds Properties(CurrentMember(EN), "color") = value, so the condition is evaluated against
     * whichever EN member is current. For example, with E3 current and value 2, it compares E3's
     * color 2 with 2 and yields true.
     */
    private static Exp colorIs(int value) {
        Exp current = new FunCallExp(FunCallExp.CURRENT_MEMBER, new DimensionExp(en));
        return new FunCallExp(FunCallExp.EQUALS, new FunCallExp(FunCallExp.PROPERTIES, current, new LiteralExp("color")),
                new LiteralExp(value));
    }

    /**
     * Compiles the expression and creates a new evaluator on every call, so no context carries
     * over between assertions. A non-null context makes that EN member current, which matters to
     * IsAttribute and to FirstMember on an empty set.
     */
    private static Object eval(Exp exp, String context) {
        Calc calc = conn.createCompiler().compile(exp);
        Evaluator evaluator = conn.createEvaluator();
        if (context != null) {
            evaluator.setContext(en.getMember(context));
        }
        return calc.evaluate(evaluator);
    }

    /**
     * Casts the result to IList and keeps the iteration order, so the assertions check both order
     * and content.
     */
    private static List<String> names(Object list) {
        List<String> names = new ArrayList<>();
        for (Object o : (IList) list) {
            names.add(((Member) o).getName());
        }
        return names;
    }

    @Test
    void evaluatesTheSevenFunctions() {
        // MemberPropertiesFilter keeps, in set order, the members whose condition holds. Of E1, E2
        // and E3 only E1 and E3 have color 2.
        assertEquals(Arrays.asList("E1", "E3"),
                names(eval(new FunCallExp("MemberPropertiesFilter", set("E1", "E2", "E3"), colorIs(2)), null)));
        assertTrue(names(eval(new FunCallExp("MemberPropertiesFilter", set("E", "E2"), colorIs(-1)), null)).isEmpty());

        // ToNumber of E2 gives its stored fact of 20. compareTo ignores scale, unlike equals. E11
        // has no fact, so the result is null.
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) eval(new FunCallExp("ToNumber", m("E2")), null)));
        assertNull(eval(new FunCallExp("ToNumber", m("E11")), null));

        // Children returns the direct children in tree order, and leaf E2 gives an empty list. For
        // a set, the children of each member are concatenated in set order: E gives E1, E2, E3,
        // then E1 gives E11, E12, and E2 adds nothing.
        assertEquals(Arrays.asList("E11", "E12"), names(eval(new FunCallExp("Children", m("E1")), null)));
        assertTrue(names(eval(new FunCallExp("Children", m("E2")), null)).isEmpty());
        assertEquals(Arrays.asList("E1", "E2", "E3", "E11", "E12"),
                names(eval(new FunCallExp("Children", set("E", "E1", "E2")), null)));

        // From E11, one level up is E1 and two levels up is E. Two levels above E1 lies past the
        // root, which yields a member whose isNull is true rather than a Java null.
        assertEquals("E1", ((Member) eval(new FunCallExp("AncestorExcludeNull", m("E11"), new LiteralExp(1)), null)).getName());
        assertEquals("E", ((Member) eval(new FunCallExp("AncestorExcludeNull", m("E11"), new LiteralExp(2)), null)).getName());
        assertTrue(((Member) eval(new FunCallExp("AncestorExcludeNull", m("E1"), new LiteralExp(2)), null)).isNull());

        // IsAttribute evaluates its condition with the context member as current. E3 has color 2,
        // so the result is TRUE, and E2 has -1, so the result is FALSE.
        assertEquals(Boolean.TRUE, eval(new FunCallExp("IsAttribute", colorIs(2)), "E3"));
        assertEquals(Boolean.FALSE, eval(new FunCallExp("IsAttribute", colorIs(2)), "E2"));

        // For the set E1, E3, E2 the expected result is E3. With an empty set under context E1,
        // the result is a null member.
        assertEquals("E3", ((Member) eval(new FunCallExp("FirstMember", set("E1", "E3", "E2"), new DimensionExp(en)), null)).getName());
        assertTrue(((Member) eval(new FunCallExp("FirstMember", set(), new DimensionExp(en)), "E1")).isNull());
    }

    @Test
    void registersOnlyWhenTheRightSideUsesOne() throws Exception {
        // This connection gets empty params, so it has no table data. It is only used to inspect
        // which function definitions get registered.
        ConnectionImpl other = (ConnectionImpl) Driver.openConnection(
                new ByteArrayInputStream(SCHEMA.getBytes(StandardCharsets.UTF_8)), new HashMap<>(), new OlapConfig());
        // The right side "[AC].[A2]*2" names none of the functions, so nothing is registered on
        // this connection. Meanwhile conn still holds the 7 definitions added in openCube.
        register(other, "[AC].[A2]*2");
        assertTrue(((MetadataAPIImpl) other.getMetadataAPI()).getFunDefs().isEmpty());
        assertEquals(7, ((MetadataAPIImpl) conn.getMetadataAPI()).getFunDefs().size());
    }
}
