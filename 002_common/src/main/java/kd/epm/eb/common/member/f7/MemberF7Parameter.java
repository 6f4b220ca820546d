/*
 * Holds the settings for a dimension-member picker (F7) and turns them into query conditions,
 * column lists and range choices. Callers set the model, dimension, view, business model, datasets
 * and display flags. loadData then fills in the model, dimension, root member, business model and
 * view records from cache. filters and listFilter combine those settings with permission sets and
 * range selections into QFBuilder conditions, while fields and orderBy supply the columns and
 * sort. Selected members are stored as "memberId@rangeType" strings, and record objects and
 * permission results are transient and rebuilt lazily. Several results are cached on first use, so
 * the settings they read should be in place before the first call.
 */
package kd.epm.eb.common.member.f7;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 *
 * <b><font color=red>警告</b></font><font color=blue>: 新增字段请记得处理序列化及反序列化</font>
 */
public class MemberF7Parameter implements Serializable {

    /**
     * Shared logger; filter building and permission loading write their LogStats summaries here,
     * and unparsable selection entries are reported here too.
     */
    private static final Log log = LogFactory.getLog(MemberF7Parameter.class);

    /**
     * Fixed stream identifier for Java serialization of this parameter object.
     */
    private static final long serialVersionUID = 8928116518614915727L;

    /** 默认展示 **/
    public static final int DEFAULT_SHOW = 0;

    /** 范围类型 **/
    public static final int SHOW_RANGE = 1;

    /** 虚成员展示 */
    public static final int VIRTUAL_SHOW = 2;

    /**
     * Transient and excluded from JSON, so a deserialized copy starts with null and
     * getModelCacheHelper rebuilds it from the model ID.
     */
    @JSONField(serialize = false, deserialize = false)
    private transient IModelCacheHelper modelCacheHelper = null;

    @JSONField(serialize = false, deserialize = false)
    public IModelCacheHelper getModelCacheHelper() {
        // Created once from the model ID seen on the first call; setModelId does not clear it, so
        // a later model change keeps serving the first helper unless setModelCacheHelper replaces
        // it.
        if(modelCacheHelper == null){
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    /** 查询的类型 **/
    private int functionType = DEFAULT_SHOW;

    /**
     * 设置查询类型
     *
     * @param functionType
     */
    public void setFunctionType(int functionType) {
        this.functionType = functionType;
    }

    /**
     * 获取查询类型
     *
     * @return
     */
    public int getFunctionType() {
        return functionType;
    }

    /**
     * 界面插件类型
     */
    private F7PatternEnum pattern = F7PatternEnum.NORMAL;

    public F7PatternEnum getPattern() {
        return pattern;
    }

    public void setPattern(F7PatternEnum pattern) {
        this.pattern = pattern;
    }

    /** 体系ID **/
    private Long modelId = null;

    /**
     * 设置体系ID
     *
     * @param modelId
     */
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * 获取体系ID
     *
     * @return
     */
    public Long getModelId() {
        return modelId;
    }

    /** 内部使用体系ID **/
    private Long ebModelId = null;

    public Long getEbModelId() {
        return ebModelId;
    }

    public void setEbModelId(Long ebModelId) {
        this.ebModelId = ebModelId;
    }

    /** 体系编码 **/
    private String modelNumber = null;

    /**
     * 设置体系编码
     *
     * @param modelNumber
     */
    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    /**
     * 获取体系编码
     *
     * @return
     */
    public String getModelNumber() {
        return modelNumber;
    }

    /** 业务体系 **/
    private Long busModelId = null;

    public Long getBusModelId() {
        return busModelId;
    }

    /**
     * Setting the business model also copies its view settings for the current dimension.
     * loadBusModel fetches the record only when none is cached yet, so a second ID keeps the first
     * record.
     */
    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
        // If the dimension is not set yet, no view entry matches and nothing is copied;
        // setDimensionId calls loadBusModel again for that reason.
        loadBusModel();
    }

    /** 数据集 **/
    private List<Long> datasetIds = null;

    public List<Long> getDatasetIds() {
        return datasetIds;
    }

    public void setDatasetId(@NotNull Long datasetId) {
        // IDs that IDUtils.isNull rejects are ignored and leave any earlier dataset list in place;
        // a valid ID replaces the whole list with a one-element list.
        if (IDUtils.isNull(datasetId)) return;
        this.datasetIds = new ArrayList<>();
        this.datasetIds.add(datasetId);
    }

    public void setDatasetIds(@NotNull List<Long> datasetIds) {
        this.datasetIds = datasetIds;
    }

    /** 维度ID **/
    private Long dimensionId = null;

    /**
     * 设置维度ID
     *
     * @param dimensionId
     */
    public void setDimensionId(Long dimensionId) {
        // The dimension record, entity number and dimension number all come from the old
        // dimension, so they are cleared and loadData reloads them. dimensionName is not cleared.
        this.dimensionId = dimensionId;
        // 数据维度变更后，这些变量需要重新加载
        this.dimension = null;
        this.entityNumber = null;
        // Until loadData runs or setDimensionNumber is called again, getDimensionNumber returns
        // null, so hasAccountDim, hasChangeType and similar checks all return false. To override
        // the number by hand, call setDimensionNumber after this setter.
        this.dimensionNumber = null;
        // Re-reads the business model's view entries for the new dimension, which can set viewId
        // (when empty) and editViewId.
        loadBusModel();
    }

    /**
     * 获取维度ID
     *
     * @return
     */
    public Long getDimensionId() {
        return dimensionId;
    }

    /** 维度编码 **/
    private String dimensionNumber = null;

    /**
     * 设置维度编码
     *
     * @param dimensionNumber
     */
    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    /**
     * 获取维度编码
     *
     * @return
     */
    public String getDimensionNumber() {
        return dimensionNumber;
    }

    /** 维度名称 **/
    private String dimensionName = null;

    /**
     * 设置维度名称
     *
     * @param dimensionName
     */
    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    /**
     * 获取维度名称
     *
     * @return
     */
    public String getDimensionName() {
        return dimensionName;
    }

    /** 视图ID **/
    private Long viewId = null;

    /**
     * 设置视图ID
     *
     * @param viewId
     */
    public void setViewId(Long viewId) {
        // Clears the cached isView answer and view record so both are worked out again for the new
        // ID. dealViewMember and the filter builders already built by filters(...) are not reset.
        this.viewId = viewId;
        this.isView = null;
        this.view = null;
    }

    /**
     * 获取视图ID
     *
     * @return
     */
    public Long getViewId() {
        return viewId;
    }

    /** 数据处理视图ID **/
    private Long editViewId = null;

    /**
     * 设置数据处理视图ID
     *
     * @param editViewId
     */
    public void setEditViewId(Long editViewId) {
        this.editViewId = editViewId;
    }

    public Long getEditViewId() {
        return editViewId;
    }

    /** 是否视图性质 **/
    private Boolean isView = null;

    /**
     * 获取是否视图性质
     *
     * @return
     */
    public boolean isView() {
        // Computed once and cached until setViewId clears it.
        if (isView == null) {
            // The ChangeType dimension is never treated as a view query. Its view ID still
            // defaults to the dimension's default view, because $filters filters ChangeType rows
            // by view on its own.
            if (hasChangeType()) {
                if(IDUtils.isNull(getViewId())){
                    // setDefaultView calls setViewId, which resets isView to null, so the
                    // assignment below must come after it.
                    setDefaultView();
                }
                this.isView = false;
            } else {
                // For other dimensions, the query is a view query only when a view ID is set and
                // that view is not a system view. Example: viewId 10 whose record
                // View.checkHasSysView accepts gives false; with no view ID it is also false.
                isView = IDUtils.isNotNull(getViewId()) && !isSysView();
            }
        }
        return isView;
    }

    @JSONField(serialize = false, deserialize = false)
    private boolean isSysView() {
        // Fetches and caches the view record on demand. If the ID is set but no record is found,
        // the result is false, so isView then treats the ID as a non-system view.
        DynamicObject _view = getView();
        if(_view == null && IDUtils.isNotNull(getViewId())){
            _view = queryView(getViewId());
            if(_view != null)
                setView(_view);
        }
        return getView() != null && View.checkHasSysView(getView());
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isEditView() {
        DynamicObject _view = getView();
        if(_view == null && IDUtils.isNotNull(getViewId())){
            _view = queryView(getViewId());
            if(_view != null)
                setView(_view);
        }
        return getView() != null && View.checkHasEditView(getView());
    }

    /** 成员ID **/
    private Long memberId = null;

    /**
     * 设置成员ID
     *
     * @param memberId
     */
    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    /**
     * 获取成员ID
     *
     * @return
     */
    public Long getMemberId() {
        return memberId;
    }

    /** 已选成员数据 **/
    private List<String> selectIds = null;

    /**
     * 设置已选成员数据
     *
     * @param selectIds
     */
    public void setSelectIds(List<String> selectIds) {
        this.selectIds = selectIds;
    }

    /**
     * 获取已选成员数据
     *
     * @return
     */
    public List<String> getSelectIds() {
        return selectIds;
    }

    /**
     * 已选数据key-成员ID,value-范围类型
     * @return
     */
    @JSONField(serialize = false, deserialize = false)
    public Map<Long, Integer> getSelectedData() {
        // Returns null when no selection is stored, and also when every stored entry is malformed.
        return toMap(getSelectIds());
    }

    /**
     * 设置已选数据，key ： 成员ID，value : 范围类型
     * @param selectIds
     */
    @JSONField(serialize = false, deserialize = false)
    public void setSelectIds(Map<Long, Integer> selectIds) {
        // Members the user may not see are dropped first. A null or empty map comes back as an
        // empty map, which toArrays turns into null, so the stored selection is cleared.
        Map<Long, Integer> _selectIds = filterSelectedData(selectIds);
        this.selectIds = toArrays(_selectIds);
        // 设置视图ID
        if(_selectIds != null && !_selectIds.isEmpty()){
            Long viewId;
            if(hasChangeType()){
                viewId = queryChangeTypeViewIdByMemberId(_selectIds.keySet());
            }else {
                viewId = queryAnalyseViewIdByMemberId(_selectIds.keySet());
            }

            // When no containing view is found, the current viewId is kept.
            if(IDUtils.isNotNull(viewId)){
                setViewId(viewId);
            }
        }
    }

    /**
     * 对无权限的已选成员进行过滤
     * @param selectIds
     * @return
     */
    protected Map<Long, Integer> filterSelectedData(Map<Long, Integer> selectIds) {
        // Null or empty input returns an immutable empty map.
        if(selectIds == null || selectIds.isEmpty()){
            return Collections.emptyMap();
        }
        // 不校验权限时不过滤
        if(!isVerifyPermission()){
            return selectIds;
        }
        // 查询权限成员
        Set<Long> _permissionIds = $loadPermission();
        // A null permission set is what loadPermission returns for an unrestricted user, so the
        // selection is kept as is.
        if(_permissionIds == null){
            return selectIds;
        }

        // 对于非权限成员进行移除，维度中找不到的成员保留
        IModelCacheHelper modelCache = getModelCacheHelper();
        // Needs getDimensionNumber to be set; if the dimension is not in the model cache, every
        // entry is kept.
        Dimension dimension = modelCache.getDimension(getDimensionNumber());
        // A LinkedHashMap keeps the caller's selection order.
        Map<Long, Integer> _selectIds = Maps.newLinkedHashMapWithExpectedSize(selectIds.size());
        for(Map.Entry<Long, Integer> entry : selectIds.entrySet()){
            // Example: input {11→r, 12→r, 99→r}, where 11 and 12 are in the dimension, only 11 is
            // permitted, and 99 is not in the cache. The result is {11→r, 99→r}.
            Member member = dimension != null ? dimension.getMember(entry.getKey()) : null;
            if(member != null){
                if(_permissionIds.contains(entry.getKey()))
                    _selectIds.put(entry.getKey(), entry.getValue());
            }else {
                _selectIds.put(entry.getKey(), entry.getValue());
            }
        }

        return _selectIds;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setSelectIds(Set<Long> selectIds) {
        // A null set clears the selection directly, with no permission check or view lookup.
        if(selectIds == null) {
            this.selectIds = null;
        }else {
            Map<Long, Integer> _selectIds = Maps.newLinkedHashMapWithExpectedSize(selectIds.size());
            for(Long selectId : selectIds){
                // A plain set of IDs means each member is selected by itself, so every ID gets the
                // RangeEnum.ONLY range before going through the map setter's filtering and view
                // lookup.
                _selectIds.put(selectId, RangeEnum.ONLY.getIndex());
            }
            setSelectIds(_selectIds);
        }
    }

    @JSONField(serialize = false, deserialize = false)
    public void setSelectId(Long selectId) {
        // Invalid IDs are ignored and the existing selection stays.
        if(IDUtils.isNull(selectId)) return;
        setSelectIds(Collections.singleton(selectId));
    }

    @JSONField(serialize = false, deserialize = false)
    private List<String> toArrays(Map<Long, Integer> selectIds) {
        // Each entry becomes "id@range"; for example, member 1001 with range 3 is stored as
        // "1001@3". Returns null rather than an empty list when nothing is selected.
        if(selectIds != null && !selectIds.isEmpty()){
            List<String> _selectIds = Lists.newArrayListWithExpectedSize(selectIds.size());
            for(Map.Entry<Long, Integer> entry : selectIds.entrySet()){
                _selectIds.add(entry.getKey() + "@" + entry.getValue());
            }
            return _selectIds;
        }
        return null;
    }

    @JSONField(serialize = false, deserialize = false)
    private Map<Long, Integer> toMap(List<String> selectIds) {
        // Reverses toArrays. Entries keep their order, and a later duplicate ID overwrites the
        // earlier range.
        if(selectIds != null && !selectIds.isEmpty()){
            Map<Long, Integer> selectIdMap = Maps.newLinkedHashMapWithExpectedSize(selectIds.size());
            // 格式：成员ID@范围类型
            for(String entry : selectIds){
                String[] tmpStr = entry.split("@");
                // Entries that do not split into exactly two parts, such as "1001" or "1@2@3", are
                // skipped without logging.
                if(tmpStr.length == 2){
                    // Non-numeric parts such as "abc@3" throw NumberFormatException, which is
                    // caught so one bad entry does not stop the rest.
                    try{
                        Long memberId = Long.valueOf(tmpStr[0]);
                        Integer scope = Integer.valueOf(tmpStr[1]);
                        selectIdMap.put(memberId, scope);
                    }catch(Exception ex){
                        log.error("selectedIds-trans-error:", entry);
                    }
                }
            }
            return selectIdMap;
        }
        return null;
    }

    @JSONField(serialize = false, deserialize = false)
    public ListSelectedRowCollection selectedListRows(){
        // Turns the stored selection into list rows keyed by member ID, with the range type under
        // "scope" in each row's data map. Returns an empty collection when nothing is selected.
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Map<Long, Integer> _selectIds = getSelectedData();
        if(_selectIds != null && !_selectIds.isEmpty()){
            for(Map.Entry<Long, Integer> entry : _selectIds.entrySet()){
                ListSelectedRow row = new ListSelectedRow(entry.getKey());
                if(entry.getValue() != null){
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put("scope", entry.getValue());
                    row.setDataMap(dataMap);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    @JSONField(serialize = false, deserialize = false)
    private Long queryChangeTypeViewIdByMemberId(Set<Long> memberIds) {
        // Returns null for an empty member set, or when the model or dimension is missing, so the
        // caller keeps its current view.
        if(memberIds == null || memberIds.isEmpty()) return null;
        if(IDUtils.isNull(getModelId()) || IDUtils.isNull(getDimensionId())){
            log.warn("modelId or dimensionId is null.");
            return null;
        }

        // 变动类型成员树表存在多条相同的成员ID，取其中一个
        SqlBuilder sql = new SqlBuilder();
        // Several tree rows can share a member ID, so distinct view IDs are selected. Only views
        // of this model and dimension whose fsource is '0' count.
        sql.append("select distinct fviewid from ")
                .append(SysDimensionEnum.ChangeType.getMemberTreetable())
                .append(" where fmodelid = ?", getModelId());
        sql.append(" and fdimensionid = ?", getDimensionId());
        sql.append(" and ").appendIn("fid", memberIds.toArray());
        sql.append(" and fviewid in (select fid from t_eb_dimensionview where fmodelid = ? AND fdimensionid = ? and fsource = '0')", getModelId(), getDimensionId());

        Long viewId = null;
        // Try-with-resources closes the DataSet. The first row wins, and with no ORDER BY, which
        // view comes back when members sit in several views depends on the database.
        try(DataSet ds = DB.queryDataSet("queryCTView", BgBaseConstant.epm, sql)){
            if(ds != null && ds.hasNext()){
                viewId = ds.next().getLong("fviewid");
            }
        }

        return viewId;
    }

    @JSONField(serialize = false, deserialize = false)
    private Long queryAnalyseViewIdByMemberId(Set<Long> memberIds) {
        // Same guard as the change-type lookup: no members, model or dimension gives null.
        if(memberIds == null || memberIds.isEmpty()) return null;
        if(IDUtils.isNull(getModelId()) || IDUtils.isNull(getDimensionId())){
            log.warn("modelId or dimensionId is null.");
            return null;
        }

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.add("dimension", "=", getDimensionId());
        // Only view-member rows with membersource '1' are considered when looking for the
        // containing view.
        builder.add("membersource", "=", Character.valueOf('1'));
        builder.add("memberid", QCP.in, memberIds);
        // With both a business model and an edit view, the search is narrowed to the analyse views
        // DimensionViewServiceHelper returns for that edit view.
        if(IDUtils.isNotNull(getBusModelId()) && IDUtils.isNotNull(getEditViewId())){
            builder.add("view", QCP.in, DimensionViewServiceHelper.queryAnalyseViewIdByUse(getModelId(), getEditViewId(), getDimensionId()));
        }

        Long viewId = null;
        // loadSingleFromCache returns a single matching row, so only one view is reported even if
        // the members span several views.
        DynamicObject viewMember = BusinessDataServiceHelper.loadSingleFromCache("eb_viewmember", "id,view.id", builder.toArray());
        if(viewMember != null){
            viewId = viewMember.getLong("view_id");
        }

        return viewId;
    }

    /* 范围选择分类，key ： 成员ID，value : 范围选择类型 */
    private Map<Long, Integer> selectRange = null;

    public void setSelectRange(Map<Long, Integer> selectRange) {
        this.selectRange = selectRange;
    }

    public Map<Long, Integer> getSelectRange() {
        return selectRange;
    }

    /**
     * 添加范围选择
     * @param memberId
     * @param range
     */
    public void addSelectRange(@NotNull Long memberId, int range) {
        // Creates an insertion-ordered map on first use; adding the same member again overwrites
        // its range type.
        if(IDUtils.isNull(memberId)) return;
        if(selectRange == null)
            selectRange = Maps.newLinkedHashMap();
        selectRange.put(memberId, range);
    }

    /**
     * 添加范围选择
     * @param memberNumber
     * @param range
     */
    public void addSelectRange(@NotNull String memberNumber, int range, @NotNull IModelCacheHelper cacheHelper) {
        // Level 0 is passed on, and addRangeLevel ignores it, so no level entry is recorded.
        addSelectRange(memberNumber, range, 0, cacheHelper);
    }

    /**
     * 添加范围选择
     * @param memberNumber
     * @param range
     */
    public void addSelectRange(@NotNull String memberNumber, int range, int rangeLevel, @NotNull IModelCacheHelper cacheHelper) {
        // The map is created even when the member number is unknown; unknown numbers are then
        // skipped without error.
        if(selectRange == null)
            selectRange = Maps.newLinkedHashMap();
        // The number is resolved in the current dimension, so getDimensionNumber must already be
        // set.
        Member member = cacheHelper.getMember(getDimensionNumber(), memberNumber);
        if(member != null) {
            selectRange.put(member.getId(), range);
            addRangeLevel(member.getId(), rangeLevel);
        }
    }

    /**
     * 设置范围集合
     * @param ranges
     */
    public void addSelectRange(Map<Long, Integer> ranges){
        // Entries in the argument overwrite existing ranges for the same member IDs.
        if(ranges == null || ranges.isEmpty()) return;
        if(selectRange == null)
            selectRange = Maps.newLinkedHashMap();
        selectRange.putAll(ranges);
    }

    /*
     * 范围选择层级
     */
    private Map<Long, Integer> rangeLevel = null;

    /**
     * 设置范围选择级次
     * @param rangeLevel
     */
    public void setRangeLevel(Map<Long, Integer> rangeLevel) {
        this.rangeLevel = rangeLevel;
    }

    /**
     * 获取范围选择级次
     * @return
     */
    public Map<Long, Integer> getRangeLevel() {
        return rangeLevel;
    }

    /**
     * 添加范围选择级次
     * @param memberId
     * @param level
     */
    public void addRangeLevel(Long memberId, int level) {
        // Levels of zero or less mean no level and are not stored.
        if(IDUtils.isNull(memberId) || level <= 0) return;

        if(rangeLevel == null)
            rangeLevel = Maps.newLinkedHashMap();
        rangeLevel.put(memberId, level);
    }

    /**
     * 添加范围选择级次
     * @param rangeLevels
     */
    public void addRangeLevel(Map<Long, Integer> rangeLevels) {
        // Merges into the map; later values replace earlier ones for the same member.
        if(rangeLevels == null || rangeLevels.isEmpty()) return;

        if(rangeLevel == null)
            rangeLevel = Maps.newLinkedHashMap();
        rangeLevel.putAll(rangeLevels);
    }

    /* 实际可选择的范围数据 */
    private Set<Long> selectRangeIds = null;

    public void setSelectRangeIds(Set<Long> selectRangeIds) {
        this.selectRangeIds = selectRangeIds;
    }

    public Set<Long> getSelectRangeIds() {
        return selectRangeIds;
    }

    /** 是否选择后确定 **/
    private boolean mustSelected = true;

    /**
     * 设置是否选择后确定
     * @param mustSelected
     */
    public void setMustSelected(boolean mustSelected){
        this.mustSelected = mustSelected;
    }

    public boolean isMustSelected() {
        return mustSelected;
    }

    /** 是否显示停用成员复选框 **/
    private boolean showDisableVisible = true;

    public void setShowDisableVisible(boolean showDisableVisible) {
        this.showDisableVisible = showDisableVisible;
    }

    public boolean isShowDisableVisible() {
        return showDisableVisible;
    }

    /** 是否显示停用成员 **/
    private boolean showDisable = false;

    public void setShowDisable(boolean showDisable){
        this.showDisable = showDisable;
    }

    public boolean isShowDisable(){
        return this.showDisable;
    }

    /** 是否显示未启用成员 **/
    private boolean showNotEnable = false;

    public boolean isShowNotEnable() {
        return showNotEnable;
    }

    public void setShowNotEnable(boolean showNotEnable) {
        this.showNotEnable = showNotEnable;
    }

    /** 是否展示下级 **/
    private boolean showChildren = true;

    public void setShowChildren(boolean showChildren){
        this.showChildren = showChildren;
    }

    public boolean isShowChildren(){
        return this.showChildren;
    }

    /** 选择是否包含下级 */
    private boolean includeChildren = true;

    public void setIncludeChildren(boolean includeChildren){
        this.includeChildren = includeChildren;
    }

    public boolean isIncludeChildren(){
        // Selecting with children is forced off whenever children are hidden, whatever
        // includeChildren holds.
        if(!isShowChildren())
            return false;
        return this.includeChildren;
    }

    /** 是否展示分析成员 */
    private boolean isShowAnalyseMember = false;

    public void setShowAnalyseMember(boolean showAnalyseMember){
        this.isShowAnalyseMember = showAnalyseMember;
    }

    public boolean isShowAnalyseMember() {
        return isShowAnalyseMember;
    }

    /** 是否参考视图成员 **/
    private transient Boolean dealViewMember = null;

    /**
     * 是否参考视图成员
     * @return
     */
    public boolean dealViewMember(){
        // Cached on first call and not cleared by setViewId, so it should be read only after the
        // view is final. It is true for non-view queries, or when the edit view equals the current
        // view. Example: viewId 5 with editViewId 5 gives true, and with editViewId 6 gives false.
        if(dealViewMember == null){
            dealViewMember = !isView()
                    || (getEditViewId() != null && getEditViewId().equals(getViewId()));
        }
        return dealViewMember;
    }

    /* 是否启用视图 */
    private boolean enableView = false;

    /**
     * 设置是否启用视图
     * @param enableView
     */
    public void setEnableView(boolean enableView){
        this.enableView = enableView;
    }

    /**
     * 获取是否启用视图
     * @return
     */
    public boolean isEnableView(){
        return this.enableView;
    }

    /** 是否支持多选 **/
    private boolean multiSelect = true;

    public void setMultiSelect(boolean multiSelect){
        this.multiSelect = multiSelect;
    }

    public boolean isMultiSelect(){
        return this.multiSelect;
    }

    /* 是否只能选择末端成员 */
    private boolean onlySelLeaf = false;

    public void setOnlySelLeaf(boolean onlySelLeaf){
        this.onlySelLeaf = onlySelLeaf;
    }

    public boolean isOnlySelLeaf(){
        return this.onlySelLeaf;
    }

    /* 是否可以选择顶层成员 */
    private boolean canSelectRoot = true;

    public void setCanSelectRoot(boolean canSelectRoot){
        this.canSelectRoot = canSelectRoot;
    }

    public boolean isCanSelectRoot(){
        // The BudgetPeriod dimension uses its own flag, so canSelectRoot has no effect there.
        if("BudgetPeriod".equals(getDimensionNumber()))
            return isCanSelectBudgetPeriodRoot();
        return this.canSelectRoot;
    }

    /* 是否可以选择预算期间维度最顶层成员 */
    private boolean canSelectBudgetPeriodRoot = true;

    public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot){
        this.canSelectBudgetPeriodRoot = canSelectBudgetPeriodRoot;
    }

    public boolean isCanSelectBudgetPeriodRoot(){
        return this.canSelectBudgetPeriodRoot;
    }

    /* 控制界面是否默认展开成员树到末端 */
    private boolean showLeaf = false;

    public void setShowLeaf(boolean showLeaf){
        this.showLeaf = showLeaf;
    }

    public boolean isShowLeaf(){
        return this.showLeaf;
    }

    /** 隐藏分解成员 */
    private boolean hideDecompose = true;

    public void setHideDecompose(boolean hideDecompose){
        this.hideDecompose = hideDecompose;
    }

    public boolean isHideDecompose() {
        return hideDecompose;
    }

    /** 隐藏预算占用成员 */
    private boolean hideBudgetOccupation = false;

    public void setHideBudgetOccupation(boolean hideBudgetOccupation){
        this.hideBudgetOccupation = hideBudgetOccupation;
    }

    public boolean isHideBudgetOccupation(){
        return this.hideBudgetOccupation;
    }

    /** 是否展示变量 **/
    private boolean showVariable = false;

    public void setShowVariable(boolean showVariable){
        this.showVariable = showVariable;
    }

    public boolean isShowVariable(){
        return this.showVariable;
    }

    /** 是否显示自定义属性列 **/
    private boolean showCustomPropertyColumn = true;

    public void setShowCustomPropertyColumn(boolean showCustomPropertyColumn){
        this.showCustomPropertyColumn = showCustomPropertyColumn;
    }

    /**
     * 返回是否显示自定义属性列
     * @return
     */
    public boolean isShowCustomPropertyColumn(){
        return this.showCustomPropertyColumn;
    }

    /** 如果不展示属性列，是否展示自定义属性  **/
    private boolean showCustomProperty = false;

    /**
     * 设置是否展示自定义属性
     * @param showCustomProperty
     */
    public void setShowCustomProperty(boolean showCustomProperty){
        this.showCustomProperty = showCustomProperty;
    }

    /**
     * 返回是否显示自定义属性
     * @return
     */
    public boolean isShowCustomProperty(){
        return this.showCustomProperty;
    }

    /**
     * 页面配置是否支持显示自定义属性
     * @return
     */
    public boolean canShowCustomProperty(){
        // The FLOAT pattern always allows custom properties. Otherwise they are allowed for the
        // Entity dimension or for user-defined or view-member entities. Because entityNumber()
        // returns eb_viewmember for every view query, any view query also qualifies.
        if(getPattern() == F7PatternEnum.FLOAT)
            return true;
        boolean showProperty = false;
        if(StringUtils.equals("Entity", getDimensionNumber())){
            showProperty = true;
        }else if("epm_userdefinedmembertree".equals(entityNumber()) || "eb_viewmember".equals(entityNumber())){
            showProperty = true;
        }
        return showProperty;
    }

    /** 是否展示简称 **/
    private boolean showSimpleName = true;

    public void setShowSimpleName(boolean showSimpleName){
        this.showSimpleName = showSimpleName;
    }

    public boolean isShowSimpleName(){
        return this.showSimpleName;
    }

    /** 是否展示简称 **/
    public boolean showSimpleName() {
        // Needs the flag plus a dimension listed in F7Constant.SHOW_SIMPLE_NAME_DIMS or a
        // user-defined dimension. fields() appends the simplename column based on this answer.
        return isShowSimpleName() && (F7Constant.SHOW_SIMPLE_NAME_DIMS.contains(getDimensionNumber()) || hasCustomDim());
    }

    /** 是否展示借贷方向 **/
    private boolean showDebitAndCredit = false;

    public void setShowDebitAndCredit(boolean showDebitAndCredit){
        this.showDebitAndCredit = showDebitAndCredit;
    }

    public boolean isShowDebitAndCredit(){
        return this.showDebitAndCredit;
    }

    /** 是否展示借贷方向 **/
    public boolean showDebitAndCredit() {
        // Debit/credit direction applies only to the Account dimension, whatever the flag says.
        return isShowDebitAndCredit() && hasAccountDim();
    }

    /** 是否分步加载数据  */
    private boolean stepLoad = true;

    public void setStepLoad(boolean stepLoad){
        this.stepLoad = stepLoad;
    }

    protected boolean isStepLoad(){
        return stepLoad;
    }

    /** 是否分步加载 */
    public boolean stepLoad() {
        // Step loading needs every condition: range or virtual function type, analyse members
        // hidden, no effective permission restriction, no range IDs and no common custom filter.
        // Reading the permission condition loads and caches the permission set.
        return isStepLoad()
                && !isShowAnalyseMember()
                && (getFunctionType() == 1 || getFunctionType() == 2)
                && (!isVerifyPermission() || $loadPermission() == null)
                // 范围成员不能分步加载
                && getSelectRangeIds() == null
                && getCustomCommFilters() == null;
    }

    /**
     * 返回实体的类名称
     */
    private String returnClassName = null;

    public void setReturnClassName(String returnClassName){
        this.returnClassName = returnClassName;
    }

    public String getReturnClassName(){
        return this.returnClassName;
    }

    /**
     * 是否返回基础数据
     */
    private boolean returnAllData = false;

    public void setReturnAllData(boolean returnAllData){
        this.returnAllData = returnAllData;
    }

    public boolean isReturnAllData(){
        return returnAllData;
    }

    /* 体系对象 */
    private transient DynamicObject model = null;

    public void setModel(@NotNull DynamicObject model){
        this.model = model;
    }

    public DynamicObject getModel(){
        return this.model;
    }

    /* 是否EB体系 */
    public boolean isEb(){
        // False until loadData, or setModel, has supplied the model record.
        return getModel() != null
                && ApplicationTypeEnum.isEB(ApplicationTypeEnum.getEnumByIndex(getModel().getString("reporttype")));
    }

    /* 数据维度对象 */
    private transient DynamicObject dimension = null;

    public DynamicObject getDimension() {
        return dimension;
    }

    private void setDimension(@NotNull DynamicObject dimension) {
        this.dimension = dimension;
    }

    /* 维度根节点成员对象 */
    private transient DynamicObject rootMember = null;

    public void setRootMember(DynamicObject rootMember){
        this.rootMember = rootMember;
    }

    public DynamicObject getRootMember(){
        return this.rootMember;
    }

    /* 维度根节点成员 */
    private Long rootMemberId = null;

    public void setRootMemberId(Long rootMemberId){
        this.rootMemberId = rootMemberId;
    }

    public Long getRootMemberId(){
        return this.rootMemberId;
    }

    /* 业务体系对象 */
    private transient DynamicObject busModel = null;

    public DynamicObject getBusModel() {
        return busModel;
    }

    public void setBusModel(DynamicObject busModel) {
        this.busModel = busModel;
    }

    /* 视图对象 */
    private transient DynamicObject view = null;

    public void setView(DynamicObject view) {
        this.view = view;
    }

    public DynamicObject getView() {
        return view;
    }

    /* 实体编码 */
    private String entityNumber = null;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 根据维度编码查找维度类型，视图成员还是通用成员
     *
     * @return
     */
    public String entityNumber() {
        // View queries always read the view-member entity. Otherwise the result is whatever
        // loadData took from the dimension's membermodel, or what setEntityNumber set;
        // setDimensionId clears it to null.
        if (isView()) {
            return "eb_viewmember";
        }
        return entityNumber;
    }

    /**
     * The dimension's own member entity, ignoring whether the view entity is being used;
     * hasCustomDim relies on this.
     */
    public String baseEntityNumber(){
        return entityNumber;
    }

    /* 开启权限过滤 */
    private boolean verifyPermission = true;

    public void setVerifyPermission(boolean verifyPermission){
        this.verifyPermission = verifyPermission;
    }

    public boolean isVerifyPermission(){
        return this.verifyPermission;
    }

    /* 是否过滤管理态权限 */
    private boolean verifyManagerPermission = false;

    public void setVerifyManagerPermission(boolean verifyManagerPermission){
        this.verifyManagerPermission = verifyManagerPermission;
    }

    public boolean isVerifyManagerPermission(){
        return this.verifyManagerPermission;
    }

    /* 组合权限配置 */
    private Map<String, Set<Long>> combPermMap = null;

    public void setCombPermMap(Map<String, Set<Long>> combPermMap){
        this.combPermMap = combPermMap;
    }

    public Map<String, Set<Long>> getCombPermMap(){
        return this.combPermMap;
    }

    /**
     * Member IDs for the same dimension number are merged in insertion order, not replaced. These
     * sets feed loadPermission.
     */
    public void addCombinationPerm(@NotNull String dimensionNumber, @NotNull Set<Long> memberIds){
        if(combPermMap == null)
            combPermMap = new HashMap<>();
        Set<Long> _memberIds = combPermMap.computeIfAbsent(dimensionNumber, f -> Sets.newLinkedHashSet());
        _memberIds.addAll(memberIds);
    }

    /* 变量类型 */
    private int variableType = 0;

    public int getVariableType() {
        return variableType;
    }

    public void setVariableType(int variableType) {
        this.variableType = variableType;
    }

    /* 权限过滤类型 */
    private DimMembPermType permType = DimMembPermType.READ;

    public void setPermType(DimMembPermType permType){
        // Null falls back to READ, so getPermType never returns null.
        if(permType == null) permType = DimMembPermType.READ;
        this.permType = permType;
    }

    public DimMembPermType getPermType(){
        return this.permType;
    }

    /**
     * 校验参数，主动调用
     */
    public void check() {
        // Not called by the other methods here; callers must run it themselves before loadData or
        // filters. Missing model or dimension throws a KDBizException with a localized message.
        if (IDUtils.isNull(getModelId())) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空", "MemberF7Parameter_0", "epm-eb-common"));
        }
        if (IDUtils.isNull(getDimensionId())) {
            throw new KDBizException(ResManager.loadKDString("维度不能为空", "MemberF7Parameter_1", "epm-eb-common"));
        }
    }

    /**
     * 加载数据
     */
    public void loadData() {
        // Virtual-member display needs no database records, so nothing is loaded.
        if(getFunctionType() == VIRTUAL_SHOW) return;
        // Each record is reloaded only when it is missing or its ID no longer matches the setting.
        if (IDUtils.isNotNull(getModelId()) && (getModel() == null || !getModelId().equals(getModel().getLong("id")))) {
            setModel(BusinessDataServiceHelper.loadSingleFromCache(getModelId(), "epm_model", "id, name, number, reporttype"));
            // For EB models, custom properties are switched off here, overriding any earlier
            // setShowCustomProperty(true).
            if(BizModel.isEBByModel(getModel())){
                setShowCustomProperty(false);
            }
        }
        if (IDUtils.isNotNull(getDimensionId()) && (getDimension() == null || !getDimensionId().equals(getDimension().getLong("id")))) {
            setDimension(BusinessDataServiceHelper.loadSingleFromCache(getDimensionId(), "epm_dimension", "id, name, number, shortnumber, membermodel"));
            // Entity number, dimension number and name are overwritten from the record, replacing
            // any values set by hand.
            this.entityNumber = getDimension().getString("membermodel");
            this.dimensionNumber = getDimension().getString("number");
            this.dimensionName = getDimension().getString("name");

            // The root member is the row in the dimension's member entity whose number equals the
            // dimension number.
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", getModelId());
            builder.add("dimension", "=", getDimensionId());
            builder.add("number", "=", getDimensionNumber());
            this.rootMember = BusinessDataServiceHelper.loadSingleFromCache(entityNumber, "id", builder.toArray());
            if(this.rootMember != null){
                this.rootMemberId = this.rootMember.getLong("id");
            }
        }
        if (IDUtils.isNotNull(getBusModelId()) && (getBusModel() == null || !getBusModelId().equals(getBusModel().getLong("id")))) {
            // loadBusModel reloads only when no business-model record is cached, so a stale record
            // stays; its view entries are still applied.
            loadBusModel();
        }
        // 未设置视图时，默认取公用视图
        if(IDUtils.isNull(getViewId())){
            // setDefaultView does nothing for dimensions listed in View.NoViewDimNums, so viewId
            // can stay null.
            setDefaultView();
        }else if (IDUtils.isNotNull(getViewId()) && (getView() == null || !getViewId().equals(getView().getLong("id")))) {
            // If the view record cannot be found, the old view object stays in place.
            DynamicObject _view = queryView(getViewId());
            if(_view != null)
                setView(_view);
        }
    }

    /**
     * Queries the dimension's view with source "1" and makes it current. setViewId resets the
     * cached isView, so the next isView call re-evaluates.
     */
    private void setDefaultView() {
        // 无视图维度，不需要查公用视图
        if(View.NoViewDimNums.contains(getDimensionNumber()))
            return;

        // loadSingleFromCache returns one record; when none matches, the view settings are
        // unchanged.
        DynamicObject _view = queryDefaultView(getModelId(), getDimensionId());
        if(_view != null){
            setViewId(_view.getLong("id"));
            setView(_view);
        }
    }

    private DynamicObject queryDefaultView(@NotNull Long modelId, @NotNull Long dimensionId){
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        builder.add("source", "=", "1");
        return BusinessDataServiceHelper.loadSingleFromCache("eb_dimensionview", "id,number,name,source,usage,version,baseview.id", builder.toArray());
    }

    /**
     * Loads the same columns as queryDefaultView, so both record shapes are interchangeable in
     * setView.
     */
    public DynamicObject queryView(@NotNull Long viewId){
        return BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview", "id,number,name,source,usage,version,baseview.id");
    }

    private void loadBusModel() {
        // Without a business model ID nothing happens.
        if (IDUtils.isNull(getBusModelId())) return;

        if(getBusModel() == null){
            setBusModel(BusinessDataServiceHelper.loadSingleFromCache(getBusModelId(), "eb_businessmodel", "id, viewentry.dimension, viewentry.view, viewentry.view.source"));
        }

        if (getBusModel() != null) {
            DynamicObjectCollection views = getBusModel().getDynamicObjectCollection("viewentry");
            // Each view entry for the current dimension sets editViewId, so if several match, the
            // last one wins. viewId is taken from the first match only if it was empty. A null
            // dimension ID matches nothing.
            for (DynamicObject _viewEntry : views) {
                if (getDimensionId() != null && getDimensionId().equals(_viewEntry.getLong("dimension_id"))) {
                    Long _viewId = _viewEntry.getLong("view_id");
                    if (IDUtils.isNotNull(_viewId)) {
                        if (IDUtils.isNull(getViewId())) {
                            setViewId(_viewId);
                        }
                        setEditViewId(_viewId);
                    }
                }
            }
        }
    }

    /**
     * 获取基础过滤条件
     *
     * @return
     */
    public QFBuilder filters() {
        // Returns the non-tree builder, which keeps the root-level exclusion when root selection
        // is disabled.
        return filters(false);
    }

    /**
     * Each builder is built once on first request and returned afterwards, including the same
     * object each time. Changing view, flags, filters or permissions after the first call has no
     * effect on it, and callers that add to the returned builder change the cached one.
     */
    private QFBuilder treeBuilder = null, noTreeBuilder = null;

    public QFBuilder filters(boolean isBuildTree){
        if(isBuildTree){
            if(treeBuilder == null){
                this.treeBuilder = $filters(true);
            }
            return this.treeBuilder;
        }else {
            if(noTreeBuilder == null){
                this.noTreeBuilder = $filters(false);
            }
            return this.noTreeBuilder;
        }
    }

    private QFBuilder $filters(boolean isBuildTree) {
        // Collects progress and the final conditions for one log line at the end.
        LogStats stats = new LogStats("budget-log : ");
        stats.add("begin-filters.");
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.add("dimension", "=", getDimensionId());

        // 视图过滤
        if (isView() || hasChangeType()) {
            // View queries and ChangeType queries are restricted to rows of the current view.
            QFilter _filter = new QFilter("view", QCP.equals, getViewId());
            if (hasChangeType()) {
                // ChangeType also accepts rows with view 0 and rows of the base view. The base
                // view is added only when it differs from the current one, so it is never listed
                // twice.
                _filter.or("view", QCP.equals, 0L);

                Long baseViewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(getModelId(), getDimensionId());
                if (IDUtils.isNotNull(baseViewId) && !IDUtils.equals(getViewId(), baseViewId)) {
                    _filter.or("view", QCP.equals, baseViewId);
                }
            } else if(isShowAnalyseMember()){
                // For view queries with analyse members shown, members listed in the view's member
                // set are also allowed through by ID.
                Set<Long> viewMemberIds = MemberF7Utils.queryViewMemberId(getModelId(), getViewId());
                if(CollectionUtils.isNotEmpty(viewMemberIds)){
                    _filter.or("id", QCP.in, viewMemberIds);
                }
            }
            builder.add(_filter);
        }

        // 数据集过滤
        if (hasAccountDim()) {
            // Dataset filtering applies only to the Account dimension. Explicit dataset IDs win;
            // otherwise they come from the business model; with neither, no dataset condition is
            // added.
            Set<Long> _datasetIds = null;
            if(getDatasetIds() == null){
                if (IDUtils.isNotNull(getBusModelId())){
                    _datasetIds = new LinkedHashSet<>(BusinessModelServiceHelper.getInstance().queryDataSetIds(getBusModelId()));
                }
            }else {
                _datasetIds = new LinkedHashSet<>(getDatasetIds());
            }

            if(_datasetIds != null){
                // Rows with dataset 0 always pass as well. Example: datasetIds [7] becomes dataset
                // IN {7, 0}.
                _datasetIds.add(0L);
                builder.add("dataset", QCP.in, _datasetIds);
            }
        }
        builder.add("membersource", QCP.not_equals, MemberSourceEnum.COSMIC_INVISIBLE.getIndex()); // 隐藏成员不展示
        // For Entity members shown through a system view, rows with offsetsource "2" are left out.
        if (hasEntityDim() && isSysView()) {
            builder.add(new QFilter("offsetsource", QCP.not_equals, "2"));
        }
        // InternalCompany members must always be enabled, even when showNotEnable is on.
        if(!isShowNotEnable() || SysDimensionEnum.InternalCompany.getNumber().equals(getDimensionNumber())) {
            builder.add("enable", QCP.equals, "1");
        }
        if (!isShowDisable()) {
            builder.add(new QFilter("disable", QCP.equals, false));
        }
        // Both this and the enable case below exclude preset members; they differ only in which
        // disable state they keep.
        if (isForDisable()) { // 弹出停用时的过滤
            QFilter qFilter = new QFilter("disable", QCP.equals, false);
            qFilter.and("membersource", QCP.not_equals, MemberSourceEnum.PRESET.getIndex());
            builder.add(qFilter);
        }
        if (isForEnable()) { // 弹出启用时的过滤
            QFilter qFilter = new QFilter("disable", QCP.equals, true);
            qFilter.and("membersource", QCP.not_equals, MemberSourceEnum.PRESET.getIndex());
            builder.add(qFilter);
        }
        // Root rows are excluded by level > 1 only for list queries; tree builds keep them so the
        // tree still has its top node.
        if (!isCanSelectRoot() && !isBuildTree) { // 构建成员树不需要处理
            builder.add("level", QCP.large_than, 1);
        }

        // 审计追踪是否展示必须成员
        if (SysDimensionEnum.AuditTrail.getNumber().equals(getDimensionNumber())) {
            // Only the AuditTrail dimension reads these two flags.
            if(isHideDecompose()){
                builder.add("use", QCP.not_equals, AuditTrailUseEnum.DECOMPOSE.getCode());
            }
            if(isHideBudgetOccupation()){
                builder.add("number", QCP.not_equals, "BudgetOccupation");
            }
        }

        // 展示分析成员
        if(!isView()){
            // Outside view queries, analyse-view members are hidden unless showAnalyseMember is
            // set. In that case the base view's member IDs, loaded once and cached, are allowed
            // back in by ID.
            QFilter viewFilter =  new QFilter("membersource", QCP.not_equals, MemberSourceEnum.ANALYZE_VIEW.getIndex());
            if(isShowAnalyseMember()){
                if(analyseMemberIds == null)
                    this.analyseMemberIds = MemberF7Utils.queryBaseViewMemberId(getModelId(), getDimensionId());
                if(!analyseMemberIds.isEmpty())
                    viewFilter.or(new QFilter("id", QCP.in, analyseMemberIds));
            }
            builder.add(viewFilter);
        }

        if(getCustomCommFilters() != null){
            builder.add(customCommFilter());
        }

        // 成员权限过滤
        if (isVerifyPermission()) {
            // A null permission set means no restriction. An empty set still adds a primary-key
            // condition equal to 0, in place of an empty IN list.
            Set<Long> _permissionIds = $loadPermission(stats);
            if (_permissionIds != null) {
                if (_permissionIds.isEmpty()) {
                    log.info("f7-permission-is-null");
                    // pkField switches between memberid for view rows and id for plain members, so
                    // the permission IDs always compare against member IDs.
                    builder.add(pkField(), QCP.equals, 0L);
                } else {
                    builder.add(pkField(), QCP.in, _permissionIds);
                }
            } else {
                log.info("f7-is-model-manager");
            }
        } else {
            log.info("f7-not-verifyPermission");
        }
        // 权限过滤
        if(isVerifyManagerPermission()){
            // Manager permissions are loaded once; the flag is needed because null is a valid,
            // unrestricted result.
            if(!checkManagerPermission){
                this.managerPermissionIds = loadManagerPermission(stats);
                this.checkManagerPermission = true;
            }
            if(managerPermissionIds != null){
                if(managerPermissionIds.isEmpty()){
                    log.info("f7-managerPermission-is-null");
                    builder.add(pkField(), QCP.equals, 0L);
                }else {
                    builder.add(pkField(), QCP.in, managerPermissionIds);
                }
            }else {
                log.info("f7-is-model-manager");
            }
        }else {
            log.info("f7-not-verifyManagerPermission");
        }
        // 成员范围过滤
        if(isBuildTree && getSelectRangeIds() != null){
            Set<Long> tmpIds = new HashSet<>(getSelectRangeIds());
            if(tmpIds.isEmpty()){
                tmpIds.add(0L);
            }
            if(isView()){
                builder.add("memberid", QCP.in, tmpIds);
            }else {
                builder.add("id", QCP.in, tmpIds);
            }
        }

        // The full condition set is logged on every build.
        stats.addInfo(builder.toString());
        stats.addInfo("end-filters.");
        log.info(stats.toString());
        return builder;
    }

    @JSONField(serialize = false, deserialize = false)
    public String pkField() {
        // Relies on isView, so the answer can change when the view ID changes.
        return isView() ? "memberid" : "id";
    }

    /** 通用性过滤条件  **/
    private String customCommFilters = null;

    public void setCustomCommFilters(String customCommFilters) {
        this.customCommFilters = customCommFilters;
    }

    /**
     * 获取通用性过滤条件
     * @return
     */
    public String getCustomCommFilters(){
        return customCommFilters;
    }

    /**
     * 获取通用性过滤条件
     * @return
     */
    public QFilter customCommFilter() {
        // Deserializes on every call, so each caller gets its own QFilter object.
        if (customCommFilters != null) {
            return QFilter.fromSerializedString(customCommFilters);
        }
        return null;
    }

    /**
     * 添加通用性过滤条件
     * @param filters
     */
    public void addCustomCommFilter(List<QFilter> filters) {
        // New conditions are ANDed onto any existing serialized filter and stored serialized
        // again. Example: existing A plus [B, C] gives A and B and C. Filters added after the
        // first filters() call are not in the cached builders.
        if (filters == null || filters.isEmpty()) return;

        QFilter filter;
        if (StringUtils.isNotEmpty(customCommFilters)) {
            filter = QFilter.fromSerializedString(customCommFilters);
            filter.and(filters.get(0));
        } else {
            filter = filters.get(0);
        }

        for (int i = 1, in = filters.size(); i < in; i++) {
            filter.and(filters.get(i));
        }
        customCommFilters = filter.toSerializedString();
    }

    /**
     * 添加通用性过滤条件
     * @param filter
     */
    public void addCustomCommFilter(QFilter filter) {
        // Null is ignored; a single filter goes through the list version.
        if (filter == null) return;
        addCustomCommFilter(Collections.singletonList(filter));
    }

    /** 用户自定义过滤条件 **/
    public String customFilters = null;

    public void setCustomFilters(String customFilters) {
        this.customFilters = customFilters;
    }

    public String getCustomFilters() {
        return customFilters;
    }

    /**
     * These user filters are applied only by listFilter, not by the cached filters() builders.
     */
    public QFilter customFilter() {
        if (customFilters != null) {
            return QFilter.fromSerializedString(customFilters);
        }
        return null;
    }

    /**
     * 添加过滤条件
     * @param filters
     */
    public void addCustomFilter(List<QFilter> filters) {
        // Same AND-and-serialize merge as addCustomCommFilter, but stored in customFilters.
        if (filters == null || filters.isEmpty()) return;

        QFilter filter;
        if (StringUtils.isNotEmpty(customFilters)) {
            filter = QFilter.fromSerializedString(customFilters);
            filter.and(filters.get(0));
        } else {
            filter = filters.get(0);
        }

        for (int i = 1, in = filters.size(); i < in; i++) {
            filter.and(filters.get(i));
        }
        customFilters = filter.toSerializedString();
    }

    /**
     * 添加过滤条件
     * @param filter
     */
    public void addCustomFilter(QFilter filter) {
        if (filter == null) return;
        addCustomFilter(Collections.singletonList(filter));
    }

    /**
     * When set, $filters keeps only enabled, non-preset members; used when choosing members to
     * disable.
     */
    private boolean forDisable = false;

    public void setForDisable(boolean forDisable) {
        this.forDisable = forDisable;
    }

    public boolean isForDisable() {
        return forDisable;
    }

    /**
     * When set, $filters keeps only disabled, non-preset members; used when choosing members to
     * enable.
     */
    private boolean forEnable = false;

    public void setForEnable(boolean forEnable) {
        this.forEnable = forEnable;
    }

    public boolean isForEnable() {
        return forEnable;
    }

    /**
     * Serialized variable filter, kept and returned by varFilters(); filters() and listFilter() do
     * not read it.
     */
    private String varFilters = null;

    /**
     * Default column lists; fields() picks one when no explicit fields are set and may append the
     * suffixes below.
     */
    private static final String DEFAULT_FIELDS = "id,name,number,parent.id,isleaf";

    private static final String DEFAULT_VIEW_FIELDS = "id,name,number,parent.id,isleaf,memberid";

    private static final String DEFAULT_ACCOUNT_FIELDS = "id,name,number,parent.id,isleaf,dataset.id";

    private static final String DEFAULT_ACCOUNT_SIMPLENAME = ",simplename";

    private static final String DEFAULT_ACCOUNT_DRCRDIRECT = ",drcrdirect";

    private static final String DEFAULT_METRIC_HASAGG_STORAGE = ",isagg,storagenodetail";

    /**
     * Public so callers can check whether the membersource column was requested.
     */
    public static final String DEFAULT_SOURCE = "membersource";

    /**
     * 设置变量使用的过滤条件
     *
     * @param varFilters
     */
    public void setVarFilters(String varFilters) {
        this.varFilters = varFilters;
    }

    public String getVarFilters() {
        return varFilters;
    }

    public QFilter varFilters() {
        if (varFilters != null) {
            return QFilter.fromSerializedString(varFilters);
        }
        return null;
    }

    /**
     * 添加变量使用的过滤条件
     *
     * @param filters
     */
    public void addVarFilter(List<QFilter> filters) {
        // Same merge rule as the other filter adders: AND onto the stored filter and serialize the
        // result.
        if (filters == null || filters.isEmpty()) return;

        QFilter filter;
        if (StringUtils.isNotEmpty(varFilters)) {
            filter = QFilter.fromSerializedString(varFilters);
            filter.and(filters.get(0));
        } else {
            filter = filters.get(0);
        }

        for (int i = 1, in = filters.size(); i < in; i++) {
            filter.and(filters.get(i));
        }
        varFilters = filter.toSerializedString();
    }

    /**
     * 添加变量使用的过滤条件
     *
     * @param filter
     */
    public void addVarFilter(QFilter filter) {
        if (filter == null) return;
        addVarFilter(Collections.singletonList(filter));
    }

    /**
     * 获取列表过滤条件
     * @return
     */
    public QFBuilder listFilter() {
        // Starts from a copy of the cached non-tree conditions, so the additions below do not
        // change the cache.
        QFBuilder builder = new QFBuilder().add(filters().toList());

        // 按范围查询成员
        if(getSelectRange() != null && !getSelectRange().isEmpty()){
            LogStats stats = new LogStats("member-log:");
            stats.addInfo("begin-deal-member-range.");
            QFBuilder _builder = new QFBuilder();
            _builder.add("model", "=", getModelId());
            _builder.add("dimension", "=", getDimensionId());
            if (isView()) {
                _builder.add("view", "=", getViewId());
            }
            // The range expansion below uses the model cache for the current dimension number.
            Dimension dimension = getModelCacheHelper().getDimension(getDimensionNumber());
            // 处理选择范围，查询范围成员
            Set<Long> memberIds = Sets.newLinkedHashSet();
            // The ID set starts with 0, so the IN condition is never empty even when no range
            // matches.
            memberIds.add(0L);
            QFilter filter;
            if(isView()){
                for(Map.Entry<Long, Integer> entry : getSelectRange().entrySet()){
                    // Each entry expands a member ID and range type through
                    // ModelCacheServiceHelper.getMemberById. View queries pass the current view
                    // ID, and the resulting IDs are compared against memberid.
                    List<Member> _members = ModelCacheServiceHelper.getMemberById(getModelCacheHelper().getModelobj(), dimension, getViewId(),
                            entry.getKey(), entry.getValue(), false);
                    if(_members != null && !_members.isEmpty())
                        memberIds.addAll(_members.stream().map(BaseCache::getId).collect(Collectors.toSet()));
                }
                filter = new QFilter("memberid", QCP.in, memberIds);
            }else {
                for(Map.Entry<Long, Integer> entry : getSelectRange().entrySet()){
                    // Without a view, the expansion passes a null view, and the IDs are compared
                    // against the member id column.
                    List<Member> _members = ModelCacheServiceHelper.getMemberById(getModelCacheHelper().getModelobj(), dimension, null,
                            entry.getKey(), entry.getValue(), false);
                    if(_members != null && !_members.isEmpty())
                        memberIds.addAll(_members.stream().map(BaseCache::getId).collect(Collectors.toSet()));
                }
                filter = new QFilter("id", QCP.in, memberIds);
            }
            // Drops the caches kept by ModelCacheContext and MemberPropCacheService after
            // expansion. The modelCacheHelper field still holds its reference.
            ModelCacheContext.remove();
            MemberPropCacheService.remove();
            stats.addInfo("end-deal-member-range.");
            log.info(stats.toString());
            builder.add(filter);
        } else if (getSelectRangeIds() != null) { // 构建范围成员
            Set<Long> _selectRangeIds = new HashSet<>(getSelectRangeIds());
            if (_selectRangeIds.isEmpty()) {
                builder.add(pkField(), QCP.equals, 0L);
            } else {
                builder.add(pkField(), QCP.in, _selectRangeIds);
            }
        }
        // Leaf-only selection narrows the list here only; tree builds are unaffected.
        if(isOnlySelLeaf()) {
            builder.add("isleaf", "=", "1");
        }
        if(getCustomFilters() != null) {
            builder.add(customFilter());
        }
        return builder;
    }

    /**
     * Re-keys records by their memberid field, discarding the original keys. If two records share
     * a memberid, the one seen later replaces the earlier one. Null or empty input gives an
     * immutable empty map.
     */
    protected Map<Object, DynamicObject> transMembers(Map<Object, DynamicObject> members) {
        if(members == null || members.isEmpty()) return Collections.emptyMap();
        Map<Object, DynamicObject> _members = Maps.newHashMapWithExpectedSize(members.size());
        for(DynamicObject _member : members.values()){
            _members.put(_member.getLong("memberid"), _member);
        }
        return _members;
    }

    /** 联查字段 **/
    private String fields = null;

    private static final String DEFAULT_ORDER = "longnumber";

    public void setFields(String fields) {
        this.fields = fields;
    }

    /**
     * 获取执行的字段
     *
     * @return
     */
    public String fields() {
        // Explicit fields replace the defaults. The default is chosen in this order: view, then
        // account, then metric, then plain, so an Account view query gets no dataset column.
        // Example: Account dimension, no explicit fields, debit/credit shown gives
        // "id,name,number,parent.id,isleaf,dataset.id,drcrdirect".
        String _fields = fields;
        if(StringUtils.isEmpty(fields)){
            if(isView()){
                _fields = DEFAULT_VIEW_FIELDS;
            }else if(hasAccountDim()){
                _fields = DEFAULT_ACCOUNT_FIELDS;
                if(showDebitAndCredit()){
                    _fields += DEFAULT_ACCOUNT_DRCRDIRECT;
                }
            }else if(hasMetric()){
                _fields = DEFAULT_FIELDS + DEFAULT_METRIC_HASAGG_STORAGE;
            }else {
                _fields = DEFAULT_FIELDS;
            }
        }
        // Simple names are appended even to explicit fields, and nothing stops a duplicate if the
        // caller already listed simplename.
        if(showSimpleName()){
            _fields += DEFAULT_ACCOUNT_SIMPLENAME;
        }
        // 如果展示分析成员
        if(isShowAnalyseMember() && !_fields.contains(DEFAULT_SOURCE)){
            _fields += "," + DEFAULT_SOURCE;
        }

        return _fields;
    }

    /**
     * 返回是否实体维度
     * @return
     */
    public boolean hasEntityDim(){
        // These dimension checks all read getDimensionNumber, which is null right after
        // setDimensionId until loadData runs.
        return SysDimensionEnum.Entity.getNumber().equals(getDimensionNumber());
    }

    /**
     * 返回是否科目维度
     *
     * @return
     */
    public boolean hasAccountDim() {
        return SysDimensionEnum.Account.getNumber().equals(getDimensionNumber());
    }

    /**
     * 返回是否变动类型维度
     * @return
     */
    public boolean hasChangeType(){
        return SysDimensionEnum.ChangeType.getNumber().equals(getDimensionNumber());
    }

    /**
     * 返回是否指标维度
     * @return
     */
    public boolean hasMetric(){
        return SysDimensionEnum.Metric.getNumber().equals(getDimensionNumber());
    }

    /**
     * 是否自定义维度
     * @return
     */
    public boolean hasCustomDim(){
        // Uses baseEntityNumber so a view query on a user-defined dimension still counts as
        // custom.
        return "epm_userdefinedmembertree".equals(baseEntityNumber());
    }

    private String orderBy = null;

    public void setOrderBy(String orderBy){
        this.orderBy = orderBy;
    }

    /**
     * 获取排序的字段
     * @return
     */
    public String orderBy(){
        // An empty order falls back to longnumber, and that default is stored in the field.
        if(StringUtils.isEmpty(orderBy)){
            orderBy = DEFAULT_ORDER;
        }
        return orderBy;
    }

    /**
     * A missing business model is passed as 0. The result comes from
     * DimMembPermHelper.getPermMembIdsByGroup using the combination permissions and permType; null
     * means unrestricted and is logged as admin. stats may be null.
     */
    public Set<Long> loadPermission(LogStats stats) {
        if(stats != null)
            stats.addInfo("begin-load-permission.");
        Long _modelId = getModelId();
        Long _busModelId = getBusModelId();
        if (_busModelId == null) {
            _busModelId = 0L;
        }
        try{
            // The finally block records the end marker even if the permission lookup throws.
            Set<Long> rst = DimMembPermHelper.getPermMembIdsByGroup(getDimensionNumber(), _modelId, _busModelId, getCombPermMap(), getPermType());
            if(rst == null && stats != null){
                stats.addInfo("is-admin.");
            }
            return rst;
        }finally {
            if(stats != null)
                stats.add("end-load-permission.");
        }
    }

    /**
     * Kept apart from permissionIds because null is a real, unrestricted result, so null alone
     * cannot show whether loading already happened.
     */
    @JSONField(serialize = false, deserialize = false)
    private boolean checkPermission = false;

    @JSONField(serialize = false, deserialize = false)
    private transient Set<Long> permissionIds = null;

    protected Set<Long> $loadPermission(){
        return $loadPermission(null);
    }

    /**
     * Loads once per object; later permission-setting changes are not picked up.
     */
    protected Set<Long> $loadPermission(LogStats stats){
        if(!checkPermission){
            this.permissionIds = loadPermission(stats);
            this.checkPermission = true;
        }
        return this.permissionIds;
    }

    /**
     * Returns only the cached result: null both before loading and for unrestricted users.
     */
    public Set<Long> getPermissionIds(){
        return this.permissionIds;
    }

    /**
     * stats is dereferenced, so it must not be null. Loads MANAGER-type permissions for the model
     * with business model 0; null again means unrestricted.
     */
    public Set<Long> loadManagerPermission(@NotNull LogStats stats){
        stats.addInfo("begin-load-managerPermission.");
        Long _modelId = getModelId();
        try{
            Set<Long> rst = DimMembPermHelper.getPermMembIds(getDimensionNumber(),_modelId, 0L, DimMembPermType.MANAGER, true);
            if(rst == null){
                stats.addInfo("is-admin.");
            }
            return rst;
        }finally {
            stats.add("end-load-managerPermission.");
        }
    }

    /**
     * Set after the first manager-permission load so a null result is not reloaded.
     */
    @JSONField(serialize = false, deserialize = false)
    private boolean checkManagerPermission = false;

    @JSONField(serialize = false, deserialize = false)
    private transient Set<Long> managerPermissionIds = null;

    /**
     * Base-view member IDs cached by $filters when analyse members are shown.
     */
    @JSONField(serialize = false, deserialize = false)
    private transient Set<Long> analyseMemberIds = null;

    /**
     * 版本ID
     **/
    private Long version = 0L;

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getVersion() {
        return version;
    }

    /**
     * 显示类型
     */
    private ShowTypeEnum showType = null;

    public void setShowType(@NotNull ShowTypeEnum showType){
        this.showType = showType;
    }

    public ShowTypeEnum getShowType(){
        return this.showType;
    }

    /**
     * 范围类型
     */
    private F7RangeTypeEnum rangeType = F7RangeTypeEnum.DEFAULT;
    public void setRangeType(F7RangeTypeEnum rangeType){
        this.rangeType = rangeType;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setRangeTypeValue(int rangeType) {
        // Converts a stored index through F7RangeTypeEnum.indexOf.
        this.rangeType = F7RangeTypeEnum.indexOf(rangeType);
    }

    public F7RangeTypeEnum getRangeType(){
        return rangeType;
    }

    /**
     * 自定义范围
     */
    private List<String> cusRange = null;

    public void setCusRange(List<String> cusRange){
        this.cusRange = cusRange;
    }

    public List<String> getCusRange(){
        return this.cusRange;
    }

    private RangeEnum defRangeValue = null;

    public void setDefRangeValue(RangeEnum defRangeValue){
        this.defRangeValue = defRangeValue;
    }

    public RangeEnum getDefRangeValue(){
        return this.defRangeValue;
    }

    /**
     * 获取范围列表
     * @return
     */
    @JSONField(serialize = false, deserialize = false)
    public List<ComboItem> getRangeItems() {
        // Range types without a branch here, including null, give an empty list.
        List<ComboItem> items = new ArrayList<>();
        if(rangeType == F7RangeTypeEnum.ALL){
            items =  getAllRange();
        }else if(rangeType == F7RangeTypeEnum.MINI){
            items = getMiniRange();
        }else if(rangeType == F7RangeTypeEnum.CUSTOMIZE){
            items = getCustomRange();
        }else if(rangeType == F7RangeTypeEnum.DEFAULT){
            items = getDefault();
        }
        return items;
    }

    @JSONField(serialize = false, deserialize = false)
    private List<ComboItem> getMiniRange(){
        // A fixed set of five range choices; labels come from the enum names and values are the
        // enum indexes as strings.
        List<ComboItem> items = new ArrayList<>(16);
        items.add(new ComboItem(new LocaleString(RangeEnum.ONLY.getName()), String.valueOf(RangeEnum.ONLY.getIndex()))); // 成员
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_EXCLUDE.getName()), String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())));// 所有下级（除自己）
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL.getName()), String.valueOf(RangeEnum.ALL.getIndex()))); // 所有下级
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_DETAIL.getName()), String.valueOf(RangeEnum.ALL_DETAIL.getIndex()))); // 所有明细
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_NOTDETAIL.getName()), String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex()))); // 所有非明细
        return items;
    }

    @JSONField(serialize = false, deserialize = false)
    private List<ComboItem> getCustomRange(){
        // Unknown strings in cusRange are skipped; the item value is the original string, not
        // re-formatted from the enum.
        List<ComboItem> items = new ArrayList<>(32);
        if(getCusRange() != null && !getCusRange().isEmpty()) {
            for(String rangeIndex : getCusRange()){
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(rangeIndex);
                if(rangeEnum != null)
                    items.add(new ComboItem(new LocaleString(rangeEnum.getName()), rangeIndex));
            }
        }
        return items;
    }

    @JSONField(serialize = false, deserialize = false)
    private List<ComboItem> getAllRange(){
        // The two level-based choices are added only when showLevel is on.
        List<ComboItem> items = new ArrayList<>(32);
        for(RangeEnum _range : RangeEnum.valuesByNoLevel()){
            items.add(new ComboItem(new LocaleString(_range.getName()), String.valueOf(_range.getIndex())));
        }
        if(isShowLevel()){
            items.add(new ComboItem(new LocaleString(RangeEnum.LEVEL.getName()), String.valueOf(RangeEnum.LEVEL.getIndex())));
            items.add(new ComboItem(new LocaleString(RangeEnum.LEVEL_EXCLUDE.getName()), String.valueOf(RangeEnum.LEVEL_EXCLUDE.getIndex())));
        }
        return items;
    }

    @JSONField(serialize = false, deserialize = false)
    private List<ComboItem> getDefault(){
        // The full list without the all-detail-include and the two ancestor choices.
        List<ComboItem> items = getAllRange();
        items.removeIf(item -> item.getValue().equals(String.valueOf(RangeEnum.ALL_DETAIL_INCLUDE.getIndex()))
                || item.getValue().equals(String.valueOf(RangeEnum.ANCESTOR.getIndex()))
                || item.getValue().equals(String.valueOf(RangeEnum.ANCESTOR_EXCLUDE.getIndex())));
        return items;
    }

    /**
     * 锁定范围选择
     */
    private boolean lockRangeSelect = false;

    public void setLockRangeSelect(boolean lockRangeSelect){
        this.lockRangeSelect = lockRangeSelect;
    }

    public boolean isLockRangeSelect(){
        return this.lockRangeSelect;
    }

    private String viewSign = null;

    public void setViewSign(String viewSign) {
        this.viewSign = viewSign;
    }

    public String getViewSign() {
        return viewSign;
    }

    private boolean isFloat = true;

    public void setFloat(boolean aFloat){
        isFloat = aFloat;
    }

    public boolean isFloat(){
        return this.isFloat;
    }

    private boolean isFloatAddNew = false;

    public void setFloatAddNew(boolean floatAddNew){
        isFloatAddNew = floatAddNew;
    }

    public boolean isFloatAddNew(){
        return isFloatAddNew;
    }

    private Long floatParentId = null;

    /**
     * 设置浮动新增成员时默认打开的成员
     * @param floatParentId
     */
    public void setFloatParentId(Long floatParentId){
        this.floatParentId = floatParentId;
    }

    /**
     * 获取浮动新增成员时默认打开的成员
     * @return
     */
    public Long getFloatParentId(){
        return this.floatParentId;
    }

    /**
     * 开启树分支裁剪功能
     */
    private boolean cutTree = true;

    public void setCutTree(boolean cutTree){
        this.cutTree = cutTree;
    }

    public boolean isCutTree(){
        return this.cutTree;
    }

    /**
     * 分支裁剪是否裁剪自己
     */
    private boolean cutParentNode = false;

    public boolean isCutParentNode(){
        return this.cutParentNode;
    }

    public void setCutParentNode(boolean cutParentNode){
        this.cutParentNode = cutParentNode;
    }

    /** 是否展示全名 **/
    private boolean showLongName = true;

    /** 设置是否展示全名 **/
    public void setShowLongName(boolean showLongName) {
        this.showLongName = showLongName;
    }

    /** 是否展示全名 **/
    public boolean isShowLongName() {
        return showLongName;
    }

    /** 是否展示全名 **/
    public boolean showLongName() {
        // Same pattern as showSimpleName, but using F7Constant.SHOW_NAME_DIMS.
        return isShowLongName() && (F7Constant.SHOW_NAME_DIMS.contains(getDimensionNumber()) || hasCustomDim());
    }

    private boolean showLevel = false;

    public void setShowLevel(boolean showLevel) {
        this.showLevel = showLevel;
    }

    public boolean isShowLevel() {
        return showLevel;
    }

    /* 是否展示条件排除功能 */
    private boolean showExclude = false;

    /**
     * 是否展示条件排除功能
     * @param showExclude
     */
    public void setShowExclude(boolean showExclude) {
        this.showExclude = showExclude;
    }

    /**
     * 是否展示条件排除功能
     * @return
     */
    public boolean isShowExclude() {
        return showExclude;
    }

    /* 需要排除的成员范围 */
    private Set<Long> excludeMemberIds = null;

    /**
     * 需要排除成员范围
     * @param excludeMemberIds
     */
    public void setExcludeMemberIds(Set<Long> excludeMemberIds) {
        this.excludeMemberIds = excludeMemberIds;
    }

    public Set<Long> getExcludeMemberIds() {
        return excludeMemberIds;
    }

    public void addExcludeMemberId(Long memberId){
        // Invalid IDs are ignored; the set is created on first use and duplicates collapse.
        if(IDUtils.isNull(memberId)) return;
        if(excludeMemberIds == null)
            excludeMemberIds = new HashSet<>();
        excludeMemberIds.add(memberId);
    }

    /**
     * 用户ID
     */
    private Long userId = null;

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }

    /** 权限类型 **/
    public static final String PERM_READ = "R";

    public static final String PERM_WRITE = "W";

    public static final String PERM_ALL = "A";

    /**
     * String permission code defaulting to read. loadPermission does not read it; it uses
     * permType.
     */
    private String permissionType = PERM_READ;

    /**
     * 设置权限类型
     * @param permissionType
     */
    public void setPermissionType(String permissionType) {
        this.permissionType = permissionType;
    }

    /**
     * 权限类型
     * @return
     */
    public String getPermissionType() {
        return permissionType;
    }

    /** 元素集 **/
    private String schemaNumber = null;

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    /** 弹窗的名称 **/
    private String title = null;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /* 虚拟成员 */
    private List<Map<String, Object>> virtualMembers = null;

    public void setVirtualMembers(List<Map<String, Object>> virtualMembers) {
        this.virtualMembers = virtualMembers;
    }

    public List<Map<String, Object>> getVirtualMembers() {
        return virtualMembers;
    }

    /* 已选择的虚拟成员 */
    private List<String[]> selectedVirtualMember = null;

    /**
     * 已选虚拟成员
     * @param selectedVirtualMember
     */
    public void setSelectedVirtualMember(List<String[]> selectedVirtualMember) {
        // Each entry is a string array whose layout is set by the caller.
        this.selectedVirtualMember = selectedVirtualMember;
    }

    public List<String[]> getSelectedVirtualMember() {
        return selectedVirtualMember;
    }

    /* 是否回填已选的虚拟成员 */
    private boolean backFillVirtualMember = false;

    public void setBackFillVirtualMember(boolean backFillVirtualMember) {
        this.backFillVirtualMember = backFillVirtualMember;
    }

    public boolean isBackFillVirtualMember() {
        return backFillVirtualMember;
    }
}
