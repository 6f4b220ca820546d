/*
 * JUnit tests for AnalyseReportUtil, each run against a fresh ModelFixture with saved
 * dimension-combination records. They cover parsing formula strings into nodes with their error
 * messages, the round trip through front-end nodes, shifting periods, collecting period variables
 * and referenced dimensions, realigning dimension-group members, and the helpers that open the
 * report form and carry variable values. tearDown clears ModelCacheContext after every test.
 */
package kd.epm.eb.business.analyzeReport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaCheckResult;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.testkit.ModelFixture;

class AnalyseReportUtilTest {

    private final AnalyseReportUtil util = AnalyseReportUtil.getInstance();

    @AfterEach
    void tearDown() {
        // Every test builds its own fixture, so the cache context is removed after each one.
        ModelCacheContext.remove();
    }

    /**
     * Builds an unsaved eb_dimcombinationentity bound to the fixture's model, business model and
     * dataset, using the number as the name as well. The tests pass "1" for groups defined by
     * member rows and "2" for groups that carry a formula.
     */
    private static DynamicObject indicator(ModelFixture f, String number, String type) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("eb_dimcombinationentity");
        o.set("number", number);
        o.set("name", number);
        o.set("model", f.modelId());
        o.set("bizmodel", f.busModelId());
        o.set("dataset", f.datasetId());
        o.set("dimgrouptype", type);
        return o;
    }

    /**
     * Appends a memberentry row; clazz is the entity the member id belongs to (for example
     * eb_periodvariable) and type is stored as dimmembertype.
     */
    private static DynamicObject entry(ModelFixture f, DynamicObject ind, String dim, String clazz, long member, String type) {
        DynamicObject row = ind.getDynamicObjectCollection("memberentry").addNew();
        row.set("dimension", f.dimId(dim));
        row.set("memberclasstype", clazz);
        row.set("member", member);
        row.set("dimmembertype", type);
        return row;
    }

    private static long save(DynamicObject o) {
        // The saved array is read back, and the id comes from its first element.
        return ((DynamicObject) SaveServiceHelper.save(new DynamicObject[]{o})[0]).getLong("id");
    }

    private static String dg(long id, String name) {
        // Builds a formula token; dg(7, "IA") gives @dimGroup[{"id":"7","name":"IA"}].
        return "@dimGroup[{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}]";
    }

    private String error(Runnable r) {
        // Asserts that the call throws KDBizException and returns its message, so the tests can
        // compare exact texts.
        return assertThrows(KDBizException.class, r::run).getMessage();
    }

    @Test
    void formulasParseCheckAndRender() {
        ModelFixture f = ModelFixture.create();
        long a = save(indicator(f, "IA", "1"));
        long b = save(indicator(f, "IB", "1"));
        // Reads as (IA + 2) * ROUND(IB, 1), mixing dimension-group tokens, a function token and
        // plain text.
        String formula = "(" + dg(a, "IA") + " + 2) * @function[{\"id\":\"fun_round\",\"name\":\"ROUND\"}](" + dg(b, "IB") + ", 1)";
        FormulaCheckResult r = util.parseToFormulaNode(formula, f.modelId(), f.busModelId(), true);
        assertTrue(r.isSuccess());
        // Related groups come back in the order they appear in the formula: a, then b.
        assertEquals(Arrays.asList(a, b), r.getRelateDimGroups());
        // an argument with an operator is written once, up to the comma before the next argument
        assertEquals("ROUND(IB+2,1)", util.parseToFormulaNode("@function[{\"id\":\"fun_round\",\"name\":\"ROUND\"}]("
                + dg(b, "IB") + " + 2, 1)", f.modelId(), f.busModelId(), true).getFormulaNode().toString());

        // A blank formula fails before any model lookup.
        assertEquals("公式不允许为空", error(() -> util.parseToFormulaNode(" ", f.modelId(), f.busModelId(), true)));
        // These cases pass model ids of 0 and false, yet they still fail on the token type, the
        // function id, the argument count or a stray character.
        assertEquals("存在错误的类型：foo", error(() -> util.parseToFormulaNode("@foo[{\"id\":\"1\"}]", 0L, 0L, false)));
        assertEquals("错误的函数：fun_x", error(() -> util.parseToFormulaNode(
                "@function[{\"id\":\"fun_x\",\"name\":\"X\"}](1)", 0L, 0L, false)));
        assertEquals("函数的参数数量不匹配", error(() -> util.parseToFormulaNode(
                "@function[{\"id\":\"fun_abs\",\"name\":\"ABS\"}](1,2)", 0L, 0L, false)));
        assertEquals("存在错误的字符：#", error(() -> util.parseToFormulaNode("1#2", 0L, 0L, false)));
        // With the check enabled and real model ids, a reference to an unsaved group id 42 is
        // rejected by id.
        assertEquals("不存在id为 42 的维度组合", error(() -> util.parseToFormulaNode(
                dg(a, "IA") + "-" + dg(42L, "X"), f.modelId(), f.busModelId(), true)));

        List<Map<String, String>> nodes = util.parseToFrontNodes(formula);
        // Seven nodes: each token sits between text nodes, including the empty-looking text at the
        // start and the end.
        assertEquals(Arrays.asList("text", "dimGroup", "text", "function", "text", "dimGroup", "text"),
                nodes.stream().map(n -> n.get("type")).collect(java.util.stream.Collectors.toList()));
        StringBuilder show = new StringBuilder();
        // The pair renames group b to IB2 in the display text collected in show; back is the
        // formula string rebuilt from the nodes.
        String back = util.parseToFormulaString(nodes, show, new Pair<>(String.valueOf(b), "IB2"));
        assertEquals("(IA + 2) * ROUND(IB2, 1)", show.toString());
        // The rebuilt string parses back to the same group ids, so renaming affects only the
        // display.
        assertEquals(Arrays.asList(a, b), util.parseToFormulaNode(back, f.modelId(), f.busModelId(), true).getRelateDimGroups());
    }

    @Test
    void periodsAndReferencedDimensions() {
        ModelFixture f = ModelFixture.create();
        // With true, the period steps back one unit of its own granularity: M01 wraps to the
        // previous year's M12 and HF1 to the previous HF2. With false, it moves to the same period
        // of the previous year, and a bare year steps back one year.
        assertEquals("FY2025.M12", util.calcPeriod("FY2026.M01", true));
        assertEquals("FY2025.HF2", util.calcPeriod("FY2026.HF1", true));
        assertEquals("FY2026.Q2", util.calcPeriod("FY2026.Q3", true));
        assertEquals("FY2025.M03", util.calcPeriod("FY2026.M03", false));
        assertEquals("FY2025", util.calcPeriod("FY2026", true));
        assertEquals("FY2026.M01", util.calcPeriod("FY2026.M02", f.cache(), true));
        // The overload taking the model cache throws for FY2026.M01, while it shifts FY2026.M02
        // normally.
        assertThrows(KDBizException.class, () -> util.calcPeriod("FY2026.M01", f.cache(), true));

        DynamicObject var = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
        var.set("model", f.modelId());
        var.set("number", "@BaseY");
        var.set("dimension", f.dimId("BudgetPeriod"));
        long varId = save(var);
        DynamicObject num = indicator(f, "IV", "1");
        entry(f, num, "BudgetPeriod", "eb_periodvariable", varId, "2");
        num.set("reffunctiondimnums", "Version,Entity");
        num.set("refparamdimnums", "BudgetPeriod");
        long numId = save(num);
        DynamicObject formula = indicator(f, "IF", "2");
        // The formula group references IV only, so the variable below is reached through that
        // reference.
        formula.set("formula", dg(numId, "IV") + "*3");
        long formulaId = save(formula);
        // Results are keyed by the BudgetPeriod dimension id, with the set of variable ids used
        // there.
        assertEquals(Collections.singletonMap(f.dimId("BudgetPeriod"), Collections.singleton(varId)),
                util.getDimGroupVarInfos(Collections.singleton(formulaId)));
        // The @BaseY variable saved above is the one returned for the model.
        assertEquals(varId, util.getBaseYearVarId(f.modelId()));

        kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo cols = new kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo();
        util.selRefDimNumsOnDimGroup(cols, new HashSet<>(Arrays.asList(numId, formulaId)));
        kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo str = util.getRefDimNumsStr(cols, f.modelId(), f.busModelId());
        // The function dimensions were stored as "Version,Entity" but are expected back as
        // "Entity,Version".
        assertEquals("Entity,Version", str.getRefFunctionDims());
        assertEquals("BudgetPeriod", str.getRefParamDims());
    }

    @Test
    void updateDimGroupsRealignsMembersToTheDataset() {
        ModelFixture f = ModelFixture.create();
        DynamicObject ind = indicator(f, "IU", "1");
        ind.set("account", f.memberId("Account", "A0101"));
        ind.set("metric", f.memberId("Metric", "Money"));
        List<String> kept = new ArrayList<>();
        for (String dim : f.dimNumbers()) {
            // Account, Metric, AuditTrail and Project get no entry; Account and Metric are set as
            // fields on the record instead.
            if (!Arrays.asList("Account", "Metric", "AuditTrail", "Project").contains(dim)) {
                kept.add(dim);
            }
        }
        // Entries are added in reverse dimension order so that the realignment has to reorder
        // them.
        Collections.reverse(kept);
        for (String dim : kept) {
            entry(f, ind, dim, SysDimensionEnum.getMemberTreemodelByNumber(dim), f.memberId(dim, f.firstLeaves().get(dim)), "1");
        }
        long id = save(ind);
        DynamicObject formula = indicator(f, "IUF", "2");
        // A formula group is saved as well, so the update runs with both kinds of record present.
        save(formula);

        util.updateDimGroups(f.modelId(), f.datasetId());

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(id, "eb_dimcombinationentity")
                .getDynamicObjectCollection("memberentry");
        List<String> dims = new ArrayList<>();
        Map<String, String> members = new HashMap<>();
        for (DynamicObject row : rows) {
            dims.add(row.getString("dimension.number"));
            members.put(row.getString("dimension.number"), f.memberNumber(row.getString("dimension.number"), row.getLong("member.id")));
        }
        List<String> expected = new ArrayList<>(f.dimNumbers());
        expected.removeAll(Arrays.asList("Account", "Metric"));
        // After the update, the entries follow the fixture's dimension order and leave out Account
        // and Metric.
        assertEquals(expected, dims);
        assertEquals("E0101", members.get("Entity"));
        // Dimensions that had no entry are filled with ATNone and PJNone.
        assertEquals("ATNone", members.get("AuditTrail"));
        assertEquals("PJNone", members.get("Project"));
        int quotes = 0;
        // Counts the member-quote rows for this record; one is expected per fixture dimension,
        // Account and Metric included.
        try (kd.bos.algo.DataSet ds = DB.queryDataSet("t16", BgBaseConstant.epm,
                "select fmemberid from t_eb_memberquote where fresourceid = ?", id)) {
            for (kd.bos.algo.Row ignored : ds) {
                quotes++;
            }
        }
        assertEquals(f.dimNumbers().size(), quotes);
    }

    @Test
    void reportFormHelpers() {
        ModelFixture f = ModelFixture.create();
        DynamicObject var = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
        var.set("model", f.modelId());
        var.set("number", "@BaseY");
        var.set("name", "base year");
        var.set("dimension", f.dimId("BudgetPeriod"));
        long varId = save(var);
        long fy = f.memberId("BudgetPeriod", "FY2026");
        Map<String, List<MemberVarValObj>> values = new HashMap<>();
        values.put("BudgetPeriod", new ArrayList<>(Collections.singletonList(new MemberVarValObj(varId, "@BaseY", fy))));

        AnalyseRptEntity rpt = new AnalyseRptEntity();
        rpt.setModelId(f.modelId());
        rpt.setRptNumber("R01");
        rpt.setFileId(77L);
        rpt.setMemberVarInfo(values);
        FormView view = new FormView(null, null);
        // Template id 5 with the read-only flag set: the form opens in a new main tab with EDIT
        // status, and its custom params are strings ("5", "1").
        util.openBaseForm(5L, true, rpt, view, null);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("eb_analysereport", shown.getFormId());
        assertEquals("5", shown.getCustomParam("tempid"));
        assertEquals("R01", shown.getCustomParam("rptnumber"));
        assertEquals("1", shown.getCustomParam("isReadOnly"));
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The variable values are written into the form params and parse back with the same member
        // id.
        assertEquals(fy, util.getVarValInfoFromParam(shown.getCustomParams()).get("BudgetPeriod").get(0).getVarValId());

        Map<String, Object> params = new HashMap<>(shown.getCustomParams());
        // Caching moves the values behind varCacheKey; the first read returns and deletes them, so
        // the second read is empty.
        util.cacheVarValInfo2Redis(params);
        assertTrue(params.containsKey("varCacheKey"));
        assertEquals("@BaseY", util.getAndDelVarValInfoFromCache(params).get("BudgetPeriod").get(0).getVarNum());
        assertTrue(util.getAndDelVarValInfoFromCache(params).isEmpty());

        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("eb_analysereport");
        DynamicObjectCollection rows = report.getDynamicObjectCollection("varentryentity");
        assertTrue(util.buildVarEntryRows(values, rows, f.cache()));
        assertEquals(1, rows.size());
        // The entry text is expected as "FY2026 name".
        assertEquals("FY2026 name", rows.get(0).getString("varvaltext"));
        assertEquals(Collections.singletonMap("@BaseY", "FY2026"), util.parseVarInfo(rows, f.modelId()));
        rpt.setFileId(0L);
        // parseVarInfo gives the same mapping from variable number to member number from the entry
        // rows and from the report entity with file id 0.
        assertEquals(Collections.singletonMap("@BaseY", "FY2026"), util.parseVarInfo(rpt));
    }
}
