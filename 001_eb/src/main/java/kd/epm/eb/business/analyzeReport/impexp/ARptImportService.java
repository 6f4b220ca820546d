/*
 * Imports analysis-report data from uploaded files. importVar parses a JSON stream into a map and
 * runs one import handler per variable kind inside one transaction, in the order Parameter,
 * Combination, Condition, Function. All four handlers share one context that carries the model
 * cache, business model id, replace flag, current time and user, and collects the counts.
 * importTemplate passes the stream to a template import handler.
 */
package kd.epm.eb.business.analyzeReport.impexp;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.analyzeReport.impexp.handler.ARptVarImportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.CombinationImportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.ConditionImportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.FunctionImportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.ParamImportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.TempImportHandler;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarDataCount;
import kd.epm.eb.common.analysereport.pojo.VarImportContext;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.io.IOUtils;

public class ARptImportService {

    private static final Log log = LogFactory.getLog(ARptImportService.class);
    /**
     * One shared instance behind a private constructor; no state is kept between calls.
     */
    private final static ARptImportService instance = new ARptImportService();
    public static ARptImportService getInstance(){
        return instance;
    }

    private ARptImportService(){}

    public VarDataCount importVar(Long modelId, Long bizModelId, boolean isReplace, InputStream inputStream) {
        // A stream that cannot be read or parsed fails here with a business exception, before any
        // transaction starts.
        Map<String, Object> jsonData = readJsonData(inputStream);
        //设置上下文
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        VarImportContext importContext = new VarImportContext();
        importContext.setBizModelId(bizModelId);
        importContext.setModelCacheHelper(modelCacheHelper);
        importContext.setReplace(isReplace);
        // Time and user are taken once, so all records written by this import share them.
        importContext.setCurrentTime(TimeServiceHelper.now());
        importContext.setCurrentUser(UserUtils.getUserId());
        // 导入参数
        try (TXHandle txHandle = TX.required()) {
            try {
                // Each list is read under the kind's number, the same key
                // ARptExportService.exportVar writes; a missing key passes null to doImport.
                getVarImportHandler(VariableTypeEnum.Parameter)
                        .doImport((List<Map<String, Object>>) jsonData.get(VariableTypeEnum.Parameter.getNumber()),
                        importContext);
                //导入组合
                getVarImportHandler(VariableTypeEnum.Combination)
                        .doImport((List<Map<String, Object>>) jsonData.get(VariableTypeEnum.Combination.getNumber()),
                                importContext);
                //导入条件
                getVarImportHandler(VariableTypeEnum.Condition)
                        .doImport((List<Map<String, Object>>) jsonData.get(VariableTypeEnum.Condition.getNumber()),
                                importContext);
                //导入函数
                getVarImportHandler(VariableTypeEnum.Function)
                        .doImport((List<Map<String, Object>>) jsonData.get(VariableTypeEnum.Function.getNumber()),
                                importContext);
            } catch (Exception e) {
                //出现异常回滚事务
                txHandle.markRollback();
                // Rethrown after marking so the caller still sees the failure; try-with-resources
                // then closes the handle.
                throw e;
            }
        }
        // The handlers fill these counts through the shared context.
        return importContext.getVarDataCount();
    }

    private ARptVarImportHandler getVarImportHandler(VariableTypeEnum variableTypeEnum) {
        ARptVarImportHandler handler;
        switch (variableTypeEnum){
            case Function:
                handler = new FunctionImportHandler();
                break;
            case Condition:
                handler = new ConditionImportHandler();
                break;
            case Combination:
                handler = new CombinationImportHandler();
                break;
            default:
                handler = new ParamImportHandler();
                break;
        }
        // Any kind not listed, Parameter included, gets ParamImportHandler; the kind is then set
        // on whichever handler was chosen.
        handler.setVariableTypeEnum(variableTypeEnum);
        return handler;
    }

    private Map<String, Object> readJsonData(InputStream inputStream) {
        try {
            byte[] bytes = IOUtils.toByteArray(inputStream);
            // The whole stream is read into memory and decoded as UTF-8; it is not closed here.
            String sourceJson = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
            Map<String, Object> data = SerializationUtils.fromJsonString(sourceJson, HashMap.class);
            return data;
        } catch (Exception e) {
            log.error(e);
            // Any read or parse error is logged and replaced by a business exception with a
            // localized file-format message, so the original cause appears only in the log.
            throw new KDBizException(ResManager.loadKDString("文件格式错误", "ARptImportService_1",
                    "epm-eb-business"));
        }
    }

    public boolean importTemplate(Long modelId, InputStream inputStream) {

        // Returns whatever TempImportHandler.doImport returns; no transaction or context is set up
        // here.
        return new TempImportHandler(modelId).doImport(inputStream);
    }
}
