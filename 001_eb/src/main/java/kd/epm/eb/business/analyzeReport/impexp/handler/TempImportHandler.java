/*
 * Imports report templates from a zip. readZip loads every file entry into memory by name, and
 * doImport parses the JSON index. Then, in one transaction, importTemplate creates or updates each
 * template by number, stores its file as an attachment and rebuilds its variable selections. A
 * selection whose variable cannot be resolved in the target model is skipped and clears
 * allMatched, which doImport returns. An exception inside the loop marks the transaction for
 * rollback and is rethrown.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 分析报告模板导入：读回 ARptExportService.exportTemp 生成的压缩包（allTempRefData.json + 模板文件），
 * 按编码新增或覆盖目标体系的模板，上传模板文件（bos_attachment），并按变量编码重建变量选择（eb_analysevarsel）。
 */
public class TempImportHandler {

    private static final Log log = LogFactory.getLog(TempImportHandler.class);
    public static final String TEMP_DATA_ENTRY = "allTempRefData.json";
    private static final String TEMP_ENTITY = "eb_analysereporttemplate";
    private static final String VAR_SEL_ENTITY = "eb_analysevarsel";
    private static final String ATTACHMENT_ENTITY = "bos_attachment";
    /**
     * Only these template fields are copied from a row, and each only when the row has it.
     */
    private static final String[] TEMP_FIELDS = {"number", "name", "description", "status"};
    private static final String[] VAR_SEL_FIELDS = {"vartype", "varkey", "varnum"};

    private final Long modelId;
    /**
     * Starts true and is only ever set to false, so it covers every import this instance has run.
     */
    private boolean allMatched = true;

    public TempImportHandler(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * @return 全部模板及其变量选择都已导入时为 true；有变量在目标体系找不到时为 false（该变量选择不导入）
     */
    @SuppressWarnings("unchecked")
    public boolean doImport(InputStream inputStream) {
        Map<String, byte[]> files = readZip(inputStream);
        // A missing index entry leaves allData null and ends in the format error below.
        byte[] json = files.get(TEMP_DATA_ENTRY);
        Map<String, Object> allData = null;
        if (json != null) {
            try {
                // A parse failure is logged and then handled like a missing index.
                allData = SerializationUtils.fromJsonString(new String(json, StandardCharsets.UTF_8), HashMap.class);
            } catch (Exception e) {
                log.error(e);
            }
        }
        // Anything other than a list under "tempData" is reported as a file format error.
        if (allData == null || !(allData.get("tempData") instanceof List)) {
            throw formatError();
        }
        List<Map<String, Object>> tempRows = (List<Map<String, Object>>) allData.get("tempData");
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        // All templates are saved within this one transaction handle.
        try (TXHandle tx = TX.required("importAnalyseRptTemplate")) {
            try {
                for (Map<String, Object> row : tempRows) {
                    importTemplate(row, files, userId, now);
                }
            } catch (Exception e) {
                // Marking rollback before rethrowing makes the closing handle undo the whole
                // import instead of keeping earlier templates.
                tx.markRollback();
                throw e;
            }
        }
        return allMatched;
    }

    @SuppressWarnings("unchecked")
    private void importTemplate(Map<String, Object> row, Map<String, byte[]> files, Long userId, Date now) {
        String number = (String) row.get("number");
        // A blank number stops the whole import with a format error, which rolls back templates
        // already saved in this run.
        if (number == null || number.trim().isEmpty()) {
            throw formatError();
        }
        // Looked up by model and number, so an existing template in this model is overwritten;
        // otherwise a new one is made.
        DynamicObject temp = BusinessDataServiceHelper.loadSingle(TEMP_ENTITY, "id," + String.join(",", TEMP_FIELDS)
                        + ",model,creater,createdate,modifier,modifydate",
                new QFilter[]{new QFilter("model", "=", modelId).and("number", "=", number)});
        if (temp == null) {
            // Only a new template gets a fresh id and creator fields; an existing one keeps its
            // creator and creation date.
            temp = BusinessDataServiceHelper.newDynamicObject(TEMP_ENTITY);
            temp.set("id", GlobalIdUtil.genGlobalLongId());
            temp.set("creater", userId);
            temp.set("createdate", now);
        }
        // The id is read before saving because the attachment and the variable selections below
        // are tied to it.
        long tempId = temp.getLong("id");
        for (String field : TEMP_FIELDS) {
            // Fields missing from the row keep their current values on an existing template.
            if (row.containsKey(field)) {
                temp.set(field, row.get(field));
            }
        }
        temp.set("model", modelId);
        temp.set("modifier", userId);
        temp.set("modifydate", now);
        SaveServiceHelper.save(new DynamicObject[]{temp});

        String fileName = (String) row.get(TempExportHandler.KEY_FILE_NAME);
        // The file is found by the name written at export; with no name or no matching entry, the
        // existing attachment is left as it is.
        byte[] file = fileName == null ? null : files.get(fileName);
        if (file != null) {
            saveTempFile(tempId, fileName, file);
        }

        // Old selections are deleted even when the row has no selection list, so the imported row
        // defines the full set.
        DeleteServiceHelper.delete(VAR_SEL_ENTITY, new QFilter[]{new QFilter("rpttemp", "=", tempId)});
        Object varSel = row.get(TempVarRefExportHandler.KEY_VAR_SEL);
        if (varSel instanceof List) {
            List<DynamicObject> selObjs = new ArrayList<>(16);
            for (Map<String, Object> selRow : (List<Map<String, Object>>) varSel) {
                // An unresolvable variable skips only that one selection.
                Long varId = findVarId((String) selRow.get("vartype"), (String) selRow.get("varnum"));
                if (varId == null) {
                    allMatched = false;
                    continue;
                }
                DynamicObject sel = BusinessDataServiceHelper.newDynamicObject(VAR_SEL_ENTITY);
                sel.set("rpttemp", tempId);
                sel.set("varid", varId);
                for (String field : VAR_SEL_FIELDS) {
                    // vartype, varkey and varnum are copied as stored in the file; only varid is
                    // resolved again against the target model.
                    sel.set(field, selRow.get(field));
                }
                selObjs.add(sel);
            }
            if (!selObjs.isEmpty()) {
                SaveServiceHelper.save(selObjs.toArray(new DynamicObject[0]));
            }
        }
    }

    private void saveTempFile(long tempId, String fileName, byte[] content) {
        // The path is built from model, template id and file name, so importing the same template
        // and file name again reuses the path.
        String url = "/eb/analysereporttemplate/" + modelId + "/" + tempId + "/" + fileName;
        FileServiceFactory.getAttachmentFileService().upload(url, new ByteArrayInputStream(content));
        // Earlier attachment records for this template are removed after the upload, then one
        // record pointing at the uploaded path is saved, with the template id stored as text.
        QFilter own = new QFilter("finterid", "=", String.valueOf(tempId)).and("fBillType", "=", TEMP_ENTITY);
        DeleteServiceHelper.delete(ATTACHMENT_ENTITY, new QFilter[]{own});
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT_ENTITY);
        attachment.set("finterid", String.valueOf(tempId));
        attachment.set("fBillType", TEMP_ENTITY);
        attachment.set("ffileid", url);
        attachment.set("fattachmentname", fileName);
        SaveServiceHelper.save(new DynamicObject[]{attachment});
    }

    /** 变量在目标体系中的id：变量类型为 VariableTypeEnum 的编码或序号，按变量编码查找 */
    private Long findVarId(String varType, String varNum) {
        // The type number is tried first; only if that fails is each enum's seq compared as text,
        // so "1" matches the type whose seq is 1.
        VariableTypeEnum type = VariableTypeEnum.getVariableTypeByNumber(varType);
        for (VariableTypeEnum e : VariableTypeEnum.values()) {
            if (type == null && String.valueOf(e.getSeq()).equals(varType)) {
                type = e;
            }
        }
        if (type == null || varNum == null) {
            return null;
        }
        // Searches the resolved type's metadata entity within the target model.
        DynamicObject var = QueryServiceHelper.queryOne(type.getMetadata(), "id",
                new QFilter[]{new QFilter("model", "=", modelId).and("number", "=", varNum)});
        return var == null ? null : var.getLong("id");
    }

    private Map<String, byte[]> readZip(InputStream inputStream) {
        Map<String, byte[]> files = new HashMap<>(16);
        // Entry names are decoded as UTF-8; a malformed name raises IllegalArgumentException,
        // which is caught below.
        try (ZipInputStream zip = new ZipInputStream(inputStream, StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Directory entries are skipped; files are keyed by their full entry name,
                // including any folder part.
                if (!entry.isDirectory()) {
                    // Reads only up to the end of the current entry.
                    files.put(entry.getName(), IOUtils.toByteArray(zip));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            log.error(e);
            // Both I/O failures and malformed names are logged, then reported as a file format
            // error.
            throw formatError();
        }
        return files;
    }

    private KDBizException formatError() {
        return new KDBizException(ResManager.loadKDString("文件格式错误", "ARptImportService_1", "epm-eb-business"));
    }
}
