/*
 * Checks that ARptExportService.exportTemp writes a zip holding each template's attached file and
 * one JSON file describing all exported templates. exportTemplates saves two templates, where only
 * T1 has an uploaded attachment and two variable selections. It exports both through a FormView,
 * reads the downloaded bytes with ARptImportServiceTest.downloaded, and returns the zip entries by
 * name. The test then compares the file bytes and the JSON fields of both templates.
 */
package kd.epm.eb.business.analyzeReport.impexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;

class ARptExportServiceTest {

    @AfterEach
    void tearDown() {
        // Clears the model cache so that no fixture data stays cached after the test.
        ModelCacheContext.remove();
    }

    /**
     * kv alternates field names and values and must hold an even number of items; the id of the
     * first saved object is returned.
     */
    private static long save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ((DynamicObject) SaveServiceHelper.save(new DynamicObject[]{o})[0]).getLong("id");
    }

    /** Templates T1 (with a file and two variable selections) and T2 of the model, exported; the zip's entries. */
    static Map<String, byte[]> exportTemplates(ModelFixture f) throws Exception {
        long t1 = save("eb_analysereporttemplate", "number", "T1", "name", "Template 1", "model", f.modelId(),
                "description", "first");
        long t2 = save("eb_analysereporttemplate", "number", "T2", "name", "Template 2", "model", f.modelId());
        String url = "/att/" + f.modelId() + "/report.docx";
        // The attachment is uploaded under a URL built from the model id, and the bos_attachment
        // row links it to T1 by T1's id as a string. T2 gets no attachment, so its tempFileName is
        // null below.
        FileServiceFactory.getAttachmentFileService().upload(url, new ByteArrayInputStream("DOCX-BYTES".getBytes()));
        save("bos_attachment", "finterid", String.valueOf(t1), "ffileid", url, "fBillType", "eb_analysereporttemplate");
        // Both selections point at T1 through rpttemp; T2 has none, so its varSelData is null
        // below.
        save("eb_analysevarsel", "rpttemp", t1, "varid", 11L, "vartype", "v_parameter", "varkey", "k1", "varnum", "P_ENT");
        save("eb_analysevarsel", "rpttemp", t1, "varid", 12L, "vartype", "v_combination", "varkey", "k2", "varnum", "IND_X");

        // Null view arguments are enough because the test only reads what the view downloaded.
        FormView view = new FormView(null, null);
        ARptExportService.getInstance().exportTemp(view, f.modelId(), Arrays.asList(t1, t2));
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ARptImportServiceTest.downloaded(view)))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                // IOUtils.toByteArray reads the zip stream only up to the end of the current
                // entry, so each name maps to the bytes of that entry.
                entries.put(e.getName(), IOUtils.toByteArray(zip));
            }
        }
        return entries;
    }

    @Test
    @SuppressWarnings("unchecked")
    void exportTempZipsTemplatesVariableSelectionsAndFiles() throws Exception {
        ModelFixture f = ModelFixture.create();
        Map<String, byte[]> entries = exportTemplates(f);
        // The file keeps its .docx extension but is named after the template number, not after the
        // uploaded name report.docx.
        assertEquals("DOCX-BYTES", new String(entries.get("T1.docx"), StandardCharsets.UTF_8));
        Map<String, Object> data = SerializationUtils.fromJsonString(
                new String(entries.get("allTempRefData.json"), StandardCharsets.UTF_8), HashMap.class);
        assertEquals(f.modelNumber(), data.get("model"));
        List<Map<String, Object>> temps = (List<Map<String, Object>>) data.get("tempData");
        assertEquals(2, temps.size());
        // The test does not rely on the order of tempData, so it finds T1 by its number.
        Map<String, Object> t1 = "T1".equals(temps.get(0).get("number")) ? temps.get(0) : temps.get(1);
        Map<String, Object> t2 = t1 == temps.get(0) ? temps.get(1) : temps.get(0);
        assertEquals("first", t1.get("description"));
        assertEquals("T1.docx", t1.get("tempFileName"));
        List<Map<String, Object>> sel = (List<Map<String, Object>>) t1.get("varSelData");
        assertEquals(2, sel.size());
        // The exported selection carries no rpttemp value, so the link to its template id is not
        // exported.
        assertNull(sel.get(0).get("rpttemp"));
        assertNull(t2.get("varSelData"));
        assertNull(t2.get("tempFileName"));
    }
}
