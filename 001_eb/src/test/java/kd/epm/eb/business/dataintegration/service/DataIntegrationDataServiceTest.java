/*
 * Exercises the data-integration input service and the map-category service against a model
 * fixture. It covers resolving a scheme from a trigger id, error cases and a full pushed-data
 * callback, single-metric value conversion by metric data type, and the map-category tree. A fresh
 * fixture is built before each test. The thread's model cache context is removed after each test,
 * so cached model data does not carry over. One test builds its own fixture with argument "7" and
 * reuses helpers from DataIntegrationInTaskTest for accounts, mappings and reading cells.
 */
package kd.epm.eb.business.dataintegration.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.api.metadata.IKDCell;

class DataIntegrationDataServiceTest {

    private ModelFixture f;

    @BeforeEach
    void setUp() {
        f = ModelFixture.create();
    }

    @AfterEach
    void tearDown() {
        // ModelCacheContext.remove clears the cache bound to the current thread, which each
        // fixture fills.
        ModelCacheContext.remove();
    }

    /**
     * This helper works the same way as the save helper in the GL assist test: it takes
     * alternating name/value pairs, saves the object and returns it with its id.
     */
    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void callbackFindsSchemeByTriggerAndNeedsARunningLog() {
        DataIntegrationDataService service = DataIntegrationDataService.getInstance();
        // The trigger is derived from the model id so each fixture gets its own. The second scheme
        // uses trigger + 1, so a lookup that did not match the trigger exactly could return the
        // wrong id.
        long trigger = f.modelId() + 7;
        DynamicObject scheme = save("eb_integration", "number", "ISC" + f.modelNumber(), "type", "input", "status", "1",
                "triggerid", trigger, "modelid", f.modelId());
        save("eb_integration", "number", "ISC2" + f.modelNumber(), "type", "input", "status", "1",
                "triggerid", trigger + 1, "modelid", f.modelId());
        assertEquals(scheme.getLong("id"), service.getDataIntegrationId(trigger));

        // A zero trigger is rejected with the empty-scheme message, and a null trigger also
        // throws.
        KDBizException empty = assertThrows(KDBizException.class, () -> service.getDataIntegrationId(0L));
        assertTrue(empty.getMessage().contains("启动方案为空"), empty.getMessage());
        assertThrows(KDBizException.class, () -> service.getDataIntegrationId(null));
        // trigger + 99 matches no saved scheme, so the lookup fails with the no-matching-scheme
        // message.
        KDBizException none = assertThrows(KDBizException.class, () -> service.getDataIntegrationId(trigger + 99));
        assertTrue(none.getMessage().contains("匹配不到对应的预算系统集成映射方案"), none.getMessage());

        Map<String, Object> callback = new HashMap<>();
        callback.put("trigger_id", trigger);
        callback.put("total_count", 2);
        // The scheme is found, but no integration log exists for it, so handling fails with a
        // message naming the scheme id.
        KDBizException noLog = assertThrows(KDBizException.class, () -> service.handleInputData(callback));
        assertTrue(noLog.getMessage().contains("get log fail-scheme:" + scheme.getLong("id")), noLog.getMessage());
    }

    @Test
    void callbackRunsTheCustomSchemeOnThePushedRows() {
        ModelFixture m = ModelFixture.create("7");
        kd.epm.eb.task.DataIntegrationInTaskTest.accountsInDataset(m);
        // Each fixture gets its own source table, named from its lower-cased model number.
        String table = "t_isc_" + m.modelNumber().toLowerCase();
        kd.bos.db.DB.execute(kd.epm.eb.common.constant.BgBaseConstant.epm, "create table " + table
                + " (fid bigint, fentity varchar(50), faccount varchar(50), famount varchar(50))");
        // The third row's amount "x" is not numeric, which is why the run below should count 2
        // successes and 1 failure.
        String[][] rows = {{"E0101", "A0101", "40.5"}, {"E0101", "A0102", "7"}, {"E0102", "A0101", "x"}};
        for (int i = 0; i < rows.length; i++) {
            kd.bos.db.DB.execute(kd.epm.eb.common.constant.BgBaseConstant.epm, "insert into " + table
                    + " values (?, ?, ?, ?)", (long) i, rows[i][0], rows[i][1], rows[i][2]);
        }
        // The scheme listens on model id + 5, while the execution condition and the log use action
        // id trigger + 1; the handler reaches the log through the scheme.
        long trigger = m.modelId() + 5;
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_integration");
        // The scheme reads the table created above and takes values from the single source metric
        // "amount". The model and dataset are set as loaded objects, not as raw ids.
        Object[] props = {"number", "CU" + m.modelNumber(), "type", "input", "status", true, "schemetype", "1",
                "triggerid", trigger, "tablename", table, "srcmetrictype", "1", "srcsinglemetric", "amount",
                "modelid", BusinessDataServiceHelper.loadSingle(m.modelId(), "epm_model"),
                "datasetid", BusinessDataServiceHelper.loadSingle(m.datasetId(), "eb_dataset")};
        for (int i = 0; i < props.length; i += 2) {
            scheme.set((String) props[i], props[i + 1]);
        }
        for (String[] map : kd.epm.eb.task.DataIntegrationInTaskTest.maps()) {
            DynamicObject row = scheme.getDynamicObjectCollection("dimmapentity").addNew();
            row.set("dimtarget", map[0]);
            // A mapping with no source gets a null source and relies on its fixed member number in
            // map[2]. The others get a source named after the lower-cased target dimension.
            row.set("dimsource", map[1] == null ? null : map[0].toLowerCase());
            row.set("dimmembnum", map[2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        kd.epm.eb.business.dataintegration.entity.ExecuteCondition cond = new kd.epm.eb.business.dataintegration.entity.ExecuteCondition();
        cond.setModelId(m.modelId());
        cond.setBizModelId(m.busModelId());
        cond.setActionId(trigger + 1);
        cond.setFilters(new ArrayList<>());
        // The condition is cached under its action id, and the log saved with that action id and
        // status "2" points at the scheme. Both must exist before the callback runs.
        kd.epm.eb.business.dataintegration.DataIntegrationStart.addExecConditionToCache(cond, cond.getActionId());
        DynamicObject log = save("eb_integration_log", "actionid", cond.getActionId(), "status", "2",
                "integration", scheme.getLong("id"), "createdatefield", new java.util.Date());

        Map<String, Object> callback = new HashMap<>();
        callback.put("trigger_id", trigger);
        callback.put("total_count", 3);
        DataIntegrationDataService.getInstance().handleInputData(callback);
        // The log is reloaded so the assertions see what the handler wrote, not the in-memory copy
        // saved above.
        DynamicObject done = BusinessDataServiceHelper.loadSingle(log.getLong("id"), "eb_integration_log");
        assertEquals("4", done.getString("status"));
        assertEquals(2L, done.getLong("successcount"));
        assertEquals(1L, done.getLong("failcount"));
        Map<String, String> cells = kd.epm.eb.task.DataIntegrationInTaskTest.cells(m);
        assertEquals("40.5", cells.get("E0101/A0101"));
        assertEquals("7", cells.get("E0101/A0102"));
        // Only the two numeric rows become cells; the "x" row writes nothing.
        assertEquals(2, cells.size());
    }

    @Test
    void metricValuesAreConvertedByTheMetricDataType() {
        DataIntegrationDataService service = DataIntegrationDataService.getInstance();
        Dimension metric = f.cache().getDimension("Metric");
        List<IKDCell> cells = new ArrayList<>();
        // Argument 1 selects the second entry of the member array as the metric. "Money" turns
        // "12.50" into a decimal, checked with compareTo so scale is ignored, while "Text" keeps
        // the string.
        service.metricSingleMapper(cells, "12.50", new String[]{"E0101", "Money"}, 1, metric);
        service.metricSingleMapper(cells, "remark", new String[]{"E0101", "Text"}, 1, metric);
        assertEquals(0, new BigDecimal("12.5").compareTo(cells.get(0).getValue().getDecimal()));
        assertEquals("remark", cells.get(1).getValue().getString());
        assertEquals("E0101", cells.get(1).getMembers()[0]);

        // An unparseable value and a null value each throw without adding a cell, so the list
        // still holds the two cells added above.
        KDBizException bad = assertThrows(KDBizException.class,
                () -> service.metricSingleMapper(cells, "12,5x", new String[]{"E0101", "Money"}, 1, metric));
        assertTrue(bad.getMessage().contains("数值转换出错:12,5x"), bad.getMessage());
        KDBizException nul = assertThrows(KDBizException.class,
                () -> service.metricSingleMapper(cells, null, new String[]{"E0101", "Money"}, 1, metric));
        assertTrue(nul.getMessage().contains("value值为空"));
        assertEquals(2, cells.size());
    }

    @Test
    void mapCategoriesFormATreeUnderTheRoot() {
        DataIntegrationMapService service = DataIntegrationMapService.getInstance();
        // Before any category exists the tree has no children; childCount treats a null child list
        // as empty.
        assertEquals(0, childCount(service.getMapCatTree(f.modelId())));
        // The create times 1000, 2000 and 3000 ms set the expected order. parentid 0 attaches a
        // category to the root, whose id is "0", and C11 nests under C1 through C1's id.
        DynamicObject top = save("eb_integration_mapcat", "number", "C1", "name", "Cat 1", "modelid", f.modelId(),
                "parentid", 0L, "createtime", new java.util.Date(1000L));
        save("eb_integration_mapcat", "number", "C11", "name", "Cat 1.1", "modelid", f.modelId(),
                "parentid", top.getLong("id"), "createtime", new java.util.Date(2000L));
        save("eb_integration_mapcat", "number", "C2", "name", "Cat 2", "modelid", f.modelId(),
                "parentid", 0L, "createtime", new java.util.Date(3000L));
        TreeNode root = service.getMapCatTree(f.modelId());
        assertEquals("0", root.getId());
        assertEquals(2, childCount(root));
        assertEquals("Cat 1", root.getChildren().get(0).getText());
        assertEquals("Cat 1.1", root.getChildren().get(0).getChildren().get(0).getText());
        assertEquals("Cat 2", root.getChildren().get(1).getText());
    }

    private static int childCount(TreeNode node) {
        assertNotNull(node);
        return node.getChildren() == null ? 0 : node.getChildren().size();
    }
}
