/*
 * Wraps one budget control scheme row, held as a raw column map, and resolves its field and
 * dimension settings for budget control. The constructor loads registered field numbers and the
 * metric member from the database, binds up to six user-defined dimension slots to model
 * dimensions, parses the scheme condition into a QFilter and derives a priority. Getters then turn
 * stored ids into field numbers through that shared lookup. Member mapping needs a fixed order of
 * calls: hasMapping collects mapping ids per dimension, loadMapping fetches them, and mapping then
 * converts members.
 */
package kd.epm.eb.control.impl.model;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.control.face.IWriteOff;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 控制方案
 */
public class BgControlScheme implements Serializable {

	private static final long serialVersionUID = 451875361685820681L;
	private static final Log log = LogFactory.getLog(BgControlScheme.class);
	
	/**
	 * Raw scheme columns keyed by column name; the setters further down also put runtime objects
	 * into this same map under their own keys.
	 */
	private Map<String,Object> schema;
	/**
	 * Registered field id to its fnumber, filled once in the constructor; every field getter
	 * resolves its stored id through this map, so an id with no row here yields null.
	 */
	private Map<Long,String> propValues = Maps.newHashMapWithExpectedSize(32);
	
	/**
	 * Stays null unless fmetricfield holds a non-zero id that exists in the metric member table.
	 */
	private Member metric = null;
	
	private LogStats stats;
	
	public void setStats(LogStats stats) {
		this.stats = stats;
	}
	

	
	/**
	 * Each step fills state that later getters read, so construction alone makes the instance
	 * ready for use, apart from the mapping calls. If schema is null, it reports
	 * ControlException.errorNullControlScheme and returns before loading anything.
	 */
	public BgControlScheme(String entityNumber,BizModel model,Map<String,Object> schema,LogStats stats) {
		this.schema = schema;
		this.stats = stats;
		
		if(this.schema == null){
			ControlException.errorNullControlScheme();
			return ;
		}
		List<Dimension> dimensions = model.getDimensions();
		
		String propKey = null;
		String dimIdKey = null;
		Long dimId = 0L;
		
		Long field = null;
		Dimension dimension = null;
		// Fallback lookup keyed by slot name, e.g. a dimension mapped to "dim3" is stored under
		// "userdefined3"; used when a slot has no explicit dimension id.
		Map<String,Dimension> dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
		for(Dimension _dimension : dimensions){
			if(BgDimensionServiceHelper.hasUserDefinedDimension(_dimension)){
				propKey = _dimension.getFieldMapped().replaceFirst("dim", "userdefined");
				dimensionMap.put(propKey, _dimension);
			}
		}
		
		// Every Long value is collected, whatever its key, so a single IN query can resolve all
		// field ids; ids that are not registered fields simply find no row.
		Set<Long> propIds = Sets.newHashSetWithExpectedSize(schema.size());
		for(Object value : schema.values()){
			if(value instanceof  Long){
				propIds.add((Long)value);
			}
		}
		
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fid, fnumber from t_eb_bgcontrolbizreg where ");
		sql.appendIn("fid", propIds.toArray(new Object[propIds.size()]));

		// Fills propValues with fid to fnumber for each registered field found.
		try(DataSet ds = DB.queryDataSet("querytstructofbill", BgBaseConstant.epm, sql);){
			for(Row row : ds){
				propValues.put(row.getLong("fid"), row.getString("fnumber"));
			}
		}
		
		
		//metric
		Long metricId = (Long)schema.get("fmetricfield");
		// The metric keeps only its id and number from this query.
		if(metricId != null && metricId != 0){
			String _sql = "select fid, fnumber from "+ SysDimensionEnum.Metric.getMemberTreetable()+" where fid = ?";
			try(DataSet ds = DB.queryDataSet("queryMetric", BgBaseConstant.epm, _sql,new Object[]{metricId});){
				if(ds != null && ds.hasNext()){
					Row row = ds.next();
					metric = new Member(metricId);
					metric.setNumber(row.getString("fnumber"));
				}
			}
		}
		
		// Slots 1 to MAX_USER_DEFINED_SIZE; a slot with no field id, or whose dimension cannot be
		// resolved, is skipped and leaves no entries.
		for(int i =1;i<=MAX_USER_DEFINED_SIZE;i++){
			propKey = "userdefined" + i;
			dimIdKey = "fuserdefineddimid" + i;
			field = (Long)schema.get("fuserdefined"+i+"fieldid");
			if(field == null || field == 0){
				continue;
			}
			//dimension
			dimId = (Long)schema.get(dimIdKey);
			// A missing or zero explicit dimension id falls back to the model dimension whose
			// mapped field matches the slot name.
			if(dimId ==null||dimId==0){
				dimension = dimensionMap.get(propKey);
			}else{
				dimension = model.getDimension(dimId);
			}
			if(dimension == null){
				continue;
			}
			// Example: slot 2 bound to dimension "Project" with field id 100 whose fnumber is
			// "entry.project" gives userdefined2 to the dimension id, "Project" to userdefined2,
			// and userdefinedProject to "entry.project".
			userDefendDimIdMap.put(propKey, dimension.getId());
			userDefendDimNumMap.put(dimension.getNumber(),propKey);
			
			userDefendPropMap.put("userdefined"+dimension.getNumber(), propValues.get(field));

			// The optional extension field is stored under the same key plus "ext", matching
			// getUserDefendExtKey.
			field = (Long)schema.get("fuserdefined"+i+"fieldextid");
			if(field != null && field != 0){
				userDefendPropMap.put("userdefined"+dimension.getNumber()+"ext", propValues.get(field));
			}
		}

		setCondition(entityNumber, schema);
		
		// A value containing "tabpage" is ranked by its first character: '0' gives 1, '1' gives 2,
		// '2' gives 3, anything else 4; any other value must parse as an integer. An empty value
		// keeps priority 0.
		String _priority = (String)schema.get("fpriority");
		if(StringUtils.isNotEmpty(_priority)) {
			if(_priority.contains("tabpage")) {
				if(_priority != null) {
					if(_priority.startsWith("0")) {
						setPriority(1);
					} else if(_priority.startsWith("1")) {
						setPriority(2);
					} else if(_priority.startsWith("2")) {
						setPriority(3);
					} else {
						setPriority(4);
					}
				} else {
					setPriority(4);
				}
			} else {
				setPriority(Integer.parseInt(_priority));
			}
		}
	}
	

	public boolean isOnlyCheck(){
		Object obj = schema.get("fisonlycheck");
		return getBoolean(obj);
	}
	/**
	 * Accepts Boolean, "0"/"1", or text; other text is true only for "true" in any case, so "yes"
	 * yields false and null yields false.
	 */
	public static boolean getBoolean(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof Boolean) {
			return (boolean) obj;
		}

		if ("0".equals(obj)) {
			return false;
		}
		if ("1".equals(obj)) {
			return true;
		}
		
		return Boolean.parseBoolean(String.valueOf(obj));
	}

	
	public boolean isOnlycontrolsuit(){
		Object obj = schema.get("fisonlycontrolsuit");
		return getBoolean(obj);
	}
	
	public Long getBillId(){
		return IDUtils.toLong(schema.get("fbill"));
	}
	public Long getGroupId(){
		return IDUtils.toLong(schema.get("fid"));
	}
	
	public Long getDetailId(){
		return IDUtils.toLong(schema.get("fdetailid"));
	}
	
	public String getGroupNumber(){
		return (String)schema.get("groupnumber");
	}
	public String getNumber(){
		return (String)schema.get("fnumber");
	}
	
	/**
	 * Text form of the group id; a null id gives "null".
	 */
	public String getSchemeKey(){
		return String.valueOf(getGroupId());
	}
	
	/**
	 * Required field: a missing or zero id is reported through
	 * ControlException.notDimensionMapping; the result is the registered field number, or null if
	 * that id had no registered row.
	 */
	public String getOrgUnitFields(){
		Long value = (Long)schema.get("fentryfieldid");
		if(value == null || value == 0){
			ControlException.notDimensionMapping();
		}
		return propValues.get(value);
	}
	/**
	 * Optional extension field: null when unset or zero, without raising an error.
	 */
	public String getOrgUnitExtFields(){
		Long value =  (Long)schema.get("fentryfieldextid");
		return (value == null || value == 0) ? null : propValues.get(value);
	}
	
	public String getAccountFields(){
		Long value = (Long)schema.get("faccountfieldid");
		if(value == null || value == 0){
			ControlException.notDimensionMapping();
		}
		return propValues.get(value);
	}
	public String getAccountExtFields(){
		Long value =  (Long)schema.get("faccountfieldextid");
		return (value == null || value == 0) ? null : propValues.get(value);
	}
	
	public String getCurrencyFields(){
		Long value = (Long)schema.get("fcurrencyfieldid");
		if(value == null || value == 0){
			ControlException.notDimensionMapping();
		}
		return propValues.get(value);
	}
	public String getCurrencyExtFields(){
		Long value =  (Long)schema.get("fcurrencyfieldextid");
		return (value == null || value == 0) ? null : propValues.get(value);
	}
	
	public String getPeriodFields(){
		Long value = (Long)schema.get("fyearfieldid");
		if(value == null || value == 0){
			ControlException.notDimensionMapping();
		}
		return propValues.get(value);
	}
	
	
	/**
	 * Unlike the entity, account, currency and period fields, the change type field is optional
	 * and returns null when unset.
	 */
	public String getChangeTypeField() {
		Long value = (Long)schema.get("fchangetypefield");
		if (value == null || value == 0) {
			return null;
		} else {
			return propValues.get(value);
		}
	}
	
	
	public String getChangeTypeExtField() {
		Long value = (Long)schema.get("fchangetypefieldext");
		return (value == null || value == 0) ? null : propValues.get(value);
	}
	
	public Member getMetricField(){
		return metric;
	}
	
	/**
	 * Slot name, e.g. "userdefined2", to the id of the dimension bound to that slot.
	 */
	private Map<String,Long> userDefendDimIdMap = new HashMap<>();
	public Map<String,Long> getUserDefendDimIdMap(){
		return userDefendDimIdMap;
	}
	/**
	 * Dimension number to the slot name it was bound to.
	 */
	private Map<String,String> userDefendDimNumMap = new HashMap<>();
	public Map<String,String> getUserDefendDimNumMap(){
		return userDefendDimNumMap;
	}
	/**
	 * "userdefined" plus dimension number, with an optional "ext" suffix, to the bill field number
	 * for that dimension.
	 */
	private Map<String,String> userDefendPropMap = new HashMap<>();
	public Map<String,String> getUserDefendPropMap(){
		return userDefendPropMap;
	}
	
	/**
	 * Looks up the extension field using the same key format the constructor wrote; null for a
	 * null dimension or an unset extension.
	 */
	public String getUserDefendExt(Dimension dimension){
		if(dimension != null){
			return userDefendPropMap.get(getUserDefendExtKey(dimension));
		}
		return null;
	}
	
	public static String getUserDefendKey(Dimension dimension){
		if(dimension != null){
			return "userdefined"+dimension.getNumber();
		}
		return null;
	}



	public static String getUserDefendExtKey(Dimension dimension){
		if(dimension != null){
			return "userdefined" + dimension.getNumber()+"ext";
		}
		return null;
	}
	/**
	 * Dimension number to mapping id, filled by hasMapping; entries are only added, never cleared,
	 * so repeated calls accumulate.
	 */
	private Map<String,Long> hasMappings = new HashMap<>();
	public Map<String,Long> getHasMappings(){
		return hasMappings;
	}
	/**
	 * Mapping id to loaded mapping, filled by loadMapping and read by mapping.
	 */
	private Map<Long,BgItemMapping> mappings = new HashMap<>();
	public Map<Long,BgItemMapping> getMappings(){
		return mappings;
	}
	
	/**
	 * 是否有映射
	 * 如果控制方案有设置映射，则认为有映射
	 */
	public boolean hasMapping(BizModel model){
		// Returns false without touching hasMappings when the model or its dimension list is
		// missing.
		if(model == null || model.getDimensions() == null){
			return false;
		}
		//第一步：加载体预算模型映射列
		Long mapId = (Long)schema.get("fentrydimsionmapid");
		if(mapId != null && mapId != 0){
			getHasMappings().put(SysDimensionEnum.Entity.getNumber(),mapId);
		}
		mapId = (Long)schema.get("faccountdimsionmapid");
		if(mapId != null && mapId != 0){
			getHasMappings().put(SysDimensionEnum.Account.getNumber(),mapId);
		}
		mapId = (Long)schema.get("fcurrencydimsionmapid");
		if(mapId != null && mapId != 0){
			getHasMappings().put(SysDimensionEnum.Currency.getNumber(),mapId);
		}
		mapId = (Long)schema.get("fchangetypedimsionmapid");
		if(mapId != null && mapId != 0){
			getHasMappings().put(SysDimensionEnum.ChangeType.getNumber(),mapId);
		}
		// For model-based schemes the slot index comes from the dimension's mapped field, e.g.
		// "dim4" reads fuserdefined4dimsionmapid; otherwise each slot's own stored dimension id
		// decides which dimension receives the mapping.
		if(model.isEBByModel()) {
			for(Dimension dimension : model.getDimensions()){
				if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
					String index = dimension.getFieldMapped().replaceFirst("dim", "");
					String userDefinedMap = "fuserdefined" + index + "dimsionmapid";
					mapId = (Long)schema.get(userDefinedMap);
					if(mapId != null && mapId != 0){
						getHasMappings().put(dimension.getNumber(), mapId);
					}
				}
			}
		}else {
			for(int i = 1; i <= MAX_USER_DEFINED_SIZE; i++){
				//第二步：加载用户自定义维度映射列
				String userDefinedMap = "fuserdefined" + i + "dimsionmapid";
				String dimensionId = "fuserdefineddimid" + i;
				Long dimId = (Long)schema.get(dimensionId);
				mapId = (Long)schema.get(userDefinedMap);
				if(mapId != null && mapId != 0){
					Dimension dimension = model.getDimension(dimId);
					if(dimension != null) {
						getHasMappings().put(dimension.getNumber(),mapId);
					}
				}
			}
		}

		BgControlLogUtils.info( (LogStats)null,true,"getHasMappings=" + JSONUtils.toString(getHasMappings()));
		
		// True when at least one dimension, system or user-defined, has a non-zero mapping id.
		return !getHasMappings().isEmpty();
	}
	
	/**
	 * 加载映射
	 */
	public void loadMapping(BizModel model){
		//加载所有体预算模型的维度映射
		stats.add("begin-load-mapping.");
		// Only mapping ids gathered by hasMapping are loaded, so hasMapping must run first or
		// nothing loads; stats must be set, through the constructor or setStats, before this call.
		Set<Long> mappingIds = new HashSet<>();
		mappingIds.addAll(getHasMappings().values());
		Map<Long,BgItemMapping> mappings = BgMemMappingServiceHelper.queryCacheByMapping(model, mappingIds);
		if(mappings != null){
			getMappings().putAll(mappings);
		}
		stats.add("end-load-mapping.");
	}
	
	/**
	 * Index 0 holds the budget-side member and index 1 the actual-side member; both start as the
	 * input member, so every early return leaves the member unmapped.
	 */
	public BgItemMappingMember mapping(boolean equalsNumber,Member member,Map<String,Object> propValueMap){
		BgItemMappingMember result = new BgItemMappingMember();
		Member[] _member = new Member[2];
		result.member = _member;
		_member[0] = member;
		_member[1] = member;
		
		// Members already marked as mapped are not mapped again.
		if(member == null || member.getDimension() == null ||member.isMapping()){
			if(member != null){
				stats.add("member isMapping.(id=" + member.getId()+", number="+member.getNumber()+")");
			}
			return result;
		} 
		
		//判断有对应映射
		if(getHasMappings().isEmpty()){
			return result;
		} 
		Long mappingId = (Long)getHasMappings().get(member.getDimension().getNumber());
		if(mappingId == null || mappingId == 0){
			return result;
		} 
		
		// Number-based mapping requires a member number and reports
		// ControlException.errorMappingMemberNull when it is empty; id-based mapping silently
		// skips members with no id.
		if(equalsNumber) {
			if(StringUtils.isEmpty(member.getNumber())) {
				ControlException.errorMappingMemberNull(member.getDimension().getNumber());
			}
		}else {
			if(member.getId() == null || member.getId() == 0){
				return result;
			}
		}
		
		
		
		BgItemMapping mapping = getMappings().get(mappingId);
		if(mapping != null){
			mapping.setStats(stats);
			long begin = System.nanoTime();
			BgItemMappingMember _result = mapping.mapping(equalsNumber,this,member,propValueMap);
			// A null result from the mapping, or one without members, falls back to the unmapped
			// default.
			if(_result == null || _result.member == null) {
				return result;
			}
			result = _result;
			_member = result.member;
			// Logging is wrapped so that a failure while serialising the member cannot abort a
			// mapping that already succeeded.
			try {
				stats.addInfo(member.getDimension().getNumber()+ " is mapping, use="+LogUtils.use(begin)+" _member = " + JSONUtils.toString(member));
			} catch (Throwable e) {
				BgControlLogUtils.info(stats,true, e.getMessage());
			}
			
			// Mapped members get the source member's dimension attached, so callers can treat them
			// like the input member.
			if(_member[0] != null){
				_member[0].setDimension(member.getDimension());
			}else {
				stats.addInfo("no member budget mapping. memberNumber = " + member.getNumber());
			}
			if(_member[1] != null){
				_member[1].setDimension(member.getDimension());
			}else {
				stats.addInfo("no member actual mapping. memberNumber = " + member.getNumber());
			}
		}else{
			stats.addInfo("no mapping. dimensionNumber = "+member.getDimension().getNumber());
		}
		
		return result;
	}
	
	/**
	 * Raw condition text as read from the scheme, kept for getCondition and for error messages.
	 */
	private String condition = null;
	private void setCondition(String entityNumber,Map<String,Object> schema){
		setCondition(this, entityNumber, schema);
	}
	
	/**
	 * Bare instance used only by getConditionFields: schema, stats and lookups stay empty, so only
	 * the condition members are meaningful.
	 */
	private BgControlScheme() {
		
	}

	
	/**
	 * Parses the condition without the constructor's database loading and returns its property
	 * names; empty when the entity number or schema is missing.
	 */
	public static Set<String> getConditionFields(String entityNumber, Map<String,Object> schema) {
		if(StringUtils.isEmpty(entityNumber) || schema == null || schema.isEmpty()) {
			return new HashSet<>(1);
		}
		BgControlScheme controlScheme = new BgControlScheme();
		setCondition(controlScheme,entityNumber,schema);
		return controlScheme.getCondProperty();
	}
	
	/**
	 * Static so the same parsing serves both constructed and bare instances. The flexible JSON
	 * condition in fserqfilter wins when it starts with "{"; otherwise the plain fqfilter text is
	 * rewritten by parseCondition and parsed with QFilter.of. Any parse failure is logged and
	 * reported through ControlException.errorControlSchemeCondition.
	 */
	private static void setCondition(@NotNull BgControlScheme controlScheme, String entityNumber,Map<String,Object> schema){
		controlScheme.setFilter(null);
		// 动态条件
		QFilter qFilter = null;
		try {
			// 有灵活域条件
			if (schema.get("fserqfilter") != null && !"".equals(schema.get("fserqfilter")) && ((String) schema.get("fserqfilter")).startsWith("{")) {
				controlScheme.condition = (String) schema.get("fserqfilter");
				FlexBDValueCondition flexBDValueCondition = SerializationUtils.fromJsonString(controlScheme.condition,
						FlexBDValueCondition.class);
				FilterBuilder filterBuilder = ConditionUtils.get().getFilterBuilder(entityNumber, flexBDValueCondition.getFilterCondition());
				qFilter = filterBuilder.getFilterObject().getFilterResult().getQFilter();
			}
			// 有普通条件
			else if (schema.get("fqfilter") != null && !"".equals(schema.get("fqfilter"))) {
				controlScheme.condition = (String) schema.get("fqfilter");
				qFilter = QFilter.of(controlScheme.parseCondition(controlScheme.condition));
			}
		} catch (Throwable ex) {
			log.warn("condition parse error:" + controlScheme.condition);
			log.warn("condition parse error:", ex);
			ControlException.errorControlSchemeCondition(controlScheme.condition);
		}
		
		if(qFilter != null){
			controlScheme.setFilter(qFilter);
			// For gl_voucher, the root filter and every nested filter get back the original
			// property names recorded by parseCondition, undoing the "tag" prefix.
			if(controlScheme.getFilter() != null && "gl_voucher".equals(entityNumber)){
				if(controlScheme.getPropertyMap().containsKey(controlScheme.getFilter().getProperty())){
					controlScheme.getFilter().__setProperty(controlScheme.getPropertyMap().get(controlScheme.getFilter().getProperty()));
				}
				List<QFilterNest> filters = controlScheme.getFilter().getNests(true);
				for(QFilterNest next : filters){
					if(controlScheme.getPropertyMap().containsKey(next.getFilter().getProperty())){
						next.getFilter().__setProperty(controlScheme.getPropertyMap().get(next.getFilter().getProperty()));
					}
				}
			}
		}
	}
	
	
	public String getCondition(){
		return condition;
	}
	
	/**
	 * Tokens starting with entries.assgrp have each digit-leading segment prefixed with "tag",
	 * e.g. entries.assgrp.1001 becomes entries.assgrp.tag1001; propertyMap records new name to
	 * old, and all occurrences are replaced in the text.
	 */
	private String parseCondition(String condition) {
		if(condition == null){
			return null;
		}
		// Cleared so the map reflects only the condition being parsed now.
		propertyMap.clear();
		Pattern p = Pattern.compile("[A-Za-z0-9]+[.A-Za-z0-9]+");
	    Matcher m = p.matcher(condition);
	    //entries.assgrp字段中以数字开头的段加上tag前缀，并记录替换前后的字段名
	    while(m.find()){
	    	String property = m.group();
			if(property != null && property.startsWith("entries.assgrp")) {
				String[] tmpStr = org.apache.commons.lang3.StringUtils.split(property, '.');
				if(tmpStr != null) {
					boolean replace = false;
					for(int i=0,in=tmpStr.length;i<in;i++) {
						if(tmpStr[i] != null && tmpStr[i].length()>0 && Character.isDigit(tmpStr[i].charAt(0))) {
							tmpStr[i] = "tag"+tmpStr[i];
							replace = true;
						}
					}
					if(replace) {
						getPropertyMap().put(StringUtils.join(tmpStr, '.'), property);
					}
				}
			}
	    }
	    if(!getPropertyMap().isEmpty()) {
	    	for(Map.Entry<String, String> entry : getPropertyMap().entrySet()){
	    		condition = org.apache.commons.lang3.StringUtils.replace(condition, entry.getValue(), entry.getKey());
	    	}
	    }
	    
	    return condition;
	}
	
	
	private Map<String,String> propertyMap = new HashMap<>();
	public Map<String,String> getPropertyMap(){
		return propertyMap;
	}
	
	/**
	 * Root property first, then nested properties in order; the linked set drops duplicates. Empty
	 * when no filter was parsed.
	 */
	public Set<String> getCondProperty(){
		if(getFilter() == null){
			return Collections.emptySet();
		}
		Set<String> properties = Sets.newLinkedHashSet();
		properties.add(getFilter().getProperty());
		 Iterator<QFilterNest> iterator = getFilter().getNests(true).iterator();
	        while(iterator.hasNext()) {
	            ((Set)properties).add(iterator.next().getFilter().getProperty());
	        }
	    return properties;
	}
	
	private QFilter filter = null;
	private void setFilter(QFilter filter){
		this.filter = filter;
	}
	public QFilter getFilter(){
		return filter;
	}
	
	/**
	 * Stays 0 when the scheme has no priority value.
	 */
	private int priority = 0;
	private void setPriority(int priority){
		this.priority = priority;
	}
	
	public int getPriority(){
		return priority;
	}


	/**
	 * Required: a missing or zero model id is reported through ControlException.errorBizModel.
	 */
	public Long getModelId() {
		Long value = (Long)schema.get("fmodelid");
		if(value == null || value == 0){
			ControlException.errorBizModel();
		}
		return value;
	}
	
	/**
	 * Only a missing value is reported; zero is allowed and means no business model.
	 */
	public Long getBussModelId() {
		Long value = (Long)schema.get("fbussmodelid");
		if(value == null){
			ControlException.errorBizModel();
		}
		return value;
	}
	
	/**
	 * A business model id wins when non-zero; e.g. fbussmodelid 0 with fmodelid 5 gives 5.
	 */
	public Long getBizModelKey() {
		Long value = getBussModelId();//业务模型优先
		return value != 0 ? value : getModelId();
	}
	
	
	

	public Date getEffectivetime() {
		return (Date)schema.get("feffectivetime");
	}


	public Date getInvalidtime() {
		return (Date)schema.get("finvalidtime");
	}
	


	/**
	 * Shallow copy: the top-level map is new but its values, including objects stored by the
	 * setters, are shared.
	 */
	public  Map<String, Object> getCloneScheme() {
		if(schema != null) {
			return new HashMap<>(schema);
		}
		return new HashMap<>(10);
	}
	
	/**
	 * 动态取数
	 * @return
	 */
	public boolean isDynamicvalue() {
		return isDynamicvalue(schema);
	}
	
	
	public static boolean isDynamicvalue(Map<String,Object> scheme) {
		if(scheme == null) {
			return false;
		}
		return getBoolean(scheme.get("fisdynamicvalue"));
	}
	
	/**
	 * Looks up the value field for an (occType, operation) pair in the map stored by
	 * setControlSchemeValueField; null if that map was never set.
	 */
	@SuppressWarnings("unchecked")
	public String getControlValue(String occType,String operation) {
		if(schema.get("controlSchemeValueField") == null ) {
			return null;
		}
		final Map<Pair<String,String>,String> values = (Map<Pair<String,String>,String>)schema.get("controlSchemeValueField");
		return values.get(Pair.onePair(occType,operation));
	}
	
	
	public void setControlSchemeValueField(Map<Pair<String,String>,String> valueFields) {
		schema.put("controlSchemeValueField", valueFields);
	}
	
	
	public Long getWriteoffSchemeId() {
		return IDUtils.toLong(schema.get("fwriteoffschemeid"));
	}
	
	/**
	 * Stored inside the schema map, so the write-off object also appears in getCloneScheme copies.
	 */
	public void setWriteOff(IWriteOff of) {
		schema.put("writeoffobj", of);
	}
	
	public IWriteOff getWriteOff() {
		return (IWriteOff)schema.get("writeoffobj");
	}
	
	
	@SuppressWarnings("unchecked")
	public void setProcessIds(Set<Long> set) {
		schema.put("processIdSet", set);
		
	}
	
	public Set<Long> getProcessIds(){
		return (Set<Long>)schema.get("processIdSet");
	}

	
	/**
	 * A process passes unless the scheme uses dynamic values and has a non-empty process set
	 * lacking it; e.g. dynamic with set {7} rejects 8 but accepts 7.
	 */
	public boolean isInProcess(Long processId) {
		return !isDynamicvalue() ||  getProcessIds() == null || getProcessIds().isEmpty() || getProcessIds().contains(processId);
	}
	
	public void setSourceGroups(Set<Long> sourceGroups) {
		schema.put("sourceGroups", sourceGroups);
	}
	
	
	@SuppressWarnings("unchecked")
	public Set<Long> getSourceGroups(){
		return (Set<Long>)schema.get("sourceGroups");
	}
	

	
	/**
	 * Number of user-defined dimension slots read by the constructor and by the non-model branch
	 * of hasMapping.
	 */
	private static final int MAX_USER_DEFINED_SIZE = 6;
}
