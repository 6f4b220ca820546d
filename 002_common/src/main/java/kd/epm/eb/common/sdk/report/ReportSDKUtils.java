/*
 * Finds the report process records in t_eb_reportprocess that belong to a budget model, a business
 * model and a set of dimension members, reached either through report schemes (REPORT) or through
 * tasks (TASK). getReportProcessIds first collects candidate templates through
 * queryTemplateIdByReport or queryTemplateIdByTask. It then reads variable values and scheme or
 * task-list assignments; the assignments also supply the organization view used to resolve the
 * Entity member. Next it narrows the templates with the remote filterQuote service, queries
 * process rows, keeps those whose period (or an ancestor period), data type and version match an
 * assignment, and for approval sources narrows again by exact members. getReportProcessIdsNew is a
 * shorter path that matches processes on exact members for a given template list, and the
 * DataTracking passed in is shared state whose assignId queryVariable may write.
 */
package kd.epm.eb.common.sdk.report;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.TemplatePojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 报表运行 SDK 工具类
 *
 */
public class ReportSDKUtils {
	private final static Log log = LogFactory.getLog(ReportSDKUtils.class);

	/**
	 * Input to both lookups: modelId, busModelId and member must be set or an empty list comes
	 * back. member maps a dimension number to a member number, resolved against the business
	 * model's views; sourceType EXAMINE narrows the process query to the report's members and
	 * their ancestors.
	 */
	public static class DataTracking {
		public Long modelId = null;
		public Long busModelId = null;
		public Long taskListId = null;
		public Long rptSchemaId = null;
		public Long budgetPeriodId = null;
		public Long versionId = null;
		public Long dataTypeId = null;
		/**
		 * Scheme assignment id; on the REPORT path it selects the organization view and the scheme
		 * variables, and queryVariable fills it from t_eb_schemeassign when it is null and scheme,
		 * period, data type and version are all set.
		 */
		public Long assignId = null;
		public Long templateId = null;

		public Map<String, String> member = null;
		public ProcessTypeEnum sourceType = null; //启动来源
	}

	/**
	 * One template reached through a report scheme or a task. taskId holds the report scheme id on
	 * the REPORT path and the task id on the TASK path; taskListId is set only on the TASK path,
	 * and its presence decides whether an entry yields a TASK or a REPORT result.
	 */
	public static class TemplateDist {
		public Long templateId = null;
		/**
		 * Set by queryTemplateIdByReport when ftemplateid is empty and the id was taken from
		 * fapplytemplateid instead.
		 */
		public boolean isAppleTemplate = false;
		public Long taskListId = null;
		public Long taskId = null;

		/**
		 * Copies only templateId and taskListId; taskId and isAppleTemplate keep their defaults.
		 */
		public static TemplateDist of(DataTracking dataTracking) {
			TemplateDist dist = new TemplateDist();
			dist.templateId = dataTracking.templateId;
			dist.taskListId = dataTracking.taskListId;
			return dist;
		}
	}

	/**
	 * Returns a new instance on each call; the class keeps no instance state, so instances are
	 * interchangeable.
	 */
	public static ReportSDKUtils get() {
		return new ReportSDKUtils();
	}

	/**
	 * Returns process pojos for templates reachable through report schemes (REPORT) or tasks
	 * (TASK); any other processTypeEnum collects no templates and yields an empty list. Business
	 * errors are rethrown as KDBizException with the same message, and any other failure is logged
	 * and replaced by a generic KDBizException.
	 */
	public List<ReportProcessPojo> getReportProcessIds(@NotNull DataTracking dataTracking, @NotNull IModelCacheHelper modelCache,ProcessTypeEnum processTypeEnum) {
		// Without the model, business model or members nothing can be resolved, so an empty list
		// is returned instead of an exception.
		if (IDUtils.isNull(dataTracking.modelId) || IDUtils.isNull(dataTracking.busModelId) || dataTracking.member == null) {
			log.info("getReportProcessIds.dataTracking modelId/busModelId/member 为空");
			return Collections.emptyList();
		}
		try {
			// Keyed by dimension number and filled in the member loop below; dimMemberIds holds
			// the same members keyed by dimension id for filterQuote.
			Map<String, Long> memberIdMap = Maps.newHashMapWithExpectedSize(64);
			Map<Long, Long> dimMemberIds = new HashMap<>(dataTracking.member.size());
			// Per-dimension view ids of the business model; the Entity entry is overwritten below
			// with the assignment's or task list's organization view.
			Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(dataTracking.busModelId);
			// 报表方案/过程中的模板集合
			List<TemplateDist> templateDists = new LinkedList<>();
			if (ProcessTypeEnum.REPORT == processTypeEnum) {
				//如果是报表方案的实例化
				templateDists.addAll(queryTemplateIdByReport(dataTracking, modelCache, memberIdMap));
			} else if (ProcessTypeEnum.TASK == processTypeEnum) {
				//任务实例化的时候
				templateDists.addAll(queryTemplateIdByTask(dataTracking, modelCache, memberIdMap));
			}

			// Without candidate templates there is nothing to match, so all remaining queries are
			// skipped.
			if (templateDists.isEmpty()) {
				log.info("getReportProcessIds.templateDists isEmpty");
				return Collections.emptyList();
			}

			// 报表方案/过程ID
			Set<Long> taskListOrRptSchemaIds = templateDists.stream()
					.filter(t -> IDUtils.isNotNull(t.taskId))
					.map(t -> t.taskId)
					.collect(Collectors.toCollection(LinkedHashSet::new));

			//获取方案变量中的变量数据
			Map<Long, Long> variableMap = queryVariable(dataTracking, taskListOrRptSchemaIds);

			// 方案、任务、过程的组织视图
			Map<Long, Long> orgViewIdMap = new HashMap<>(16); // 方案分配可能允许不同组织的模板数据，单独构建组织视图
			// querySchemeAssign returns, per scheme id (REPORT) or task list id (TASK), the
			// period_datatype_version keys it is assigned to, and fills orgViewIdMap as a side
			// effect.
			log.info("getReportProcessIds.assignId:" + dataTracking.assignId + " taskListId:" + dataTracking.taskListId);
			// 报表方案/任务/过程的基础数据
			Map<Long, Set<String>> rptSchemeAssignMap = querySchemeAssign(processTypeEnum, taskListOrRptSchemaIds
					, memberIdMap, modelCache, orgViewIdMap, dataTracking);

			// For REPORT the view is looked up by assignId, which queryVariable may have just set,
			// so this must follow queryVariable; for TASK it is looked up by taskListId. A key
			// missing from orgViewIdMap puts null into the Entity view.
			viewIds.put( SysDimensionEnum.Entity.getNumber(),
					ProcessTypeEnum.REPORT == processTypeEnum ?
							orgViewIdMap.get(dataTracking.assignId) :
							orgViewIdMap.get(dataTracking.taskListId)); //跟随方案分配、任务
			log.info("getReportProcessIds.OrgViewId:" + viewIds.get(SysDimensionEnum.Entity.getNumber()));
			// Resolves each member number to an id in its dimension's view; numbers not found in
			// that view are skipped silently, so a missing Entity surfaces only as the exception
			// below.
			for (Map.Entry<String, String> entry : dataTracking.member.entrySet()) {
				Dimension _dimension = modelCache.getDimension(entry.getKey());
				Long _viewId = viewIds.get(_dimension.getNumber());
				Member tmpMember = _dimension.getMember(_viewId, entry.getValue());
				if (tmpMember != null) {
					memberIdMap.put(entry.getKey(), tmpMember.getId());
					dimMemberIds.put(_dimension.getId(), tmpMember.getId());
				}
			}

			// The Entity member is mandatory; a missing version or data type is simply left out of
			// the approval query below.
			Long entityId = memberIdMap.get("Entity");
			if (IDUtils.isNull(entityId)) {
				throw new KDBizException(ResManager.loadKDString("没有组织维度成员范围。", "ReportSDKUtils_0", "epm-eb-common"));
			}
			// 反查模板过滤条件
			Long periodId = memberIdMap.get("BudgetPeriod");
			Long versionId = memberIdMap.get("Version");
			Long dataTypeId = memberIdMap.get("DataType");
			log.info("getReportProcessIds.entityId:" + entityId + " periodId:" + periodId +
					" versionId:" + versionId + " dataTypeId:" + dataTypeId);

			// Template ids keep the order of templateDists with duplicates removed, while
			// templateDistMap keeps every scheme or task entry per template, since one template
			// can be reached through several of them.
			Set<Long> templateIds = templateDists.stream().map(t -> t.templateId).collect(Collectors.toCollection(LinkedHashSet::new));
			Map<Long, List<TemplateDist>> templateDistMap = new HashMap<>(templateDists.size());
			templateDists.forEach(t -> templateDistMap.computeIfAbsent(t.templateId, f -> new ArrayList<>()).add(t));
			log.info("ReportSDK-template:" + JSON.toJSONString(templateIds));

			// Template number and name only decorate the result; a template missing from this
			// lookup still yields results carrying just its id.
			Map<Long, DynamicObject> templateMap = Maps.newHashMapWithExpectedSize(templateIds.size());
			DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity",
					"id,number,name", new QFilter("id", "in", templateIds).toArray());
			if (templates != null) {
				templateMap = templates.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
			}
			// 反查模板是否被业务引用，并过滤
			Object result = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "filterQuote",
					new Object[]{dataTracking.modelId, dataTracking.busModelId, templateIds, variableMap, CollectionUtils.asList(dimMemberIds)});
			// filterQuote receives the templates, the variable values and the resolved dimension
			// members; only a Set result narrows templateIds, any other return value leaves them
			// unchanged.
			if (result instanceof Set) {
				templateIds.retainAll((Set<Long>) result);
				log.info("ReportSDK-filter-template:" + JSON.toJSONString(templateIds));
			}

			// 过滤过程数据
			Set<Long> _allPeriodIds =  new LinkedHashSet<>();
			Set<Long> _allEntityIds =  new LinkedHashSet<>();
			List<Member> periodParents = null;
			List<Member> entityParents = null;
			List<ReportProcessPojo> rptProcess = Lists.newArrayListWithExpectedSize(128);
			// If every template was filtered out, no SQL is issued and the result stays empty.
			if (!templateIds.isEmpty() ) {
				SqlBuilder sql = new SqlBuilder();
				// Base query for this model and the remaining templates; the approval branch adds
				// member conditions before the status condition is appended.
				sql.append("select fid, ftemplate, fentity, fversion, fdatatype, fperiod, fstatus from t_eb_reportprocess where fmodel = ?", dataTracking.modelId);
				sql.append(" and ").appendIn("ftemplate", templateIds.toArray());


				// For approvals the query accepts the report's period and every ancestor period,
				// and the report's entity and every ancestor entity, so a process kept at a higher
				// level also matches; the exact match is chosen afterwards. Example: entity 101
				// with parents 100 and 1 gives fentity in (101, 100, 1).
				if (ProcessTypeEnum.EXAMINE == dataTracking.sourceType) {
					//如果是审批
					Dimension _dimension = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
					periodParents = _dimension.getParents(periodId);
					_allPeriodIds.add(periodId);
					periodParents.forEach(e -> _allPeriodIds.add(e.getId()));

					sql.append(" and ").appendIn("fperiod", _allPeriodIds.toArray());
					if (IDUtils.isNotNull(dataTypeId)) {
						sql.append(" and fdatatype = ?", dataTypeId);
					}
					if (IDUtils.isNotNull(versionId)) {
						sql.append(" and fversion = ?", versionId);
					}
					_dimension = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());

					// Entity ancestors come from the organization view chosen above when it
					// exists, otherwise from the dimension's default hierarchy.
					View _view = _dimension.getView(viewIds.get(_dimension.getNumber()));
					entityParents = (_view != null) ? _view.getParents(entityId) : _dimension.getParents(entityId);

					_allEntityIds.add(entityId);
					entityParents.forEach(e -> _allEntityIds.add(e.getId()));

					sql.append(" and ").appendIn("fentity", _allEntityIds.toArray());
				}
				// Unlike getReportProcessIdsNew, this path always excludes processes in the
				// unprepared state.
				sql.append(" and fstatus != ?", BgTaskStateEnum.UNPREPARED.getNumber());    // 过滤未处理过程
				log.info("queryReportProcess sql = " + sql);
				log.info("queryReportProcess sql params: modelid = " + dataTracking.modelId + ",templateIds="+ templateIds + ",_allPeriodIds=" 
				+ _allPeriodIds  + ",dataTypeId=" + dataTypeId +",versionId="+versionId + ",_allEntityIds="+_allEntityIds);
				try (DataSet ds = DB.queryDataSet("queryReportProcess", BgBaseConstant.epm, sql)) {
					if (ds != null) {
						// Caches, per period_datatype_version key of a row, that key plus the keys
						// of every ancestor period, so rows sharing period, data type and version
						// walk the period tree once.
						Map<String,Set<String>> allKeysMap = Maps.newLinkedHashMap();
						Dimension periodDim = modelCache.getDimension("BudgetPeriod");
						// Set only when a TASK entry belongs to dataTracking.taskListId, and reset
						// after each result is built.
						boolean isFindSameTask=false;
						for (Row row : ds) {
							// Members are looked up by id in the model cache; any not found are
							// left out of the member list, which then has fewer than four entries.
							Member entity = modelCache.getMember("Entity", row.getLong("fentity"));
							Member version = modelCache.getMember("Version", row.getLong("fversion"));
							Member datatype = modelCache.getMember("DataType", row.getLong("fdatatype"));
							Member period = modelCache.getMember("BudgetPeriod", row.getLong("fperiod"));

							List<TemplateDist> _templates = templateDistMap.get(row.getLong("ftemplate"));
							if (_templates != null) {
								for (TemplateDist _dist : _templates) {
									ReportProcessPojo rptProc = new ReportProcessPojo();
									rptProc.setReportProcessIdLong(row.getLong("fid")); // 过程ID
									rptProc.setReportOrTaskIdLong(_dist.taskId); // 方案ID
									if(ProcessTypeEnum.REPORT == processTypeEnum) {
										// A process matches a scheme when one of its keys, built
										// from its own period or an ancestor period with the same
										// data type and version, equals a key assigned to the
										// scheme. Example: period 30 under parent 20, data type 7,
										// version 5 gives {30_7_5, 20_7_5}, which matches a scheme
										// assigned to 20_7_5.
										Set<String> allKeys = allKeysMap.computeIfAbsent(getPDVKey(row.getString("fperiod"), row.getString("fdatatype"), row.getString("fversion")), f -> getParentPDVKey(row.getString("fperiod"), row.getString("fdatatype"),
												row.getString("fversion"), periodDim));
										Set<String> pdvKey = rptSchemeAssignMap.get(_dist.taskId);
										if (pdvKey ==null || allKeys ==null || Collections.disjoint(allKeys, pdvKey)) {
											continue;
										}
									} else if(ProcessTypeEnum.TASK == processTypeEnum) {
										Set<String> allKeys = allKeysMap.computeIfAbsent(getPDVKey(row.getString("fperiod"), row.getString("fdatatype"), row.getString("fversion")), f -> getParentPDVKey(row.getString("fperiod"), row.getString("fdatatype"),
												row.getString("fversion"), periodDim));
										// For tasks the assignment keys are stored per task list,
										// so the lookup uses taskListId instead of taskId.
										Set<String> pdvKey = rptSchemeAssignMap.get(_dist.taskListId);
										if (pdvKey ==null || allKeys ==null || Collections.disjoint(allKeys, pdvKey)) {
											continue;
										}
										// 记录是否找到了匹配当前任务编码的过程数据
										if (_dist.taskListId.equals(dataTracking.taskListId)){
											isFindSameTask=true;
										}
									}
									rptProc.setTaskListIdLong(_dist.taskListId); // 任务ID
									// Entries from the task path carry a task list id and entries
									// from the scheme path do not, so this keeps only entries that
									// agree with processTypeEnum.
									if (IDUtils.isNotNull(rptProc.getTaskListIdLong())) {
										if (ProcessTypeEnum.TASK != processTypeEnum) {
											continue;
										}
										rptProc.setReportProcessTypeString(ProcessTypeEnum.TASK.name());
									} else {
										if (ProcessTypeEnum.REPORT != processTypeEnum) {
											continue;
										}
										rptProc.setReportProcessTypeString(ProcessTypeEnum.REPORT.name());
									}

									rptProc.setTemplatePojo(new TemplatePojo());
									rptProc.getTemplatePojo().setTemplateIdLong(_dist.templateId); // 模板ID
									DynamicObject _template = templateMap.get(_dist.templateId);
									if (_template != null) {
										rptProc.getTemplatePojo().setTemplateNumberString(_template.getString("number")); // 模板编码
										rptProc.getTemplatePojo().setTemplateNameString(_template.getString("name")); // 模板名称
									}

									// Members are added in the fixed order entity, version, data
									// type, period; the approval filter builds its keys in the
									// same order and only uses lists holding all four.
									rptProc.setMemberPojoList(new ArrayList<>(4));
									if (entity != null) {
										rptProc.getMemberPojoList().add(MemberPojo.of(entity));
									}
									if (version != null) {
										rptProc.getMemberPojoList().add(MemberPojo.of(version));
									}
									if (datatype != null) {
										rptProc.getMemberPojoList().add(MemberPojo.of(datatype));
									}
									if (period != null) {
										rptProc.getMemberPojoList().add(MemberPojo.of(period));
									}
									rptProc.setStatusString(row.getString("fstatus"));
									// A result from the tracked task list discards everything
									// gathered so far and ends this row's template entries; later
									// rows can still add results after it.
									if(isFindSameTask){
										rptProcess.clear();
										rptProcess.add(rptProc);
										isFindSameTask=false;
										break;
									}
									rptProcess.add(rptProc);
									isFindSameTask=false;
									// The break leaves only the loop over this row's template
									// entries, so later rows are still read and can add more
									// results.
									if(rptProcess.size() > 3000){
										log.info("rptProcess.size() > 3000");
										break;
									}
								}
							}
						}
					}
				}
			}
			// 审批时按报表的维度成员过滤过程数据
			if (!rptProcess.isEmpty() && ProcessTypeEnum.EXAMINE == dataTracking.sourceType) {
				// Groups results by template and then by the entity_version_datatype_period key,
				// e.g. entity 101, version 5, data type 7, period 30 gives 101_5_7_30.
				Map<Long, Map<String, List<ReportProcessPojo>>> temRptProcessMap = Maps.newLinkedHashMap();
				Map<String, List<ReportProcessPojo>> tmpRptMap = new HashMap<>(16);
				for (ReportProcessPojo pojo : rptProcess) {
					tmpRptMap = temRptProcessMap.computeIfAbsent(pojo.getTemplatePojo().getTemplateIdLong(), f -> Maps.newLinkedHashMap());
					// Results missing any of the four members get no key and so can never be
					// picked by the filter below.
					if (pojo.getMemberPojoList().size() == 4) {
						// 按照固定顺序：组织 版本 数据类型 期间
						String memKey = "" + pojo.getMemberPojoList().get(0).getMemberIdLong() + '_'
								+ pojo.getMemberPojoList().get(1).getMemberIdLong() + '_'
								+ pojo.getMemberPojoList().get(2).getMemberIdLong() + '_'
								+ pojo.getMemberPojoList().get(3).getMemberIdLong();
						List<ReportProcessPojo> rpts = tmpRptMap.computeIfAbsent(memKey, f -> Lists.newLinkedList());
						rpts.add(pojo);
					}
				}
				// Both parent lists are set by the approval branch of the query, which always ran
				// when results exist at this point.
				if (entityParents != null && periodParents != null) {
					List<ReportProcessPojo> _filters = new ArrayList<>(rptProcess.size());

					// 报表的组织
					Member _entity = modelCache.getMember("Entity",
							memberIdMap.get("Entity"));
					// 报表的期间
					Member _period = modelCache.getMember("BudgetPeriod",
							memberIdMap.get("BudgetPeriod"));
					Member _version = modelCache.getMember("Version",
							memberIdMap.get("Version"));
					Member _dataType = modelCache.getMember("DataType",
							memberIdMap.get("DataType"));
					// If any of the report's four members cannot be found, no filtering happens
					// and the unfiltered list is returned.
					if (_entity != null && _period != null && _version != null && _dataType != null) {

						String memKey = "" +  _entity.getId() + '_' + _version.getId() + '_' + _dataType.getId() + '_' + _period.getId();
						log.info("memKey = " + memKey);
						log.info("tmpRptMap.keys = " + tmpRptMap.keySet());
						// Per template, an exact member key wins; otherwise entity and period
						// ancestors are tried, entities in the outer loop, each set starting with
						// the report's own member, and the first key found is taken before moving
						// to the next template. Templates with no match add nothing.
						l2:
						for (Map<String, List<ReportProcessPojo>> entry : temRptProcessMap.values()) {
							List<ReportProcessPojo> _tmpRpt = entry.get(memKey);
							if (_tmpRpt != null) {
								_filters.addAll(_tmpRpt);
								log.info("memKey1 = " + memKey);
								continue;
							}
							for (Long _entityId : _allEntityIds) {
								for (Long _periodId : _allPeriodIds) {
									memKey = "" +  _entityId+ '_' + _version.getId() + '_' + _dataType.getId() + '_' + _periodId;
									_tmpRpt = entry.get(memKey);
									if (_tmpRpt != null) {
										_filters.addAll(_tmpRpt);
										log.info("memKey2 = " + memKey);
										continue l2;
									}
								}
							}
						}
					}

					// 判读是否找到匹配的过程数据。
					if (!_filters.isEmpty()) {
						// When no template matched, the unfiltered list is kept rather than
						// returning nothing.
						rptProcess = _filters;
					}
				}
			}
			log.info("getReportProcessIds.rptProcess:" + JSON.toJSONString(rptProcess));
			return rptProcess;
		} catch (Exception e) {
			// Business exceptions keep their message but are rethrown as a new exception, so the
			// original stack is not attached.
			if(e instanceof KDBizException){
				throw new KDBizException(e.getMessage());
			}
			log.error("getReportProcessIds"+ExceptionUtils.getStackTrace(e), e);
			throw new KDBizException(ResManager.loadKDString("联查报表异常，请联系管理员。","","epm-eb-common"));
		}
	}

	// 按指定模板查询当前维度成员下的过程数据
	public List<ReportProcessPojo> getReportProcessIdsNew(@NotNull DataTracking dataTracking, @NotNull IModelCacheHelper modelCache
			, ProcessTypeEnum processTypeEnum, List<Long> reportTemplates) {
		// Unlike getReportProcessIds, members are resolved in the business model's views with no
		// organization view override, no assignment, variable or quote filtering is done, and the
		// query matches exact entity, version, data type and period. reportTemplates is
		// dereferenced for every template entry, so it must not be null.
		if (IDUtils.isNull(dataTracking.modelId) || IDUtils.isNull(dataTracking.busModelId) || dataTracking.member == null) {
			return Collections.emptyList();
		}

		Map<String, Long> memberIdMap = Maps.newHashMapWithExpectedSize(64);
		Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(dataTracking.busModelId);
		for (Map.Entry<String, String> entry : dataTracking.member.entrySet()) {
			Dimension _dimension = modelCache.getDimension(entry.getKey());
			Long _viewId = viewIds.get(_dimension.getNumber());
			Member tmpMember = _dimension.getMember(_viewId, entry.getValue());
			if (tmpMember != null) {
				memberIdMap.put(entry.getKey(), tmpMember.getId());
			}
		}

		Long entityId = memberIdMap.get("Entity");
		if (IDUtils.isNull(entityId)) {
			throw new KDBizException(ResManager.loadKDString("没有组织维度成员范围。", "ReportSDKUtils_0", "epm-eb-common"));
		}
		List<TemplateDist> templateDists = new LinkedList<>();
		if (ProcessTypeEnum.REPORT == processTypeEnum) {
			templateDists.addAll(queryTemplateIdByReport(dataTracking, modelCache, memberIdMap));
		} else if (ProcessTypeEnum.TASK == processTypeEnum) {
			templateDists.addAll(queryTemplateIdByTask(dataTracking, modelCache, memberIdMap));
		}
		// templateIds keeps every template found, while templateDistMap keeps only those listed in
		// reportTemplates; process rows of other templates are read but skipped.
		Set<Long> templateIds = templateDists.stream().map(t -> t.templateId).collect(Collectors.toCollection(LinkedHashSet::new));

		Map<Long, List<TemplateDist>> templateDistMap = new HashMap<>(templateDists.size());
		templateDists.stream().filter(t -> reportTemplates.contains(t.templateId))
				.forEach(t -> templateDistMap.computeIfAbsent(t.templateId, f -> new ArrayList<>()).add(t));
		log.info("ReportSDK-template:" + JSON.toJSONString(templateIds));

		Map<Long, DynamicObject> templateMap = Maps.newHashMapWithExpectedSize(templateIds.size());
		DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity",
				"id,number,name", new QFilter("id", "in", templateIds).toArray());
		if (templates != null) {
			templateMap = templates.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
			// Templates with no entity record are dropped from the query, but only when the lookup
			// returned a collection.
			templateIds.retainAll(templateMap.keySet());
		}

		List<ReportProcessPojo> rptProcess = Lists.newArrayListWithExpectedSize(64);
		if (!templateIds.isEmpty()) {
			SqlBuilder sql = new SqlBuilder();
			sql.append("select fid, ftemplate, fentity, fversion, fdatatype, fperiod, fstatus from t_eb_reportprocess" +
					" where fmodel = ?", dataTracking.modelId);
			sql.append(" and ").appendIn("ftemplate", templateIds.toArray());

			// Entity comes from the resolved member, while version, data type and period come
			// directly from the DataTracking ids.
			sql.append(" and fentity = ?", entityId);
			sql.append(" and fversion = ?", dataTracking.versionId);
			sql.append(" and fdatatype = ?", dataTracking.dataTypeId);
			sql.append(" and fperiod = ?", dataTracking.budgetPeriodId);

			try (DataSet ds = DB.queryDataSet("queryReportProcess", BgBaseConstant.epm, sql)) {
				if (ds != null) {
					for (Row row : ds) {
						Member entity = modelCache.getMember("Entity", row.getLong("fentity"));
						Member version = modelCache.getMember("Version", row.getLong("fversion"));
						Member datatype = modelCache.getMember("DataType", row.getLong("fdatatype"));
						Member period = modelCache.getMember("BudgetPeriod", row.getLong("fperiod"));

						List<TemplateDist> _templates = templateDistMap.get(row.getLong("ftemplate"));
						if (_templates != null) {
							for (TemplateDist _dist : _templates) {
								ReportProcessPojo rptProc = new ReportProcessPojo();
								rptProc.setReportProcessIdLong(row.getLong("fid")); // 过程ID
								rptProc.setReportOrTaskIdLong(_dist.taskId); // 方案ID
								rptProc.setTaskListIdLong(_dist.taskListId); // 任务ID
								// Same TASK/REPORT selection as in getReportProcessIds; this path
								// has no size cap and no preference for the tracked task list.
								if (IDUtils.isNotNull(rptProc.getTaskListIdLong())) {
									if (ProcessTypeEnum.TASK != processTypeEnum) {
										continue;
									}
									rptProc.setReportProcessTypeString(ProcessTypeEnum.TASK.name());
								} else {
									if (ProcessTypeEnum.REPORT != processTypeEnum) {
										continue;
									}
									rptProc.setReportProcessTypeString(ProcessTypeEnum.REPORT.name());
								}

								rptProc.setTemplatePojo(new TemplatePojo());
								rptProc.getTemplatePojo().setTemplateIdLong(_dist.templateId); // 模板ID
								DynamicObject _template = templateMap.get(_dist.templateId);
								if (_template != null) {
									rptProc.getTemplatePojo().setTemplateNumberString(_template.getString("number")); // 模板编码
									rptProc.getTemplatePojo().setTemplateNameString(_template.getString("name")); // 模板名称
								}

								rptProc.setMemberPojoList(new ArrayList<>(4));
								if (entity != null) {
									rptProc.getMemberPojoList().add(MemberPojo.of(entity));
								}
								if (version != null) {
									rptProc.getMemberPojoList().add(MemberPojo.of(version));
								}
								if (datatype != null) {
									rptProc.getMemberPojoList().add(MemberPojo.of(datatype));
								}
								if (period != null) {
									rptProc.getMemberPojoList().add(MemberPojo.of(period));
								}
								rptProc.setStatusString(row.getString("fstatus"));
								rptProcess.add(rptProc);
							}
						}
					}
				}
			}
		}

		return rptProcess;
	}

	/**
	 * Reads the templates assigned through enabled report schemes (status '1') of the model and
	 * business model, optionally limited to one scheme and one template. A row without ftemplateid
	 * falls back to fapplytemplateid.
	 */
	private List<TemplateDist> queryTemplateIdByReport(@NotNull DataTracking dataTracking, @NotNull IModelCacheHelper modelCache, Map<String, Long> memberIdMap) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("select s.fid, s.forgviewid, t.ftemplateid, t.fapplytemplateid, t.forgid, t.forgrange from t_eb_templateorg t" +
				" join t_eb_rptscheme s on t.fschemeid = s.fid where s.fmodelid = ? and s.fbizrangeid = ? and s.fstatus = '1'", dataTracking.modelId, dataTracking.busModelId);
		if (IDUtils.isNotNull(dataTracking.rptSchemaId)) {
			sql.append(" and s.fid = ?", dataTracking.rptSchemaId);
		}
		if (IDUtils.isNotNull(dataTracking.templateId)) {
			sql.append(" and t.ftemplateid = ?", dataTracking.templateId);
		}
		List<TemplateDist> templateDists = Lists.newLinkedList();
		Set<String> templateKeys = new LinkedHashSet<>();
		log.info("queryTemplateIdByReport sql="+sql+" params: dataTracking.modelId="+dataTracking.modelId+",dataTracking.busModelId="
				+ dataTracking.busModelId +"dataTracking.rptSchemaId=" + dataTracking.rptSchemaId+",dataTracking.templateId"+dataTracking.templateId);
		try (DataSet ds = DB.queryDataSet("queryTemplateBySchema", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					TemplateDist templateDist = new TemplateDist();
					templateDist.templateId = row.getLong("ftemplateid");
					if (IDUtils.isNull(templateDist.templateId)) {
						templateDist.templateId = row.getLong("fapplytemplateid");
						templateDist.isAppleTemplate = true;
					}
					templateDist.taskId = row.getLong("fid");
					// Duplicate scheme_template pairs, e.g. scheme 8 with template 42 giving 8_42,
					// are kept once in first-seen order.
					String templateKey = "" + templateDist.taskId + '_' + templateDist.templateId;
					if (templateKeys.add(templateKey)) {
						templateDists.add(templateDist);
					}
				}
			}
		}
		log.info("queryTemplateIdByReport templateKeys="+templateKeys);
		return templateDists;
	}

	/**
	 * Walks three levels: the task lists of the model and business model, their tasks that have a
	 * saved record with status '1', then the templates referenced by those tasks' saved records
	 * with status '1'. Returns an empty list when no task list exists; duplicates by task_template
	 * are kept once.
	 */
	private List<TemplateDist> queryTemplateIdByTask(@NotNull DataTracking dataTracking, @NotNull IModelCacheHelper modelCache, Map<String, Long> memberIdMap) {
		Set<Long> taskListIds = new HashSet<>();

		SqlBuilder sql = new SqlBuilder();
		sql.append("select fid from t_eb_tasklist where fmodelid = ? and fbizmodelid = ?", dataTracking.modelId, dataTracking.busModelId);

		log.info("queryTaskListId sql="+sql+" params: dataTracking.modelId="+dataTracking.modelId+",dataTracking.busModelId="
				+ dataTracking.busModelId);
		try (DataSet ds = DB.queryDataSet("queryTaskListId", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					taskListIds.add(row.getLong("fid"));
				}
			}
		}

		if (taskListIds.isEmpty()) {
			return Collections.emptyList();
		}

		sql = new SqlBuilder();
		sql.append("select fid, ftasklistid from t_eb_task where ").appendIn("ftasklistid", taskListIds.toArray());
		// 模板方案状态也需要判断
		sql.append(" and fid in (select ftaskid from t_eb_tasksave where ").appendIn("ftasklistid", taskListIds.toArray())
				.append(" and ftaskstatus = '1')");
		log.info("queryTaskId sql="+sql+" params: taskListIds="+taskListIds);
		// Maps each qualifying task id to its task list, so template rows can be tagged with their
		// task list later.
		Map<Long, Long> taskIds = new LinkedHashMap<>();
		try (DataSet ds = DB.queryDataSet("queryTaskId", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					taskIds.put(row.getLong("fid"), row.getLong("ftasklistid"));
				}
			}
		}

		List<TemplateDist> templateDists = Lists.newLinkedList();
		if (!taskIds.isEmpty()) {
			Set<String> templateKeys = new LinkedHashSet<>();
			sql = new SqlBuilder();
			sql.append("select t.fid, t.ftaskid, t.forgid, t.forgrange, t.forgviewid, tt.ftemplateid from t_eb_tasksave t" +
					" join t_eb_taskreftemplate tt on t.ftaskid = tt.fid where ");
			sql.appendIn("t.ftaskid", taskIds.keySet().toArray());
			sql.append(" and t.ftaskstatus = '1'");
			// Limits to one template when DataTracking names it, as on the scheme path.
			if (IDUtils.isNotNull(dataTracking.templateId)) {
				sql.append(" and tt.ftemplateid = ?", dataTracking.templateId);
			}
			log.info("queryTemplateByTask sql="+sql+" params: taskIds.keySet()="+taskIds.keySet()+",dataTracking.templateId"+dataTracking.templateId);
			try (DataSet ds = DB.queryDataSet("queryTemplateByTask", BgBaseConstant.epm, sql)) {
				if (ds != null) {
					for (Row row : ds) {
						TemplateDist templateDist = new TemplateDist();
						templateDist.templateId = row.getLong("ftemplateid");
						templateDist.taskId = row.getLong("ftaskid");
						// Every task id in this query came from the keys of taskIds, so the map
						// supplies its task list.
						templateDist.taskListId = taskIds.get(templateDist.taskId);
						String templateKey = "" + templateDist.taskId + '_' + templateDist.templateId;
						if (templateKeys.add(templateKey)) {
							templateDists.add(templateDist);
						}
					}
				}
			}
			log.info("queryTemplateIdByTask templateKeys="+templateKeys);
		}
		return templateDists;
	}

	/**
	 * Lists the writable templates (fisreadonly '0') of the model whose data set belongs to the
	 * business model; only templateId is set on each entry.
	 */
	private List<TemplateDist> queryTemplate(@NotNull DataTracking dataTracking) {
		List<TemplateDist> templateDists = Lists.newLinkedList();
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fid from t_eb_template where fmodelid = ? and fisreadonly = '0'" +
				" and fdatasetid in (select fid from t_eb_dataset where fbizmodelid = ?)", dataTracking.modelId, dataTracking.busModelId);
		try (DataSet ds = DB.queryDataSet("queryTemplate", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					TemplateDist templateDist = new TemplateDist();
					templateDist.templateId = row.getLong("fid");
					templateDists.add(templateDist);
				}
			}
		}
		return templateDists;
	}

	/**
	 * Builds a map from variable number to member id. Task variables are read first and scheme
	 * variables second, and a later put for the same number replaces the earlier one, so scheme
	 * values take precedence.
	 */
	private Map<Long, Long> queryVariable(DataTracking dataTracking, Set<Long> taskListOrRptSchemaIds) {
		Map<Long, Long> variableMap = Maps.newLinkedHashMap();
		if (IDUtils.isNotNull(dataTracking.taskListId) || (taskListOrRptSchemaIds != null && !taskListOrRptSchemaIds.isEmpty())) {
			SqlBuilder sql = new SqlBuilder();
			sql.append("select fid, fvariablenumber, fvariablejsontext from t_eb_taskvariableset where ");
			// A tracked task list id takes priority over the collected scheme or task ids.
			if (IDUtils.isNotNull(dataTracking.taskListId)) {
				sql.append("fid = ?", dataTracking.taskListId);
			} else {
				sql.appendIn("fid", taskListOrRptSchemaIds.toArray());
			}
			dealVariables(sql, variableMap);
		}

		// Side effect: when no assignment id was given but scheme, period, data type and version
		// are known, the first matching assignment id is written back into dataTracking, where
		// getReportProcessIds later uses it to pick the organization view.
		if (IDUtils.isNull(dataTracking.assignId) && IDUtils.isNotNull(dataTracking.rptSchemaId)
				&& IDUtils.isNotNull(dataTracking.budgetPeriodId) && IDUtils.isNotNull(dataTracking.dataTypeId)
				&& IDUtils.isNotNull(dataTracking.versionId)) {
			SqlBuilder sql = new SqlBuilder();
			sql.append("select fid from t_eb_schemeassign where fmodelid = ? and fbizrangeid = ? and fschemeid = ? and fyearid = ? and fdatatypeid = ? and fversionid = ?",
					dataTracking.modelId, dataTracking.busModelId, dataTracking.rptSchemaId, dataTracking.budgetPeriodId, dataTracking.dataTypeId, dataTracking.versionId);
			try (DataSet ds = DB.queryDataSet("queryAssign", BgBaseConstant.epm, sql)) {
				if (ds != null && ds.hasNext()) {
					dataTracking.assignId = ds.next().getLong("fid");
				}
			}
		}

		// Scheme variables hang off the assignment id, whether it was passed in or found above.
		if (IDUtils.isNotNull(dataTracking.assignId) && taskListOrRptSchemaIds != null) {
			SqlBuilder sql = new SqlBuilder();
			sql.append("select fid, fvariablenumber, fvariablejsontext from t_eb_schemevariable where ");
			if (IDUtils.isNotNull(dataTracking.assignId)) {
				sql.append("fid = ?", dataTracking.assignId);
			} else {
				sql.appendIn("fid", taskListOrRptSchemaIds.toArray());
			}
			dealVariables(sql, variableMap);
		}
		log.info("queryVariable variableMap="+variableMap);
		return variableMap;
	}

	/**
	 * Returns, per report scheme id (REPORT) or task list id (TASK), the period_datatype_version
	 * keys it is assigned to, and records organization views in orgViewIdMap keyed by assignment
	 * id or task list id. With no ids it returns an empty map and leaves orgViewIdMap untouched.
	 */
	private Map<Long, Set<String>> querySchemeAssign(ProcessTypeEnum processTypeEnum, Set<Long> taskListOrRptSchemaIds,
													 Map<String, Long> memberIdMap, IModelCacheHelper modelCacheHelper, Map<Long, Long> orgViewIdMap, DataTracking dataTracking) {
		if (taskListOrRptSchemaIds == null || taskListOrRptSchemaIds.isEmpty()) return Collections.emptyMap();
		Map<Long, Set<String>> rptSchemeAssignMap = Maps.newLinkedHashMap();
		if (ProcessTypeEnum.REPORT == processTypeEnum) {
			SqlBuilder sql = new SqlBuilder();
			// fyearid fills the period part of the key; processes on lower periods match it
			// through the ancestor keys built by getParentPDVKey.
			sql.append("select sc.fid, fschemeid, fyearid, fdatatypeid, fversionid ," +
					" forgviewid from t_eb_schemeassign sc left join t_eb_rptscheme er on sc.fschemeid = er.fid where ")
					.appendIn("fschemeid", taskListOrRptSchemaIds.toArray());

			try (DataSet ds = DB.queryDataSet("querySchemeAssign", BgBaseConstant.epm, sql)) {
				if (ds != null) {
					for (Row row : ds) {
						orgViewIdMap.put(row.getLong("fid"), row.getLong("forgviewid")); // 方案分配的组织视图
						Set<String> fschemeid = rptSchemeAssignMap.computeIfAbsent(row.getLong("fschemeid"), k -> new HashSet(16));
						fschemeid.add(getPDVKey(row.getString("fyearid"), row.getString("fdatatypeid"), row.getString("fversionid")));
					}
				}
			}
		} else if (ProcessTypeEnum.TASK == processTypeEnum) {
			SqlBuilder sql = new SqlBuilder();
			// The ids here are task ids, so their task lists are found through t_eb_task; the data
			// type column of t_eb_tasklist is fdatetypeid.
			sql.append("select fid, fyearid, fdatetypeid, fversionid, forgview from t_eb_tasklist where fid in (select ftasklistid from t_eb_task where ")
					.appendIn("fid", taskListOrRptSchemaIds.toArray()).append(")");
			try (DataSet ds = DB.queryDataSet("querySchemeAssign", BgBaseConstant.epm, sql)) {
				if (ds != null) {
					for (Row row : ds) {
						Set<String> fschemeid = rptSchemeAssignMap.computeIfAbsent(row.getLong("fid"),k -> new HashSet(16));
						fschemeid.add(getPDVKey(row.getString("fyearid"), row.getString("fdatetypeid"), row.getString("fversionid")));
						orgViewIdMap.put(row.getLong("fid"), row.getLong("forgview")); // 任务的组织视图
					}
				}
			}

			// 任务按组织分配模板时，需要根据分配的组织判断当前组织是否显示该任务的模板
			if (!orgViewIdMap.isEmpty()) {
				// The current organization is resolved in the tracked task list's organization
				// view when that yields a member, otherwise the Entity id in memberIdMap is used;
				// with neither the lookup fails.
				Dimension orgDim = modelCacheHelper.getDimension("Entity");
				Long currOrgId = memberIdMap.get("Entity");
				for(Map.Entry<String, String> entry : dataTracking.member.entrySet()) {
					if("Entity".equals(entry.getKey())){
						currOrgId=orgDim.getMember(orgViewIdMap.get(dataTracking.taskListId),entry.getValue())==null?currOrgId:
								orgDim.getMember(orgViewIdMap.get(dataTracking.taskListId),entry.getValue()).getId();
						break;
					}
				}

				if (IDUtils.isNull(currOrgId)) {
					throw new KDBizException(ResManager.loadKDString("没有组织维度成员范围。", "ReportSDKUtils_0", "epm-eb-common"));
				}
				Set<Long> filterTaskIds = Sets.newLinkedHashSet();
				Set<Long> filterTaskListIds = Sets.newLinkedHashSet();
				Set<Long> orgIds = Sets.newLinkedHashSet();
				orgIds.add(currOrgId);
				// Collects the organization and its ancestors in each task list's view, so a task
				// distributed to a parent organization also counts for its children.
				for (Map.Entry<Long, Long> entry : orgViewIdMap.entrySet()) {
					View view = orgDim.getView(entry.getValue());
					List<Member> parents = (view != null) ? view.getParents(currOrgId) : orgDim.getParents(currOrgId);
					parents.forEach(m -> orgIds.add(m.getId()));
				}
				sql = new SqlBuilder();
				sql.append("select distinct ftaskid from t_eb_taskdistorg where ").appendIn("ftaskid", taskListOrRptSchemaIds.toArray())
						.append(" and ").appendIn("forgid", orgIds.toArray());
				try (DataSet ds = DB.queryDataSet("querySchemeAssign", BgBaseConstant.epm, sql)) {
					if (ds != null) {
						for (Row row : ds) {
							filterTaskIds.add(row.getLong("ftaskid"));
						}
					}
				}
				// If no task is distributed to these organizations, filterTaskListIds stays empty
				// and is still passed to the retain below.
				if (!filterTaskIds.isEmpty()) {
					sql = new SqlBuilder();
					sql.append("select ftasklistid from t_eb_task where ").appendIn("fid", filterTaskIds.toArray());
					try (DataSet ds = DB.queryDataSet("querySchemeAssign", BgBaseConstant.epm, sql)) {
						if (ds != null) {
							for (Row row : ds) {
								filterTaskListIds.add(row.getLong("ftasklistid"));
							}
						}
					}
				}

				// 只保留分配到当前组织的任务
				CollectionUtils.retainAll(rptSchemeAssignMap, filterTaskListIds);
			}
		}
		log.info("querySchemeAssign rptSchemeAssignMap="+rptSchemeAssignMap);
		return rptSchemeAssignMap;
	}

	/**
	 * Joins period, data type and version ids with underscores, e.g. 30, 7, 5 gives 30_7_5; a null
	 * part appears as the text null.
	 */
	private String getPDVKey(String periodId, String dataTypeId, String versionId) {
		return periodId + '_' + dataTypeId + '_' + versionId;
	}

	/**
	 * Returns the key itself followed by the keys of each ancestor period, nearest first, with the
	 * same data type and version.
	 */
	private Set<String> getParentPDVKey(String periodId, String dataTypeId, String versionId, Dimension periodDim ) {
		Set<String> allKeys = Sets.newLinkedHashSet();
		allKeys.add(getPDVKey(periodId, dataTypeId, versionId));
		getParentPDVKey(periodId, dataTypeId, versionId, periodDim, allKeys);
		return allKeys;
	}
	/**
	 * Walks upward one parent at a time until a member or its parent is not found in the period
	 * dimension, so the recursion depth equals the number of ancestors.
	 */
	private void getParentPDVKey(String periodId, String dataTypeId, String versionId, Dimension periodDim, Set<String> allKeys ) {
		Member member = periodDim.getMember(IDUtils.toLong(periodId));
		if (member != null) {
			Member parent =periodDim.getMember(member.getParentId());
			if (parent!=null) {
				String pPeriodId = parent.getId().toString();
				allKeys.add(getPDVKey(pPeriodId, dataTypeId, versionId));
				getParentPDVKey(pPeriodId, dataTypeId, versionId, periodDim, allKeys);
			}
		}
	}

	/**
	 * Runs the given variable query and stores, per fvariablenumber, the id field of the JSON in
	 * fvariablejsontext. Rows with empty text, unparsable JSON or no id are skipped without
	 * failing the whole lookup.
	 */
	private void dealVariables(SqlBuilder sql, Map<Long, Long> variableMap) {
		try (DataSet ds = DB.queryDataSet("queryRefVar", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					String json = row.getString("fvariablejsontext");
					if (StringUtils.isNotEmpty(json)) {
						try {
							Map<String, Object> memberMap = JSON.parseObject(json, Map.class);
							if (memberMap != null) {
								Object memberId = memberMap.get("id");
								if (memberId != null) {
									variableMap.put(row.getLong("fvariablenumber"), IDUtils.toLong(memberId));
								}
							}
						} catch (Exception e) {
							// ignore
						}
					}
				}
			}
		}
	}
}
