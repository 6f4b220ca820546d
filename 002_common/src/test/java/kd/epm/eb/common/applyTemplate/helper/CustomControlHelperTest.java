/*
 * Checks the form controls that CustomControlHelper builds for custom apply-template columns.
 * createEntryFieldAp chooses the field class from the column's FieldTypeEnum and sets lock, label
 * direction, must-input and quick-add per type. The main-budget-info and plan-sheet builder
 * chooses a combo or multi-combo by column key and fills it with the given items.
 * addMultiBaseDataF7ToMainEntity adds a multi-base-data property to the bill, either on its head
 * or inside the entry whose name equals the grid's key.
 */
package kd.epm.eb.common.applyTemplate.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;

class CustomControlHelperTest {

    @Test
    void entryFieldsGetTheControlOfTheirType() {
        // A text column is locked in both the new and view states.
        EntryFieldAp text = CustomControlHelper.createEntryFieldAp("remark", "Remark", FieldTypeEnum.TextField);
        assertTrue(text.getField() instanceof TextField);
        assertEquals("new,view", text.getLock());
        // A checkbox has no lock at all and gets label direction "true".
        EntryFieldAp check = CustomControlHelper.createEntryFieldAp("flag", "Flag", FieldTypeEnum.Boolean);
        assertTrue(check.getField() instanceof CheckBoxField);
        assertNull(check.getLock());
        assertEquals("true", check.getLabelDirection());
        // A base-data column is mandatory and has quick add-new turned off.
        EntryFieldAp base = CustomControlHelper.createEntryFieldAp("org", "Org", FieldTypeEnum.BaseDataField);
        assertTrue(base.getField() instanceof BasedataField);
        assertTrue(base.getField().isMustInput());
        assertFalse(base.isQuickAddNew());
        assertTrue(CustomControlHelper.createEntryFieldAp("orgs", "Orgs", FieldTypeEnum.MulBaseDataField)
                .getField() instanceof MulBasedataField);
        // A date column gives an entry field with no field set, so getField returns null for it.
        assertNull(CustomControlHelper.createEntryFieldAp("day", "Day", FieldTypeEnum.Date).getField());

        List<ComboItem> items = Arrays.asList(new ComboItem(new LocaleString("A"), "a"), new ComboItem(new LocaleString("B"), "b"));
        String mainKey = BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey();
        // The main-budget-info key gives a mandatory single combo with the given items, even
        // though TextField is passed. The key, not the type, chooses the control here. Its lock is
        // an empty string, not null.
        EntryFieldAp main = CustomControlHelper.createEntryMainBudgetInfoOrBusinessPlanSheetFieldAp(mainKey, "Main",
                FieldTypeEnum.TextField, items);
        assertTrue(main.getField() instanceof ComboField && main.getField().isMustInput());
        assertEquals(items, ((ComboField) main.getField()).getItems());
        assertEquals("", main.getLock());
        // The business-plan-sheet key gives a multi-select combo instead.
        EntryFieldAp sheet = CustomControlHelper.createEntryMainBudgetInfoOrBusinessPlanSheetFieldAp(
                BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey(), "Sheet", FieldTypeEnum.TextField, items);
        assertTrue(sheet.getField() instanceof MulComboField);

    }

    @Test
    void multiBaseDataColumnIsRegisteredOnce() {
        // A bill type with one entry named entryentity; entry properties are added to this
        // EntryType.
        MainEntityType bill = new MainEntityType("eb_applybill_test");
        EntryType rows = new EntryType("entryentity");
        bill.addProperty(new EntryProp("entryentity", rows));

        Container head = new Container();
        head.setKey("headpanel");
        // For a container that is not an entry grid, the property goes on the bill head and
        // appears there exactly once.
        CustomControlHelper.addMultiBaseDataF7ToMainEntity(head, bill, "users", "bos_user");
        assertEquals(1, count(bill.getProperties(), "users"));
        assertTrue(bill.getProperties().get("users") instanceof MulBasedataProp);

        EntryGrid grid = new EntryGrid();
        grid.setKey("entryentity");
        // The grid key equals the entry name, so the property is added to that entry. The bill's
        // property list then returns the same instance under the same name, as the assertSame
        // below checks.
        CustomControlHelper.addMultiBaseDataF7ToMainEntity(grid, bill, "orgs", "bos_org");
        IDataEntityProperty inEntry = rows.getProperties().get("orgs");
        assertTrue(inEntry instanceof MulBasedataProp);
        assertSame(bill.getProperties().get("orgs"), inEntry);
        assertEquals("bos_org", ((MulBasedataProp) inEntry).getBaseEntityId());
    }

    /**
     * Counts properties by name, so a duplicate registration shows up as a count above 1.
     */
    private static int count(Iterable<? extends IDataEntityProperty> props, String name) {
        int n = 0;
        for (IDataEntityProperty p : props) {
            n += name.equals(p.getName()) ? 1 : 0;
        }
        return n;
    }
}
