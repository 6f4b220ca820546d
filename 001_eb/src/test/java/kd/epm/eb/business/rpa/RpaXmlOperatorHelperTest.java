/*
 * Tests reading an integration scheme's XML and writing data-file references back into it. The
 * scheme helper uploads the XML to the attachment service and links it through a bos_attachment
 * row keyed by a fresh id; getReport and createXML take that id to find the file. The assertions
 * fix report and table order, which fields are kept, the datafile attributes added, and that
 * malformed XML fails with a business exception.
 */
package kd.epm.eb.business.rpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.model.JQReport;

class RpaXmlOperatorHelperTest {

    /**
     * The XML holds one report r1 with a base table and a sub table, plus a unitcat u1. The fields
     * at index 1 and 2 are the ones the reader is expected to drop.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>"
            + "<report code=\"r1\" description=\"Report one\">"
            + "<basetable code=\"b1\"><field index=\"1\" code=\"k\" name=\"key\"/><field index=\"3\" code=\"amt\" name=\"Amount\"/></basetable>"
            + "<subtable code=\"s1\"><field index=\"2\" code=\"k2\" name=\"key2\"/><field index=\"4\" code=\"qty\" name=\"Qty\"/>"
            + "<field index=\"5\" code=\"memo\" name=\"Memo\"/></subtable></report>"
            + "<unitcat code=\"u1\" description=\"Units\"><field index=\"1\" code=\"id\" name=\"Id\"/><field index=\"3\" code=\"uname\" name=\"Unit\"/></unitcat>"
            + "</root>";

    /**
     * One generated id names the uploaded file and fills interid, which is how the helper finds
     * the attachment for a scheme id.
     */
    private static long scheme(String content) {
        long id = DB.genGlobalLongId();
        String url = "/rpa/" + id + ".xml";
        FileServiceFactory.getAttachmentFileService().upload(url, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        att.set("billtype", "eb_rpa_integration");
        att.set("interid", String.valueOf(id));
        att.set("name", id + ".xml");
        att.set("type", "xml");
        att.set("url", url);
        SaveServiceHelper.save(new DynamicObject[]{att});
        return id;
    }

    /** H3: reports, tables and fields (index 1 and 2 skipped) from the scheme's XML; datafile written for given tables */
    @Test
    void readAndWriteReportXml() {
        long id = scheme(XML);
        Map<String, JQReport> reports = RpaXmlOperatorHelper.getReport(id);
        // Report keys keep document order, so r1 comes before u1.
        assertEquals(Arrays.asList("r1", "u1"), Arrays.asList(reports.keySet().toArray()));
        JQReport r1 = reports.get("r1");
        assertEquals("Report one", r1.getDesc());
        assertEquals(Arrays.asList("b1", "s1"), Arrays.asList(r1.getTables().keySet().toArray()));
        // b1 keeps only amt at index 3 and drops k at index 1; likewise s1 drops k2 at index 2.
        assertEquals(Arrays.asList("amt"), Arrays.asList(r1.getTables().get("b1").getFields().toArray()));
        assertEquals(Arrays.asList("qty", "memo"), Arrays.asList(r1.getTables().get("s1").getFields().toArray()));
        assertEquals("Memo", r1.getTables().get("s1").getFieldNames().get("memo"));
        // A unitcat becomes a report that holds a single table under its own code.
        assertEquals(Arrays.asList("uname"), Arrays.asList(reports.get("u1").getTables().get("u1").getFields().toArray()));

        Map<String, Pair<String, StringBuilder>> csv = new HashMap<>();
        csv.put("b1", Pair.of("base", new StringBuilder("a,b")));
        csv.put("u1", Pair.of("units", new StringBuilder()));
        // Each table named in the map gains a datafile made of the pair's left name plus ".csv";
        // an empty StringBuilder still gets one.
        String out = RpaXmlOperatorHelper.createXML(id, csv);
        assertTrue(out.contains("code=\"b1\" datafile=\"base.csv\""));
        assertTrue(out.contains("datafile=\"units.csv\""));
        // s1 is missing from the map, so it gets no datafile.
        assertFalse(out.contains("code=\"s1\" datafile"));

        // Truncated XML whose parse failure is expected to surface as KDBizException.
        long bad = scheme("<root><report code=");
        assertThrows(KDBizException.class, () -> RpaXmlOperatorHelper.getReport(bad));
    }
}
