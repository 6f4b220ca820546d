/*
 * Tests that ApplyTemplateCfgService.createDefaultCfg writes one permission row per column and
 * form type into eb_applytemplate_colcfg, and that later calls add rows only for new columns. The
 * col, metric and rowDim helpers build keyed columns: plain, bound to one Metric member, or hidden
 * row dimensions. stored() reads a template's rows back as a sorted map from "colkey/formtype" to
 * the text "edittype aggregate summarydisplay", so whole outcomes compare as strings. Each test
 * uses a fresh template id and a ModelFixture model, and tearDown drops the model cache context
 * after every test.
 */
package kd.epm.eb.business.applytemplate.config.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.*;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J19: default column permission settings of an apply template (eb_applytemplate_colcfg). */
class ApplyTemplateCfgServiceTest {

    @AfterEach
    void tearDown() {
        // Clears the model context that ModelFixture.create set up, so the next test does not
        // start with this test's model.
        ModelCacheContext.remove();
    }

    /**
     * Returns the same instance typed as its own subclass, so a column can be created and keyed
     * inline.
     */
    private static <T extends BaseColumn> T col(T column, String key) {
        column.setKey(key);
        return column;
    }

    /**
     * The member id is looked up by number in the fixture, so "Money" and "Text" give columns
     * whose stored defaults differ, as the first test shows.
     */
    private static DimensionDataColumn metric(ModelFixture f, String key, String metric) {
        DataMapDimension map = new DataMapDimension();
        map.setDimNum("Metric");
        map.setDimensionRememberId(f.memberId("Metric", metric));
        DimensionDataColumn c = col(new DimensionDataColumn(), key);
        c.setDataMapDimensions(Collections.singletonList(map));
        return c;
    }

    private static RowDimensionColumn rowDim(String key, boolean hide) {
        RowDimensionColumn c = col(new RowDimensionColumn(), key);
        c.setHide(hide);
        return c;
    }

    /** "colkey/formtype" -> "edittype aggregate summarydisplay" */
    private static Map<String, String> stored(long templateId) {
        // A TreeMap keeps keys sorted; a null database value is concatenated as the text "null".
        Map<String, String> map = new TreeMap<>();
        for (DynamicObject r : QueryServiceHelper.query("eb_applytemplate_colcfg", "colkey, formtype, edittype, aggregate, "
                + "summarydisplay", new QFilter("applytemplateid", "=", templateId).toArray())) {
            map.put(r.getString("colkey") + "/" + r.getString("formtype"), r.getString("edittype") + " "
                    + r.getString("aggregate") + " " + r.getString("summarydisplay"));
        }
        return map;
    }

    @Test
    void createDefaultCfgSetsPermissionsAndKeepsExistingOnes() {
        ModelFixture f = ModelFixture.create();
        long templateId = DB.genGlobalLongId();
        NumberColumn amount = col(new NumberColumn(), "h_5");
        amount.setNumberType(1);
        ColumnList columns = new ColumnList(col(new DimensionColumn(), "h_1"), rowDim("h_2", true),
                metric(f, "h_3", "Money"), metric(f, "h_4", "Text"), amount, col(new TextColumn(), "x_6"));

        ApplyTemplateCfgService.getInstance().createDefaultCfg(templateId, "APT-1", columns, f.modelId());

        Map<String, String> rows = stored(templateId);
        // Six columns give ten rows, so some columns get a row for each form type, as h_3/1 and
        // h_3/2 show.
        assertEquals(10, rows.size());
        // Read against the key list: h_1 is writable on form 1, hidden h_2 is "hide" on form 2,
        // and the Money metric h_3 aggregates with summary display on form 1 but has no summary
        // display on form 2. The Text metric h_4 has neither, and the NumberColumn h_5 with number
        // type 1 gets the same defaults as Money.
        assertEquals(Arrays.asList("write null null", "hide null null", "readOnly aggregate summaryDisplay",
                "readOnly aggregate null", "readOnly null null", "readOnly aggregate summaryDisplay"), Arrays.asList(
                rows.get("h_1/1"), rows.get("h_2/2"), rows.get("h_3/1"), rows.get("h_3/2"), rows.get("h_4/1"), rows.get("h_5/1")));

        // h_2 is no longer hidden, h_3 to x_6 are dropped and h_7 is new.
        ColumnList changed = new ColumnList(col(new DimensionColumn(), "h_1"), rowDim("h_2", false), col(new TextColumn(), "h_7"));
        ApplyTemplateCfgService.getInstance().createDefaultCfg(templateId, "APT-1", changed, f.modelId());
        // Template id 0 must store nothing, which stored(0L) checks below.
        ApplyTemplateCfgService.getInstance().createDefaultCfg(0L, "APT-1", changed, f.modelId());
        rows = stored(templateId);
        // 10 + 2 = 12: only h_7 adds rows, dropped columns keep theirs, and h_2/2 stays "hide"
        // although h_2 is now shown.
        assertEquals(12, rows.size());
        assertEquals("write null null", rows.get("h_2/1"));
        assertEquals("hide null null", rows.get("h_2/2"));
        assertEquals("readOnly null null", rows.get("h_7/2"));
        assertEquals(0, stored(0L).size());

        // deleteCfg removes every row of the template.
        ApplyTemplateCfgService.getInstance().deleteCfg(templateId);
        assertEquals(0, stored(templateId).size());
    }

    @Test
    void newRowDimensionColumnIsStoredOnce() {
        ModelFixture f = ModelFixture.create();
        long templateId = DB.genGlobalLongId();
        // The second call repeats h_1 and adds h_2, and the total must be four rows.
        ApplyTemplateCfgService.getInstance().createDefaultCfg(templateId, "APT-2",
                new ColumnList(col(new DimensionColumn(), "h_1")), f.modelId());
        ApplyTemplateCfgService.getInstance().createDefaultCfg(templateId, "APT-2",
                new ColumnList(col(new DimensionColumn(), "h_1"), rowDim("h_2", false)), f.modelId());
        assertEquals(4, QueryServiceHelper.query("eb_applytemplate_colcfg", "id",
                new QFilter("applytemplateid", "=", templateId).toArray()).size());
    }
}
