/*
 * Reads an integration's uploaded XML, which is located through the attachment DAO, in two ways.
 * getReport parses it into JQReport objects, each holding its tables with their field codes and
 * names, keyed by lower-cased code. createXML reloads the same file, adds a datafile attribute
 * naming a .csv file to each table or unitcat whose code is in the given map, and returns the XML
 * text. Both parse through initDocument, which turns any load or parse failure into a business
 * error asking for a new upload.
 */
package kd.epm.eb.business.rpa;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.epm.eb.business.rpa.dao.RpaIntegrationAttachmentDao;
import kd.epm.eb.business.rpa.model.JQReport;
import kd.epm.eb.business.rpa.model.JQTable;

import org.apache.commons.lang3.tuple.Pair;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RpaXmlOperatorHelper {

    public static Map<String, JQReport> getReport(Long rpaIntegrationId) {
        Map<String, JQReport> tableMap = new LinkedHashMap<>(30);
        Map<String, Element> reportElement = getReportElement(rpaIntegrationId);
        // A unitcat becomes one table keyed by its own code, whose fields are its direct children;
        // a report's children are tables, and their children are fields. Attribute values are read
        // without null checks, so reports and unitcats need code and description, and fields need
        // code, name and index.
        reportElement.forEach((key, element) -> {
            String reportName = element.getName();// 一般报表、维度组成员
            String reportCode = element.attribute("code").getValue().toLowerCase();// 报表编码
            String reportDesc = element.attribute("description").getValue();// 报表描述
            JQReport jqReport = new JQReport(reportCode, reportName, reportDesc);
            tableMap.put(reportCode, jqReport);
            Iterator<Element> tableIte = element.elementIterator();// 基表和从表，或维度
            if ("unitcat".equals(reportName)) {
                JQTable jqTable = new JQTable(reportCode, reportName);
                jqReport.getTables().put(reportCode, jqTable);
                while (tableIte.hasNext()) {
                    Element field = tableIte.next();
                    String index = field.attribute("index").getValue();
                    // Fields with index 1 or 2 are left out of both the field list and the name
                    // map, here and in the report branch below.
                    if ("1".equals(index) || "2".equals(index)) {
                        continue;
                    }
                    String fieldCode = field.attribute("code").getValue();
                    jqTable.getFields().add(fieldCode);
                    String fieldName = field.attribute("name").getValue();
                    jqTable.getFieldNames().put(fieldCode, fieldName);
                }
            } else {
                while (tableIte.hasNext()) {
                    Element table = tableIte.next();
                    String tableName = table.getName();// 基表、从表
                    String tableCode = table.attribute("code").getValue().toLowerCase();// 基表或从表编码
                    JQTable jqTable = new JQTable(tableCode, tableName);
                    jqReport.getTables().put(tableCode, jqTable);
                    Iterator<Element> fieldIte = table.elementIterator();
                    while (fieldIte.hasNext()) {
                        Element field = fieldIte.next();
                        String index = field.attribute("index").getValue();
                        if ("1".equals(index) || "2".equals(index)) {
                            continue;
                        }
                        String fieldCode = field.attribute("code").getValue();
                        jqTable.getFields().add(fieldCode);
                        String fieldName = field.attribute("name").getValue();
                        jqTable.getFieldNames().put(fieldCode, fieldName);
                    }
                }
            }
        });
        return tableMap;
    }


    /**
     * Collects report elements, then unitcat elements, under the root, keyed by lower-cased code
     * in document order; a unitcat that shares a report's code replaces that report's element but
     * keeps its position in the map.
     */
    private static Map<String, Element> getReportElement(Long rpaIntegrationId) {
        String xmlFileUrl = RpaIntegrationAttachmentDao.getInstance().getXmlFileUrl(rpaIntegrationId);
        Document document = initDocument(xmlFileUrl);
        Element root = document.getRootElement();
        Iterator<Element> reportIterator = root.elementIterator("report");
        Map<String, Element> result = new LinkedHashMap<>(16);
        while (reportIterator.hasNext()) {
            Element report = reportIterator.next();
            String num = report.attributeValue("code");
            result.put(num.toLowerCase(Locale.ENGLISH), report);
        }
        Iterator<Element> unitcatIterator = root.elementIterator("unitcat");
        while (unitcatIterator.hasNext()) {
            Element unitcat = unitcatIterator.next();
            String num = unitcat.attributeValue("code");
            result.put(num.toLowerCase(Locale.ENGLISH), unitcat);
        }
        return result;
    }

    /**
     * The stream is closed by try-with-resources; external DTD loading is also turned off, so the
     * parser reads nothing outside the uploaded file. Any exception, including malformed XML,
     * becomes the same re-upload error.
     */
    private static Document initDocument(String url) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream ins = fileService.getInputStream(url)) {
            SAXReader reader = new SAXReader();
            // 禁止解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return reader.read(ins);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("xml文件存在错误，请重新上传。", "RpaXmlOperatorHelper_1",
                    "epm-eb-business"));
        }
    }

    /**
     * Changes only the in-memory document and returns it as text; the stored file stays as it is.
     * Map keys are matched against codes as written, not lower-cased as in getReport, and only the
     * left of each pair is used, so ("rpt01", ...) adds datafile="rpt01.csv".
     */
    public static String createXML(Long rpaIntegrationId, Map<String, Pair<String, StringBuilder>> csvFileMap) {
        String xmlFileUrl = RpaIntegrationAttachmentDao.getInstance().getXmlFileUrl(rpaIntegrationId);
        Document document = initDocument(xmlFileUrl);
        Element root = document.getRootElement();
        Iterator<Element> reportIterator = root.elementIterator("report");
        while (reportIterator.hasNext()) {
            Element report = reportIterator.next();
            // element() takes only the first basetable of a report, while every subtable is
            // visited below.
            Element baseTable = report.element(RpaConstants.JQ_BASE_TABLE);
            if (baseTable != null) {
                String tableCode = baseTable.attributeValue("code");
                if (csvFileMap.containsKey(tableCode)) {
                    baseTable.addAttribute("datafile", csvFileMap.get(tableCode).getLeft() + ".csv");
                }
            }
            Iterator<Element> subTableIterator = report.elementIterator(RpaConstants.JQ_SUB_TABLE);
            while (subTableIterator.hasNext()) {
                Element subTable = subTableIterator.next();
                String tableCode = subTable.attributeValue("code");
                if (csvFileMap.containsKey(tableCode)) {
                    subTable.addAttribute("datafile", csvFileMap.get(tableCode).getLeft() + ".csv");
                }
            }
        }
        // Unitcat elements sit directly under the root, so they are matched separately from the
        // reports.
        Iterator<Element> unitcatIterator = root.elementIterator("unitcat");
        while (unitcatIterator.hasNext()) {
            Element unitcat = unitcatIterator.next();
            String unitcatCode = unitcat.attributeValue("code");
            if (csvFileMap.containsKey(unitcatCode)) {
                unitcat.addAttribute("datafile", csvFileMap.get(unitcatCode).getLeft() + ".csv");
            }
        }
        return document.asXML();
    }

}
