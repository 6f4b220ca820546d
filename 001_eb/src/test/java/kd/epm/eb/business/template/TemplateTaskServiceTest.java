/*
 * Tests how the template task service works out the dimension-member scope of apply templates. The
 * template helper builds an unsaved eb_applytemplate that holds two dimension configs in
 * cachedata_tag and the column list as JSON in entrycfgjson_tag, and getApplyTemplateScope reads
 * both fields. A valid template yields one entry, while one with no data column or with unreadable
 * column JSON yields none. The model cache context is removed after each test.
 */
package kd.epm.eb.business.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.testkit.ModelFixture;

class TemplateTaskServiceTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /**
     * Sets the column's key and category "h" and returns it with its own type, so the caller can
     * keep using the subclass setters.
     */
    private static <T extends BaseColumn> T h(T col, String key) {
        col.setKey(key);
        col.setCategory("h");
        return col;
    }

    private static DynamicObject template(ModelFixture fx, String number, BaseColumn... cols) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate");
        // The id is set by hand because the object is never saved, and the scope result reports it
        // back.
        t.set("id", DB.genGlobalLongId());
        t.set("number", number);
        t.set("name", number + " name");
        t.set("model", BusinessDataServiceHelper.loadSingle(fx.modelId(), "epm_model"));
        t.set("dataset", BusinessDataServiceHelper.loadSingle(fx.datasetId(), "eb_dataset"));
        // Version V01 from the hid_1 config is expected in the scope, while Currency CNY from
        // page_1 is not.
        TempDimConfig hid = new TempDimConfig();
        hid.setKey("hid_1");
        hid.setDimensionNumber("Version");
        hid.setMemberNumber("V01");
        TempDimConfig page = new TempDimConfig();
        page.setKey("page_1");
        page.setDimensionNumber("Currency");
        page.setMemberNumber("CNY");
        t.set("cachedata_tag", SerializationUtils.toJsonString(Arrays.asList(hid, page)));
        t.set("entrycfgjson_tag", SerializationUtils.toJsonString(new ColumnList(cols)));
        return t;
    }

    private static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    /** I2: an apply template's scope = hidden dims + row-dimension ranges + data-column members; others are skipped */
    @Test
    void applyTemplateScope() {
        ModelFixture fx = ModelFixture.create();
        RowDimensionColumn row = h(new RowDimensionColumn(), "h_1");
        row.setDimNumber("Account");
        row.setDimensionMemberRanges(new ArrayList<>(Collections.singletonList(
                new DimensionMemberRange(fx.memberId("Account", "A01"), "A01", "", RangeEnum.ALL.getIndex()))));
        DimensionDataColumn data = h(new DimensionDataColumn(), "h_2");
        DataMapDimension money = new DataMapDimension();
        money.setDimNum("Metric");
        money.setMembNum("Money");
        data.setDataMapDimensions(new ArrayList<>(Collections.singletonList(money)));
        DynamicObject good = template(fx, "APT1", row, data);
        DynamicObject noData = template(fx, "APT2", row);
        DynamicObject broken = template(fx, "APT3", row, data);
        // Invalid column JSON is expected to drop the template rather than fail the whole call.
        broken.set("entrycfgjson_tag", "{not json");

        List<TemplateTaskDto> dtos = TemplateTaskService.getInstance().getApplyTemplateScope(Arrays.asList(good, noData, broken));
        // Only good remains: noData has no data column, and broken's JSON cannot be read.
        assertEquals(1, dtos.size());
        assertEquals(good.getLong("id"), dtos.get(0).getTemplateId().longValue());
        Map<String, Set<String>> scope = dtos.get(0).getDimScope();
        assertEquals(set("V01"), scope.get("Version"));
        assertEquals(set("A01", "A0101", "A0102"), scope.get("Account"));
        assertEquals(set("Money"), scope.get("Metric"));
        // Exactly three dimensions are expected, since the Currency page config adds none.
        assertEquals(3, scope.size());
        // An empty template list gives an empty result.
        assertEquals(0, TemplateTaskService.getInstance().getApplyTemplateScope(Collections.<DynamicObject>emptyList()).size());
    }
}
