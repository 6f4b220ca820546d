/*
 * Base for importing one kind of report variable from parsed spreadsheet rows into the model.
 * doImport stores the import context, then a subclass's selectData validates each row and routes
 * accepted rows through selObj2Save into new or update lists, adding member quotes and error logs
 * along the way. It then saves all collected objects and log records and writes the success count
 * back to the context. The context must be set before any getter that reads model ids, user or
 * time, and the variable type must be set before logging or getColConfig.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarImportContext;
import kd.epm.eb.common.analysereport.pojo.fileimport.RptVarImportLog;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

public abstract class ARptVarImportHandler {
    /**
     * Selects the metadata form, the log type and the count slot for this handler; set it via
     * setVariableTypeEnum before doImport.
     */
    private VariableTypeEnum variableTypeEnum;

    /**
     * Lazily built column layout for the variable's own form; see getColConfig.
     */
    private BillColGroup colConfig;
    /**
     * Existing objects matched during selectData, saved as updates; each gets a success log in
     * saveData.
     */
    private List<DynamicObject> updateObjs = new LinkedList<>();
    /**
     * Freshly created objects with new global ids, saved as inserts; each gets a success log in
     * saveData.
     */
    private List<DynamicObject> newObjs = new LinkedList<>();
    private List<MemberQuoteDao> memberQuoteList = new LinkedList<>();
    // 成功和失败日志
    private List<DynamicObject> logObjs = new LinkedList<>();
    private VarImportContext importContext;
    /**
     * Numbers of rows that matched no existing object, used by checkRepObj to reject a second new
     * row with the same number in one import.
     */
    private Set<String> newNumbers = new HashSet<>(16);

    public Long getCurrentUser() {
        return getImportContext().getCurrentUser();
    }

    public Date getCurrentTime() {
        return getImportContext().getCurrentTime();
    }


    /**
     * Takes name and number from the object itself and stamps the import time, not the moment of
     * saving.
     */
    protected void addSussLog(DynamicObject obj) {
        String name = obj.getString("name");
        String number = obj.getString("number");
        String varType = getVariableTypeEnum().getNumber();
        DynamicObject object = RptVarImportLog.toDynamicObject(getModelId(), getBizModelId()
                , number, name, varType, isReplace(), true, null);
        object.set("modifydate", getCurrentTime());
        logObjs.add(object);
    }

    /**
     * The row's number and name come from the caller because no object exists; errorInfo becomes
     * the log message.
     */
    protected void addRowErrorLog(String number, String name, String errorInfo) {
        String varType = getVariableTypeEnum().getNumber();
        DynamicObject object = RptVarImportLog.toDynamicObject(getModelId(), getBizModelId()
                , number, name, varType, isReplace(), false, errorInfo);
        object.set("modifydate", getCurrentTime());
        logObjs.add(object);
    }


    /**
     * A null row list returns before the context is stored, so counts stay untouched. initParam
     * must run first because selectData and logging read the context, and afterSaveData counts the
     * lists that selectData filled.
     */
    public void doImport(List<Map<String, Object>> allRowData, VarImportContext importContext) {
        if (allRowData == null) {
            return;
        }
        initParam(allRowData, importContext);
        selectData(allRowData);
        saveData();
        afterSaveData();
    }

    /**
     * Returns true when the row is invalid, after logging it; false means both checks passed.
     * Errors join with ';', e.g. a number-rule message plus an empty name gives "<number
     * error>;<name error>", while an empty name alone gives just the name message.
     */
    protected boolean checkNumberAndName(String name, String number) {
        String numberError = NumberCheckUtils.checkNumberRule(number);
        String nameError = StringUtils.isEmpty(name) ? ResManager.loadKDString("名称不能为空", "ARptVarImportHandler_1", "epm-eb-business") : null;
        String errorStr = "";
        if (StringUtils.isNotEmpty(numberError)) {
            errorStr += numberError;
        }
        if (StringUtils.isNotEmpty(nameError)) {
            if (StringUtils.isEmpty(errorStr)) {
                errorStr = nameError;
            } else {
                errorStr += ";" + nameError;
            }
        }
        if (StringUtils.isEmpty(errorStr)) {
            return false;
        }

        addRowErrorLog(number, name, errorStr);
        return true;
    }

    /**
     * The total counts every row under this variable type, whether it is later rejected or not.
     */
    protected void initParam(List<Map<String, Object>> allRowData, VarImportContext importContext) {
        this.importContext = importContext;
        importContext.getVarDataCount().setTotalCount(getVariableTypeEnum(), allRowData.size());
    }

    /**
     * Subclasses validate rows here, logging rejects and passing accepted rows to selObj2Save and
     * addQuote.
     */
    protected abstract void selectData(List<Map<String, Object>> allRowData);


    /**
     * Updates save before inserts, then member quotes, then logs; logs go last so they include the
     * success entries added here. Each list is saved in one batch call, and an empty list is
     * skipped.
     */
    private void saveData() {
        if (updateObjs.size() > 0) {
            updateObjs.forEach(this::addSussLog);
            SaveServiceHelper.save(updateObjs.toArray(new DynamicObject[1]));
        }
        if (newObjs.size() > 0) {
            newObjs.forEach(this::addSussLog);
            SaveServiceHelper.save(newObjs.toArray(new DynamicObject[1]));
        }
        if (memberQuoteList.size() > 0) {
            QuoteSave.get().save(memberQuoteList);
        }
        if (logObjs.size() > 0) {
            SaveServiceHelper.save(logObjs.toArray(new DynamicObject[1]));
        }
    }

    /**
     * Success counts every object queued for save, e.g. 3 inserts and 2 updates give 5; rows
     * rejected earlier are not counted.
     */
    protected void afterSaveData() {
        int sussCount = getNewObjs().size() + getUpdateObjs().size();

        getImportContext().getVarDataCount().setSussCount(getVariableTypeEnum(), sussCount);
    }

    /**
     * A null obj means no existing match: a new object of the group's form is created with
     * creator, creation time and a global id, then queued as an insert. Otherwise the given object
     * is queued as an update. Both then get modifier, time and the current model ids before row
     * values are filled.
     */
    protected DynamicObject selObj2Save(BillColGroup colConfig, Map<String, Object> rowData,
                                        DynamicObject obj, RefDimStrInfo refDimColInfo) {
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(colConfig.getGroupKey());
            obj.set("creater", getCurrentUser());
            obj.set("createdate", getCurrentTime());
            Long id = GlobalIdUtil.genGlobalLongId();
            obj.set("id", id);
            newObjs.add(obj);
        } else {
            updateObjs.add(obj);
        }

        obj.set("modifier", getCurrentUser());
        obj.set("modifydate", getCurrentTime());
        obj.set("model", getModelId());
        obj.set("bizmodel", getBizModelId());
        fillObjData(colConfig, rowData, obj);
        // Reference dimension numbers are written only when the caller supplies them; otherwise an
        // updated object keeps its existing values.
        if (refDimColInfo != null) {
            obj.set("reffunctiondimnums", refDimColInfo.getRefFunctionDims());
            obj.set("refparamdimnums", refDimColInfo.getRefParamDims());
        }
        return obj;
    }

    /**
     * Copies each base column from the row, looked up by the column's real key, then rebuilds
     * child entry collections recursively with the same method.
     */
    protected void fillObjData(BillColGroup colConfig, Map<String, Object> rowData, DynamicObject obj) {

        for (Map.Entry<String, ExcelCol> colEntry : colConfig.getBaseCols().entrySet()) {
            ExcelCol col = colEntry.getValue();
            String colKey = col.getRealKey();
            col.setVal(rowData.get(colKey), obj);
        }
        for (BillColGroup childGroup : colConfig.getChildEntrys().values()) {
            List<Map<String, Object>> allEntryRowData = (List<Map<String, Object>>) rowData.get(childGroup.getGroupKey());
            // A missing or empty child list leaves the object's existing entries untouched, so an
            // update keeps them.
            if (allEntryRowData == null || allEntryRowData.size() <= 0) {
                continue;
            }
            DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection(childGroup.getGroupKey());
            // A non-empty list replaces all existing entries rather than merging with them.
            dynamicObjectCollection.clear();
            for (Map<String, Object> entryRowData : allEntryRowData) {
                DynamicObject rowObj = (DynamicObject) dynamicObjectCollection.getDynamicObjectType().createInstance();
                fillObjData(childGroup, entryRowData, rowObj);
                dynamicObjectCollection.add(rowObj);
            }
        }
    }


    // Map<表单业务编号，Map<行的内容, 对应对象>>
    protected Map<String, Map<String, DynamicObject>> getAllRefObject(Map<String, Set<String>> allRefData) {
        // Wraps each form's number set under a single empty-string dimension key so the shared
        // getAllRefObj loader can be reused, then unwraps it. Every requested form key appears in
        // the result, and a form with no matches maps to an empty map.
        Map<String, Map<String, Set<String>>> allRefDatas = new HashMap<>(16);
        //Map<维度,Set<表单上对应的值>>
        allRefData.forEach((formKey, numbers) -> allRefDatas.computeIfAbsent(formKey, key -> new HashMap<>(16)).put("", numbers));
        Map<String, Map<String, Map<String, DynamicObject>>> allRefObject = getAllRefObj(allRefDatas);
        Map<String, Map<String, DynamicObject>> result = new HashMap<>(allRefObject.size());
        allRefData.keySet().forEach(formKey -> result.put(formKey,
                allRefObject.getOrDefault(formKey, new HashMap<>(16)).getOrDefault("", new HashMap<>(16))));
        return result;
    }

    /**
     * Same lookup for one variable type's own form, returning number to object, or an empty map
     * when nothing matched.
     */
    protected Map<String, DynamicObject> getRefValObjs(VariableTypeEnum variableTypeEnum, Set<String> allRefData) {
        Map<String, Map<String, Set<String>>> allRefDatas = new HashMap<>(16);
        //Map<维度,Set<表单上对应的值>>
        allRefDatas.computeIfAbsent(variableTypeEnum.getMetadata(), key -> new HashMap<>(16)).put("", allRefData);
        Map<String, Map<String, Map<String, DynamicObject>>> allRefObject = getAllRefObj(allRefDatas);
        return allRefObject.getOrDefault(variableTypeEnum.getMetadata(), new HashMap<>(16))
                .getOrDefault("", new HashMap<>(16));
    }


    // Map<表单业务编号，Map<表单维度，Map<表单上对应的值, 对应对象>>>
    protected Map<String, Map<String, Map<String, DynamicObject>>> getAllRefObj(
            Map<String, Map<String, Set<String>>> allRefData) {
        // Result nests form key, then dimension key, then number. Metadata and column config are
        // loaded once per form, then one query runs per dimension entry.
        Map<String, Map<String, Map<String, DynamicObject>>> result = new HashMap<>(16);
        for (Map.Entry<String, Map<String, Set<String>>> entry : allRefData.entrySet()) {
            String formKey = entry.getKey();
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formKey);
            BillColGroup colConfig = BillImpExpUtils.getColConfig(formKey, entityType,
                    true, null, false, false, null);
            for (Map.Entry<String, Set<String>> childEntry : entry.getValue().entrySet()) {
                // Every query is limited to the current model; a null number set loads all of the
                // form's objects in the model instead of a subset.
                QFilter filter = new QFilter("model", "=", getModelId());
                if (childEntry.getValue() != null) {
                    filter.and("number", "in", childEntry.getValue());
                }
                // A form with a business-model column is narrowed to the current business model;
                // otherwise, if it has a dimension column, the dimension key selects the
                // dimension. With neither column, only the model filter applies.
                if (colConfig.getBaseCols().containsKey("bizmodel.number")) {
                    filter.and("bizmodel", "=", getBizModelId());
                } else if (colConfig.getBaseCols().containsKey("dimension.number")) {
                    filter.and("dimension.number", "=", childEntry.getKey());
                }

                DynamicObject[] objects = ImportAndExportUtil.loadObjs(colConfig, filter);
                Map<String, DynamicObject> objMap = new HashMap<>(objects.length);
                // Objects are keyed by number; if two share a number, the later one wins.
                for (DynamicObject obj : objects) {
                    objMap.put(obj.getString("number"), obj);
                }
                result.computeIfAbsent(formKey, key -> new HashMap<>(16))
                        .put(childEntry.getKey(), objMap);
            }
        }
        return result;
    }


    public VariableTypeEnum getVariableTypeEnum() {
        return variableTypeEnum;
    }

    public void setVariableTypeEnum(VariableTypeEnum variableTypeEnum) {
        this.variableTypeEnum = variableTypeEnum;
    }

    /**
     * Built once from the variable type's form and cached; the variable type must be set before
     * the first call.
     */
    public BillColGroup getColConfig() {
        if (colConfig == null) {
            String formKey = getVariableTypeEnum().getMetadata();
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formKey);
            colConfig = BillImpExpUtils.getColConfig(formKey, entityType, true, null, false, false, null);
        }
        return colConfig;
    }

    protected List<DynamicObject> getUpdateObjs() {
        return updateObjs;
    }

    public List<DynamicObject> getNewObjs() {
        return newObjs;
    }

    protected String getNumber(Map<String, Object> rowData) {
        return getStr(rowData, "number");
    }

    protected String getName(Map<String, Object> rowData) {
        return getStr(rowData, "name");
    }

    /**
     * Only String values are returned; a null row, a missing key or a non-string value such as a
     * number gives null.
     */
    protected String getStr(Map<String, Object> rowData, String fieldKey) {
        String result = null;
        if (rowData != null) {
            Object val = rowData.get(fieldKey);
            if (val instanceof String) {
                result = (String) val;
            }
        }
        return result;
    }

    protected void addQuote(MemberQuoteDao quoteDao) {
        getMemberQuoteList().add(quoteDao);
    }

    public List<MemberQuoteDao> getMemberQuoteList() {
        return memberQuoteList;
    }

    public Long getModelId() {
        return getImportContext().getModelId();
    }

    public Long getBizModelId() {
        return getImportContext().getBizModelId();
    }

    public boolean isReplace() {
        return getImportContext().isReplace();
    }

    public IModelCacheHelper getModelCacheHelper() {
        return getImportContext().getModelCacheHelper();
    }

    public VarImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(VarImportContext importContext) {
        this.importContext = importContext;
    }

    /**
     * Returns true, after logging a duplicate-number error, when an existing object was found but
     * replace mode is off, or when no object exists and the number already appeared as new in this
     * import. E.g. with no match, the first row numbered A passes and a second row numbered A is
     * rejected. A match in replace mode passes without recording its number.
     */
    protected boolean checkRepObj(DynamicObject cObj, String number, String name) {
        if ((cObj != null && !isReplace()) || (cObj == null && !newNumbers.add(number))) {
            addRowErrorLog(number, name, ResManager.loadResFormat("目标业务模型存在相同编码%1",
                    "ARptVarImportHandler_2", "epm-eb-business", getVariableTypeEnum().getName()));
            return true;
        }
        return false;
    }
}
