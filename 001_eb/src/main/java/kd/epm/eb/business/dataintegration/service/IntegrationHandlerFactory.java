/*
 * Picks and prepares the handler for one scheme. The choice uses the scheme's concrete class, and
 * for output also the execution condition in the context. The returned handler has only its scheme
 * set. The caller still has to supply the model cache helper and main log id before init is
 * called.
 */
package kd.epm.eb.business.dataintegration.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.BcmDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.GLDataIntegration;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.service.handler.BcmDataInIntegrationHandler;
import kd.epm.eb.business.dataintegration.service.handler.CustomDataInIntegrationHandler;
import kd.epm.eb.business.dataintegration.service.handler.DataIntegrationHandler;
import kd.epm.eb.business.dataintegration.service.handler.DataOutIntegrationHandler;
import kd.epm.eb.business.dataintegration.service.handler.GlDataInIntegrationHandler;
import kd.epm.eb.common.dataintegration.DataIntegrationType;

/**
 * 按方案类型选执行器：输出方案 -> DataOutIntegrationHandler；输入方案按来源：总账、合并、自定义（集成平台/EAS）。
 */
public class IntegrationHandlerFactory {

    private IntegrationHandlerFactory() {
    }

    public static DataIntegrationHandler getHandler(IntegrationContext context, AbstractDataIntegration integration) {
        DataIntegrationHandler handler;
        // Output is chosen either by the scheme's own type or by an out flag on the execution
        // condition. The context and its condition may be null, in which case only the scheme type
        // counts. The scheme itself must not be null, since it is read first.
        boolean out = integration.getIntegrationType() == DataIntegrationType.OUTPUT
                || (context != null && context.getExecuteCondition() != null && context.getExecuteCondition().isOut());
        // The branches are tested in order and the first match wins. An out flag only selects the
        // output handler for a DataIntegration. A GLDataIntegration or BcmDataIntegration flagged
        // as out still reaches its input handler below.
        if (out && integration instanceof DataIntegration) {
            handler = new DataOutIntegrationHandler();
        } else if (integration instanceof GLDataIntegration) {
            handler = new GlDataInIntegrationHandler();
        } else if (integration instanceof BcmDataIntegration) {
            handler = new BcmDataInIntegrationHandler();
        } else if (integration instanceof DataIntegration) {
            handler = new CustomDataInIntegrationHandler();
        } else {
            // Any other subclass of AbstractDataIntegration is rejected, and the scheme is named
            // in the message.
            throw new KDBizException(ResManager.loadResFormat("不支持的集成方案类型：%1", "IntegrationHandlerFactory_1",
                    "epm-eb-business", integration.getScheme()));
        }
        handler.setDataIntegration(integration);
        return handler;
    }
}
