/*
 * Exports analysis-report data for download. exportVar reads the four variable kinds of one model
 * and business model into one map, keyed by each kind's number plus "model" and "bizModel", and
 * sends it as a JSON file. exportTemp reads the selected report templates and their variable
 * selections and sends them, together with the template files, as a zip. Both go through readData,
 * which loads objects by column configuration, copies their fields into nested maps, and lets a
 * per-kind handler add to the rows and post-process them.
 */
package kd.epm.eb.business.analyzeReport.impexp;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.business.analyzeReport.impexp.handler.ARptExportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.ARptVarExportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.CombinationExportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.ConditionExportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.FunctionExportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.TempExportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.TempVarRefExportHandler;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarExportContext;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.impexp.ZipFileData;
import kd.epm.eb.common.impexp.ZipFileType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;

public class ARptExportService {

    /**
     * One shared instance behind a private constructor; the class keeps no per-call fields.
     */
    private final static ARptExportService instance = new ARptExportService();
    public static ARptExportService getInstance(){
        return instance;
    }

    private ARptExportService(){}

    public void exportVar(IFormView formView,Long modelId, Long bizModelId) {
        //初始化缓存
        VarExportContext varExportContext = new VarExportContext();
        varExportContext.setBizModelId(bizModelId);
        varExportContext.setModelId(modelId);
        // getExportHandler fetches this context through CommonUtils.getVarExportContext, so it
        // must be put before any readVarData call.
        CommonUtils.putVarExportContext(varExportContext);
        //创建数据源
        Map<String, Object> allData = new HashMap<>(16);
        // The keys written below are the ones ARptImportService.importVar reads back, so renaming
        // a VariableTypeEnum number breaks the round trip.
        try {
            //读取变量数据
            //读取参数数据
            readVarData(allData,VariableTypeEnum.Parameter,modelId,bizModelId);
            readVarData(allData,VariableTypeEnum.Combination,modelId,bizModelId);
            readVarData(allData,VariableTypeEnum.Condition,modelId,bizModelId);
            readVarData(allData,VariableTypeEnum.Function,modelId,bizModelId);
            //读取模型数据
            allData.put("model",CommonServiceHelper.getValueFromDB(
                    "epm_model","shownumber","id",modelId
            ));
            allData.put("bizModel", CommonServiceHelper.getValueFromDB(
                    "eb_businessmodel","number","id",bizModelId
            ));
        }finally {
            // Removed in finally so the context does not outlive this export even when a read
            // throws; the name lookup and download below run without it.
            CommonUtils.removeVarExportContext();
        }
        //读取业务模型的名字
        String bizModelName = (String) CommonServiceHelper.getValueFromDB(
                "eb_businessmodel","name","id",bizModelId
        );
        //导出数据
        String url = ImportAndExportUtil.downloadJsonFile(SerializationUtils.toJsonString(allData),
                ResManager.loadResFormat("%1业务模型分析报告变量", "ARptExportService_1", "epm-eb-business", bizModelName));
        // 重新构造超链接用于下载文件，打开超链接执行下载文件
        ((IClientViewProxy) formView.getService(IClientViewProxy.class)).addAction("download", url);
    }

    public void exportTemp(IFormView formView, Long modelId, List<Long> selTempIds) {
        //创建行数据，最后会对该结构进行一次处理
        //导出数据
        TempExportHandler tempExportHandler = new TempExportHandler(modelId);
        //导出模板
        QFilter qFilter = new QFilter("id", "in", selTempIds);
        // Templates are read first: the selection handler is built on these rows, and the template
        // handler gathers the file entries that the zip adds below.
        List<Map<String, Object>> allRowData = readData("eb_analysereporttemplate", qFilter, tempExportHandler);
        //选择变量选择数据
        qFilter = new QFilter("rpttemp", "in", selTempIds);
        TempVarRefExportHandler refExportHandler = new TempVarRefExportHandler(allRowData);
        // The returned rows are discarded; this call's effect comes only through the handler built
        // on allRowData.
        readData("eb_analysevarsel", qFilter, refExportHandler);
        //获取模型的number
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Object> allData = new HashMap<>(16);
        allData.put("model", modelCacheHelper.getModelobj().getNumber());
        allData.put("tempData", allRowData);
        List<ZipFileData> dataList = new LinkedList<>();
        // The zip holds one JSON entry, "allTempRefData", with the model number and template rows,
        // followed by the file entries gathered by the template handler.
        dataList.add(new ZipFileData("allTempRefData", ZipFileType.JSON, SerializationUtils.toJsonString(allData)));
        dataList.addAll(tempExportHandler.getAllTempFileUrlInfo());
        ImportAndExportUtil.zipDownloadFields(formView, dataList,
                ResManager.loadResFormat("%1体系分析报告模板", "ARptExportService_2", "epm-eb-business", modelCacheHelper.getModelobj().getName()));
    
    }

    private void addLog() {

    }

    private void replaceRefData(List<Map<String, Object>> rowsData) {
    }

    private Map<Long, String> readIdNumberMap(String entryFormKey, Set<Long> ids) {

        return null;
    }

    private void readVarData(Map<String, Object> allData, VariableTypeEnum variableType, Long modelId, Long bizModelId) {
        String formKey = variableType.getMetadata();
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Rows must match both the given model and the given business model.
        qFilter.and("bizmodel", "=", bizModelId);
        //获取处理器
        ARptExportHandler exportHandler = getExportHandler(variableType);
        List<Map<String, Object>> allRowData = readData(formKey, qFilter, exportHandler);
        // Stored under the kind's number, so each kind becomes one list in the exported JSON.
        allData.put(variableType.getNumber(), allRowData);
    }

    private List<Map<String, Object>> readData(String formKey, QFilter qFilter, ARptExportHandler exportHandler) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formKey);
        // The handler's ignore fields are left out of the column configuration and so out of every
        // exported row.
        BillColGroup colConfig = BillImpExpUtils.getColConfig(formKey, entityType, true, null, false,
                false, exportHandler.getIgnoreFields());
        return readData(colConfig, qFilter, exportHandler);
    }

    private ARptExportHandler getExportHandler(VariableTypeEnum variableType) {
        VarExportContext varExportContext = CommonUtils.getVarExportContext();
        ARptExportHandler handler;
        // Function, Combination and Condition have their own handlers; any other kind, Parameter
        // included, falls to ARptVarExportHandler, and each handler gets the current export
        // context.
        switch (variableType) {
            case Function:
                handler = new FunctionExportHandler(varExportContext);
                break;
            case Combination:
                handler = new CombinationExportHandler(varExportContext);
                break;
            case Condition:
                handler = new ConditionExportHandler(varExportContext);
                break;
            //参数和运算条件的处理方式相同
            default:
                handler = new ARptVarExportHandler(varExportContext);
                break;
        }
        return handler;
    }

    private List<Map<String, Object>> readData(BillColGroup colGroup, QFilter filter, ARptExportHandler exportHandler) {
        //查询数据
        DynamicObject[] objects = ImportAndExportUtil.loadObjs(colGroup, filter);
        List<Map<String, Object>> rowsData = new LinkedList<>();
        //普通的数据处理
        for (DynamicObject obj : objects) {
            //读取所有行数据
            Map<String, Object> rowData = selObjData(colGroup, obj);
            //处理其他信息，如动态，其他引用信息
            exportHandler.selOtherInfo(obj, rowData);
            // Each row gets its fields and the handler's extras before it is appended; handleData
            // runs once, after all rows are read, so it sees the whole list.
            rowsData.add(rowData);
        }
        //处理数据，如模板需要处理
        exportHandler.handleData(rowsData);
        return rowsData;
    }

    /**
     * Builds one map per object: base columns under their real key, and each child entry as a list
     * of maps built by calling this method again on that entry's column group, so nesting follows
     * the entry structure.
     */
    private Map<String, Object> selObjData(BillColGroup colGroup, DynamicObject obj) {
        Map<String, Object> row = new HashMap<>(16);
        //基础类型需要处理
        colGroup.getBaseCols().values().forEach(col -> {
            Object val = col.getVal(obj);
            // Null values are left out, so a missing key means a null field.
            if (val != null) {
                if (val instanceof Pair) {
                    // For Pair values only the first element, p1, is exported.
                    val = ((Pair) val).p1;
                }
                row.put(col.getRealKey(), val);
            }
        });
        //child需要处理
        colGroup.getChildEntrys().values().forEach(group -> {
            DynamicObjectCollection objectCollection = obj.getDynamicObjectCollection(group.getGroupKey());
            // Empty or absent entries add no key.
            if (CollectionUtils.isNotEmpty(objectCollection)) {
                List<Map<String, Object>> entryRowsData = new LinkedList<>();
                for (DynamicObject object : objectCollection) {
                    entryRowsData.add(selObjData(group, object));
                }
                row.put(group.getGroupKey(), entryRowsData);
            }
        });
        return row;
    }

}
