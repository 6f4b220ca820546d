/*
 * Starts a custom input scheme on the integration platform. syncData first requires a configured
 * trigger, then converts the budget dimension filter members into source field values. When the
 * source setting is an EAS setting, it lets the EAS utility rework that filter. It then packs
 * trigger, scheme and filter into one JSON parameter and calls the platform's startTrigger
 * service. buildSourceFilter and getSourceSetting are helpers used by syncData, and the service
 * keeps no state besides its logger.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * 自定义（集成平台 ISC）输入方案的启动：把预算维度的过滤成员换算为来源字段的取值，交给集成平台的启动方案执行。
 * 集成平台把数据写入方案的数据表后，回调 DataIntegrationDataService.handleInputData 完成转换入库。
 */
public class DataIntegrationInService {

    private static final Log log = LogFactory.getLog(DataIntegrationInService.class);

    /**
     * 集成平台启动方案的服务（cloud, app, service, method）
     */
    public static final String ISC_CLOUD = "isc";
    public static final String ISC_APP = "iscb";
    public static final String ISC_SERVICE = "IscDataIntegrationService";
    public static final String ISC_METHOD = "startTrigger";

    private static class InnerClass {
        private static final DataIntegrationInService instance = new DataIntegrationInService();
    }

    public static DataIntegrationInService getInstance() {
        return InnerClass.instance;
    }

    private DataIntegrationInService() {
    }

    public void syncData(DataIntegration dataIntegration, Map<String, List<Member>> memberFilters) {
        Long triggerId = dataIntegration.getTriggerid();
        // A null or zero trigger id means no platform scheme is attached, so the call stops with a
        // business exception before any lookups.
        if (triggerId == null || triggerId == 0L) {
            throw new KDBizException(ResManager.loadResFormat("集成方案%1没有配置集成平台的启动方案。", "DataIntegrationInService_1",
                    "epm-eb-business", dataIntegration.getNumber()));
        }
        Map<String, List<String>> filterParamMap = buildSourceFilter(dataIntegration, memberFilters);
        SysSettingInfo setting = getSourceSetting(dataIntegration);
        // The filter goes through convertFilterParamMap only when the source setting is an EAS
        // setting with a non-null, non-zero obj; otherwise it is sent as built.
        if (setting instanceof EasSysSetting && ((EasSysSetting) setting).getObj() != null && ((EasSysSetting) setting).getObj() != 0L) {
            EASDataIntegrationUtil.convertFilterParamMap(filterParamMap, ((EasSysSetting) setting).getObj());
        }
        // LinkedHashMap keeps insertion order, so the serialized JSON lists trigger_id, scheme_id,
        // scheme_number, table_name and filter in that order.
        Map<String, Object> param = new LinkedHashMap<>(8);
        param.put("trigger_id", triggerId);
        param.put("scheme_id", dataIntegration.getId());
        param.put("scheme_number", dataIntegration.getNumber());
        param.put("table_name", dataIntegration.getTableName());
        param.put("filter", filterParamMap);
        log.info("start isc trigger {} for scheme {}", triggerId, dataIntegration.getNumber());
        // The whole parameter map goes as a single JSON string argument; the returned object is
        // only logged.
        Object result = DispatchServiceHelper.invokeBizService(ISC_CLOUD, ISC_APP, ISC_SERVICE, ISC_METHOD, new Object[]{JSON.toJSONString(param)});
        log.info("isc trigger {} started: {}", triggerId, result);
    }

    private SysSettingInfo getSourceSetting(DataIntegration dataIntegration) {
        // Returns null when the scheme has no loaded object, its entity type lacks a sourcesysinfo
        // property, or the stored JSON is null or empty.
        if (dataIntegration.getObject() == null || !dataIntegration.getObject().getDataEntityType().getProperties().containsKey("sourcesysinfo")) {
            return null;
        }
        String json = dataIntegration.getObject().getString("sourcesysinfo");
        if (json == null || json.isEmpty()) {
            return null;
        }
        return EASDataIntegrationUtil.desSysSetting(json, IntegrationSchemeType.CUSTOM);
    }

    /**
     * 维度过滤成员 -> 来源字段的取值：有成员映射时取映射到这些成员的来源值，否则直接用成员编码
     */
    private Map<String, List<String>> buildSourceFilter(DataIntegration dataIntegration, Map<String, List<Member>> memberFilters) {
        Map<String, List<String>> result = new HashMap<>(16);
        // Without filter members no source filter is built, and syncData sends an empty filter
        // map.
        if (memberFilters == null || memberFilters.isEmpty()) {
            return result;
        }
        Map<Long, MemberMapPPO> memberMaps = EASDataIntegrationUtil.loadRefMemberMap(dataIntegration);
        // Only first-group dimension maps are used; a map is skipped when its target dimension has
        // no filter members or its source is blank.
        for (DataIntegrationDimMap dimMap : dataIntegration.getFirstDimMap()) {
            List<Member> members = memberFilters.get(dimMap.getDimtarget());
            String source = dimMap.getDimsource();
            if (members == null || source == null || source.trim().isEmpty()) {
                continue;
            }
            // A multi-field source such as "org, dept" uses only its first field, "org", as the
            // filter key; a later map with the same first field replaces the earlier list.
            String field = source.split(",")[0].trim();
            List<String> values = new ArrayList<>(members.size());
            MemberMapPPO mapPPO = dimMap.getDimmembmapid() == null ? null : memberMaps.get(dimMap.getDimmembmapid());
            for (Member member : members) {
                boolean mapped = false;
                if (mapPPO != null) {
                    // Every mapping entry whose pair's p1 equals the member number adds its source
                    // key, so one member can contribute several values; members with no match fall
                    // back to their own number.
                    for (Map.Entry<String, Pair<String, String>> entry : mapPPO.getMemberMap().entrySet()) {
                        if (member.getNumber().equals(entry.getValue().p1)) {
                            String sourceVal = entry.getKey();
                            int idx = sourceVal.indexOf("。.&.。");
                            // The key is cut before the first "。.&.。" marker when the marker is
                            // not at position 0; e.g. "A01。.&.。x" gives "A01", while "A02" is kept
                            // whole.
                            values.add(idx > 0 ? sourceVal.substring(0, idx) : sourceVal);
                            mapped = true;
                        }
                    }
                }
                if (!mapped) {
                    values.add(member.getNumber());
                }
            }
            result.put(field, values);
        }
        return result;
    }
}
