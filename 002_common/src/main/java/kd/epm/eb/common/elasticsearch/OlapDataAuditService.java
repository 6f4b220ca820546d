/*
 * When auditing is switched on for a model, this builds a business audit event from the request,
 * save and operation contexts and publishes it. It makes sure the model's business and OLAP
 * Elasticsearch indexes exist, then stamps each OLAP command with the event id, the audit index
 * and the audit server's connection settings, which ties the data-level log back to the event. The
 * on/off flag is a per-model "opendatalog" parameter, cached under the model number plus a fixed
 * suffix. Failures while enhancing are logged and swallowed, so the command still runs without
 * audit properties.
 */
package kd.epm.eb.common.elasticsearch;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.LogParamEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.mq.publisher.AuditPublisher;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 存储olap操作的审计服务
 */
public class OlapDataAuditService {

    private static final Log LOG = LogFactory.getLog(OlapDataAuditService.class);

    /**
     * Hands the event to AuditPublisher. Only the single-command path uses this; the collection
     * path posts to EventBusUtil instead.
     */
    public void insertDoc(OlapDataBusinessEvent event) {
        AuditPublisher.publishMessage(event,false);
    }


    /**
     * The JVM creates the holder's instance when the class is first loaded, on the first
     * getInstance call, which gives lazy, thread-safe singleton setup.
     */
    private static class InnerClass{
        private static OlapDataAuditService instance = new OlapDataAuditService();
    }

    public static OlapDataAuditService getInstance(){
        return OlapDataAuditService.InnerClass.instance;
    }

    /**
     * A cache miss (null) triggers a parameter lookup, and the result is cached. A false flag is
     * cached too, so it is not re-queried until clearCache is called.
     */
    private boolean isOpenOlapDataAudit(String modelNumber) {
        // For model "M01" the key is "M01isOpenOlapDataAudit". clearCache builds the same key, so
        // the two must stay in step.
        String cacheKey = modelNumber + "isOpenOlapDataAudit";
        Boolean isOpenOlapDataAudit = CacheServiceHelper.get(cacheKey, Boolean.class);
        if (isOpenOlapDataAudit == null) {
            isOpenOlapDataAudit = getAndCacheOpenDataLog(modelNumber, cacheKey);
        }
        return isOpenOlapDataAudit;
    }

    private Boolean getAndCacheOpenDataLog(String modelNumber, String cacheKey) {
        Boolean isOpenOlapDataAudit = false;
        // If no epm_model row has this shownumber, the flag stays false. If the parameter is
        // unset, queryParam's supplier also yields false.
        DynamicObject modelDoj = QueryServiceHelper.queryOne("epm_model", "id",new QFilter("shownumber", "=",modelNumber).toArray());
        if (modelDoj != null) {
            isOpenOlapDataAudit = ParamServiceHelper
                    .queryParam(modelDoj.getLong("id"), LogParamEnum.DataLogParam.getNodeId(), "opendatalog", () -> false);
        }

        CacheServiceHelper.put(cacheKey, isOpenOlapDataAudit);
        return isOpenOlapDataAudit;
    }

    /**
     * Removes the cached flag so the next enhance call re-reads the parameter from the model.
     */
    public void clearCache(String modelNumber){
        String cacheKey = modelNumber + "isOpenOlapDataAudit";
        CacheServiceHelper.remove(cacheKey);
    }

    /**
     * 为单个命令附加审计信息
     */
    public void enhanceCommandWithAudit(String modelNumber,String cubeNumber,CommandInfo commandInfo){
        // A null command throws NullPointerException before the flag is checked, even when audit
        // is off.
        Objects.requireNonNull(commandInfo,"parameter commandInfo can not be null");
        if (isOpenOlapDataAudit(modelNumber)) {
            try {
                // Any exception here is logged at info level and not rethrown, so auditing never
                // stops the caller's command.
                enhanceCommandWithAuditReal(modelNumber,cubeNumber,commandInfo);
            } catch (Exception e) {
                LOG.info("enhanceOlapCommandWithAudit failed:" + e.getMessage(),e);
            }
        }
    }

    /**
     * 为多个命令附加审计信息
     */
    public void enhanceCommandWithAudit(String modelNumber, String cubeNumber, Collection<CommandInfo> commandInfos){
        // A null collection raises IllegalArgumentException. An empty one still gets an event id
        // and index creation, but no documents are posted and no command is stamped.
        Preconditions.checkArgument(commandInfos != null,"parameter commandInfo can not be null");
        if (isOpenOlapDataAudit(modelNumber)) {
            try {
                enhanceCommandWithAuditReal(modelNumber,cubeNumber,commandInfos);
            } catch (Exception e) {
                LOG.info("enhanceOlapCommandWithAudit failed:" + e.getMessage(), e);
            }
        }
    }

    private void enhanceCommandWithAuditReal(String modelNumber,String cubeNumber,CommandInfo commandInfo){
        // The save context may be null. buildBusinessEsDoc then leaves the operate type unset.
        SaveDataContext saveDataContext = OlapContext.getSaveDataContext();
        String businessEsIndex = OlapDataAuditESIndexStrategy.buildBusinessIndex(modelNumber);
        String olapEsIndex = OlapDataAuditESIndexStrategy.buildOlapIndex(modelNumber);
        RequestContext context = RequestContext.get();
        // One fresh id per call, shared by the published event and the command properties so the
        // two can be joined.
        String eventId = GlobalIdUtil.genStringId();
        OlapDataBusinessEvent olapDataBusinessEvent = buildBusinessEsDoc(businessEsIndex,cubeNumber, context.getTraceId(),eventId,
                context.getLoginIP(),saveDataContext,context.getUserId(), context.getUserName());
        // The indexes are ensured before the event is published and before the command is stamped.
        OlapDataLogEsUtils.checkAndCreateIndexs(businessEsIndex,olapEsIndex);
        OlapDataAuditService.getInstance().insertDoc(olapDataBusinessEvent);
        setExtendPropOnCommand(commandInfo,eventId,olapEsIndex);
    }

    private void enhanceCommandWithAuditReal(String modelNumber, String cubeNumber, Collection<CommandInfo> commandInfos){
        SaveDataContext saveDataContext = OlapContext.getSaveDataContext();
        String businessIndex = OlapDataAuditESIndexStrategy.buildBusinessIndex(modelNumber);
        String olapIndex = OlapDataAuditESIndexStrategy.buildOlapIndex(modelNumber);
        RequestContext context = RequestContext.get();
        String eventId = GlobalIdUtil.genStringId();
        // One document is posted per command, all with the same eventId. The lambda does not read
        // the command, so every document carries the same fields.
        commandInfos.stream().map(x-> buildBusinessEsDoc(businessIndex, cubeNumber, context.getTraceId(),eventId, context.getLoginIP(),
                saveDataContext,context.getUserId(), context.getUserName()))
                        .forEach(doc-> EventBusUtil.post(doc));
        OlapDataLogEsUtils.checkAndCreateIndexs(businessIndex,olapIndex);
        for (CommandInfo commandInfo : commandInfos){
            // Every command in the batch gets the same eventId and audit index.
            setExtendPropOnCommand(commandInfo,eventId,olapIndex);
        }

    }

    private void setExtendPropOnCommand(CommandInfo commandInfo, String eventId, String dataIndexName){
        Map<String, String> extendProps = new HashMap<>(2);
        extendProps.put("eventId",eventId);
        extendProps.put("auditIndex", dataIndexName);
        // 审计日志部署服务的 ip，port，username，password
        Map<String,String> configMap = ElasticSearchService.getInstance().getServerConfig("audit");
        String httpport = configMap.get("httpport");
        // httpport wins when present. For example, httpport null and port "9300" gives "9300".
        String port = httpport == null?configMap.get("port"):httpport;
        extendProps.put("audit.ip", configMap.get("ip"));
        extendProps.put("audit.port", port);
        extendProps.put("audit.username", configMap.get("username"));
        // The stored password is decoded with Encrypters.decode before being handed to the
        // command. A missing password stays null.
        extendProps.put("audit.password", configMap.get("password") == null?null:Encrypters.decode(configMap.get("password")));
        // 读取审计批大小
        extendProps.put("audit.batchSize", configMap.get("batchSize"));
        // The password is left out of this log line.
        LOG.info("auditIndex: {}, ip: {},  port: {},  username: {},  batchSize: {}", dataIndexName,configMap.get("ip"),port,configMap.get("username"),configMap.get("batchSize"));
        Map<String, String> extProperties = commandInfo.getExtProperties();
        // An empty or null existing map is simply replaced. Otherwise existing entries are copied
        // over the audit ones, so an existing "eventId" key keeps its old value.
        if( MapUtils.isEmpty( extProperties) ){
            commandInfo.setExtProperties(extendProps);
        } else {
            extendProps.putAll(extProperties);
            commandInfo.setExtProperties(extendProps);
        }
    }

    private OlapDataBusinessEvent buildBusinessEsDoc(String esIndex, String cubeNumber, String traceId,String eventId,
                                                     String hostIp, SaveDataContext saveDataContext, String userId, String userName){
        // An empty or null eventId raises IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotEmpty(eventId));
        OlapDataBusinessEvent olapDataBusinessEvent = new OlapDataBusinessEvent();
        olapDataBusinessEvent.setEsIndex(esIndex);
        olapDataBusinessEvent.setCubeNumber(cubeNumber);
        olapDataBusinessEvent.setTraceId(traceId);
        olapDataBusinessEvent.setEventId(eventId);
        olapDataBusinessEvent.setIp("[0:0:0:0:0:0:0:1]".equals(hostIp) ? "127.0.0.1" : hostIp);
        // The operate type is set only when both the save context and its event enum are present.
        if(Objects.nonNull(saveDataContext)&& Objects.nonNull(saveDataContext.getEventEnum())){
            olapDataBusinessEvent.setOperateType(saveDataContext.getEventEnum().getIndex());
        }
        olapDataBusinessEvent.setOperateTime(new Date());
        olapDataBusinessEvent.setUserId(userId);
        olapDataBusinessEvent.setUserName(userName);
        OperationContext context = OperationContext.get();
        // App, form, method and key come from the operation context and are left unset when there
        // is none.
        if(Objects.nonNull(context)){
            olapDataBusinessEvent.setAppId(context.getAppId());
            olapDataBusinessEvent.setFormId(context.getFormId());
            olapDataBusinessEvent.setOpMethod(context.getOpMethod());
            olapDataBusinessEvent.setOpKey(context.getOpKey());
        }
        return olapDataBusinessEvent;
    }


}
