/*
 * Runs a data integration synchronously in reply to a callback and resumes the run whose
 * integration log is still in progress. getInstance maps the callback's trigger_id to a scheme,
 * finds that scheme's in-progress log and fetches the execute condition under the log's action id,
 * narrowed to that one scheme. The existing log id is registered up front and insertMainLog does
 * nothing, so no new main log is written. After the inherited run, the cached query list for the
 * action is removed once every instance of the action is done.
 */
package kd.epm.eb.business.dataintegration;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.service.DataIntegrationDataService;
import kd.epm.eb.business.easupgrade.utils.IntegrationLogHelper;
import kd.epm.eb.common.orm.EbIntegrationLog;
import kd.epm.eb.common.utils.base.DistributeSessionlessCacheUtils;

import org.apache.commons.collections4.MapUtils;

public class CallBackDataIntegrationStart extends DataIntegrationStart{

    private Map<String,Object> callbackMap;

    private Long currentSchemeId;

    private CallBackDataIntegrationStart(ExecuteCondition executeCondition) {
        super(executeCondition);
    }

    public static CallBackDataIntegrationStart getInstance(Map<String,Object> callbackMap) {
        Long triggerId = MapUtils.getLong(callbackMap, "trigger_id");
        Long schemeId = DataIntegrationDataService.getInstance().getDataIntegrationId(triggerId);
        EbIntegrationLog ebIntegrationLog = IntegrationLogHelper.getFirstLogPj(schemeId, IntegrationExecStatus.ING, "factionid", "fid");
        if(ebIntegrationLog == null){
            // With no in-progress log there is no action id to resume, so the callback fails here.
            throw new KDBizException(String.format("get log fail-scheme:%s,trigger:%s",schemeId,triggerId));
        }
        ExecuteCondition executeCondition = getExecConditionFromCache(ebIntegrationLog.getActionIdLong());
        Set<Long> schemeIds = Sets.newHashSet(schemeId);
        executeCondition.setTargetSchemeIds(schemeIds);
        executeCondition.setActionId(ebIntegrationLog.getActionIdLong());
        CallBackDataIntegrationStart start = new CallBackDataIntegrationStart(executeCondition);
        start.setCallbackMap(callbackMap);
        start.setAsync(false);
        start.currentSchemeId = schemeId;
        // Records the existing log id for this scheme in the inherited log map.
        start.getLogIdMap().put(schemeId, ebIntegrationLog.getIdLong());
        return start;
    }
    @Override
    protected IntegrationContext buildContext(){
        IntegrationContext context = super.buildContext();
        // The isc integrations are moved into the fi list and the isc list is emptied; addAll must
        // come before the clear.
        context.getFiSysIntegrations().clear();
        context.getFiSysIntegrations().addAll(context.getIscSysIntegrations());
        context.getIscSysIntegrations().clear();
        // A missing or non-numeric total_count gives 0.
        context.setTotalDataCount(MapUtils.getIntValue(getCallbackMap(),"total_count"));
        return context;
    }

    @Override
    public void run() {
        super.run();
        checkAndDelContext();
    }

    @Override
    protected void insertMainLog(IntegrationContext context) {
        return;
    }

    private void checkAndDelContext(){
        Long actionId = getActionId();
        // The cached list is dropped only when allInsDone reports the whole action finished, not
        // after each scheme's callback.
        if(null != currentSchemeId && IntegrationLogHelper.allInsDone(actionId)){
            DistributeSessionlessCacheUtils.remove("DATA_INTEGRATION_QUERY_LIST" + actionId);
        }

    }

    public void setCallbackMap(Map<String, Object> callbackMap) {
        this.callbackMap = callbackMap;
    }

    public Map<String, Object> getCallbackMap() {
        // Lazily created so the MapUtils lookups in buildContext always get a non-null map.
        if(callbackMap == null) {
            callbackMap = new HashMap<>();
        }
        return callbackMap;
    }

    /**
     * 回调不加锁
     */
    @Override
    protected DLock getSchemeLock(Long integrationSchemeId){
        return null;
    }
}
