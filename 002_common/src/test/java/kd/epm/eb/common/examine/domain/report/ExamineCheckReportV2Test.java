/*
 * Builds check report rows from stored check results. An examine, a user, an annotation and two
 * result records are saved, and each result is loaded and mapped with ExamineCheckReportV2.of. The
 * mapping copies values and resolves member names, the creator and the annotator, formats the
 * annotation time and parses the show panel JSON. The second test checks that ReportRelation needs
 * its dimension numbers set first and accepts only member arrays of the same length.
 */
package kd.epm.eb.common.examine.domain.report;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.testkit.ModelFixture;

class ExamineCheckReportV2Test {

    /**
     * Creates an entity object, sets the alternating key and value pairs, and saves it. kv must
     * have an even length, or kv[i + 1] goes past the end.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    @Test
    void buildsCheckReportRowsFromStoredResults() {
        ModelFixture f = ModelFixture.create();
        DynamicObject model = BusinessDataServiceHelper.loadSingle(f.modelId(), "epm_model");
        DynamicObject examine = saved("eb_examine", "number", "EX01", "name", "收支平衡", "explain", "收入=支出", "checkinfluence", "1");
        DynamicObject user = saved("bos_user", "name", "张三");
        DynamicObject annotation = saved("eb_examineannotation", "remark", "已核实", "modifier", user,
                "modifydate", new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTime());
        long[] ids = new long[2];
        // The first range uses members of the fixture. The second range has E404, which the
        // assertion at 341 shows is dropped, leaving only "V02 name".
        String[] ranges = {"{\"Entity\":\"E0101\",\"Account\":\"A0102\"}", "{\"Entity\":\"E404\",\"Version\":\"V02\"}"};
        for (int i = 0; i < 2; i++) {
            // Status i + 1 becomes the result (1, then 2), and only the first record is annotated.
            ids[i] = saved("eb_examinecheckresult", "model", model, "examine", examine, "status", i + 1, "leftvalue", "100",
                    "rightvalue", "90", "symbol", "=", "difference", "10", "dimrange", ranges[i], "creater", user,
                    "annotation", i == 0 ? annotation : null, "showpanel", "[{\"key\":\"k" + i + "\"}]").getLong("id");
        }

        ExamineCheckReportV2 first = ExamineCheckReportV2.of(BusinessDataServiceHelper.loadSingle(ids[0], "eb_examinecheckresult"));
        // Member numbers resolve to the fixture's names, joined by "/" in the stored key order.
        assertEquals("E0101 name/A0102 name", first.getDimRange());
        assertEquals("收支平衡", first.getExamineName());
        assertEquals("1", first.getBehavior());
        assertEquals(1, first.getResult());
        assertEquals("100", first.getLeftValue());
        assertEquals(String.valueOf(f.modelId()), first.getModelId());
        assertEquals("张三", first.getCreatorName());
        assertEquals("张三", first.getAnnotatorName());
        // The modify date comes out as yyyy-MM-dd HH:mm:ss.
        assertEquals("2026-01-02 03:04:05", first.getAnnotationTime());
        assertEquals("k0", first.getShowPanel().get(0).getString("key"));

        ExamineCheckReportV2 second = ExamineCheckReportV2.of(BusinessDataServiceHelper.loadSingle(ids[1], "eb_examinecheckresult"));
        assertEquals("V02 name", second.getDimRange());
        assertEquals(2, second.getResult());
        // With no annotation the time is null rather than an empty string.
        assertNull(second.getAnnotationTime());
        // An empty JSON range gives an empty string.
        assertEquals("", ExamineCheckReportV2.getDimRangeString("{}", f.cache()));
    }

    @Test
    void checksReportRelationLengths() {
        ReportRelation relation = new ReportRelation();
        // Adding a member relation before setDimNumbers throws.
        assertThrows(KDBizException.class, () -> relation.addMemberRelation(new String[]{"E01", "A01"}));
        relation.setDimNumbers(new String[]{"Entity", "Account"});
        relation.addMemberRelation(new String[]{"E01", "A01"});
        relation.addMemberRelation(new String[]{"E0101", "A0101"});
        // A one-element array against two dimensions throws and is not stored, so the size stays
        // 2.
        assertThrows(KDBizException.class, () -> relation.addMemberRelation(new String[]{"E01"}));
        assertEquals(2, relation.getMemberRelationList().size());
    }
}
