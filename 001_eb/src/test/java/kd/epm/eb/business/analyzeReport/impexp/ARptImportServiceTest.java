package kd.epm.eb.business.analyzeReport.impexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.analysereport.pojo.VarDataCount;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.testkit.ModelFixture;

class ARptImportServiceTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /**
     * Header fields shared by every variable entity saved in these tests.
     */
    private static DynamicObject var(ModelFixture f, String entity, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        o.set("name", number + " name");
        o.set("model", f.modelId());
        o.set("bizmodel", f.busModelId());
        return o;
    }

    private static long save(DynamicObject o) {
        return ((DynamicObject) SaveServiceHelper.save(new DynamicObject[]{o})[0]).getLong("id");
    }

    /** Downloads what the export handed to the browser. */
    static byte[] downloaded(FormView view) throws Exception {
        // The last client action is the most recent download. Its "p" is the key in the temp file
        // cache.
        List<Map<String, Object>> actions = ((kd.bos.mvc.form.ClientViewProxy) view.getService(IClientViewProxy.class)).getActions();
        String url = (String) actions.get(actions.size() - 1).get("p");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return IOUtils.toByteArray(in);
        }
    }

    private static Map<String, Integer> counts(VarDataCount c, boolean success) {
        // With success true this copies the per-type success counts, otherwise the per-type
        // totals.
        return new HashMap<>(success ? c.getVarSussCount() : c.getVarTotalCount());
    }

    /** Accounts of a BGMD model belong to a dataset (the EB member cache does not read it). */
    static void bindAccounts(ModelFixture f) {
        DynamicObject[] accounts = BusinessDataServiceHelper.load(SysDimensionEnum.Account.getMemberTreemodel(), "id,dataset",
                new QFilter[]{new QFilter("model", "=", f.modelId())});
        for (DynamicObject a : accounts) {
            a.set("dataset", f.datasetId());
        }
        // Saves every account of the model with the fixture's dataset. The cache is then dropped
        // so later reads see the change.
        SaveServiceHelper.save(accounts);
        ModelCacheContext.remove();
    }

    @Test
    @SuppressWarnings("unchecked")
    void exportedVariablesImportIntoAnotherModel() throws Exception {
        ModelFixture src = ModelFixture.create();
        DynamicObject pEnt = var(src, "eb_dimensionparameter", "P_ENT");
        pEnt.set("dimension", src.dimId("Entity"));
        save(pEnt);
        DynamicObject pBp = var(src, "eb_dimensionparameter", "P_BP");
        pBp.set("dimension", src.dimId("BudgetPeriod"));
        save(pBp);
        DynamicObject ind = var(src, "eb_dimcombinationentity", "IND_A");
        ind.set("dimgrouptype", "1");
        ind.set("dataset", src.datasetId());
        ind.set("account", src.memberId("Account", "A0101"));
        ind.set("metric", src.memberId("Metric", "Money"));
        ind.set("metricdatatype", "1");
        DynamicObjectCollection rows = ind.getDynamicObjectCollection("memberentry");
        for (String dim : new String[]{"Entity", "Version"}) {
            DynamicObject row = rows.addNew();
            row.set("dimension", src.dimId(dim));
            row.set("memberclasstype", SysDimensionEnum.getMemberTreemodelByNumber(dim));
            row.set("member", src.memberId(dim, src.firstLeaves().get(dim)));
            row.set("dimmembertype", "1");
        }
        long indId = save(ind);
        DynamicObject formula = var(src, "eb_dimcombinationentity", "IND_F");
        formula.set("dimgrouptype", "2");
        formula.set("metricdatatype", "1");
        // The formula references IND_A by its id in the source model.
        formula.set("formula", "@dimGroup[{\"id\":\"" + indId + "\",\"name\":\"IND_A\"}]*2");
        save(formula);
        DynamicObject cond = var(src, "eb_judgecondition", "JC1");
        DynamicObject condRow = cond.getDynamicObjectCollection("entryentity").addNew();
        condRow.set("source", indId);
        condRow.set("compare", indId);
        condRow.set("comparesymbol", "1");
        condRow.set("offsettype", "1");
        condRow.set("isend", true);
        save(cond);

        FormView view = new FormView(null, null);
        ARptExportService.getInstance().exportVar(view, src.modelId(), src.busModelId());
        Map<String, Object> json = SerializationUtils.fromJsonString(
                new String(downloaded(view), StandardCharsets.UTF_8), HashMap.class);
        assertEquals(src.modelNumber(), json.get("model"));
        List<Map<String, Object>> params = (List<Map<String, Object>>) json.get("v_parameter");
        assertEquals(2, params.size());
        Map<String, Object> entParam = "P_ENT".equals(params.get(0).get("number")) ? params.get(0) : params.get(1);
        assertEquals("Entity", entParam.get("dimension"));
        List<Map<String, Object>> combs = (List<Map<String, Object>>) json.get("v_combination");
        Map<String, Object> f = "IND_F".equals(combs.get(0).get("number")) ? combs.get(0) : combs.get(1);
        // On export, the id inside the formula is replaced with the indicator's number, so another
        // model can resolve it.
        assertTrue(((String) f.get("formula")).contains("\"id\":\"IND_A\""), (String) f.get("formula"));

        // one harmless mistake: a parameter without a name is logged and skipped
        Map<String, Object> noName = new HashMap<>(entParam);
        noName.put("number", "P_X");
        noName.remove("name");
        params.add(noName);
        // A second model, so every import below resolves numbers against different ids.
        ModelFixture dst = ModelFixture.create("7");
        bindAccounts(dst);
        byte[] file = SerializationUtils.toJsonString(json).getBytes(StandardCharsets.UTF_8);
        VarDataCount count = ARptImportService.getInstance().importVar(dst.modelId(), dst.busModelId(), false,
                new ByteArrayInputStream(file));
        // Three parameters are read (two exported plus the nameless one), and two are imported.
        assertEquals(3, counts(count, false).get("v_parameter"));
        assertEquals(2, counts(count, true).get("v_parameter"));
        assertEquals(2, counts(count, true).get("v_combination"));
        assertEquals(1, counts(count, true).get("v_condition"));

        QFilter inDst = new QFilter("model", "=", dst.modelId()).and("bizmodel", "=", dst.busModelId());
        DynamicObject imported = QueryServiceHelper.queryOne("eb_dimensionparameter", "id,dimension",
                new QFilter[]{inDst.copy().and("number", "=", "P_ENT")});
        assertEquals(dst.dimId("Entity"), imported.getLong("dimension"));
        DynamicObject newInd = QueryServiceHelper.queryOne("eb_dimcombinationentity", "id,account",
                new QFilter[]{inDst.copy().and("number", "=", "IND_A")});
        assertEquals(dst.memberId("Account", "A0101"), newInd.getLong("account"));
        String newFormula = QueryServiceHelper.queryOne("eb_dimcombinationentity", "formula",
                new QFilter[]{inDst.copy().and("number", "=", "IND_F")}).getString("formula");
        // On import, the number is mapped back to the id IND_A received in the target model.
        assertTrue(newFormula.contains("\"id\":\"" + newInd.getLong("id") + "\""), newFormula);
        // Only the nameless parameter is logged with importstatus "0".
        assertEquals(1, QueryServiceHelper.query("eb_analysevarimportlog", "id", new QFilter[]{
                new QFilter("model", "=", dst.modelId()).and("importstatus", "=", "0")}).size());

        // same numbers again without replace: every row is a duplicate
        VarDataCount again = ARptImportService.getInstance().importVar(dst.modelId(), dst.busModelId(), false,
                new ByteArrayInputStream(file));
        assertEquals(0, counts(again, true).get("v_parameter"));
        assertEquals(0, counts(again, true).get("v_combination"));
        // The logged reason for a duplicate ends with the variable type's name.
        assertEquals("目标业务模型存在相同编码" + kd.epm.eb.common.analysereport.constants.VariableTypeEnum.Parameter.getName(),
                QueryServiceHelper.queryOne("eb_analysevarimportlog", "reason", new QFilter[]{new QFilter("model", "=",
                        dst.modelId()).and("varnumber", "=", "P_BP").and("importstatus", "=", "0")}).getString("reason"));
    }

    @Test
    void importTemplateReadsBackTheExportedZip() throws Exception {
        ModelFixture src = ModelFixture.create();
        Map<String, byte[]> entries = ARptExportServiceTest.exportTemplates(src);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The entries are zipped again, because the import reads a zip stream.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new java.util.zip.ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        ModelFixture dst = ModelFixture.create();
        // P_ENT exists in the target, so T1's P_ENT selection resolves to this id.
        DynamicObject param = var(dst, "eb_dimensionparameter", "P_ENT");
        param.set("dimension", dst.dimId("Entity"));
        long paramId = save(param);
        // IND_X does not exist in the target: its selection is left out and the import reports it
        assertFalse(ARptImportService.getInstance().importTemplate(dst.modelId(), new ByteArrayInputStream(out.toByteArray())));
        QFilter inDst = new QFilter("model", "=", dst.modelId());
        DynamicObject t1 = QueryServiceHelper.queryOne("eb_analysereporttemplate", "id,name,description",
                new QFilter[]{inDst.copy().and("number", "=", "T1")});
        assertEquals("first", t1.getString("description"));
        // Both templates are written even though importTemplate returned false.
        assertEquals(2, QueryServiceHelper.query("eb_analysereporttemplate", "id", new QFilter[]{inDst}).size());
        DynamicObjectCollection sel = QueryServiceHelper.query("eb_analysevarsel", "varid,varnum",
                new QFilter[]{new QFilter("rpttemp", "=", t1.getLong("id"))});
        assertEquals(1, sel.size());
        assertEquals(paramId, sel.get(0).getLong("varid"));
        String url = kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil.getInstance()
                .getFileUrl(java.util.Collections.singleton(t1.getString("id"))).get(t1.getString("id"));
        try (InputStream in = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            assertEquals("DOCX-BYTES", new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
        }
        // importing again replaces by number instead of adding
        ARptImportService.getInstance().importTemplate(dst.modelId(), new ByteArrayInputStream(out.toByteArray()));
        assertEquals(2, QueryServiceHelper.query("eb_analysereporttemplate", "id", new QFilter[]{inDst}).size());
    }

    @Test
    void indicatorWithoutMemberRowsIsImported() throws Exception {
        ModelFixture src = ModelFixture.create();
        DynamicObject ind = var(src, "eb_dimcombinationentity", "IND_B");
        ind.set("dimgrouptype", "1");
        ind.set("dataset", src.datasetId());
        ind.set("account", src.memberId("Account", "A0101"));
        ind.set("metric", src.memberId("Metric", "Money"));
        ind.set("metricdatatype", "1");
        save(ind);
        FormView view = new FormView(null, null);
        ARptExportService.getInstance().exportVar(view, src.modelId(), src.busModelId());

        ModelFixture dst = ModelFixture.create("7");
        bindAccounts(dst);
        VarDataCount count = ARptImportService.getInstance().importVar(dst.modelId(), dst.busModelId(), false,
                new ByteArrayInputStream(downloaded(view)));
        assertEquals(1, counts(count, true).get("v_combination"));
    }

    @Test
    void unreadableFilesAreFormatErrors() {
        ModelFixture f = ModelFixture.create();
        for (java.util.concurrent.Callable<?> call : java.util.Arrays.<java.util.concurrent.Callable<?>>asList(
                () -> ARptImportService.getInstance().importVar(f.modelId(), f.busModelId(), false,
                        new ByteArrayInputStream("not json".getBytes())),
                () -> ARptImportService.getInstance().importTemplate(f.modelId(),
                        new ByteArrayInputStream("not a zip".getBytes())))) {
            // Unparsable input to either import raises the same business exception message.
            KDBizException e = assertThrows(KDBizException.class, call::call);
            assertEquals("文件格式错误", e.getMessage());
        }
    }
}
