/*
 * Builds and caches a per-model snapshot of custom properties, their values and the member numbers
 * attached to each value. The data comes from the database through a Guava LoadingCache keyed by
 * account id. Freshness depends on a model version string in the shared Cache: getOrCreate
 * compares it with the snapshot's version and reloads on a mismatch, and clearing the key makes
 * the next read generate a new version. Per-dimension versions live under separate keys as
 * timestamps, and getVersion memoizes them in a thread-local map that remove() clears. A load runs
 * queryProps, skipDirtyData, queryPropValues, queryPropRelation, buildMap and then setGlobalOrder.
 */
package kd.epm.eb.common.cache.propertycache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberProDimensionCache;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 自定义属性服务
 */
@SuppressWarnings("ALL")
public class MemberPropCacheService {

	private static final Log log = LogFactory.getLog(MemberPropCacheService.class);
	/**
	 * Beyond 8 models, Guava evicts entries to stay within the size limit.
	 */
	private static final long MODEL_MAX_SIZE = 8; // 最大模型数量
	/**
	 * Measured in hours by the expireAfterAccess call below, so an entry unread for 2 hours
	 * expires.
	 */
	private static final long MODEL_OVER_TIME = 2; // 缓存2小时
	/**
	 * Keys are strings from ModelCacheContext.getAcctId. A miss or a refresh runs
	 * initMemberProp(String) to build the value.
	 */
	private static volatile LoadingCache<String, MemberPropCache> loadingCache = CacheBuilder.newBuilder().maximumSize(MODEL_MAX_SIZE)
			.expireAfterAccess(MODEL_OVER_TIME, TimeUnit.HOURS).build(new CacheLoader<String, MemberPropCache>()
			{

				@Override
				public MemberPropCache load(String modelIdkey) {
					// Runs on the thread that triggers the load, and an exception thrown here
					// reaches that caller wrapped by Guava.
					return  MemberPropCacheService.initMemberProp(modelIdkey);
				}
			});

	//成员属性缓存，redis key
	public static final String CACHE_MEMBER_PROP_VERSION_KEY = "epm:cacheMemberProp:version";

	/**
	 * Per-thread map from "acctId.dimensionId" to a dimension version, filled by getVersion and
	 * kept until remove() runs on the same thread.
	 */
	private static volatile ThreadLocal<Map<String, String>> current;

	static {
		try {
			// 单线程调度
			ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
			// Guava drops expired entries lazily during other cache operations, so this periodic
			// cleanUp also releases snapshots of idle models: first after 10 minutes, then every
			// 30.
			scheduledExecutor.scheduleAtFixedRate(() -> {
				// 定时清理过期的缓存项
				log.info("定时清理自定义属性缓存");
				loadingCache.cleanUp();
			}, 10, 30, TimeUnit.MINUTES); // 10分钟后 30分钟执行一次清理
		} catch (Exception e) {
			log.warn("定时清理自定义属性缓存任务失败", e);
		}
		// Set outside the try block, so the ThreadLocal exists even if scheduling the cleanup
		// failed.
		MemberPropCacheService.current = new ThreadLocal();
	}


	/**
	 * Returns the shared snapshot for the model, loading it on first use. If the stored version
	 * differs from the snapshot's (for example after clearVersionKey removed the key and
	 * getVersionFromRedis generated a new id), it refreshes the entry and reads it again.
	 */
	public static MemberPropCache getOrCreate(Long modelId)
	{
		String modelIdKey = ModelCacheContext.getAcctId(modelId);
		MemberPropCache propCache = null;
		try {
			propCache = loadingCache.get(modelIdKey);
		} catch (ExecutionException ex) {
			log.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
		//判断版本号更新缓存
		String versionNum = MemberPropCacheService.getVersionFromRedis(modelId);
		// versionId was captured by initMemberProp at load time, so any new version written since
		// then triggers a reload.
		if (propCache != null && !propCache.getVersionId().equals(versionNum)){
			loadingCache.refresh(modelIdKey);
			try {
				propCache = loadingCache.get(modelIdKey);
			} catch (ExecutionException ex) {
				log.error(ex.getMessage(), ex);
				throw new RuntimeException(ex);
			}
		}
		if (propCache != null){
			// The snapshot object is shared by every caller for this model, so this clears the
			// field on that shared instance each time.
			propCache.setModelCache(null);
		}
		return propCache;
	}

	/**
	 * When the key is absent, a new id is generated and stored, so the first reader after a clear
	 * decides the version that later reads compare against.
	 */
	private static String getVersionFromRedis(Long modelId) {
		String versionStr = Cache.get().get(CACHE_MEMBER_PROP_VERSION_KEY + modelId);
		if ( StringUtils.isNotEmpty(versionStr) ) {
			return versionStr;
		}
		String newVersionNum = DBServiceHelper.genStringId();
		Cache.get().set(CACHE_MEMBER_PROP_VERSION_KEY + modelId, newVersionNum);
		return newVersionNum;
	}
	/**
	 * Clears the versions first, so the reload's call to getVersionFromRedis writes a fresh
	 * version that matches the rebuilt snapshot.
	 */
	public static void rebulid(Long modelId)
	{
		clearVersionKey(modelId);
		loadingCache.refresh(ModelCacheContext.getAcctId(modelId));
	}

	public static void updateVersion(Long modelId, List<Long> propIds)
	{
		// A null or empty id list means nothing changed, so no version is bumped.
		if (propIds == null || propIds.isEmpty()){
			return;
		}
		clearVersionKey(modelId);
	}

	public static void updateVersion(Long modelId)
	{
		clearVersionKey(modelId);
	}

	/**
	 * Removes the model-wide version and stamps a new timestamp on each dimension that has custom
	 * properties. Both getOrCreate callers and getVersion readers therefore see a change.
	 */
	private static void clearVersionKey(Long modelId) {
		Cache.get().remove(CACHE_MEMBER_PROP_VERSION_KEY + modelId);
		List<Dimension> dimensions = ModelCacheContext.getOrCreate(modelId).getDimensionList();
		if (dimensions != null)
		{
			for (Dimension d : dimensions)
			{
				if (CustomPropertyUtils.hasCustomProperty(d.getNumber()))
				{
					updateVersion(modelId, d.getId());
				}
			}
		}
	}

	/**
	 * Writes the current millis under the model key plus "<modelId>!<dimensionId>". A null
	 * dimension id falls back to clearing the whole model.
	 */
	public static void updateVersion(Long modelId,  Long dimensionId) {
		if (IDUtils.isNull(dimensionId))
		{
			log.info("updateVersion-dimension-is-null");
			clearVersionKey(modelId);
			return;
		}
		Cache.get().set(CACHE_MEMBER_PROP_VERSION_KEY + modelId+"!"+ dimensionId ,
				String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Reads this thread's memo first and then the shared Cache, creating a missing shared value
	 * through updateVersion. Once memoized, a value is returned unchanged on this thread until
	 * remove(), even if another thread bumps it.
	 */
	public static String getVersion(Long modelId, Long dimensionId){

		String localKey = ModelCacheContext.getAcctId(modelId) + '.' + dimensionId;
		Map<String, String> localcache = MemberPropCacheService.getCurrent().get();
		if (null == localcache) {
			localcache = new HashMap<String, String>(10);
			MemberPropCacheService.getCurrent().set(localcache);
		}
		if (localcache.get(localKey) != null) {
			return localcache.get(localKey);
		}

		 String version = Cache.get().get(CACHE_MEMBER_PROP_VERSION_KEY + modelId+"!"+ dimensionId );
		if(version == null){
			MemberPropCacheService.updateVersion(modelId,dimensionId);
		}
		// Read again because updateVersion stores the new timestamp without returning it.
		version = Cache.get().get(CACHE_MEMBER_PROP_VERSION_KEY + modelId+"!"+dimensionId);
		localcache.put(localKey, version);
		return version;
	}

	public static ThreadLocal<Map<String, String>> getCurrent() {
		return MemberPropCacheService.current;
	}

	/**
	 * Pooled threads keep their ThreadLocal between tasks, so without this call old versions would
	 * carry over.
	 */
	public static void remove() {
		MemberPropCacheService.getCurrent().remove();
	}

	/**
	 * Turns the account key back into a model id and keeps only dimensions for which
	 * CustomPropertyUtils.hasCustomProperty is true.
	 */
	public static MemberPropCache initMemberProp(String modelIdKey){
		Long modelId = ModelCacheContext.getBaseDataId(modelIdKey);
		Set<String> dimensionNumbers = new HashSet<>(10);
		List<Dimension> dimensions = ModelCacheContext.getOrCreate(modelId).getDimensionList();
		for (Dimension dim : dimensions){
			if(CustomPropertyUtils.hasCustomProperty(dim.getNumber()))
				dimensionNumbers.add(dim.getNumber());
		}
		return initMemberProp(modelId, dimensionNumbers);
	}

	public static MemberPropCache initMemberProp(Long modelId, @NotNull Set<String> dimensionNumbers) {
		// Taken before the queries run, so a version change during loading leaves a mismatch and
		// the next getOrCreate reloads.
		String versionId = getVersionFromRedis(modelId);
		log.info("initMemberProp versionid = "+versionId+" modelid = "+modelId +" dimensionNumbers = "+ JSONUtils.toString(dimensionNumbers));
		List<CustomProperty> props = queryProps(modelId, dimensionNumbers);
		// 跳过已经删除的维度，避免因为脏数据导致报错
		props = skipDirtyData(modelId,props);
		List<CustomPropertyValue> propValues = queryPropValues(props);
		List<CustomPropRelation> propRelations = queryPropRelation(propValues);

		// Both maps are keyed by MemberProDimensionCache.getPropKey of the dimension number and
		// the value's long number.
		Map<String, CustomPropertyValue> propertyValueMap = Maps.newHashMapWithExpectedSize(propValues.size());
		Map<String, Set<String>> propertyValueRefMemberMap = Maps.newHashMapWithExpectedSize(propValues.size());
		buildMap(modelId, props, propValues, propRelations, propertyValueMap, propertyValueRefMemberMap);

		//处理属性下属性值全局排序
		setGlobalOrder(propValues);

		MemberPropCache memberPropCache = new MemberPropCache(modelId, dimensionNumbers, props, propValues, propRelations, propertyValueMap, propertyValueRefMemberMap);
		memberPropCache.setVersionId(versionId);
		return memberPropCache;
	}

	private static List<CustomProperty> skipDirtyData(Long modelId, List<CustomProperty> propertyList) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		List<CustomProperty> newPropList = Lists.newArrayListWithExpectedSize(propertyList.size());
		for (CustomProperty propValue : propertyList) {
			Dimension dimension = modelCache.getDimension(propValue.getDimId());
			if (dimension != null) {
				newPropList.add(propValue);
			}
		}
		return newPropList;
	}

	/**
	 * Numbers the values of each property 1, 2, 3 in list order. Since queryPropValues sorts by
	 * dseq and groupingBy keeps encounter order, values with dseq 5, 9 and 12 get global orders 1,
	 * 2 and 3.
	 */
	private static void setGlobalOrder(List<CustomPropertyValue> propValues) {
		Map<Long, List<CustomPropertyValue>> collect = propValues.stream().collect(Collectors.groupingBy(k -> k.getProp().getId()));
		for (Map.Entry<Long, List<CustomPropertyValue>> entry : collect.entrySet()) {
			int seq = 1;
			for (CustomPropertyValue customPropertyValue : entry.getValue()) {
				customPropertyValue.setGlobalOrder(seq++);
			}
		}
	}


	/**
	 * Groups relations by value id into ordered sets of member ids. For each value it sets the
	 * long number as property number plus "!" plus value number (for example "P1!V2"), registers
	 * the value under its dimension-scoped key, and maps that key to the member numbers resolved
	 * through the model cache.
	 */
	private static void buildMap(Long modelId,
								 List<CustomProperty> props,
								 List<CustomPropertyValue> propValues,
								 List<CustomPropRelation> propRelations,
								 Map<String, CustomPropertyValue> propertyValueMap,
								 Map<String, Set<String>> propertyValueRefMemberMap) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Map<Long, Set<Long>> collectMap = new LinkedHashMap<>(16);
		for (CustomPropRelation customPropRelation : propRelations) {
			// Stored in a set, so a member linked to the same value twice is counted once.
			Set<Long> memberNums = collectMap.computeIfAbsent(customPropRelation.getPropValueId(), v -> new LinkedHashSet<>());
			memberNums.add(customPropRelation.getMemberId());
		}
		for (CustomPropertyValue propValue : propValues) {
			CustomProperty prop = propValue.getProp();
			Long dimId = prop.getDimId();
			// The property came from the list filtered by skipDirtyData, so the dimension is found
			// here.
			Dimension dimension = modelCache.getDimension(dimId);
			propValue.setLongNumber(prop.getNumber() + "!" + propValue.getNumber());
			String key = MemberProDimensionCache.getPropKey(dimension.getNumber(), propValue.getLongNumber());
			propertyValueMap.put(key, propValue);
			Set<Long> memberIds = collectMap.get(propValue.getId());
			Set<String> memNums;
			if (CollectionUtils.isNotEmpty(memberIds)) {
				memNums = Sets.newHashSetWithExpectedSize(memberIds.size());
				for (Long memberId : memberIds) {
					Member member = modelCache.getMember(dimension.getNumber(), memberId);
					// Members the model cache no longer knows are skipped instead of failing the
					// load.
					if (member == null){
						continue;
					}
					memNums.add(member.getNumber());
				}
			}else {
				// Values without relations still get an empty set, so every key in
				// propertyValueMap also has an entry in the reference map.
				memNums = new HashSet<>(1);
			}
			propertyValueRefMemberMap.put(key, memNums);
		}
	}

	/**
	 * An empty or null set returns an empty list without querying. Rows come back sorted by dseq.
	 */
	private static List<CustomProperty> queryProps(Long modelId, @NotNull Set<String> dimensionNumbers) {
		List<CustomProperty> properties = new ArrayList<>(10);
		if (dimensionNumbers == null || dimensionNumbers.isEmpty()) {
			return properties;
		}

		QFBuilder qf = new QFBuilder("model", "=", modelId);
		qf.and("dimension.number", "in", dimensionNumbers);

		DataSet dataSet = QueryServiceHelper.queryDataSet(
				"MemberPropCacheService.reload",
				"eb_customproperty",
				"id,number,name,dimension.id, dimension.number,dseq,version",
				qf.toArray(),
				"dseq"
		);

		try {
		if (dataSet == null || dataSet.isEmpty()) {
			return properties;
		}
		while (dataSet.hasNext()) {
			CustomProperty customProperty = new CustomProperty();
			Row next = dataSet.next();
			customProperty.setId(next.getLong("id"));
			customProperty.setNumber(next.getString("number"));
			customProperty.setName(next.getString("name"));
			customProperty.setDimId(next.getLong("dimension.id"));
			customProperty.setDimNumber(next.getString("dimension.number"));
			customProperty.setVersion(next.getLong("version"));
			customProperty.setDseq(next.getInteger("dseq"));
			properties.add(customProperty);
		}
		} finally {
			// Closed in finally, so the dataset is released even on the early return for an empty
			// result.
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return properties;


	}

	private static List<CustomPropertyValue> queryPropValues(List<CustomProperty> list) {
		List<CustomPropertyValue> customPropertyValues = new ArrayList<>(10);
		if (list.size() == 0) {
			return customPropertyValues;
		}
		// Maps property id to property so each value row can attach its property object. Duplicate
		// ids would make Collectors.toMap throw IllegalStateException.
		Map<Long, CustomProperty> propMap = list.stream().collect(Collectors.toMap(CustomProperty::getId, e -> e));

		QFBuilder qf = new QFBuilder("property", "in", propMap.keySet());
		DataSet dataSet = QueryServiceHelper.queryDataSet(
				"MemberPropCacheService.queryPropValues",
				"eb_custompropertyvalue",
				"id,number,name,dseq,property",
				qf.toArray(),
				"dseq"
		);
		try {
		if (dataSet == null || dataSet.isEmpty()) {
			return customPropertyValues;
		}
		while (dataSet.hasNext()) {
			CustomPropertyValue customPropertyValue = new CustomPropertyValue();
			Row next = dataSet.next();
			customPropertyValue.setId(next.getLong("id"));
			customPropertyValue.setNumber(next.getString("number"));
			customPropertyValue.setName(next.getString("name"));
			customPropertyValue.setDseq(next.getInteger("dseq"));
			customPropertyValue.setProp(propMap.get(next.getLong("property")));
			customPropertyValues.add(customPropertyValue);
		}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return customPropertyValues;
	}

	/**
	 * Maps each relation row with fid as the member id, fentryid as the relation id and
	 * fpropertyvalueid as the value id. The IN clause comes from SqlBatchUtils with batch size
	 * 1000, and batchQuery runs it over the value ids.
	 */
	private static List<CustomPropRelation> queryPropRelation(List<CustomPropertyValue> list) {
		List<CustomPropRelation> propRelations = new ArrayList<>(10);
		if (list.size() == 0) {
			return propRelations;
		}
		List<Object> params = list.stream().map(CustomPropertyValue::getId).collect(Collectors.toList());
		List<Map<String, Object>> dataList = SqlBatchUtils.batchQuery(
				"select fid,fentryid,fpropertyvalueid from t_eb_memberpropertyvalue where fpropertyvalueid in (" + SqlBatchUtils.getBatchParamsSql(1000) + ")",
				params
		);
		for (Map<String, Object> dataMap : dataList) {
			CustomPropRelation customPropRelation = new CustomPropRelation();
			customPropRelation.setId(IDUtils.toLong(dataMap.get("fentryid")));
			customPropRelation.setMemberId(IDUtils.toLong(dataMap.get("fid")));
			customPropRelation.setPropValueId(IDUtils.toLong(dataMap.get("fpropertyvalueid")));
			propRelations.add(customPropRelation);
		}
		return propRelations;
	}

}
