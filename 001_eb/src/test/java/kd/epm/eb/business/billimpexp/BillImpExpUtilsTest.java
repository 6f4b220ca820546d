/*
 * Tests bill import and export columns. BillImpExpUtils.getColConfig reads an entity's metadata
 * into a BillColGroup of ExcelCol converters: base fields plus child entry groups. Each column's
 * setVal writes a cell value into a DynamicObject and returns null on success or an error text,
 * and getVal reads a value back for export. ImportContext collects row errors labelled with group
 * and column names. The second test sets up BooleanCol and ComboCol directly from hand-built
 * properties.
 */
package kd.epm.eb.business.billimpexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.BooleanCol;
import kd.epm.eb.business.billimpexp.col.ComboCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.business.billimpexp.col.ItemClassCol;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;

class BillImpExpUtilsTest {

    private static final String FORM = "eb_dimcombinationentity";

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    private static BillColGroup cols(boolean includeEntry, boolean onlyMustInput) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(FORM);
        // The flags are includeEntry and onlyMustInput, and formula_show is passed as a field to
        // leave out.
        return BillImpExpUtils.getColConfig(FORM, type, includeEntry, null, onlyMustInput, false,
                Collections.singleton("formula_show"));
    }

    @Test
    void convertsCellsToBillFieldsAndBack() {
        ModelFixture fx = ModelFixture.create();
        BillColGroup group = cols(true, false);
        ExcelCol number = group.getBaseCols().get("number");
        BaseDataCol account = (BaseDataCol) group.getBaseCols().get("account.number");
        BillColGroup entry = group.getChildEntrys().get("memberentry");
        ItemClassCol member = (ItemClassCol) entry.getBaseCols().get("member.number");
        // The excluded field has no column.
        assertFalse(group.getBaseCols().containsKey("formula_show"));
        assertTrue(group.isMustInput());
        assertEquals("科目.编码", account.getNumberPropText());
        assertEquals("epm_accountmembertree", account.getEntityKey());

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FORM);
        // Null on the must-input number returns an error text and leaves the bill unchanged.
        assertEquals("必录项未填", number.setVal(null, bill));
        assertNull(number.setVal("C01", bill));
        assertEquals("C01", bill.getString("number"));
        // A BigDecimal 1010.00 is stored as the number "1010", without its zero decimals.
        assertNull(account.setVal(new java.math.BigDecimal("1010.00"), bill));
        assertEquals("1010", bill.getDynamicObject("account").getString("number"));
        // A string is taken as a member number; the Long member id below sets the member by id.
        assertNull(account.setVal("A0102", bill));
        assertEquals("A0102", bill.getDynamicObject("account").getString("number"));
        assertNull(account.setVal(fx.memberId("Account", "A0101"), bill));
        assertEquals(fx.memberId("Account", "A0101"), bill.getDynamicObject("account").getLong("id"));

        DynamicObject row = bill.getDynamicObjectCollection("memberentry").addNew();
        // An item-class column fails until the row's memberclasstype names the base entity; once
        // set, the member object is of that type.
        assertTrue(member.setVal("E0101", row).contains("关联的基础资料类型为空"));
        row.set("memberclasstype", "epm_entitymembertree");
        assertNull(member.setVal("E0101", row));
        assertEquals("epm_entitymembertree", row.getDynamicObject("member").getDataEntityType().getName());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(fx.memberId("Account", "A0102"),
                "epm_accountmembertree");
        bill.set("account", stored);
        // Export gives a pair of the member's number and name.
        Pair<?, ?> shown = (Pair<?, ?>) account.getVal(bill);
        assertEquals("A0102", shown.p1);
        assertEquals("A0102 name", shown.p2);

        ImportContext ctx = new ImportContext();
        ctx.setAllColInfo(entry.getBaseCols());
        ctx.setAllColGroupName(group.getColGroupInfo());
        // An error on column "dimension.number" gets a bracketed group and column label, while a
        // null column logs a row error. Rows 3 and 5 make two error rows.
        ctx.addErrorInfo("dimension.number", "必录项未填", 3);
        ctx.addErrorInfo(null, "行错误", 5);
        assertTrue(ctx.isCurrentBillHasError());
        assertEquals("【维度成员.维度】必录项未填", ctx.getImportLogger().getRowLogStr(3));
        assertEquals(2, ctx.getImportLogger().getErrorRowCount());

        BillColGroup must = cols(false, true);
        // With only must-input fields and no entries, the columns are number then name.
        assertEquals(Arrays.asList("number", "name"), new java.util.ArrayList<>(must.getBaseCols().keySet()));
        assertTrue(must.getChildEntrys().isEmpty());
    }

    @Test
    void checksBooleanAndComboValues() {
        BooleanProp flag = new BooleanProp();
        flag.setName("isend");
        flag.setDisplayName(new LocaleString("结果行"));
        BooleanCol bool = new BooleanCol();
        // initConfig accepts a BooleanProp.
        assertTrue(bool.initConfig(flag));
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("eb_test_flags");
        // "1" and 0 are accepted and stored as booleans; getVal returns "0" as text.
        assertNull(bool.setVal("1", obj));
        assertEquals(Boolean.TRUE, obj.get("isend"));
        assertNull(bool.setVal(0, obj));
        assertEquals("0", bool.getVal(obj));
        // "yes" and 2 are rejected, and null passes while the field is optional.
        assertEquals("值不在枚举项范围内", bool.setVal("yes", obj));
        assertEquals("值不在枚举项范围内", bool.setVal(2, obj));
        assertNull(bool.setVal(null, obj));
        flag.setMustInput(true);
        // initConfig is called again after setMustInput(true); with that, null is rejected.
        assertTrue(bool.initConfig(flag));
        assertEquals("必录项未填", bool.setVal(null, obj));

        ComboProp status = new ComboProp();
        status.setName("status");
        status.setDisplayName(new LocaleString("状态"));
        status.setComboItems(Arrays.asList(new ValueMapItem(null, "A", new LocaleString("暂存")),
                new ValueMapItem(null, "C", new LocaleString("已审核"))));
        ComboCol combo = new ComboCol();
        assertTrue(combo.initConfig(status));
        // Only values among the combo items are accepted; rejected "B" leaves the stored "C".
        assertNull(combo.setVal("C", obj));
        assertEquals("值不在枚举项范围内", combo.setVal("B", obj));
        assertEquals("C", obj.getString("status"));
        // With showTitle on, getVal returns the item caption instead of its value.
        combo.setShowTitle(true);
        assertEquals("已审核", combo.getVal(obj).toString());
        // setComboItem replaces the allowed items, so "B" now passes and "C" fails.
        combo.setComboItem(Collections.singletonList(new ComboItem(new LocaleString("新增"), "B")));
        assertNull(combo.setVal("B", obj));
        assertEquals("值不在枚举项范围内", combo.setVal("C", obj));
    }
}
