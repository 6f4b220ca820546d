/*
 * Extends the report export with template files. selOtherInfo puts each row's id into its data
 * map. After the base handling, handleData looks up file URLs for those ids and adds a zip file
 * name and URL to each row that has a file. ZipFileData entries build up across calls and are read
 * back with getAllTempFileUrlInfo. The file name written into a row is the key TempImportHandler
 * later uses to find the file inside the zip.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.impexp.ZipFileData;
import kd.epm.eb.common.impexp.ZipFileType;

/**
 * 分析报告模板导出：记录模板id，导出时附上模板文件（bos_attachment）的下载信息
 */
public class TempExportHandler extends ARptExportHandler {

    public static final String KEY_ID = "id";
    public static final String KEY_FILE_NAME = "tempFileName";
    public static final String KEY_FILE_URL = "tempFileUrl";

    private final Long modelId;
    private final List<ZipFileData> tempFileUrlInfo = new ArrayList<>(16);

    public TempExportHandler(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public Long getModelId() {
        return modelId;
    }

    @Override
    public void selOtherInfo(DynamicObject rowObj, Map<String, Object> rowDataMap) {
        rowDataMap.put(KEY_ID, rowObj.getLong("id"));
    }

    @Override
    public void handleData(List<Map<String, Object>> allRowData) {
        super.handleData(allRowData);
        // Ids are kept as deduplicated strings because the URL map is read back with
        // id.toString().
        Set<String> tempIds = new HashSet<>(allRowData.size());
        allRowData.forEach(row -> {
            Object id = row.get(KEY_ID);
            if (id != null) {
                tempIds.add(id.toString());
            }
        });
        // With no ids, the URL lookup is skipped entirely.
        if (tempIds.isEmpty()) {
            return;
        }
        Map<String, String> fileUrls = AnalyseReportUtil.getInstance().getFileUrl(tempIds);
        Map<String, Integer> nameCount = new HashMap<>(16);
        for (Map<String, Object> row : allRowData) {
            Object id = row.get(KEY_ID);
            String url = id == null ? null : fileUrls.get(id.toString());
            // Rows without a file get neither a name key nor a URL key.
            if (url == null || url.isEmpty()) {
                continue;
            }
            // A missing number becomes the text "null" through String.valueOf.
            String fileName = buildFileName(String.valueOf(row.get("number")), url, nameCount);
            row.put(KEY_FILE_NAME, fileName);
            row.put(KEY_FILE_URL, url);
            tempFileUrlInfo.add(new ZipFileData(fileName, ZipFileType.URL, url));
        }
    }

    /**
     * 模板编码加原文件的扩展名，重名时加序号
     */
    private String buildFileName(String number, String url, Map<String, Integer> nameCount) {
        String path = url;
        // The query string is cut off, so ".../a.docx?x=1" yields the extension ".docx".
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        // The dot must come after the last slash, so "/dir.v2/file" has no extension while
        // "/t/rpt.docx" gives ".docx".
        String ext = dot > slash && dot >= 0 ? path.substring(dot) : "";
        // Counts per template number whatever the extension: the first T1 gives "T1.docx", then
        // the second T1 gives "T1_2.pdf" even for another extension.
        int count = nameCount.merge(number, 1, Integer::sum);
        return count == 1 ? number + ext : number + "_" + count + ext;
    }

    public List<ZipFileData> getAllTempFileUrlInfo() {
        return tempFileUrlInfo;
    }
}
