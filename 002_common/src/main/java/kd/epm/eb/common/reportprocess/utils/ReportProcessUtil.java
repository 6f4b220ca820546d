/*
 * Static helpers that link task process rows (eb_taskprocess), report process rows
 * (eb_reportprocess) and approve bills (eb_approvebill) within a model. Most methods first collect
 * ids from one query and then match rows from a second query. The match uses a composite string
 * key built from the same dimension values on both sides: model, template, organization, period,
 * data type, version and, where used, task. Lookups that cannot resolve an id return 0 or an empty
 * map instead of null, and several log their inputs and result at info level.
 */
package kd.epm.eb.common.reportprocess.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.PreTaskMonitorLogic;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ReportProcessUtil {

	private static Log log = LogFactory.getLog(ReportProcessUtil.class);

	/**
	 * Writes directly through SQL on the epm route and sets fapprovebill to 0 on every listed row.
	 * A null or empty collection returns before any SQL is built.
	 */
	public static void deleteApproveBill(Collection<Long> reportProcessIds) {
		if (reportProcessIds == null || reportProcessIds.size() == 0) {
			return;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("update t_eb_reportprocess set fapprovebill = 0 where ");
		sqlBuilder.appendIn("fid", reportProcessIds.toArray());
		DB.update(DBRoute.of("epm"), sqlBuilder);
	}

	/**
	 * 批量获取任务组织对应的单状态
	 * 
	 * @param needExecutor 当前用户必须为执行人
	 */
	@SuppressWarnings("resource")
	public static Map<String, String> getReportProcessStatus(Long modelId, QFilter taskProcessQFilter, boolean needExecutor) {
		// The result maps a task process id to its report process status. Task process rows are
		// keyed by model#template#org#year#datatype#version#task. A report process row carries no
		// task, so each of its rows is tried against every collected task id. For example, task
		// process 5 with template 10, org 20, year 30, data type 40, version 50 and task 60 has
		// key m#10#20#30#40#50#60. A report row with those values matches it when the loop reaches
		// task 60, giving 5 -> status.
		Map<String, String> reportProcessStatusMap = new HashMap<>(16);
		// 所有任务主键
		Set<Long> taskIdSet = Sets.newLinkedHashSet();
		// 任务组织主键---key 模型id+模板id+组织id+年度id+数据类型id+版本id+任务id
		Map<String, String> tmpMap = Maps.newLinkedHashMap();
		// 所有组织主键
		Set<Long> orgSet = Sets.newLinkedHashSet();
		// 所有单据模板主键
		Set<Long> tempidSet = Sets.newLinkedHashSet();
		// 任务组织查询条件
		if (taskProcessQFilter == null) {
			// A filter passed in by the caller is extended in place, so the caller's QFilter
			// object also gains the template-type and executor conditions.
			taskProcessQFilter = new QFilter("templatetype", "=", "eb_templateentity");
		} else {
			taskProcessQFilter.and("templatetype", "=", "eb_templateentity");
		}
		if (needExecutor) {
			taskProcessQFilter.and("executors.fbasedataid_id", "=", UserUtils.getUserId());
		}
		// 任务组织查询
		String selectFields = "id,org.id as orgId,task.tasklist.id as taskId,task.tasklist.year as yearId,task.tasklist.datatype as dataTypeId,task.tasklist.version as versionId,template";
		try(DataSet ds = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper", "eb_taskprocess", selectFields, taskProcessQFilter.toArray(), null);){
			if (ds != null) {
				for (Row row : ds) {
					String id = row.getString("id");
					String orgId = row.getString("orgId");
					String yearId = row.getString("yearId");
					String dataTypeId = row.getString("dataTypeId");
					String versionId = row.getString("versionId");
					String tempId = row.getString("template");
					String taskId = row.getString("taskId");
					taskIdSet.add(Long.parseLong(taskId));
					tempidSet.add(Long.parseLong(tempId));
					orgSet.add(Long.parseLong(orgId));
					String unionKey = modelId + "#" + tempId + "#" + orgId + "#" + yearId + "#" + dataTypeId + "#" + versionId + "#" + taskId;
					tmpMap.put(unionKey, id);
				}
			}
		}
		
		// 根据任务组织、单据编号查询报表单
		if (!orgSet.isEmpty() && !tempidSet.isEmpty()) {
			QFilter qFilter = new QFilter("model", "=", modelId);
			qFilter.and(new QFilter("entity", "in", orgSet));
			qFilter.and(new QFilter("template", "in", tempidSet));
			String reportFields = "status,entity,submitentity.id,datatype.id,period.id,version.id,template.id as templateId";
			
			try(DataSet ds = QueryServiceHelper.queryDataSet(ReportProcessUtil.class.getName(), "eb_reportprocess", reportFields, qFilter.toArray(), null);){
				if (ds != null) {
					for (Row row : ds) {
						String status = row.getString("status");
						String orgId = row.getString("entity");
						String yearId = row.getString("period.id");
						String dataTypeId = row.getString("datatype.id");
						String versionId = row.getString("version.id");
						String tempId = row.getString("templateId");
						// The work here grows with report rows times distinct tasks, because every
						// task id is tried for each report row.
						for (Long taskId : taskIdSet) {
							String unionKey = modelId + "#" + tempId + "#" + orgId + "#" + yearId + "#" + dataTypeId + "#" + versionId + "#" + taskId;
							String taskProcessId = tmpMap.get(unionKey);
							if (StringUtils.isNotEmpty(taskProcessId)) {
								reportProcessStatusMap.put(taskProcessId, status);
							}
						}
					}
				}
			}
			tmpMap.clear();
		}
		return reportProcessStatusMap;
	}

	/**
	 * The entity number is resolved to an id through the model cache in the given view; if no
	 * member is found, entityId stays 0. When any required id counts as null to IDUtils, including
	 * that unresolved entity, no lookup runs and the result is 0. Otherwise the id comes from the
	 * service lookup, and it is also 0 when no report process exists.
	 */
	public static Long getReportProcessId(Long modelId, Long templateId, String entityNumber, Long periodId, Long versionId, Long dataTypeId, Long viewId) {
		Long entityId = 0L;
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
		// 查询组织id
		Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumber);
		if (member != null) {
			entityId = member.getId();
		}
		Long reportProcessId = 0L;
		if (IDUtils.isNull(modelId) || IDUtils.isNull(entityId) || IDUtils.isNull(templateId) || IDUtils.isNull(periodId) || IDUtils.isNull(versionId)
				|| IDUtils.isNull(dataTypeId)) {
			
		}else {
			// 查询报表单id
			ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(modelId, templateId, entityId, periodId, dataTypeId, versionId);
			if (reportProcess != null) {
				reportProcessId = reportProcess.getId();
			}
		}
		String msg = "modelId:" + modelId + ",viewId:" + viewId + ",templateId:" + templateId +
                ",entityId:" + entityId + ",entityNumber:" + entityNumber + ",periodId:" + periodId + ",versionId:" + versionId + ",datatypeId:" + dataTypeId;
		
		log.info("ReportProcessUtil getReportProcessId check :" + msg + "，reportProcessId : "+ reportProcessId);
		return reportProcessId;
	}

	/**
	 * Always returns four entries: the period, version and data type dimension numbers plus
	 * "template". Each entry is 0 when the id is null or no row matches.
	 */
	public static Map<String, Long> getDimensionIdByReportProcess(Long reportProcessId) {
		Map<String, Long> map = new HashMap<>(16);
		Long periodId = 0L;
		Long versionId = 0L;
		Long dataTypeId = 0L;
		Long templateId = 0L;
		if (IDUtils.isNotNull(reportProcessId)) {
			QFilter qFilter = new QFilter("id", "=", reportProcessId);
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "period,version,datatype,template", qFilter.toArray());
			if (dynamicObject != null) {
				periodId = dynamicObject.getLong("period");
				versionId = dynamicObject.getLong("version");
				dataTypeId = dynamicObject.getLong("datatype");
				templateId = dynamicObject.getLong("template");
			}
		}
		map.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodId);
		map.put(SysDimensionEnum.Version.getNumber(), versionId);
		map.put(SysDimensionEnum.DataType.getNumber(), dataTypeId);
		map.put("template", templateId);
		log.info("ReportProcessUtil getDimensionIdByReportProcess check : " + "reportProcessId:" + reportProcessId + ",periodId:" + periodId + ",versionId:" + versionId + ",datatypeId:" + dataTypeId);
		return map;
	}

	/**
	 * The Integer status is compared in its string form with the enum numbers. The result is true
	 * only for the underway or completed states and false when no status is found.
	 */
	public static Boolean checkReportProcessStatus(Long reportProcessId, Long approveBillId) {
		boolean result = false;
		// 查询报表单处理状态
		Integer processStatus = ApproveBillQuery.getInstance().getProcessStatus(reportProcessId, approveBillId);
		if (processStatus != null) {
			String status = processStatus.toString();
			// 报表单处理中或已完成
			result = BgTaskStateEnum.UNDERWAY.getNumber().equals(status) || BgTaskStateEnum.COMPLETED.getNumber().equals(status);
		}
		
		log.info("ReportProcessUtil checkReportProcessStatus reportProcessId:" + reportProcessId + ", result:" + result);
		return result;
	}

	/**
	 * Passes a null entity id, so the member is looked up by number only.
	 */
	public static Long checkVimReportProcessStatus(Long modelId, Long templateId, String entityNumber, Long periodId, Long versionId, Long dataTypeId, Long viewId) {
		return checkVimReportProcessStatus(modelId, templateId, null, entityNumber, periodId, versionId, dataTypeId, viewId);
	}

	/**
	 * The result is the id of a report process owned by an organization that issued a matching
	 * approve bill in the entity's parent chain. It is 0 when an input is missing, the member or
	 * parents cannot be found, no bill matches, or no report process exists.
	 */
	public static Long checkVimReportProcessStatus(Long modelId, Long templateId, Long entityId, String entityNumber, Long periodId, Long versionId, Long dataTypeId,
			Long viewId) {
		Long result = 0L;
		if (IDUtils.isNull(modelId) || IDUtils.isNull(templateId) || (IDUtils.isNull(entityId) && StringUtils.isEmpty(entityNumber)) || IDUtils.isNull(periodId)
				|| IDUtils.isNull(versionId) || IDUtils.isNull(dataTypeId)) {
			return result;
		}
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
		Member member = null;
		// An entity id, when present, takes precedence over the entity number for the member
		// lookup.
		if (IDUtils.isNotNull(entityId)) {
			member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityId);
		} else if (StringUtils.isNotEmpty(entityNumber)) {
			member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumber);
		}
		if (member != null) {
			// 查询下发单需要使用上级组织
			List<Member> parents = orCreate.getParents(viewId, member, false);
			if (CollectionUtils.isNotEmpty(parents)) {
				Set<Long> ids = new HashSet<>(16);
				parents.forEach(e -> ids.add(e.getId()));
				// 查询下发单
				QFilter qFilter = new QFilter("modelid", "=", modelId);
				qFilter.and("eborgid", "in", ids);
				qFilter.and("entryentity.tempid", "=", templateId);
				qFilter.and("dim_period", "=", periodId);
				qFilter.and("dim_version", "=", versionId);
				qFilter.and("dim_datatype", "=", dataTypeId);
				// Only bills in status B or E are considered.
				qFilter.and("billstatus", "in", Sets.newHashSet("B", "E"));

				DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_approvebill", "id,eborgid.id", qFilter.toArray());

				if (dynamicObjects != null && dynamicObjects.length > 0) {
					// 获取所有组织
					Set<Long> entityIds = new HashSet<>(16);
					// The bills' own organization ids, not the original entity, decide which
					// report process is loaded next.
					for (DynamicObject dynamicObject : dynamicObjects) {
						entityIds.add(dynamicObject.getLong("eborgid.id"));
					}
					// 查询单据
					qFilter = new QFilter("model", "=", modelId);
					qFilter.and("entity", "in", entityIds);
					qFilter.and("template", "=", templateId);
					qFilter.and("period", "=", periodId);
					qFilter.and("version", "=", versionId);
					qFilter.and("datatype", "=", dataTypeId);
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportprocess", "id", qFilter.toArray());
					if (dynamicObject != null) {
						result = dynamicObject.getLong("id");
					}
				}
			}
		}
		String msg = "modelId:" + modelId + ",viewId:" + viewId + ",templateId:" + templateId +
                ",entityId:" + entityId + ",entityNumber:" + entityNumber + ",periodId:" + periodId + ",versionId:" + versionId + ",datatypeId:" + dataTypeId;

		log.info("ReportProcessUtil checkVimReportProcessStatus check :" + msg + "，result : "+ result);
		return result;
	}

	/**
	 * 比较，去除匹配中的
	 * @param checked 匹配过的
	 * @return 是否已全部匹配
	 */
	public static boolean checkTemplateEntityDto(Long templateId, Long entityId, Set<TemplateEntityDto> toCheck, Set<TemplateEntityDto> checked, Map<String, Set<Long>> entityRangeCache) {
		if (toCheck == null || toCheck.isEmpty() || entityRangeCache == null) {
			return true;
		}
		Iterator<TemplateEntityDto> it = toCheck.iterator();
		// The iterator's remove is used so items can be dropped while the set is being walked.
		while (it.hasNext()) {
			TemplateEntityDto templateEntityDto = it.next();
			if (IDUtils.equals(templateId, templateEntityDto.getTemplateId())) {
				Set<Long> entityIds = entityRangeCache.get(templateEntityDto.getEntityId() + "_" + templateEntityDto.getEntityRange());
				if (entityIds != null && entityIds.contains(entityId)) {// 匹配到任务
					checked.add(templateEntityDto);
					it.remove();
				}
			}
		}
		return toCheck.isEmpty();
	}

	/**
	 * Groups task process ids by their task id for the given pre-tasks. When the monitor logic is
	 * BY_ORG, only rows for submitOrgId are kept. Tasks without task process rows get no entry.
	 */
	public static Map<Long, Set<Long>> getSubTaskRelTaskProcess(Set<Long> preTaskIds, PreTaskMonitorLogic preTaskMonitorLogic, Long submitOrgId) {
		Map<Long, Set<Long>> subTaskRelTaskProcessIdMap = new HashMap<>(16);
		QFilter qFilter = new QFilter("task", "in", preTaskIds);
		if (preTaskMonitorLogic == PreTaskMonitorLogic.BY_ORG) {
			qFilter.and("org", "=", submitOrgId);
		}
		try(DataSet ds = QueryServiceHelper.queryDataSet("getSubTaskRelTaskProcess", "eb_taskprocess", "id,org,task.id", qFilter.toArray(), null);){
			while(ds != null && ds.hasNext()) {
				Row row = ds.next();
				subTaskRelTaskProcessIdMap.computeIfAbsent(row.getLong("task.id"), e -> new HashSet<>(16)).add(row.getLong("id"));
			}
		}
		return subTaskRelTaskProcessIdMap;
	}

	/**
	 * The first query collects each task process's organization, template, period, version and
	 * data type and keys its id by org_template_period_version_datatype. The second query filters
	 * report processes with a separate IN on each dimension, so it can return combinations that no
	 * task process has. The key lookup drops those, leaving task process id -> report process id.
	 * If two task processes share a key, the later one overwrites the earlier in taskProcessMap.
	 */
	public static Map<Long, Long> getTaskProcessToReportProcessMap(Long modelId, Set<Long> taskProcessIds) {
		Map<Long, Long> taskProcessToReportProcessMap = new HashMap<>(16);
		Set<Long> entityIds = new HashSet<>(16);
		Set<Long> templateIds = new HashSet<>(16);
		Set<Long> yearIds = new HashSet<>(16);
		Set<Long> versionIds = new HashSet<>(16);
		Set<Long> dataTypeIds = new HashSet<>(16);
		Map<String, Long> taskProcessMap = new HashMap<>(16);
		try(DataSet ds = QueryServiceHelper.queryDataSet("getTaskProcessToReportProcessMap", "eb_taskprocess", 
				"id,org,template,task.tasklist.year as period,task.tasklist.version as version,task.tasklist.datatype as datatype", 
				new QFilter("id", "in", taskProcessIds).toArray(), null);) {
			while(ds != null && ds.hasNext()) {
				Row row = ds.next();
				entityIds.add(row.getLong("org"));
				templateIds.add(row.getLong("template"));
				yearIds.add(row.getLong("period"));
				versionIds.add(row.getLong("version"));
				dataTypeIds.add(row.getLong("datatype"));
				taskProcessMap.put(row.getString("org") + "_" + row.getLong("template") + "_" + row.getLong("period") + "_" + row.getString("version") + "_" + row.getString("datatype"), row.getLong("id"));
			}
		}
		
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("period", "in", yearIds);
		qFilter.and("datatype", "in", dataTypeIds);
		qFilter.and("version", "in", versionIds);
		qFilter.and("template", "in", templateIds);
		qFilter.and("entity", "in", entityIds);
		
		try(DataSet ds = QueryServiceHelper.queryDataSet("getTaskProcessToReportProcessMap", "eb_reportprocess", "id,entity,period,version,datatype,template", qFilter.toArray(), null);) {
			while(ds != null && ds.hasNext()) {
				Row row = ds.next();
				// This key must be built in the same field order as the task process key above, or
				// no rows will match.
				String groupKey = row.getString("entity") + "_" + row.getLong("template") + "_" + row.getLong("period") + "_" + row.getString("version") + "_" + row.getString("datatype");
				if(taskProcessMap.containsKey(groupKey)) {
					taskProcessToReportProcessMap.put(taskProcessMap.get(groupKey), row.getLong("id"));
				}
			}
		}
		
		return taskProcessToReportProcessMap;
	}
}
