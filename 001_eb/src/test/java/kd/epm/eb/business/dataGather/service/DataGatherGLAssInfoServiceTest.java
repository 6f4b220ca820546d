/*
 * Checks that the GL assist-info query turns saved assist-group rows into type ranges, each
 * holding one sub-member. For a base-data assist value, the member resolves to the referenced
 * customer's id and number, with the customer form as the type form. For a text value, the member
 * keeps the raw text, with no form id and id 0. The shared save helper is also imported by the
 * other test in this package. A time-based tag keeps numbers and flex fields unique across runs
 * against the same database.
 */
package kd.epm.eb.business.dataGather.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;
import kd.epm.eb.common.testkit.ModelFixture;

class DataGatherGLAssInfoServiceTest {

    /**
     * Builds a new dynamic object of the given entity, sets fields from alternating name/value
     * pairs, saves it and returns it so callers can read its generated id. An odd-length pairs
     * array throws ArrayIndexOutOfBoundsException on the last name. A name that is not a String
     * fails the cast.
     */
    static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void assistCombinationsResolveToBaseDataAndTextValues() {
        ModelFixture.initContext();
        // nanoTime in base 36 gives a short suffix, so flex-field names and numbers from earlier
        // runs never match this run's rows.
        String tag = Long.toString(System.nanoTime(), 36);
        DynamicObject custForm = save("bos_entityobject", "number", "bd_customer", "name", "Customer");
        DynamicObject textForm = save("bos_entityobject", "number", "txt", "name", "Text");
        // Each assist type is linked to the gl_assist_* rows below by its flex-field name, which
        // is the same "fc"/"ft" + tag string used there as asstype.
        save("bd_asstacttype", "flexfield", "fc" + tag, "valuetype", "1", "valuesource", custForm, "number", "CUST");
        save("bd_asstacttype", "flexfield", "ft" + tag, "valuetype", "3", "valuesource", textForm, "number", "NOTE");
        DynamicObject c1 = save("bd_customer", "number", "C01" + tag);
        DynamicObject c2 = save("bd_customer", "number", "C02" + tag);
        DynamicObject hg1 = save("gl_assgrp", "number", "HG1" + tag);
        DynamicObject hg2 = save("gl_assgrp", "number", "HG2" + tag);
        // Customers are referenced by their id string in assval, while the text row stores its
        // value directly; hg2 gets both a customer and a text row, so one group yields two ranges.
        save("gl_assist_bd", "asstype", "fc" + tag, "assval", c1.getString("id"), "hg", hg1);
        save("gl_assist_bd", "asstype", "fc" + tag, "assval", c2.getString("id"), "hg", hg2);
        save("gl_assist_txt", "asstype", "ft" + tag, "assval", "free text", "hg", hg2);

        // Both group ids are passed, so the three assist rows should come back as three ranges.
        Collection<DataGatherGLTypeRange> ranges = DataGatherGLAssInfoService.getInstance()
                .queryAssInfos(1, Arrays.asList(hg1.getLong("id"), hg2.getLong("id")));
        Map<String, String> seen = new TreeMap<>();
        for (DataGatherGLTypeRange r : ranges) {
            // Only the first sub-member is read, so the expectations hold only if each range
            // carries exactly one.
            DataGatherGLMember m = r.getSubMembers().iterator().next();
            // Keys are "type number:member number", and values are "type id/form id/member id";
            // the TreeMap gives a stable order for the failure message.
            seen.put(r.getNumber() + ":" + m.getNumber(), r.getTypeId() + "/" + r.getTypeFormId() + "/" + m.getId());
        }
        assertEquals(3, seen.size(), seen.toString());
        assertEquals(hg1.getLong("id") + "/bd_customer/" + c1.getLong("id"), seen.get("CUST:C01" + tag));
        assertEquals(hg2.getLong("id") + "/bd_customer/" + c2.getLong("id"), seen.get("CUST:C02" + tag));
        // The text range has a null type form id and member id 0, unlike the customer ranges.
        assertEquals(hg2.getLong("id") + "/null/0", seen.get("NOTE:free text"));

        // With first argument 0 and a group id that matches nothing, the query returns null rather
        // than an empty collection.
        assertNull(DataGatherGLAssInfoService.getInstance().queryAssInfos(0, Collections.singletonList(-1L)));
    }
}
