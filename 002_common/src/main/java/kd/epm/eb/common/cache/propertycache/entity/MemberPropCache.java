/*
 * Caches custom member properties for one model, keyed by dimension number, and answers lookups of
 * properties, property values, member-to-value relations and the members that reference a value.
 * Each lookup goes through getCache, which picks the dimensions to search and checks each cached
 * snapshot against the version from MemberPropCacheService, reloading stale ones. Each
 * per-dimension snapshot is a MemberProDimensionCache, built either by the full constructor or on
 * demand by the cache loader. The public methods merge or search the snapshots in turn, and the
 * static helpers join a dimension, property and value number with "!" to look up referencing
 * members.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 成员-自定义属性缓存
 */
public class MemberPropCache {

	/**
	 * Logs loader failures in getCache just before they are rethrown unchecked.
	 */
	private final static Log log = LogFactory.getLog(MemberPropCache.class);

	/**
	 * Model the whole cache serves; initPropDimensionCache and the version checks in getCache both
	 * pass it to MemberPropCacheService.
	 */
	private Long modelId;
	private String versionId;//版本id
	/**
	 * Filled lazily by getModelCache or injected through setModelCache; the full constructor uses
	 * its own local helper and leaves this null.
	 */
	private IModelCacheHelper modelCache;
	// 按维度编码缓存维度的自定义属性关联数据
	private LoadingCache<String, MemberProDimensionCache> dimensionCaches = CacheBuilder.newBuilder()
			.maximumSize(1000)  // 设置缓存的最大容量
			.expireAfterAccess(2, TimeUnit.HOURS) // 设置缓存在访问2小时后失效
			.build(new CacheLoader<String, MemberProDimensionCache>() {
				@Override
				@NotNull
				public MemberProDimensionCache load(String dimNumber) {
					// A miss, or a refresh from getCache, lands here, so each dimension is loaded
					// separately on first use.
					return initPropDimensionCache(dimNumber);
				}
			});

	/**
	 * Builds a throwaway MemberPropCache for just this one dimension through the service and
	 * returns the snapshot held inside it. This only works if that returned instance holds the
	 * dimension in its own dimensionCaches.
	 */
	protected MemberProDimensionCache initPropDimensionCache(String dimNumber) {
		Set<String> dimNumbers = Sets.newHashSet(dimNumber);
		MemberPropCache cache = MemberPropCacheService.initMemberProp(getModelId(), dimNumbers);
		return cache.dimensionCaches.getIfPresent(dimNumber);
	}

	public MemberPropCache() {
	}
	
	/**
	 * Builds one MemberProDimensionCache per dimension number, each handed the same property,
	 * value and relation collections, and seeds the loading cache with them.
	 */
	public MemberPropCache(Long modelId, @NotNull Set<String> dimensionNumbers,
						   List<CustomProperty> properties,
						   List<CustomPropertyValue> propertyValues,
						   List<CustomPropRelation> propRelations,
						   Map<String, CustomPropertyValue> propertyValueMap,
						   Map<String, Set<String>> propertyValueRefMemberMap) {
		this.modelId = modelId;
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		for (String dimNumber : dimensionNumbers) {
			MemberProDimensionCache dimCache = new MemberProDimensionCache(modelId, dimNumber,
					properties,
					propertyValues,
					propRelations,
					propertyValueMap,
					propertyValueRefMemberMap);

			// Only dimensions present in the model get a version stamp. An unstamped snapshot
			// fails the version comparison in getCache unless the service also reports a null
			// version.
			if (modelCache.getDimension(dimNumber) != null) {
				dimCache.setVersionId(MemberPropCacheService.getVersion(modelId, modelCache.getDimension(dimNumber).getId()));
			}
			dimensionCaches.put(dimNumber, dimCache);
		}
	}

	private IModelCacheHelper getModelCache() {
		if (modelCache == null) {
			this.modelCache = ModelCacheContext.getOrCreate(modelId);
		}
		return modelCache;
	}

	public void setModelCache(IModelCacheHelper modelCache) {
		this.modelCache = modelCache;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public Long getModelId() {
		return modelId;
	}

	/**
	 * Chooses which dimension snapshots a query searches. A null dimNumber means every dimension
	 * of the model, otherwise just the one given. Dimensions without custom properties are
	 * dropped, and so are dimensions the model does not know. Each remaining snapshot is fetched,
	 * loading it if absent, and refreshed when its version differs from the service's. For
	 * example, a cached "v1" against a current "v2" triggers a reload before use. Each returned
	 * snapshot is handed the current model cache helper.
	 */
	private List<MemberProDimensionCache> getCache(String dimNumber) {
		List<MemberProDimensionCache> caches = new ArrayList<MemberProDimensionCache>(10);
		Set<String> dimnumbers = new HashSet<String>(10);
		if (dimNumber == null) {
			dimnumbers.addAll(getModelCache().getDimensionMap().keySet());
		} else {
			dimnumbers.add(dimNumber);
		}

		// 去掉没有自定属性值的缓存
		Iterator<String> it = dimnumbers.iterator();
		// Removal goes through the iterator because removing from the set directly while iterating
		// it would throw ConcurrentModificationException.
		while (it.hasNext()) {
			String next = it.next();
			if (!CustomPropertyUtils.hasCustomProperty(next)) {
				it.remove();
			}
		}

		for (String dNumber : dimnumbers) {
			if (getModelCache().getDimension(dNumber) == null) continue;
			try {
				MemberProDimensionCache cache = dimensionCaches.get(dNumber);
				if (cache == null || !StringUtils.equals(cache.getVersionId(), MemberPropCacheService.getVersion(modelId, getModelCache().getDimension(dNumber).getId()))) {
					// With the default CacheLoader reload, refresh calls initPropDimensionCache
					// again and replaces the entry, so the get below returns the new snapshot.
					dimensionCaches.refresh(dNumber);
				}
				cache = dimensionCaches.get(dNumber);
				if (cache != null) {
					cache.setModelCache(getModelCache());
					caches.add(cache);
				}
			} catch (ExecutionException ex) {
				log.error(ex.getMessage(), ex);
				throw new RuntimeException(ex);
			}
		}
		return caches;
	}

	/**
	 * @return 所有的属性、全部成员的映射数据
	 */
	private Map<String, Set<String>> getPropertyValueRefMemberMap(String dimNumber) {
		Map<String, Set<String>> values = new HashMap<String, Set<String>>(16);
		List<MemberProDimensionCache> caches = getCache(dimNumber);
		for (MemberProDimensionCache cache : caches) {
			Map<String, Set<String>> v = cache.getPropertyValueRefMemberMap();
			if (v != null) {
				values.putAll(v);
			}
		}
		return values;
	}

	/**
	 * Passes a null dimension, so every dimension with custom properties is searched and the first
	 * match wins.
	 */
	public CustomProperty getProperty(Long props) {
		return this.getProperty(null, props);
	}

	/**
	 * @param props 自定义属性ID
	 * @return 自定义属性
	 */
	public CustomProperty getProperty(String dimNumber, Long props) {

		List<MemberProDimensionCache> caches = getCache(dimNumber);
		for (MemberProDimensionCache cache : caches) {
			CustomProperty p = cache.getProperty(props);
			if (p != null) return p;
		}
		return null;
	}

	public CustomProperty getProperty(String dimNumber, String propNum) {

		// A null dimension or property number returns null here instead of widening the search to
		// all dimensions.
		if (dimNumber == null || propNum == null) return null;

		List<MemberProDimensionCache> caches = getCache(dimNumber);
		for (MemberProDimensionCache cache : caches) {
			CustomProperty p = cache.getProperty(dimNumber, propNum);
			if (p != null) return p;
		}
		return null;
	}

	@Deprecated
	public CustomPropertyValue getPropertyValue(Long propValueId) {
		return this.getPropertyValue(null, propValueId);
	}


	/**
	 * A null dimNumber searches all dimensions; the first snapshot that knows the id supplies the
	 * value.
	 */
	public CustomPropertyValue getPropertyValue(String dimNumber, Long propValueId) {

		List<MemberProDimensionCache> caches = getCache(dimNumber);
		for (MemberProDimensionCache cache : caches) {
			CustomPropertyValue v = cache.getPropertyValue(propValueId);
			if (v != null) return v;
		}
		return null;
	}

	/**
	 * 获取自定义属性值 <br>
	 *
	 * @param propValueIds 需要获取的自定义属性值ID
	 * @return 自定义属性值
	 */
	@Deprecated
	public List<CustomPropertyValue> getPropertyValue(Collection<Long> propValueIds) {
		// Returns early on null or empty input, before any cache is loaded.
		if (propValueIds == null || propValueIds.isEmpty())
			return Collections.emptyList();
		List<CustomPropertyValue> props = new ArrayList<CustomPropertyValue>(propValueIds.size());
		// Searches all dimensions and concatenates each snapshot's matches. Results come grouped
		// by dimension, not in the order of the given ids.
		List<MemberProDimensionCache> caches = getCache(null);
		for (MemberProDimensionCache cache : caches) {
			props.addAll(cache.getPropertyValue(propValueIds));
		}
		return props;
	}


	/**
	 * 获取自定义属性值
	 *
	 * @param propValueNum 需要获取的自定义属性值编码
	 * @return 自定义属性值
	 */
	public CustomPropertyValue getPropertyValue(@NotNull String dimNumber, String propNum, String propValueNum) {
		List<MemberProDimensionCache> caches = getCache(dimNumber);
		for (MemberProDimensionCache cache : caches) {
			CustomPropertyValue value = cache.getPropertyValue(dimNumber,propNum,propValueNum);
			if (value != null) return value;
		}
		return null;
	}

	/**
	 * 获取自定义属性值<br> 根据自定义属性长编码字符串获取自定义属性值
	 *
	 * @param customPropertyValueLongNumberString 需要获取的自定义属性长编码
	 * @return 自定义属性值
	 */
	public CustomPropertyValue getPropertyValue(String customPropertyValueLongNumberString) {
		// An empty or null long number returns null before any cache is touched.
		if (StringUtils.isEmpty(customPropertyValueLongNumberString)) return null;
		// The dimension is the text before the first "!". For "Entity!Region!East" only the
		// "Entity" snapshot is searched; a string with no "!" is used whole as the dimension
		// number.
		String dimNumber = customPropertyValueLongNumberString.split("!")[0];
		List<MemberProDimensionCache> caches = getCache(dimNumber);

		for (MemberProDimensionCache cache : caches) {
			CustomPropertyValue value = cache.getPropertyValue(customPropertyValueLongNumberString);
			if (value != null) return value;
		}
		return null;
	}


	/**
	 * @param dimNumber 维度编码
	 * @param propNum 属性编码
	 * @param memNumber 成员编码
	 * @return null 不存在
	 */
	public CustomPropertyValue getPropertyValueByMemNumber(@NotNull String dimNumber, String propNum, String memNumber) {

		if (dimNumber == null || propNum == null || memNumber == null) return null;

		List<MemberProDimensionCache> caches = getCache(dimNumber);
		for (MemberProDimensionCache cache : caches) {
			CustomPropertyValue value = cache.getPropertyValueByMemNumber(dimNumber, propNum, memNumber);
			if (value != null) return value;
		}
		return null;
	}


	/**
	 * 根据模型与维度，查询维度的自定义属性
	 *
	 * @param dimensionId 维度ID
	 * @return 维度下的自定义属性
	 */
	public List<CustomProperty> getPropertiesByDim(Long dimensionId) {
		// The dimension is resolved through the model cache, so an id the model does not know
		// fails in getNumber instead of returning an empty list.
		String dimNumber = getModelCache().getDimension(dimensionId).getNumber();
		return this.getPropertiesByDim(dimNumber);
	}

	public List<CustomProperty> getPropertiesByDim(String dimensionNumber) {

		List<MemberProDimensionCache> caches = getCache(dimensionNumber);
		List<CustomProperty> result = new ArrayList<CustomProperty>(16);
		for (MemberProDimensionCache cache : caches) {
			List<CustomProperty> values = cache.getPropertiesByDim(dimensionNumber);
			if (values != null) {
				result.addAll(values);
			}
		}
		return result;
	}


	/**
	 * 根据模型ID和维度编码查询所有的自定义属性值
	 *
	 * @return 属性
	 */
	public Map<Long, CustomPropertyValue> getPropertyValues(@NotNull String dimNumber) {
		List<MemberProDimensionCache> caches = getCache(dimNumber);
		Map<Long, CustomPropertyValue> result = new HashMap<Long, CustomPropertyValue>(16);
		for (MemberProDimensionCache cache : caches) {
			Map<Long, CustomPropertyValue> values = cache.getPropertyValues();
			if (values != null) {
				result.putAll(values);
			}
		}
		return result;
	}

	/**
	 * 根据自定义属性，查询所有的属性值
	 *
	 * @param propId 自定义属性
	 * @return 自定义属性值
	 */
	public List<CustomPropertyValue> getPropertyValuesByProp(String dimNumber, Long propId) {

		List<MemberProDimensionCache> caches = getCache(dimNumber);
		List<CustomPropertyValue> result = new ArrayList<CustomPropertyValue>(16);
		for (MemberProDimensionCache cache : caches) {
			List<CustomPropertyValue> values = cache.getPropertyValuesByProp(propId);
			if (values != null) {
				result.addAll(values);
			}
		}
		return result;
	}

	/**
	 * 根据维度，查询所有的属性值
	 *
	 * @param dimId 维度ID
	 * @return 自定义属性值
	 */
	public List<CustomPropertyValue> getPropertyValuesByDim(Long dimId) {

		List<CustomPropertyValue> result = new ArrayList<CustomPropertyValue>(10);
		// A null id, as judged by IDUtils.isNull, yields an empty list without resolving the
		// dimension.
		if (IDUtils.isNull(dimId)) {
			return result;
		}
		Dimension dimension = getModelCache().getDimension(dimId);
		List<MemberProDimensionCache> caches = getCache(dimension.getNumber());

		for (MemberProDimensionCache cache : caches) {
			List<CustomPropertyValue> list = cache.getPropertyValuesByDim(dimId);
			if (list != null) {
				result.addAll(list);
			}
		}

		return result;
	}

	/**
	 * 根据成员主键，查询属性值
	 *
	 * @param memberId 成员ID
	 * @return 自定义属性值
	 */
	@Deprecated
	public List<CustomPropertyValue> getPropValuesByMember(Long memberId) {
		if (IDUtils.isNull(memberId)) {
			return Collections.emptyList();
		}
		// Scans the relations of every dimension, keeps the value ids linked to this member, then
		// resolves them through the all-dimension id lookup.
		Set<Long> propValueIds = getPropRelations(null).stream()
				.filter(p -> memberId.equals(p.getMemberId()))
				.map(CustomPropRelation::getPropValueId)
				.collect(Collectors.toSet());
		return getPropertyValue(propValueIds);
	}

	/**
	 * 根据属性取成员
	 */
	public List<Member> getMembersByPropValues(Long dimensionId, List<Long> propValueIds) {
		// Runs one single-value lookup per id and appends the results. A member linked to two of
		// the ids therefore appears twice.
		if (propValueIds == null || propValueIds.isEmpty()) {
			return Collections.emptyList();
		}

		List<Member> members = new ArrayList<Member>(propValueIds.size());
		for (Long propValueId : propValueIds) {
			members.addAll(getMembersByPropValues(dimensionId, propValueId));
		}

		return members;
	}


	/**
	 * Same per-id concatenation as above, but each lookup is scoped to a view and drops members
	 * whose number ends in "._inv".
	 */
	public List<Member> getMembersByPropValues(Long dimensionId, Long viewId, List<Long> propValueIds) {
		if (propValueIds == null || propValueIds.isEmpty()) {
			return Collections.emptyList();
		}

		List<Member> members = new ArrayList<Member>(propValueIds.size());
		for (Long propValueId : propValueIds) {
			members.addAll(getMembersByPropValues(dimensionId, viewId, propValueId));
		}
		return members;
	}

	/**
	 * 根据属性值取成员，去除穿透成员
	 */
	public List<Member> getMembersByPropValuesNotWithCosmic(Long dimensionId, Long propValueId) {
		// Reuses the unfiltered single-value lookup, then removes members whose number ends in
		// "._inv".
		List<Member> members = getMembersByPropValues(dimensionId, propValueId);
		if (members == null) {
			return Collections.emptyList();
		}
		return members.stream().filter(e -> !e.getNumber().endsWith("._inv")).collect(Collectors.toList());
	}

	/**
	 * 根据属性值获取关联的成员，包含穿透成员
	 */
	public List<Member> getMembersByPropValues(Long dimensionId, Long propValueId) {
		// Null dimension or value id gives an empty list; members ending in "._inv" are kept here.
		if (dimensionId == null || propValueId == null) {
			return Collections.emptyList();
		}

		IModelCacheHelper modelCache = getModelCache();
		Dimension dimension = modelCache.getDimension(dimensionId);
		String dimNumber = dimension.getNumber();
		// Reads all relations of the dimension, keeps the member ids linked to this value, and
		// deduplicates them in a set before resolving Member objects.
		Set<Long> memberIds = getPropRelations(dimNumber).stream()
				.filter(p -> propValueId.equals(p.getPropValueId()))
				.map(CustomPropRelation::getMemberId)
				.collect(Collectors.toSet());

		List<Member> members = dimension.getMemberByIds(memberIds);
		if (members == null) {
			return Collections.emptyList();
		}
		return members;
	}

	public List<Member> getMembersByPropValues(Long dimensionId, Long viewId, Long propValueId) {
		if (dimensionId == null || propValueId == null) {
			return Collections.emptyList();
		}

		IModelCacheHelper modelCache = getModelCache();
		Dimension dimension = modelCache.getDimension(dimensionId);
		String dimNumber = dimension.getNumber();
		Set<Long> memberIds = getPropRelations(dimNumber).stream()
				.filter(p -> propValueId.equals(p.getPropValueId()))
				.map(CustomPropRelation::getMemberId)
				.collect(Collectors.toSet());

		// When the view id does not resolve to a view, members are taken from the whole dimension
		// instead.
		View view = dimension.getView(viewId);
		List<Member> members = view != null
				? view.getMemberByIds(memberIds)
				: dimension.getMemberByIds(memberIds);

		if (members == null) {
			return Collections.emptyList();
		}
		return members.stream().filter(e -> !e.getNumber().endsWith("._inv")).collect(Collectors.toList());

	}

	/**
	 * @param dimNumber 维度
	 * @return 所有的属性映射关系，全部成员的映射数据
	 */
	public List<CustomPropRelation> getPropRelations(String dimNumber) {
		// Concatenates the relation lists of the searched snapshots; a null dimNumber gathers
		// relations from every dimension.
		List<CustomPropRelation> result = new ArrayList<CustomPropRelation>(16);
		List<MemberProDimensionCache> caches = getCache(dimNumber);
		for (MemberProDimensionCache cache : caches) {
			List<CustomPropRelation> values = cache.getPropRelations();
			if (values != null) {
				result.addAll(values);
			}
		}
		return result;
	}

	/**
	 * 根据自定义属性值，返回引用的成员
	 *
	 * @param dimNum 维度编码
	 * @param propValId 自定义属性值ID
	 * @return 维度成员编码的集合
	 */
	public Set<String> getRefMemberNums(String dimNum, Long propValId) {
		// Turns a value id into its property number and value number, then searches by numbers. It
		// returns null when the value or its property cannot be found, unlike getRefMembers, which
		// returns an empty set.
		CustomPropertyValue propertyValue = getPropertyValue(dimNum, propValId);
		if (propertyValue != null && propertyValue.getProp() != null) {
			return getRefMembers(dimNum, propertyValue.getProp().getNumber(), propertyValue.getNumber());
		}
		return null;
	}

	/**
	 * 根据维度，维度属性、属性值，获取引用的成员
	 *
	 * @param dimNumber 维度编码
	 * @param propNumber 维度属性编码
	 * @param propValueNumber 属性值编码
	 * @return 维度成员编码的集合
	 */
	public Set<String> getRefMembers(String dimNumber, String propNumber, String propValueNumber) {

		// Unions the member numbers from every snapshot searched, so duplicates collapse.
		List<MemberProDimensionCache> caches = getCache(dimNumber);
		Set<String> result = new HashSet<String>(16);
		for (MemberProDimensionCache cache : caches) {
			Set<String> values = cache.getRefMembers(dimNumber, propNumber, propValueNumber);
			if (values != null) {
				result.addAll(values);
			}
		}
		return result;
	}

	/**
	 * 根据属性值唯一标识获取成员
	 *
	 * @param dimNumber  维度编码
	 * @param longNumber 需要获取的自定义属性值字符串
	 * @return 维度成员编码的集合
	 */
	public Set<String> getRefMembersByLongNumber(String dimNumber, String longNumber) {
		List<MemberProDimensionCache> caches = getCache(dimNumber);
		Set<String> result = new HashSet<String>(16);
		for (MemberProDimensionCache cache : caches) {
			Set<String> values = cache.getRefMembersByLongNumber(dimNumber, longNumber);
			if (values != null) {
				result.addAll(values);
			}
		}
		return result;
	}


	/**
	 * 查询使用自定义属性值的成员
	 *
	 * @param customPropertyValue 自定义属性值
	 * @return 引用成员
	 */
	public static List<Member> getMembersByPropValues(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, Long viewIdLong, CustomPropertyValue customPropertyValue) {
		if (customPropertyValue == null ||
				customPropertyValue.getProp() == null) {
			return Collections.emptyList();
		}

		// The dimension comes from the value's property, not from the caller. The numbers are then
		// passed to the number-based overload below.
		Dimension dimension = modelCacheHelper.getDimension(customPropertyValue.getProp().getDimId());
		return getMembersByPropValues(modelCacheHelper, memberPropCache, viewIdLong, dimension.getNumber(), customPropertyValue.getProp().getNumber(), customPropertyValue.getNumber());
	}

	/**
	 * 查询使用自定义属性值的成员
	 */
	public static List<Member> getMembersByPropValues(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, Long viewIdLong, String dimensionNumberString, String customPropertyNumberString, String customPropertyValueNumberString) {
		if (modelCacheHelper == null ||
				memberPropCache == null) {
			return Collections.emptyList();
		}

		// The key is built as "dimension!property!value". For "Entity", "Region" and "East" it is
		// "Entity!Region!East", the same form the long-number lookups use.
		Map<String, Set<String>> propertyValueRefMemberMap = memberPropCache.getPropertyValueRefMemberMap(dimensionNumberString);
		Set<String> memberNumberStringSet = propertyValueRefMemberMap.get(String.join("!", dimensionNumberString, customPropertyNumberString, customPropertyValueNumberString));

		if (memberNumberStringSet == null) {
			return Collections.emptyList();
		}

		Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
		// Each referenced member number is resolved within the given view, and numbers that
		// resolve to null there are dropped.
		return memberNumberStringSet.stream().map(item -> dimension.getMember(viewIdLong, item)).filter(Objects::nonNull).collect(Collectors.toList());
	}

	public static Set<String> getMembersByPropValues(MemberPropCache memberPropCache, String customPropertyValueLongNumberString) {
		if (StringUtils.isEmpty(customPropertyValueLongNumberString)) return Collections.emptySet();
		// The dimension part of the long number is extracted by
		// MemberProDimensionCache.getDimensionNumber, and only that dimension's map is loaded.
		String dimNumber = MemberProDimensionCache.getDimensionNumber(customPropertyValueLongNumberString);
		Map<String, Set<String>> propertyValueRefMemberMap = memberPropCache.getPropertyValueRefMemberMap(dimNumber);
		// An empty map yields an empty set. A non-empty map without the key yields whatever get
		// returns, which is null for an absent key in a HashMap.
		if (MapUtils.isEmpty(propertyValueRefMemberMap)) return Collections.emptySet();
		return propertyValueRefMemberMap.get(customPropertyValueLongNumberString);
	}

	/**
	 * Delegates to the long-number lookup; the dimension is taken from the text before the first
	 * "!".
	 */
	public static CustomPropertyValue getCustomPropertyValue(MemberPropCache memberPropCache, String customPropertyValueLongNumberString) {
        return memberPropCache.getPropertyValue(customPropertyValueLongNumberString);
	}

	/**
	 * Delegates to the id lookup scoped to dimNumber; a null dimNumber searches all dimensions.
	 */
	public static CustomPropertyValue getCustomPropertyValue(MemberPropCache memberPropCache,String dimNumber, Long customPropertyValueId) {
		return memberPropCache.getPropertyValue(dimNumber,customPropertyValueId);
	}
}
