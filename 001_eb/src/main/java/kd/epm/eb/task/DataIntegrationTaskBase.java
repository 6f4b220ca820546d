/*
 * Shared flow for scheduled data integration jobs, varied only by isOutput. execute reads scheme
 * codes from the job parameters, splits them into groups and resolves them to ids of enabled
 * schemes of the matching direction. It then fetches the execution conditions for each group and
 * starts one DataIntegrationStart run per returned condition. Problems with a group are collected
 * instead of thrown at once, so later groups still run, and all messages are raised together at
 * the end. The scheme entity and the type filter both follow isOutput, so an implementor supplies
 * only that method.
 */
package kd.epm.eb.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.DataIntegrationStart;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQCondition;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.utils.GlobalIdUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public interface DataIntegrationTaskBase {

    Log log = LogFactory.getLog(DataIntegrationTaskBase.class);

    /**
     * 获取所有方案编码-二阶数组
     */
    default List<List<String>> getAllSchemeNumbers(Map<String, Object> paramMap) {
        // Parses the number parameter: commas separate groups and pipes separate codes inside a
        // group, so "A|B,C" gives [[A,B],[C]]. Only the whole string is trimmed, so spaces around
        // single codes stay. A missing or non-String value yields an empty list, and execute then
        // runs nothing and throws nothing.
        List<List<String>> allNumbers = new ArrayList<>(16);
        Object numberInfo = paramMap.get("number");
        if(numberInfo instanceof String) {
            String[] numberParts = ((String)numberInfo).trim().split(",");
            for(String numberPart : numberParts) {
                allNumbers.add(Arrays.stream(numberPart.split("\\|")).collect(Collectors.toList()));
            }
        }
        return allNumbers;
    }

    /**
     * 获取方案id-MAP<方案编码,id>
     */
    default Map<String, Long> getAllSchemeIds(List<List<String>> schemeNumbers, Map<String, Object> paramMap) {
        // 获取所有的方案
        Set<String> numbers = new HashSet<>(16);
        // Codes from all groups are merged into one set so a single query covers them; a code used
        // in two groups is looked up once.
        schemeNumbers.forEach(numbers::addAll);
        QFilter qFilter = new QFilter("number", "in", numbers);
        // Only enabled schemes of the task's direction match, so an input task never resolves the
        // code of an output scheme.
        qFilter.and("type", "=", isOutput() ? DataIntegrationType.OUTPUT.getVal() : DataIntegrationType.INPUT.getVal());
        qFilter.and("status", "=", true);
        // The optional modelNumber limits the lookup to one model, matched on its shown number; an
        // unknown value stops the whole job with an exception before any run starts.
        String modelNumber = MapUtils.getString(paramMap, "modelNumber");
        if(StringUtils.isNotBlank(modelNumber)) {
            DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id",
                    new QFilter("shownumber", "=", modelNumber).toArray());
            if(model == null) {
                throw new KDBizException(ResManager.loadResFormat("编码为%1的体系不存在", "DataIntegrationTaskBase_1", "epm-eb-business", modelNumber));
            }
            qFilter.and("modelid", "=", model.getLong("id"));
        }
        Map<String, Long> result = new HashMap<>(numbers.size());
        DynamicObjectCollection diDy = QueryServiceHelper.query(getSchemeFormKey(), "id,number"
                , qFilter.toArray());
        // Codes absent from the result were not found under these filters; if several rows share a
        // code, the row read last keeps its id.
        diDy.forEach(row ->
                result.put(row.getString("number"), row.getLong("id"))
        );
        return result;
    }

    default void execute(Map<String, Object> paramMap) {

        log.info("数据集成采集定时任务参数：" + JSON.toJSONString(paramMap));
        // 获取所有的方案编码-二阶数组
        List<List<String>>  allSchemeNumbers =  getAllSchemeNumbers(paramMap);
        // 获取方案id-map<方案编码，id>
        Map<String, Long>  allSchemeIds = getAllSchemeIds(allSchemeNumbers, paramMap);
        // One id set per group, in the same order as allSchemeNumbers so the index loop below can
        // pair them.
        List<Set<Long>> schemeIdsGroup = new ArrayList<>(16);
        allSchemeNumbers.forEach(numbers -> {
            Set<Long> ids = new HashSet<>(numbers.size());
            numbers.forEach(numb -> {
                // Codes missing from the map are skipped here, and the size check that follows
                // then empties the group: [A,B] with only A found ends as an empty set.
                Long id = allSchemeIds.get(numb);
                if(id != null) ids.add(id);
            });
            // 若二阶数组中，有任何方案不存在，则该栏不计
            if(ids.size() != numbers.size()) ids.clear();
            schemeIdsGroup.add(ids);
        });
        // 获取所有方案的执行条件
        List<List<Long>> conditionIdsBySchemesGroup = EASDataIntegrationUtil.getConditionIdsBySchemesGroup(schemeIdsGroup);
        // 错误信息
        List<String> errorInfo = new LinkedList<>();
        // schemeIdsGroup与allSchemeNumbers与conditionIdsBySchemesGroup的size是相同的，且顺序一致
        for(int index = 0; index < allSchemeNumbers.size(); index++) {
            List<Long> conditionIds = conditionIdsBySchemesGroup.get(index);
            // 第一步：判定是否有符合全部方案的执行条件
            Set<Long> schemeIds = schemeIdsGroup.get(index);
            List<String> schemeNumbers = allSchemeNumbers.get(index);
            // 无执行方案
            if(conditionIds.isEmpty()) {
                // 方案无结果
                if(schemeIds.isEmpty()) {
                    // An empty id set here means at least one code of the group did not resolve,
                    // as emptied above.
                    errorInfo.add(ResManager.loadResFormat("分组中有不存在的或未启用的方案：%1", "DataIntegrationTaskBase_2",
                            "epm-eb-business", schemeNumbers));
                }
                // 方案有结果
                else {
                    // Every code of the group resolved, but no execution condition was returned
                    // for its schemes.
                    errorInfo.add(ResManager.loadResFormat("未匹配上启用的执行方案：%1", "DataIntegrationTaskBase_3",
                            "epm-eb-business", schemeNumbers));
                }
            }
            // 有执行方案
            else {
                // 第二步：判定是否有定时任务
                List<DataIntegrationQCondition> dataIntegrationQueryMap = DataIntegrationService.getDataIntegrationQueryMap(conditionIds, true);
                // Reported for this group only; the other groups still run.
                if(dataIntegrationQueryMap.isEmpty()) {
                    errorInfo.add(ResManager.loadResFormat("未匹配上设置为定时任务状态的执行方案：%1", "DataIntegrationTaskBase_4",
                            "epm-eb-business", schemeNumbers));
                }
                // 第三步: 开始执行
                else {
                    // Each returned condition starts its own run, one after another, and every run
                    // targets the same set of scheme ids.
                    dataIntegrationQueryMap.forEach(conditionInfo -> {
                        List<DataIntegrationQuery> queryList = conditionInfo.getQueryList();
                        ExecuteCondition executeCondition = new ExecuteCondition();
                        executeCondition.setDelOldData(conditionInfo.isDelOldData());
                        executeCondition.setFilters(queryList);
                        executeCondition.setTargetSchemeIds(schemeIds);
                        // Entity permission filtering is turned off for these runs.
                        executeCondition.setFilterEntityPerm(false);
                        executeCondition.setModelId(conditionInfo.getModelId());
                        executeCondition.setBizModelId(conditionInfo.getBizModelId());
                        // A new global id is generated for each run, so each run carries its own
                        // action id.
                        executeCondition.setActionId(GlobalIdUtil.genGlobalLongId());
                        executeCondition.setOut(isOutput());
                        DataIntegrationStart dataIntegrationStart = DataIntegrationStart.getInstance(executeCondition);
                        // An exception thrown by run is not caught here, so it ends execute and
                        // skips the groups after it, unlike the collected messages.
                        dataIntegrationStart.run();
                    });
                }
            }
        }
        //抛出异常信息;
        if(errorInfo.size() > 0) {
            // All collected messages are thrown as one exception in list form, after the runs of
            // the other groups have already taken place.
            throw new KDBizException(errorInfo.toString());
        }
    }

    default String getSchemeFormKey() {
        // Selects the scheme entity that getAllSchemeIds queries.
        return isOutput() ? "eb_integration_out" : "eb_integration";
    }

	/**
	 * Direction switch for implementors; it drives the scheme type filter, the scheme entity and
	 * the out flag of each run.
	 */
	boolean isOutput();

}
