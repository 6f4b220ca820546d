/*
 * Saves a SaveRequest through OlapManager. It returns an empty list at once for null or empty
 * data. Otherwise it makes sure a save-data context exists for the thread, passes the request
 * through the write-permission filter, and saves with the configured write option. Instances come
 * only from newInstance, one per use.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * 保存多维数据的模板：设置审计上下文、去掉不能写入的单元格、保存
 */
public class SaveBizTemplate {

    private static final Log log = LogFactory.getLog(SaveBizTemplate.class);

    /**
     * A fresh default option is used unless setWriteOption replaces it before doService.
     */
    private OlapWriteOption writeOption = new OlapWriteOption();

    public static SaveBizTemplate newInstance() {
        return new SaveBizTemplate();
    }

    private SaveBizTemplate() {
    }

    public void setWriteOption(OlapWriteOption writeOption) {
        this.writeOption = writeOption;
    }

    /** @return 实际保存的单元格 */
    public final List<BGCell> doService(SaveRequest request) {
        if (request.getDatas() == null || request.getDatas().isEmpty()) {
            return Collections.emptyList();
        }
        // A context the caller already set is kept, so an outer operation's audit event is not
        // replaced by Save.
        if (OlapContext.getSaveDataContext() == null) {
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Save));
        }
        // Any value this call returns is ignored; the save below is handed the same request
        // object.
        AlgoCalcUtils.filterPermWrite(request, ModelCacheContext.getOrCreate(request.getModelId()));
        List<BGCell> saved = OlapManager.getInstance().saveList(request, writeOption);
        log.info("SaveBizTemplate datasetId:{} request:{} saved:{}", request.getDatasetId(),
                request.getDatas().size(), saved.size());
        return saved;
    }
}
