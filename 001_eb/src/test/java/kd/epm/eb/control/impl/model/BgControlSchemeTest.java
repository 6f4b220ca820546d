/*
 * Tests that a BgControlScheme built from one scheme row resolves its fields. Field columns hold
 * ids of bill-field registration rows, which are read back as field numbers. The row also carries
 * a user-defined dimension, a metric member, a filter condition, a priority and an only-check
 * flag. The test then checks the condition fields for two bill entities, a missing period field, a
 * malformed filter and a null row. ModelCacheContext is cleared after the test.
 */
package kd.epm.eb.control.impl.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.common.utils.LogStats;

class BgControlSchemeTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    private static long reg(String number) {
        long id = DB.genGlobalLongId();
        // Each registration row holds only an id and a field number, and the scheme row refers to
        // it by id.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_bgcontrolbizreg (fid, fnumber) values (?, ?)", id, number);
        return id;
    }

    /** L2: a scheme row resolves its registered bill fields, user-defined dims, metric, condition and priority */
    @Test
    void schemeFromRow() {
        ModelFixture fx = ModelFixture.create();
        BizModel model = new BizModel();
        List<Dimension> dims = new ArrayList<>();
        for (String n : fx.dimNumbers()) {
            Dimension d = Dimension.loadFormCache(fx.cache().getDimension(n));
            // Project is given the field mapping dim1 when it has none, so the user-defined
            // dimension slot can be tied to it.
            if ("Project".equals(n) && d.getFieldMapped() == null) {
                d.setFieldMapped("dim1");
            }
            dims.add(d);
        }
        model.setDimension(dims);
        Map<String, Object> schema = new HashMap<>();
        schema.put("fid", 77L);
        schema.put("fnumber", "S1");
        // Only org, account, currency, change type and one user-defined field are registered, so
        // the org unit extension field is expected null and no period field exists.
        schema.put("fentryfieldid", reg("org"));
        schema.put("faccountfieldid", reg("entries.account"));
        schema.put("fcurrencyfieldid", reg("currency"));
        schema.put("fchangetypefield", reg("changetype"));
        schema.put("fuserdefined1fieldid", reg("entries.project"));
        schema.put("fuserdefineddimid1", fx.dimId("Project"));
        schema.put("fmetricfield", fx.memberId("Metric", "Money"));
        schema.put("fqfilter", "billtype = 'A' and entries.assgrp.01 > 5");
        // The test expects this priority text to read back as priority 2.
        schema.put("fpriority", "1tabpage");
        schema.put("fisonlycheck", "1");
        BgControlScheme scheme = new BgControlScheme("gl_voucher", model, schema, new LogStats());
        assertEquals("org", scheme.getOrgUnitFields());
        assertEquals("entries.account", scheme.getAccountFields());
        assertEquals("changetype", scheme.getChangeTypeField());
        assertNull(scheme.getOrgUnitExtFields());
        assertEquals(Collections.singletonMap("userdefined1", fx.dimId("Project")), scheme.getUserDefendDimIdMap());
        assertEquals("Money", scheme.getMetricField().getNumber());
        assertEquals(2, scheme.getPriority());
        assertTrue(scheme.isOnlyCheck());
        Set<String> props = scheme.getCondProperty();
        // Condition properties come from the filter text, here billtype and entries.assgrp.01.
        assertTrue(props.contains("billtype") && props.contains("entries.assgrp.01"), props.toString());
        // For a bill entity other than gl_voucher the property is expected as
        // entries.assgrp.tag01, while gl_voucher gives back the same set as the scheme.
        assertTrue(BgControlScheme.getConditionFields("other_bill", schema).contains("entries.assgrp.tag01"));
        assertEquals(props, BgControlScheme.getConditionFields("gl_voucher", schema));
        // No period field column is set, so asking for period fields throws ControlException.
        assertThrows(ControlException.class, scheme::getPeriodFields);

        // A filter that cannot be parsed is expected to make the constructor throw
        // ControlException, as is a null row.
        schema.put("fqfilter", "billtype = = ");
        assertThrows(ControlException.class, () -> new BgControlScheme("gl_voucher", model, schema, null));
        assertThrows(ControlException.class, () -> new BgControlScheme("gl_voucher", model, null, null));
    }
}
