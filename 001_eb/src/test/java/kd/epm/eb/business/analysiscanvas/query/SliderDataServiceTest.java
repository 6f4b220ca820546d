/*
 * Tests SliderDataService on var (slider) cards and holds shared helpers used by the other canvas
 * tests: storing a rule, saving base cells, creating a box, building cell maps, reading one cell
 * from base or sandbox data, and building selector, dims and model-base JSON. A read runs
 * buildQueryDim to fill QueryDtos, then QueryService to fill their results, then
 * processQueryResult to write the values into the item's model. processChangeMember turns changed
 * vars into change members and writes them into the box's sandbox. Cells default to the fixture's
 * first leaf on every dimension.
 */
package kd.epm.eb.business.analysiscanvas.query;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.*;
import java.math.BigDecimal;
import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.adminmode.CurrentModeEnum;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.*;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.*;

public class SliderDataServiceTest {

    private static final AnalysisCanvasConstants.OptType INIT = AnalysisCanvasConstants.OptType.INIT;

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** J5: vars read their cells (value, cell type, data type); a moved var is written to the box's sandbox only,
     *  where the stored rule A0102 = A0101 * 2 follows it */
    @Test
    void readsValuesAndWritesMovedVar() {
        ModelFixture fx = ModelFixture.create();
        rule(fx, "Account", "[Account].[A0102]", "MBR:[L]=MBR:[k1]*2", "Account", "A0101");
        saveCells(fx, "A0101", "240", "A0102", "60");
        CustomItem item = varItem(fx, "Account", "A0101", "A0102", "A01");
        // The item on the missing dimension "Foo" fails during build and adds no QueryDto, which
        // is why only one dto is expected.
        CustomItem bad = varItem(fx, "Foo", "X");
        List<CustomItem> filters = Collections.singletonList(selector("Entity", "E0101"));
        SliderDataService svc = new SliderDataService(box(), null);
        List<QueryDto> dtos = new ArrayList<>();
        svc.buildQueryDim(Arrays.asList(item, bad), filters, dtos, INIT, new JSONObject());
        assertFalse(bad.isSuccess());
        assertTrue(bad.getMsg().contains("维度[Foo]不存在"));
        assertEquals(1, dtos.size());
        // The query must run between build and process; otherwise the dtos carry no results to
        // process.
        QueryService.getInstance().queryBaseData(dtos, null);
        svc.processQueryResult(Collections.singletonList(item), filters, dtos, INIT, new JSONObject());

        List<VarRange> vars = ModelHelper.getModel(item, VarModel.class).getVars();
        // compareTo is used because the returned values may differ in scale from the literals.
        assertEquals(0, new BigDecimal("240").compareTo(new BigDecimal(vars.get(0).getV().toString())));
        assertEquals(0, new BigDecimal("60").compareTo(new BigDecimal(vars.get(1).getV().toString())));
        // The leaf A0101 reports cell type 1, while the third var, parent A01, reports 0.
        assertEquals(Integer.valueOf(1), vars.get(0).getCt());
        assertEquals(Integer.valueOf(0), vars.get(2).getCt());
        assertEquals("1", vars.get(0).getDt());

        VarModel model = ModelHelper.getModel(item, VarModel.class);
        // Only var 0 is flagged changed (C true, T 5). Var 1's 999 is not flagged, so it yields no
        // change member and never reaches the sandbox.
        model.getVars().get(0).setV(500);
        model.getVars().get(0).setC(true);
        model.getVars().get(0).setT(5L);
        model.getVars().get(1).setV(999);
        ModelHelper.updateModel(item, model);
        AnalysisCanvasBox box = box();
        // A fresh box gets the change, so the assertions below read that box's sandbox.
        new SliderDataService(box, null).processChangeMember(Collections.singletonList(item), filters, new LinkedHashMap<>());

        List<Map<String, Object>> changes = ModelHelper.getModel(item, VarModel.class).getChangeMembers();
        assertEquals(1, changes.size());
        assertEquals("A0101", changes.get(0).get("Account"));
        assertEquals(500, ((Number) changes.get(0).get("_v")).intValue());
        assertEquals(new BigDecimal("500"), value(fx, box, "A0101"));
        // The stored rule follows the moved var: 500 × 2 = 1000.
        assertEquals(new BigDecimal("1000"), value(fx, box, "A0102"));
        // Base data stays at the saved 240 and 60.
        assertEquals(new BigDecimal("240"), value(fx, null, "A0101"));
        assertEquals(new BigDecimal("60"), value(fx, null, "A0102"));

        // Keyed by dataset id, each entry pairs the model id with the cells, and the first cell
        // holds the moved 500.
        Map<Long, Pair<Long, List<BGCell>>> cover = svc.getCoverData(Collections.singletonList(item), filters);
        assertEquals(fx.modelId(), cover.get(fx.datasetId()).getLeft().longValue());
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) cover.get(fx.datasetId()).getRight().get(0).getValue()));
    }

    /** the base checks: a member outside the card's view, then a model in maintenance mode, are reported on the item */
    @Test
    void reportsCheckErrorsOnItem() {
        ModelFixture fx = ModelFixture.create();
        // E0102 is expected to fall outside the card's Entity view, while E0101 passes.
        CustomItem outside = varItem(fx, "Entity", "E0101", "E0102");
        build(outside);
        assertTrue(outside.getMsg().contains("[Entity]维度成员[E0102]不存在"), outside.getMsg());
        CustomItem ok = varItem(fx, "Entity", "E0101");
        build(ok);
        assertTrue(ok.isSuccess(), ok.getMsg());
        // Switching the model's currentmode to ADMIN makes the same item, which built cleanly a
        // moment earlier, fail on rebuild.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(fx.modelId(), "epm_model");
        model.set("currentmode", CurrentModeEnum.ADMIN.getIndex());
        SaveServiceHelper.save(new DynamicObject[]{model});
        build(ok);
        assertTrue(ok.getMsg().contains("运维中"), ok.getMsg());
    }

    /** Stores an enabled rule (on leaf cells) as the rule form does: main dimension, left members, formula MBR:[L]=f(MBR:[k1]),
     *  and the members of k1 ("dim", "member", ...) as its right-hand conditions */
    public static void rule(ModelFixture fx, String mainDim, String left, String formula, String... k1) {
        // k1 is read in (dimension, member) pairs; an odd count throws at k1[i + 1]. For example,
        // ("Account", "A0101") yields one condition.
        List<FormulaCondition> refs = new ArrayList<>();
        for (int i = 0; i < k1.length; i += 2) {
            FormulaCondition c = new FormulaCondition();
            c.setDimNumber(k1[i]);
            c.setNumber(k1[i + 1]);
            refs.add(c);
        }
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("eb_bizruleset");
        // A global id keeps the number distinct for every stored rule.
        r.set("number", "R" + DB.genGlobalLongId());
        r.set("model", fx.modelId());
        r.set("bizctrlrangeid", fx.busModelId());
        r.set("datasetid", fx.datasetId());
        r.set("maindimensionid", fx.dimId(mainDim));
        r.set("status", "1");
        r.set("ifhasnotparam", "0");
        r.set("formulastring", formula);
        r.set("mdxleft", left);
        // The right side is stored as JSON mapping "k1" to its conditions, matching the MBR:[k1]
        // reference in the formula.
        r.set("mdxright", RuleManageJsonUtil.writeValueAsString(Collections.singletonMap("k1", refs)));
        SaveServiceHelper.save(new DynamicObject[]{r});
    }

    public static AnalysisCanvasBox box() {
        AnalysisCanvasBox box = new AnalysisCanvasBox();
        // New global ids on every call keep each box distinct, so one box's sandbox writes don't
        // appear in another's.
        box.setId(DB.genGlobalLongId());
        box.setCanvasId(DB.genGlobalLongId());
        return box;
    }

    /**
     * Arguments are (account, value) pairs, with every other dimension at its first leaf; an odd
     * count throws.
     */
    public static void saveCells(ModelFixture fx, String... accountValues) {
        List<BGCell> cells = new ArrayList<>();
        for (int i = 0; i < accountValues.length; i += 2) {
            cells.add(new BGCell(cell(fx, "Account", accountValues[i]), new BigDecimal(accountValues[i + 1])));
        }
        OlapManager.getInstance().saveList(new SaveRequest(fx.modelId(), fx.datasetId(), cells));
    }

    public static Map<String, String> cell(ModelFixture fx, String dim, String member) {
        // The copy keeps firstLeaves' order and leaves the fixture's map untouched.
        Map<String, String> m = new LinkedHashMap<>(fx.firstLeaves());
        m.put(dim, member);
        return m;
    }

    public static BigDecimal value(ModelFixture fx, AnalysisCanvasBox box, String account, String... dimMember) {
        QueryDto dto = new QueryDto(fx.modelId(), fx.datasetId(), null);
        Map<String, String> cell = cell(fx, "Account", account);
        // Extra (dimension, member) pairs override the defaults, for example BudgetPeriod set to
        // FY2026.M02.
        for (int i = 0; i < dimMember.length; i += 2) {
            cell.put(dimMember[i], dimMember[i + 1]);
        }
        for (Map.Entry<String, String> e : cell.entrySet()) {
            dto.getQueryDim().put(e.getKey(), new HashSet<>(Collections.singleton(e.getValue())));
        }
        List<QueryDto> dtos = Collections.singletonList(dto);
        // A null box means base data; any other box reads its sandbox.
        if (box == null) {
            QueryService.getInstance().queryBaseData(dtos, null);
        } else {
            QueryService.getInstance().querySandboxData(box, dtos, null);
        }
        // The result key is built with dimensions in firstLeaves order.
        MembersKey key = ModelHelper.transToMembersKey(cell,
                new ArrayList<>(fx.firstLeaves().keySet()), fx.cache());
        BGCell c = dto.getQueryResult().get(key);
        // Returns null when no cell came back. Stripping zeros makes equals-based asserts work:
        // 200.00 becomes 2E+2, printed plainly as "200", then parsed back as scale 0.
        return c == null ? null : new BigDecimal(new BigDecimal(c.getValue().toString()).stripTrailingZeros().toPlainString());
    }

    /**
     * A filter item fixing one dimension to one member under the selector key.
     */
    public static CustomItem selector(String dim, String mem) {
        CustomItem f = new CustomItem();
        f.setId("filter-" + dim);
        f.setC(new JSONObject().fluentPut(ModelHelper.KEY_SELECTOR, new JSONObject().fluentPut("dim", dim).fluentPut("mem", mem)));
        return f;
    }

    /**
     * One entry per fixture dimension outside skip, each holding its first leaf with scope 10; "s"
     * is false only for Entity.
     */
    public static JSONArray dims(ModelFixture fx, String... skip) {
        JSONArray dims = new JSONArray();
        for (Map.Entry<String, String> e : fx.firstLeaves().entrySet()) {
            if (!Arrays.asList(skip).contains(e.getKey())) {
                dims.add(new JSONObject().fluentPut("dim", e.getKey()).fluentPut("s", !"Entity".equals(e.getKey()))
                        .fluentPut("mems", Collections.singletonList(new JSONObject().fluentPut("num", e.getValue()).fluentPut("scope", 10))));
            }
        }
        return dims;
    }

    /**
     * Model and dataset ids are written as strings, and the Entity dimension view is added.
     */
    public static JSONObject base(ModelFixture fx) {
        return new JSONObject().fluentPut("model", "" + fx.modelId()).fluentPut("dataset", "" + fx.datasetId())
                .fluentPut("dimensionViews", new JSONObject().fluentPut("Entity", fx.entityViewId()));
    }

    /**
     * One var per number, each with t = 1; dims omit the var dimension itself.
     */
    private static CustomItem varItem(ModelFixture fx, String varDim, String... nums) {
        JSONArray vars = new JSONArray();
        for (String n : nums) {
            vars.add(new JSONObject().fluentPut("num", n).fluentPut("t", 1L));
        }
        CustomItem item = new CustomItem();
        item.setId("slider-" + varDim);
        item.setC(new JSONObject().fluentPut(ModelHelper.getModelKey(VarModel.class), base(fx).fluentPut("varDim", varDim)
                .fluentPut("vars", vars).fluentPut("dims", dims(fx, varDim))));
        return item;
    }

    /**
     * Builds with no filters and discards the dtos; only the messages set on the item matter to
     * the callers.
     */
    private static void build(CustomItem item) {
        new SliderDataService(box(), null).buildQueryDim(Collections.singletonList(item), null, new ArrayList<>(), INIT, new JSONObject());
    }
}
