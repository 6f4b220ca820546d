/*
 * Checks CommonFilter through an empty anonymous subclass in two ways. The first test builds a
 * MainEntityType in memory, saves eb_bgcontrolbizreg records naming some of its fields, and
 * compares getRegistField and getFilterFields with the expected sets. The second test fills a
 * FilterGrid's state with rows and reads back the FlexBDValueCondition that filterConditionValue
 * builds from it, including the error raised past ten rows. The first test sets up the request
 * context with ModelFixture.initContext before it saves anything.
 */
package kd.epm.eb.common.gridfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.testkit.ModelFixture;

class CommonFilterTest {

    private final CommonFilter filter = new CommonFilter() {
    };

    /**
     * Sets name and alias, uses the name as the display name too, and returns the same instance so
     * a property can be built inline inside addProperty. An empty alias, as given to remark, is
     * what isAliaEmpty is later expected to report as true.
     */
    private static <T extends DynamicProperty> T prop(T p, String name, String alias) {
        p.setName(name);
        p.setAlias(alias);
        p.setDisplayName(new LocaleString(name));
        return p;
    }

    /**
     * Saves one registration record per number, using the number as both number and name, typed as
     * a registered field and tied to the given entity through fieldtable.
     */
    private static void register(String entity, String... numbers) {
        for (String number : numbers) {
            DynamicObject reg = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolbizreg");
            reg.set("number", number);
            reg.set("name", number);
            reg.set("type", BillFieldTypeEmum.REGSITFIELD.getNumber());
            reg.set("fieldtable", entity);
            SaveServiceHelper.save(new DynamicObject[]{reg});
        }
    }

    @Test
    void onlyRegisteredFieldsWithAColumnAreOffered() {
        ModelFixture.initContext();
        // The nanoTime suffix gives each run its own entity name, so registrations saved by
        // earlier runs do not show up in getRegistField.
        String entity = "er_testbill" + System.nanoTime();
        MainEntityType bill = new MainEntityType(entity);
        bill.addProperty(prop(new TextProp(), "billno", "fbillno"));
        bill.addProperty(prop(new DecimalProp(), "amount", "famount"));
        bill.addProperty(prop(new TextProp(), "remark", ""));
        BasedataProp org = prop(new BasedataProp(), "org", "forgid");
        org.setBaseEntityId("bos_org");
        bill.addProperty(org);
        EntryType rows = new EntryType("expenseentry");
        rows.setAlias("t_er_expenseentry");
        rows.addProperty(prop(new TextProp(), "expenseitem", "fexpenseitem"));
        bill.addProperty(new EntryProp("expenseentry", rows));
        // model.org is registered with a prefix. The expected set below holds every number as
        // registered plus a bare org that comes only from model.org. expenseentry.expenseitem adds
        // no expenseitem entry.
        register(entity, "billno", "remark", "expenseentry.expenseitem", "model.org");
        // amount is registered under a different entity, so it must not appear for this bill even
        // though the bill has an amount property.
        register("er_otherbill" + System.nanoTime(), "amount");

        assertEquals(new HashSet<>(Arrays.asList("billno", "remark", "expenseentry.expenseitem", "org", "model.org")),
                filter.getRegistField(entity));
        List<Map<String, Object>> columns = filter.getFilterFields(bill);
        Set<Object> names = columns.stream().map(c -> c.get("fieldName")).collect(Collectors.toSet());
        // Only these three become columns. remark, whose alias is empty, is left out, and so is
        // amount, registered elsewhere. The basedata property org is offered as org.id rather than
        // org.
        assertEquals(new HashSet<>(Arrays.asList("billno", "org.id", "expenseentry.expenseitem")), names);
        // Equal sizes show that no field name is offered twice.
        assertEquals(columns.size(), names.size());
        assertEquals(true, filter.isAliaEmpty(bill.getProperty("remark")));
        // The EntryProp itself got no setAlias call, while its EntryType carries
        // t_er_expenseentry, and isAliaEmpty answers false for it.
        assertEquals(false, filter.isAliaEmpty(bill.getProperty("expenseentry")));
    }

    @Test
    void filterGridBecomesAConditionOfAtMostTenRows() {
        FilterGrid grid = new FilterGrid();
        grid.getFilterGridState().getFilterCondition().addFilterRow(new SimpleFilterRow("billno", "=", "B001"));
        SimpleFilterRow amount = new SimpleFilterRow("amount", ">", 100);
        grid.getFilterGridState().getFilterCondition().addFilterRow(amount);
        // Two rows are joined with "and" in the description. The condition keeps the rows
        // themselves and leaves the expression empty.
        FlexBDValueCondition condition = filter.filterConditionValue(grid, "er_testbill");
        assertEquals("billno = 'B001' and amount > 100", condition.getDescription().toString());
        assertEquals(2, condition.getFilterCondition().getFilterRow().size());
        assertEquals("", condition.getExpression());

        // Nine more rows bring the grid to eleven, one past ten, so the same call now throws.
        for (int i = 0; i < 9; i++) {
            grid.getFilterGridState().getFilterCondition().addFilterRow(new SimpleFilterRow("billno", "!=", "X" + i));
        }
        KDBizException tooMany = assertThrows(KDBizException.class, () -> filter.filterConditionValue(grid, "er_testbill"));
        // The message is compared exactly, so any change to its text breaks this test.
        assertEquals("控制条件最多只能设置10个", tooMany.getMessage());
    }
}
