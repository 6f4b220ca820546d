/*
 * Runs a batch of data integration schemes for one execute condition. buildContext loads the
 * schemes of the condition's direction and skips disabled ones. Input schemes of CUSTOM type go to
 * the callback list and all others go to the direct list. insertMainLog then writes one WAIT log
 * row per scheme and records its id in logIdMap, which both runners later read, so run keeps this
 * order. Each scheme then runs under its own distributed lock, on a one-shot pool thread unless
 * async is false; the callback path also caches the compressed condition by action id.
 */
package kd.epm.eb.business.dataintegration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.business.dataintegration.entity.IntegrationRange;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.dataintegration.service.DataIntegrationInService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationQueryService;
import kd.epm.eb.business.dataintegration.service.IntegrationHandlerFactory;
import kd.epm.eb.business.dataintegration.service.handler.DataIntegrationHandler;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.easupgrade.utils.IntegrationLogHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.DistributeSessionlessCacheUtils;

public class DataIntegrationStart {

	/**
	 * Supplies the target scheme ids, the direction flag, the model id and the action id used
	 * throughout a run.
	 */
	private ExecuteCondition executeCondition;
	private final static Log log = LogFactory.getLog(DataIntegrationStart.class);

	/**
	 * When true, run returns as soon as both runners are handed to the thread pool, so scheme
	 * execution may still be in progress.
	 */
	private boolean async = true;

	/**
	 * Maps scheme id to its main log row id. It is filled by buildLogObj on the calling thread
	 * before any runner starts; a repeated scheme id keeps only the last log id.
	 */
	private Map<Long, Long> logIdMap = new HashMap<>(16);

	/**
	 * Resolved lazily by getModelCacheHelper from the condition's model id.
	 */
	private IModelCacheHelper modelCacheHelper;

	/**
	 * Each call returns a new instance; the constructor and setExecuteCondition both assign the
	 * same condition.
	 */
	public static DataIntegrationStart getInstance(ExecuteCondition executeCondition) {
		DataIntegrationStart start = new DataIntegrationStart(executeCondition);
		start.setExecuteCondition(executeCondition);
		return start;
	}


	protected DataIntegrationStart(ExecuteCondition executeCondition) {
		this.executeCondition = executeCondition;
	}

	/**
	 * Both runners only read what buildContext and insertMainLog prepared. In async mode the
	 * callback and direct batches run on separate pool threads and can overlap.
	 */
	public void run() {
		IntegrationContext context = buildContext();

		insertMainLog(context);

		// 自定义回调集成方案执行
		runCallBackIntegration(context);

		// 内置集成
		runDirectIntegration(context);


	}
	
	/**
	 * 执行回调方案
	 * @param context
	 */
	protected void runCallBackIntegration(IntegrationContext context) {
		// With no callback schemes, nothing is cached or started.
		if (context.getIscSysIntegrations().size() > 0) {
			// Stores the condition under this run's action id so it can be read back through
			// getExecConditionFromCache.
			addExecConditionToCache(context.getExecuteCondition(), getActionId());

			//缓存线程信息
			IModelCacheHelper modelCacheHelper = getModelCacheHelper();
			// Login IP and trace id are read on the calling thread and set again inside the
			// runner, because the runner may execute on a pool thread with its own request
			// context.
			String loginIP = RequestContext.getOrCreate().getLoginIP();
			String traceId = RequestContext.getOrCreate().getTraceId();
			Runnable runner = () -> {

				RequestContext.getOrCreate().setLoginIP(loginIP);
				RequestContext.getOrCreate().setTraceId(traceId);

				context.getIscSysIntegrations().forEach(insideIntegration -> {
					// The lock is taken outside the try, so an exception from lock() leaves
					// forEach and skips the remaining callback schemes.
					DLock schemeLock = getSchemeLock(insideIntegration.getId());
					try {
						// Only the running and failure states are written on this path.
						IntegrationLogHelper.markLogStatus( logIdMap.get(insideIntegration.getId()), IntegrationExecStatus.ING);
						Map<String, List<Member>> memberFilters = EASDataIntegrationUtil.parserMemberFilter(insideIntegration, modelCacheHelper, context);

						// The cast requires every callback scheme to be a DataIntegration; any
						// other type throws here and is recorded as FAIL.
						DataIntegrationInService.getInstance().syncData((DataIntegration) insideIntegration, memberFilters);
					} catch (Exception e) {
						// A failure is logged and marked only for this scheme; forEach continues
						// with the next one.
						IntegrationLogHelper.markLogStatus(logIdMap.get(insideIntegration.getId()), IntegrationExecStatus.FAIL);
						log.error("runOutSignIntegration:" + insideIntegration.getId(), e);
					} finally {
						if (schemeLock != null) {
							schemeLock.unlock();
						}
					}
				});

			};
			if (async) {
				ThreadPools.executeOnce("execute_outsideIntegrations", runner);
			} else {
				runner.run();
			}
		}
	}
	
	/**
	 * 内置集成执行
	 * @param context
	 */
	protected void runDirectIntegration(IntegrationContext context) {
		if (context.getFiSysIntegrations().size() > 0) {
			// Resolved directly from the model id rather than through the lazily cached field.
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(context.getExecuteCondition().getModelId());
			String loginIP = RequestContext.getOrCreate().getLoginIP();
			String traceId = RequestContext.getOrCreate().getTraceId();
			Runnable runner = () -> {

				RequestContext.getOrCreate().setLoginIP(loginIP);
				RequestContext.getOrCreate().setTraceId(traceId);
				for (AbstractDataIntegration integration : context.getFiSysIntegrations()) {

					// Null when the scheme had no row written by insertMainLog.
					Long mainLogId = logIdMap.get(integration.getId());
					DLock schemeLock = null;
					DataIntegrationHandler handler = null;
					IntegrationCusContext cusContext = null;

					try {
						// Taken inside the try, so a lock failure is marked FAIL for this scheme
						// and the loop moves on.
						schemeLock = getSchemeLock(integration.getId());
						//获取具体执行器
						handler = IntegrationHandlerFactory.getHandler(context,integration);
						handler.setModelCacheHelper(modelCacheHelper);
						handler.setMainLogId(mainLogId);

						//初始化
						cusContext = handler.init(context);

						boolean isEnd = false;

						// readData returns true on the last batch, and that batch is still
						// converted, counted, saved and post-processed before the loop stops. If
						// init returns null the loop is skipped and finish receives a null
						// context.
						while (cusContext != null && !isEnd){
							//读取数据
							isEnd = handler.readData(context,cusContext);

							//数据转换
							handler.convertData(context,cusContext);

							//查询 count
							handler.selDataCountInfo(cusContext);

							// Source rows are dropped once converted and counted, and target rows
							// once saved, so only one batch is held at a time.
							cusContext.setSourceRowData(null);

							//单次数据落库
							handler.saveData(context,cusContext);

							cusContext.setTargetRowData(null);

							//单次 log 处理 e.g. 更新最新 status,刷新缓存等
							handler.afterSaveData(context,cusContext);
						}

						//最终的 log处理,e,g 计算执行状态(成功/失败/部分成功)/总的数据条数等
						handler.finish(context,cusContext);

					} catch (Exception e) {
						IntegrationLogHelper.markLogStatus(mainLogId, IntegrationExecStatus.FAIL);
						log.error("runInSignIntegration:" + integration.getId(), e);
						// Handled separately and swallowed so a failure while writing the error
						// log does not leave the runner and skip the remaining schemes.
						try {
							if (handler != null) {
								handler.handleLog(context,cusContext);
							}
						} catch (Exception e1) {
						}
					} finally {
						if (schemeLock != null) {
							schemeLock.unlock();
						}
					}
				}
			};
			if (async) {
				ThreadPools.executeOnce("execute_insideIntegrations", runner);
			} else {
				runner.run();
			}
		}
	}

	protected DLock getSchemeLock(Long integrationSchemeId) {
		// One key per scheme id, shared by input and output schemes; for example, scheme 1001
		// gives "fi/epm/eb/dataintegrationin/1001". lock() waits until acquired and the caller
		// must unlock.
		DLock lock = DLock.create("fi/epm/eb/dataintegrationin/" + integrationSchemeId);
		lock.lock();
		return lock;
	}



	/**
	 * 构建上下文对象
	 */
	protected IntegrationContext buildContext() {
		IntegrationContext context = new IntegrationContext();
		ExecuteCondition executeCondition = getExecuteCondition();
		context.setExecuteCondition(executeCondition);
		 // 获取指定集成方案
		Collection<Long> targetSchemeIds = executeCondition.getTargetSchemeIds();
		// 获取方案集合
		DataIntegrationType type = executeCondition.isOut() ? DataIntegrationType.OUTPUT : DataIntegrationType.INPUT;
		List<AbstractDataIntegration> allDataIntegration = DataIntegrationQueryService.getInstance()
                .getDataIntegrationObjects(type, targetSchemeIds, true);

		// 区分内置方案和自定义回调方案
		for (AbstractDataIntegration integrationPJ : allDataIntegration) {
			if (!integrationPJ.getStatus()) {
				// 忽略禁用的方案
				continue;
			}
			// 自定义回调方案
			if ((DataIntegrationType.INPUT == integrationPJ.getIntegrationType()
					&& integrationPJ.getScheme() == IntegrationSchemeType.CUSTOM)) {
				context.getIscSysIntegrations().add(integrationPJ);
				continue;
			}else {
				context.getFiSysIntegrations().add(integrationPJ);
			}
		}
		//获取维度成员过滤条件
		Map<String, List<Member>> memberFilter = EASDataIntegrationUtil.parserMemberFilter(executeCondition);
		context.setMemberFilters(memberFilter);
		return context;
	}

	/**
	 * 插入主日志
	 */
	protected void insertMainLog(IntegrationContext context) {
		// Direct schemes are logged before callback schemes, and all rows are written in a single
		// save call.
		List<DynamicObject> logObjs = new ArrayList<>(16);
		for (AbstractDataIntegration integration : context.getFiSysIntegrations()) {
			logObjs.add(buildLogObj(integration , context));
		}
		for (AbstractDataIntegration integration : context.getIscSysIntegrations()) {
			logObjs.add(buildLogObj(integration , context));
		}
		SaveServiceHelper.save(logObjs.toArray(new DynamicObject[0]));
	}

	private DynamicObject buildLogObj(AbstractDataIntegration integration , IntegrationContext context) {
		DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("eb_integration_log");
		// The id is generated before saving so it can be put into logIdMap immediately.
		Long id = GlobalIdUtil.genGlobalLongId();
		logObj.set("createrfield", UserUtils.getUserId());
		logObj.set("createdatefield", TimeServiceHelper.now());
		logObj.set("actionid",  getActionId());
		logObj.set("status", IntegrationExecStatus.WAIT.getVal());
		logObj.set("integration", integration.getId());
		logObj.set("id", id);
		// Scope stores readable range text built from the scheme's ranges and the context filters.
		logObj.set("scope", selRange2Str(integration,context));
		logIdMap.put(integration.getId(), id);
		return logObj;
	}

	/**
	 * For CONDITION ranges the filter with the same dimension number is taken from the context,
	 * and the dimension is omitted when none exists. Other ranges are built from the scheme's own
	 * members and range values. toMap throws if two context filters share a dimension number. A
	 * null integration yields null.
	 */
	private String selRange2Str(AbstractDataIntegration integration, IntegrationContext context) {
		String result = null;

		IModelCacheHelper modelCacheHelper = getModelCacheHelper();

		if (integration != null) {
			Map<String, DataIntegrationQuery> filters = context.getFilters().stream().collect(Collectors.toMap(DataIntegrationQuery::getDimNumber, q -> q));
			List<DataIntegrationQuery> queryList = new ArrayList<>(16);
			for (IntegrationRange range : integration.getIntegrationRanges()) {
				if (range.getGetValType() == DataIntegrationGetValType.CONDITION) {
					DataIntegrationQuery query = filters.get(range.getDimNumber());
					if (query != null) {
						queryList.add(query);
					}
				}else {
					List<DataIntegrationMemberPojo> memberPojos = range.getRangeMembers().stream().map(m -> new DataIntegrationMemberPojo(m.getNumber(), m.getRange())).collect(Collectors.toList());
					DataIntegrationQuery query = new DataIntegrationQuery();
					query.setDimNumber(range.getDimNumber());
					query.setDataIntegrationMemberPojoList(memberPojos);
					queryList.add(query);
				}
			}

			result = EASDataIntegrationUtil.parserRange2Show(queryList, modelCacheHelper);
		}
		return result;
	}

	public void setExecuteCondition(ExecuteCondition executeCondition) {
		this.executeCondition = executeCondition;
	}

	public ExecuteCondition getExecuteCondition() {
		return executeCondition;
	}
	
	public static void addExecConditionToCache(ExecuteCondition executeCondition,Long actionId){
		// The condition is serialized to JSON, gzipped and Base64 encoded; action id 42 is stored
		// under the key DATA_INTEGRATION_QUERY_LIST42.
		String str = GZIPUtils.zipAndBase64(SerializationUtils.toJsonString(executeCondition));
		DistributeSessionlessCacheUtils.put("DATA_INTEGRATION_QUERY_LIST" + actionId, str);
	}

	/**
	 * 获取缓存中记录的执行条件
	 * @param actionId
	 * @return
	 */
	public static ExecuteCondition getExecConditionFromCache(Long actionId){
		// Reverses addExecConditionToCache for the same action id: decode, unzip, then
		// deserialize.
		String str = DistributeSessionlessCacheUtils.get("DATA_INTEGRATION_QUERY_LIST" + actionId);
		//解压缩
		str = GZIPUtils.unZipAndBase64(str);
		return SerializationUtils.fromJsonString(str, ExecuteCondition.class);
	}


	/**
	 * Must be called before run to take effect; false makes run execute every scheme on the
	 * caller's thread before returning.
	 */
	public void setAsync(boolean async) {
		this.async = async;
	}

	public Long getActionId(){
		// Every log row of one run carries this same action id, which also keys the cached
		// condition.
		return getExecuteCondition().getActionId();
	}

	/**
	 * Gives subclasses access to the scheme-to-log-id mapping built during insertMainLog.
	 */
	protected Map<Long, Long> getLogIdMap() {
		return logIdMap;
	}

	public IModelCacheHelper getModelCacheHelper(){
		// Not synchronized; the callback runner uses the helper fetched on the calling thread
		// before it starts.
		if(modelCacheHelper == null){
			modelCacheHelper =  ModelCacheContext.getOrCreate(executeCondition.getModelId());
		}
		return modelCacheHelper;
	}
}
