/*
 * Runnable walk-through that fills the platform with a small budget model and then drives three
 * project features end to end: cube writes and reads through OlapManager, submitting an adjustment
 * bill, and a scheduled ledger import. main runs the steps in a fixed order because each later
 * step reads state the earlier ones leave. The context must exist before any save. buildModel
 * fills model, dataset and the members map. saveAndQuery writes the starting amounts the later
 * queries show next to the adjusted and imported ones. Any exception stops the chain and makes the
 * exit status 1.
 */
package kd.epm.eb.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustSubmitOp;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.task.DataIntegrationInTask;

/**
 * Plays the platform's part for the budgeting code: sets the request context, puts a small budget model into the
 * stand-in platform through the same platform calls the code uses (newDynamicObject + save, DB.execute), then calls
 * a few of the project's own jobs and prints what they return.
 */
public class BudgetExample {

    /** dimension number, member entity, members "number:parent" (the first is the root) */
    private static final String[][] DIMENSIONS = {
            {"Entity", "epm_entitymembertree", "Entity", "Sales:Entity", "Plant:Entity"},
            {"Account", "epm_accountmembertree", "Account", "Revenue:Account", "Travel:Account"},
            {"BudgetPeriod", "epm_bperiodmembertree", "BudgetPeriod", "FY2024:BudgetPeriod", "M01:FY2024", "M02:FY2024"},
            {"Version", "epm_versionmembertree", "Version", "Budget:Version"},
            {"DataType", "epm_datatypemembertree", "DataType", "Amount:DataType"},
            {"AuditTrail", "epm_audittrialmembertree", "AuditTrail", "EntityInput:AuditTrail", "BudgetAdjust:AuditTrail",
                    "GLImport:AuditTrail"},
            {"Metric", "epm_metricmembertree", "Metric", "Money:Metric"},
    };

    /**
     * Saved member objects keyed by member number alone, so numbers must be unique across all
     * dimensions. Parent lookups and the bill and entry fields all read from this map.
     */
    private final Map<String, DynamicObject> members = new HashMap<>();
    /**
     * Both fields are set by buildModel and stay null until it has run.
     */
    private DynamicObject model;
    private DynamicObject dataset;

    public static void main(String[] args) {
        BudgetExample example = new BudgetExample();
        int status = 0;
        try {
            example.setContext();
            example.buildModel();
            example.saveAndQuery();
            example.submitAdjustBill();
            example.runScheduledIntegration();
        } catch (Exception e) {
            e.printStackTrace();
            // A nonzero status lets a calling script see that a step failed.
            status = 1;
        }
        // the platform's thread pools are still alive; the program ends here
        System.exit(status);
    }

    /** What the platform sets for every request: user, org, account, trace. */
    private void setContext() {
        // The context is filled and then set explicitly, so later platform calls on this thread
        // see these values.
        RequestContext ctx = RequestContext.getOrCreate();
        ctx.setUserId("1001");
        ctx.setCurrUserId(1001L);
        ctx.setUserName("demo");
        ctx.setOrgId(100L);
        ctx.setAccountId("demo-account");
        ctx.setTraceId("example-trace");
        RequestContext.set(ctx);
    }

    /** The model DEMO: its OLAP data source, dimensions with base views and members, a business model, a dataset. */
    private void buildModel() {
        // The data source is saved first because the model stores its id.
        DynamicObject source = save(obj("epm_datasource", "number", "local", "serveraddress", "127.0.0.1", "port", "0",
                "username", "olap", "password", "olap"));
        model = save(obj("epm_model", "number", "DEMO", "shownumber", "DEMO", "name", "Demo budget model",
                "reporttype", "7", "datasource", source.getLong("id"), "creator", 1001L));
        long modelId = model.getLong("id");
        // The dataset is saved before any member because Account members store its id. It is saved
        // a second time once the business model exists.
        dataset = save(obj("eb_dataset", "number", "DS01", "name", "Expense data", "model", modelId));
        // Kept unsaved during the loop while it collects one view entry per dimension. It is saved
        // once afterwards, and its id then goes onto the dataset.
        DynamicObject bizModel = obj("eb_businessmodel", "number", "BM01", "name", "Expense", "model", modelId);
        for (int d = 0; d < DIMENSIONS.length; d++) {
            String[] dim = DIMENSIONS[d];
            // shortnumber is the first letter of the number (BudgetPeriod gives B). dseq is the
            // 1-based dimension order.
            DynamicObject dimension = save(obj("epm_dimension", "number", dim[0], "name", dim[0], "shortnumber",
                    dim[0].substring(0, 1), "dseq", d + 1, "membermodel", dim[1], "issysdimension", true, "model", modelId));
            DynamicObject view = save(obj("eb_dimensionview", "number", dim[0], "model", modelId, "dimension",
                    dimension.getLong("id"), "source", "1"));
            // Member strings start at index 2, and index 2 is the root.
            for (int i = 2; i < dim.length; i++) {
                // "M01:FY2024" gives the parts [M01, FY2024]. A parent must be listed before its
                // children so its saved object is already in the map. FY2024 has level 2 and
                // longnumber BudgetPeriod!FY2024, so M01 gets level 3 and BudgetPeriod!FY2024!M01.
                // A root has no colon, so it gets parent 0 and level 1.
                String[] parts = dim[i].split(":");
                DynamicObject parent = parts.length > 1 ? members.get(parts[1]) : null;
                DynamicObject member = obj(dim[1], "number", parts[0], "name", parts[0], "aggoprt", "+", "dseq", i,
                        "parent", parent == null ? 0L : parent.getLong("id"),
                        "longnumber", parent == null ? parts[0] : parent.getString("longnumber") + "!" + parts[0],
                        "level", parent == null ? 1 : parent.getInt("level") + 1,
                        "enable", true, "disable", false, "model", modelId, "dimension", dimension.getLong("id"));
                // Only Account members are bound to the dataset.
                if ("Account".equals(dim[0])) {
                    member.set("dataset", dataset.getLong("id"));
                } else if ("Metric".equals(dim[0])) {
                    member.set("datatype", "1"); // currency: numbers
                }
                members.put(parts[0], save(member));
            }
            // Each entry links a dimension to its base view on the business model.
            DynamicObject viewEntry = bizModel.getDynamicObjectCollection("viewentry").addNew();
            viewEntry.set("dimension", dimension);
            viewEntry.set("view", view);
        }
        save(bizModel);
        dataset.set("businessmodel", bizModel.getLong("id"));
        save(dataset);

        // control parameters: reduce-adjust bills are on, adjustments are booked on audit trail BudgetAdjust
        DB.execute(BgBaseConstant.epm, "insert into t_eb_param_tree (fid, fcode) values (1, 'budget_control'), (2, 'bgm_adjust')");
        String sql = "insert into t_eb_param_setting (fid, fmodelid, fnodeid, fparams) values (?, ?, ?, ?)";
        DB.execute(BgBaseConstant.epm, sql, 11L, modelId, 1L, "{\"reduce_adjust\":true}");
        DB.execute(BgBaseConstant.epm, sql, 12L, modelId, 2L, "{\"adjust_small\":{\"number\":\"BudgetAdjust\"}}");
        // With the table above this prints 7 dimensions and 20 members.
        System.out.println("Model DEMO: " + DIMENSIONS.length + " dimensions, " + members.size() + " members, dataset DS01");
    }

    /** OlapManager.saveList writes three budget cells, queryList reads them back. */
    private void saveAndQuery() {
        SaveRequest request = new SaveRequest();
        request.setModelId(model.getLong("id"));
        request.setDatasetId(dataset.getLong("id"));
        // All three cells land on the EntityInput audit trail, with the fixed version, data type
        // and metric from cell().
        request.setDatas(Arrays.asList(cell("Sales", "Revenue", "M01", "1200"), cell("Sales", "Travel", "M01", "300"),
                cell("Plant", "Travel", "M02", "450")));
        System.out.println("saveList: " + OlapManager.getInstance().saveList(request).size() + " cells saved");
        // The filter spans 2×2×2 entity, account and period combinations, and the three saved
        // cells are among them.
        printCells("queryList (Sales+Plant, Revenue+Travel, M01+M02)", query(set("Sales", "Plant"), set("Revenue", "Travel"),
                set("M01", "M02"), set("EntityInput")));
    }

    /** A reduce-adjust bill: Sales / Travel / M01 down by 50; submitting it books the amount in the cube. */
    private void submitAdjustBill() {
        DynamicObject bill = obj("bgm_adjustbill", "billno", "ADJ-0001", "billstatus", "A", "billtype", "1",
                "model", model, "version", members.get("Budget"), "datatype", members.get("Amount"));
        DynamicObject entry = bill.getDynamicObjectCollection("adjdetailentity").addNew();
        entry.set("entity", members.get("Sales"));
        entry.set("account", members.get("Travel"));
        entry.set("budgetperiod", members.get("M01"));
        entry.set("metric", members.get("Money"));
        // The 300 saved for Sales / Travel / M01 minus 50 gives the final amount of 250 on the
        // next line.
        entry.set("adjustdata", new BigDecimal("-50"));
        entry.set("finaldata", new BigDecimal("250"));
        save(bill);
        AdjustSubmitOp.get().submit(new DynamicObject[]{bill});
        // submitvalue is read from the entry after submit. stripTrailingZeros with toPlainString
        // prints -50.00 as -50.
        System.out.println("AdjustSubmitOp.submit: ADJ-0001 submit value = "
                + entry.getBigDecimal("submitvalue").stripTrailingZeros().toPlainString());
        // Both trails are queried, so the original 300 on EntityInput and whatever the submit
        // booked on BudgetAdjust are listed together.
        printCells("queryList (Sales, Travel, M01)", query(set("Sales"), set("Travel"), set("M01"),
                set("EntityInput", "BudgetAdjust")));
    }

    /**
     * A general-ledger input scheme DI01 with a scheduled execution condition. The ledger holds a closing balance of
     * 80 for Plant / Travel in period 202402, which the scheme maps to BudgetPeriod M02 on audit trail GLImport.
     */
    private void runScheduledIntegration() throws InterruptedException {
        DynamicObject org = save(obj("bos_org", "number", "Plant"));
        DynamicObject account = save(obj("bd_accountview", "number", "Travel", "dc", 1));
        DynamicObject periodType = save(obj("bd_period_type", "number", "monthly"));
        DynamicObject period = save(obj("bd_period", "number", "202402", "periodtype", periodType.getLong("id"),
                "enddate", java.sql.Date.valueOf("2024-02-29")));
        // The ledger balance the import reads: Plant, Travel, period 202402, local closing amount
        // 80.
        save(obj("gl_balance", "org", org, "account", account, "period", period, "endlocal", new BigDecimal("80")));

        DynamicObject scheme = obj("eb_integration", "number", "DI01", "name", "GL closing balances", "type", "input",
                "status", true, "schemetype", "2", "calculateperiodtype", periodType.getLong("id"),
                "modelid", model, "datasetid", dataset);
        // Limits the scheme to the Plant organization by id and by number.
        DynamicObject calOrg = scheme.getDynamicObjectCollection("calorgentry").addNew();
        calOrg.set("orgid", org.getLong("id"));
        calOrg.set("orgnumber", "Plant");
        // Each row is {target dimension, source field, fixed member}. Entity and Account take
        // their values from the ledger fields; every other dimension gets one fixed member, and
        // GLImport keeps imported data apart from the EntityInput trail.
        String[][] maps = {{"Entity", "org-preset", null}, {"Account", "account-preset", null},
                {"BudgetPeriod", null, "M02"}, {"Version", null, "Budget"}, {"DataType", null, "Amount"},
                {"AuditTrail", null, "GLImport"}, {"Metric", null, "Money"}};
        for (String[] map : maps) {
            DynamicObject row = scheme.getDynamicObjectCollection("dimmapentity").addNew();
            row.set("dimtarget", map[0]);
            row.set("dimsource", map[1]);
            row.set("dimmembnum", map[2]);
        }
        save(scheme);
        DynamicObject condition = obj("eb_integration_query", "number", "DI01-daily", "modelid", model.getLong("id"),
                "datasetid", dataset.getLong("id"), "schedulestatus", true);
        // Links the condition to the saved scheme by id, so the scheme must be saved first.
        condition.getDynamicObjectCollection("integrationids").addNew().set("fbasedataid_id", scheme.getLong("id"));
        save(condition);

        // as the scheduler calls it, with the job parameters: scheme numbers and model
        Map<String, Object> params = new HashMap<>();
        params.put("number", "DI01");
        params.put("modelNumber", "DEMO");
        new DataIntegrationInTask().execute(RequestContext.get(), params);
        DynamicObject log = null;
        // Polls up to 100 times at 100 ms, about 10 seconds. It keeps waiting while no log exists
        // or the status is "1" or "2", and stops at the first other status.
        for (int i = 0; i < 100 && (log == null || "1".equals(log.getString("status")) || "2".equals(log.getString("status"))); i++) {
            Thread.sleep(100); // the scheme runs on the platform's thread pool; its log says when it is done
            // A null filter returns a single log row; the walk-through runs only one scheme.
            log = QueryServiceHelper.queryOne("eb_integration_log", "status, isynccount, successcount, failcount", null);
        }
        // Prints "none" when no log appeared within the polling window.
        System.out.println("DataIntegrationInTask: DI01 status " + (log == null ? "none" : log.getString("status")
                + " (4 = success), rows read " + log.getLong("isynccount") + ", saved " + log.getLong("successcount")
                + ", failed " + log.getLong("failcount")));
        printCells("queryList (Plant, Travel, M02)", query(set("Plant"), set("Travel"), set("M02"),
                set("EntityInput", "GLImport")));
    }

    /**
     * Insertion order follows the dimension order. Version, DataType and Metric are pinned to the
     * single members the model has.
     */
    private List<BGCell> query(Set<String> entities, Set<String> accounts, Set<String> periods, Set<String> trails) {
        Map<String, Set<String>> filter = new LinkedHashMap<>();
        filter.put("Entity", entities);
        filter.put("Account", accounts);
        filter.put("BudgetPeriod", periods);
        filter.put("Version", set("Budget"));
        filter.put("DataType", set("Amount"));
        filter.put("AuditTrail", trails);
        filter.put("Metric", set("Money"));
        return OlapManager.getInstance().queryList(new QueryRequest(model.getLong("id"), dataset.getLong("id"), filter));
    }

    private static void printCells(String title, List<BGCell> cells) {
        System.out.println(title + ": " + cells.size() + " cells");
        for (BGCell cell : cells) {
            Map<String, String> m = cell.getMemberMap();
            System.out.println("  " + m.get("Entity") + " / " + m.get("Account") + " / " + m.get("BudgetPeriod") + " / "
                    + m.get("AuditTrail") + " = "
                    + new BigDecimal(String.valueOf(cell.getValue())).stripTrailingZeros().toPlainString());
        }
    }

    /**
     * Always builds a cell on the EntityInput trail with version Budget, data type Amount and
     * metric Money.
     */
    private static BGCell cell(String entity, String account, String period, String value) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("Entity", entity);
        m.put("Account", account);
        m.put("BudgetPeriod", period);
        m.put("Version", "Budget");
        m.put("DataType", "Amount");
        m.put("AuditTrail", "EntityInput");
        m.put("Metric", "Money");
        return new BGCell(m, new BigDecimal(value));
    }

    private static Set<String> set(String... values) {
        // Keeps the argument order, so printed filters read as written.
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    /** A new object of the entity with the given property/value pairs. */
    private static DynamicObject obj(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Pairs alternate property name and value. An odd count makes pairs[i + 1] run past the
        // end, and a non-String name fails the cast.
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        // Returns the same instance it saved, so calls can be nested as in save(obj(...)).
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
