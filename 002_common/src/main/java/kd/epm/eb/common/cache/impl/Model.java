/*
 * Caches one model's metadata so that callers can look up its dimensions, datasets, business
 * models and views without querying each time. The `of` factories copy only identity fields.
 * `buildDimensions` and `buildShareMembers` fill the dimension and share-member containers from
 * the database. `Dataset` and `BusModel` entries are built on first lookup and resolve their
 * dimensions against the dimensions already loaded, so dimensions should be built before those
 * lookups. The `reBuilderBy*` methods drop cached entries so the next lookup reloads them, and
 * `checkDimensionVersion` rebuilds only the dimensions whose stored version differs from the one
 * `CubeUtils` records.
 */
package kd.epm.eb.common.cache.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.BusModel;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Datasets, business models and view lookups are cached in `ConcurrentHashMap`s, while the
 * dimension list and id map are plain collections that `buildDimensions` replaces as a whole.
 */
public class Model extends BaseCache {

    private static final Log log = LogFactory.getLog(Model.class);
    private static final long serialVersionUID = -860952831984613278L;


    /**
     * Flag only; `checkDimensionVersion` resets it to false when it finishes, whether or not any
     * dimension changed.
     */
    private boolean checkVersion = false;

    public void setCheckVersion(boolean checkVersion) {
        this.checkVersion = checkVersion;
    }

    /**
     * 是否启用版本验证
     *
     * @return
     */
    public boolean isCheckVersion() {
        return checkVersion;
    }

    /**
     * cube number，对应数据库的cube。
     */
    private String cubeNumber = null;

    public final void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public final String getCubeNumber() {
        return cubeNumber;
    }

    private Long version = 0L;
    private Date createTime;

    /**
     * Every call also stamps `createTime` with the current time, so `createTime` marks when the
     * version was last set, not when the object was built.
     */
    public void setVersion(Long version) {
        this.version = version;
        createTime = new Date();
    }

    public Long getVersion() {
        return version;
    }

    /**
     * 返回设置版本的时间，用来对比版本
     *
     * @return
     */
    public Date getCreateTime() {
        return createTime;
    }


	/**
	 * Interpreted through `ApplicationTypeEnum` by `isModelByEB`, `isModelByNewEB` and
	 * `isModelByBGMD`.
	 */
	private String reportType = "";

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	/**
	 * 获取应用类型信息
	 *  {@link ApplicationTypeEnum}
	 * @return
	 */
	public String getReportType() {
		return reportType;
	}


    private Long dataSourceId = null;

    public void setDataSourceId(Long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public Long getDataSourceId() {
        return dataSourceId;
    }

    /**
     * model 的创建者
     */
    private Long creator = null;


    private Long levelLong;

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    /**
     * model 的创建者
     * @return
     */
    public Long getCreator() {
        return creator;
    }

    public Long getLevelLong(){return  levelLong;}

    public void setLevelLong(Long levelLong) {
        this.levelLong=levelLong;
    }

    /**
     * Read from the request context once, when the object is constructed, so later callers in
     * other languages still see this value.
     */
    private final Lang lang = RequestContext.get().getLang();


    /**
     * 获取创建模型对象时的语言。
     *
     * @return
     */
    public Lang getLang() {
        return lang;
    }

    //*****************************************维度相关 start**************************************//

    /**
     * 维度缓存(包括系统维度和自定义维度)
     */
    private List<Dimension> dimensions = new ArrayList<>();


    /**
     * 当前模型下所有的维度集合，不可修改
     * @return
     */
    public List<Dimension> getDimension() {
        // The view wraps the list object present at call time; `add` changes show through it, but
        // after `buildDimensions` swaps in a new list an older view still shows the old one.
        return Collections.unmodifiableList(dimensions);
    }

    /**
     * 数据集缓存，key 为数据集ID，按需加载。
     * {@link Dataset}
     * 使用线程安全的map，不要在 Model 之外修改其中的 dataset。
     */
    private Map<Long, Dataset> datasetMap = new ConcurrentHashMap<>();

    public Dataset getDataset(@NotNull Long datasetId) {
        // Null and 0 are both treated as "no dataset", despite the annotation.
        if (datasetId == null || datasetId == 0) {
            return null;
        }
        // When `createDataSet` returns null, `ConcurrentHashMap.computeIfAbsent` records no
        // mapping, so a failed load is retried on the next call.
        return datasetMap.computeIfAbsent(datasetId, v -> createDataSet(datasetId));
    }

    /**
     * 业务模型和其维度、组件的关联关系
     */
    private Map<Long, BusModel> busModelMap = new ConcurrentHashMap<>();

    public BusModel getBusModel(@NotNull Long busModelId) {
        if (busModelId == null || busModelId == 0) return null;
        // As with datasets, a null result is not cached, so an unknown business model is queried
        // again on each lookup.
        return busModelMap.computeIfAbsent(busModelId, v -> createBusModel(busModelId));
    }

    /**
     * 新建业务模型引用的维度，和其关联的组件的关系。
     * 维度取自当前模型已经加载的维度集合。
     * 相关信息变动后，请调用 {@link #reBuilderByBusModel(Long)}。
     *
     * @param busModelId 业务模型id
     * @return
     */
    private BusModel createBusModel(Long busModelId) {
        // Only dimension numbers are stored, not `Dimension` objects. Two view maps are loaded:
        // the plain one, and one that also includes base views (flag `true`).
        BusModel busModel = new BusModel(busModelId);
        List<Dimension> dimensionList = BusinessModelServiceHelper.getRefDim(busModelId, getDimension());
        Map<String, Long> viewMap = BusinessModelServiceHelper.getViewIds(busModelId);
        Map<String, Long> includeBaseViewMap = BusinessModelServiceHelper.getViewIds(busModelId, true);
        List<String> dimNumbers = new ArrayList<>(16);
        // A null reference list leaves the business model with an empty dimension list instead of
        // failing.
        if (dimensionList != null) {
            for (Dimension d : dimensionList) {
                dimNumbers.add(d.getNumber());
            }
        }
        busModel.setDimensionList(dimNumbers);
        busModel.setViewMap(viewMap);
        busModel.setIncludeBaseViewMap(includeBaseViewMap);
        return busModel;
    }

    /**
     * 根据数据集，加载其业务模型、引用的维度和组件信息。
     * 请不要修改返回的对象，否则会导致一些莫名结果。
     * 元数据修改之后，请直接调用{@link #reBuilderByDataset(Long)}就好。
     *
     * @return
     */
    private Dataset createDataSet(Long datasetId) {
        // Returns null, which leaves nothing cached, when the dataset cannot be loaded or has no
        // business model.
        Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
        if (dataset == null) return null;
        DynamicObject busModelObj = DatasetServiceHelper.getBusModelObjByDataset(datasetId);
        if (busModelObj == null) return null;
        long busModelId = busModelObj.getLong("id");
        dataset.setBusModelId(busModelId);
        //维度引用
        List<Dimension> dimensionList = DatasetServiceHelper.getRefDim(datasetId, getDimension());
        // Storing numbers means that readers resolve them through `getDimensionList` against the
        // current dimension map, so rebuilt dimensions are picked up without reloading the
        // dataset.
        List<String> numbers = new ArrayList<>(16);
        dimensionList.forEach(f -> numbers.add(f.getNumber()));
        dataset.setDimensionList(numbers);
        dataset.setCubeNumber(ShrekOlapUtils.getCubeNumber(dataset));
        // This may itself load and cache the business model, and the dataset then shares that
        // business model's view map objects.
        BusModel busModel = getBusModel(busModelId);
        if (busModel == null) {
            // Empty maps rather than null, so `getViewsByDataSet(...).get(dimNumber)` callers can
            // look up without a null check.
            dataset.setViewMap(Collections.emptyMap());
            dataset.setIncludeBaseViewMap(Collections.emptyMap());
            return dataset;
        }
        dataset.setViewMap(busModel.getViewMap());
        dataset.setIncludeBaseViewMap(busModel.getIncludeBaseViewMap());
        return dataset;
    }

    /**
     * 大部分业务逻辑都需要按数据集进行控制。所以先按照数据集生成。
     * 数据集同时和维度，业务模型绑定。
     *
     * @param datasetId
     * @return
     */
    public List<Dimension> getDimensionByDataset(@NotNull Long datasetId) {
        // Null or 0 falls back to every dimension of the model, whereas an id with no loadable
        // dataset yields an empty list. For example, 0 returns all dimensions, and an id with no
        // dataset record returns `[]`.
        if (datasetId == null || datasetId == 0) {
            log.error("budget-olap-log : warring:datasetId");
            return getDimension();
        }
        Dataset dataset = getDataset(datasetId);
        if (dataset == null) {
            log.error("budget-olap-log : " + String.format("warring:datasetId=%s, dimensionSize = 0", datasetId));
            return Collections.emptyList();
        }
        return getDimensionList(dataset.getDimensionList());
    }

    /**
     * 按照维度编码集合查对应的维度。
     *
     * @param dimNumbers
     * @return
     */
    public List<Dimension> getDimensionList(Collection<String> dimNumbers) {
        // Keeps input order, and a number with no loaded dimension adds a null entry. The
        // `String[]` overload skips such numbers instead.
        List<Dimension> list = new ArrayList<>(16);
        if (dimNumbers == null || dimNumbers.isEmpty()) return list;
        dimNumbers.forEach(f -> list.add(getDimension(f)));
        return list;
    }

    /**
     * 根据数据集，获取组件id（具体到维度编号）
     *
     * @param dataSetId 不能为空。
     * @return
     */
    public Map<String, Long> getViewsByDataSet(@NotNull Long dataSetId) {
        Dataset dataset = getDataset(dataSetId);
        if (dataset == null) {
            return Collections.emptyMap();
        }
        return dataset.getViewMap();
    }
    /**
     * 根据数据集和维度编号，获取组件id
     *
     * @param dataSetId 数据集id
     * @return
     */
    public Long getViewByDataSetAndDimNumber(@NotNull  Long dataSetId, String dimNumber){
    	// When the dataset is missing, the lookup runs on an empty map and returns null.
    	return getViewsByDataSet(dataSetId).get(dimNumber);
    }
    

    /**
     * 数据集编号查询
     *
     * @param dataSetId 数据集id
     */
    public String getDataSetNumberByDataSet(@NotNull Long dataSetId) {
        Dataset dataset = getDataset(dataSetId);
        if (dataset == null) {
            return null;
        }
        return dataset.getNumber();
    }


    /**
     * 由业务模型确定视图
     * @param busModelId
     * @param dimNumber
     * @return
     */
    public Long getViewByBusModelAndDimNumber(@NotNull Long busModelId, String dimNumber) {
    	// Returns null both for an unknown business model and for a dimension without a view.
    	return getViewsByBusModel(busModelId).get(dimNumber);
    }
    /**
     * 根据数据集ID，包含底层非分析型组件在内的组件信息（具体到维度编号）
     *
     * @param dataSetId
     * @return
     */
    public Map<String, Long> getViewsByDataSetIncludeBase(@NotNull Long dataSetId) {
        Dataset dataset = getDataset(dataSetId);
        if (dataset == null) {
            return Collections.emptyMap();
        }
        return dataset.getIncludeBaseViewMap();
    }
    /**
     * 根据数据集Id，获取业务模型信息
     *
     * @param dataSetId
     * @return
     */
    public Long getBusModelByDataSet(@NotNull Long dataSetId) {
        Dataset dataset = getDataset(dataSetId);
        if (dataset == null) {
            return null;
        }
        return dataset.getBusModelId();
    }


    /**
     * 根据业务模型id，获取维度信息
     *
     * @param busModelId
     * @return
     */
    public List<Dimension> getDimensionByBusModel(@NotNull Long busModelId) {
        BusModel busModel = getBusModel(busModelId);
        if (busModel == null)
            return Collections.emptyList();
        List<String> dimensionNumbers = busModel.getDimensionList();
        // Numbers no longer loaded become null entries; the result is read-only.
        List<Dimension> dimensionList = new ArrayList<>(10);
        if (dimensionNumbers != null) {
            for (String d : dimensionNumbers) {
                dimensionList.add(getDimension(d));
            }
        }
        return Collections.unmodifiableList(dimensionList);
    }

    /**
     * 业务模型 -- 组件的映射关系
     *
     * @param busModelId
     * @return
     */
    public Map<String, Long> getViewsByBusModel(@NotNull Long busModelId) {
        BusModel busModel = getBusModel(busModelId);
        if (busModel == null)
            return Collections.emptyMap();
        return busModel.getViewMap();
    }

    /**
     * 业务模型对应的组件id（包含底层非分析型组件）
     *
     * @param busModelId
     * @return
     */
    public Map<String, Long> getViewsByBusModelIncludeBase(@NotNull Long busModelId) {
        BusModel busModel = getBusModel(busModelId);
        if (busModel == null)
            return Collections.emptyMap();
        return busModel.getIncludeBaseViewMap();
    }


    /**
     * 根据维度编码数组，获得维度对象数组
     *
     * @param dimNumbers
     * @return
     */
    public List<Dimension> getDimensionList(String[] dimNumbers) {
        // Unlike the `Collection` overload, unknown numbers are dropped, so the result can be
        // shorter than the input.
        if (dimNumbers == null || dimNumbers.length == 0) {
            return new ArrayList<>();
        }

        Dimension dimension = null;
        List<Dimension> dimensions = Lists.newArrayListWithCapacity(dimNumbers.length);
        for (String dimNumber : dimNumbers) {
            dimension = dimensionNumMap.get(dimNumber);
            if (dimension != null) {
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }


    /**
     * 维度编码到维度的缓存(包括系统维度和自定义维度)
     */
    private Map<String, Dimension> dimensionNumMap = new ConcurrentHashMap<>();

    //维度id到维度的缓存
    private Map<Long, Dimension> dimensionMap = new LinkedHashMap<>();

    public Map<Long, Dimension> getDimensions() {
        return Collections.unmodifiableMap(dimensionMap);
    }

    public Map<Long, Dimension> getDimensions(Long datasetId) {
        List<Dimension> dimensions = getDimensionByDataset(datasetId);
        // `Collectors.toMap` rejects duplicate keys, so each dimension in the list must have a
        // distinct id.
        return dimensions.stream()
                .collect(Collectors.toMap(BaseCache::getId, dimension -> dimension));
    }

    public Map<Long, Dimension> getDimensionsByBusModel(Long busModelId) {
        List<Dimension> dimensions = getDimensionByBusModel(busModelId);
        return dimensions.stream()
                .collect(Collectors.toMap(BaseCache::getId, dimension -> dimension));
    }

    /**
     * All three containers are updated together so that list, id lookup and number lookup stay
     * consistent. A repeated id or number leaves both objects in the list but only the last one in
     * the maps.
     */
    public void add(Dimension dimension) {
        if (dimension == null) {
            return;
        }
        this.dimensions.add(dimension);
        dimensionMap.put(dimension.getId(), dimension);
        dimensionNumMap.put(dimension.getNumber(), dimension);
    }

    public Dimension getDimension(@NotNull String dimensionNumber) {
        return dimensionNumMap.get(dimensionNumber);
    }

    /**
     * Goes through the read-only view of the id map, so a lookup never copies the map.
     */
    public Dimension getDimension(Long dimensionId) {
        return getDimensions().get(dimensionId);
    }

    //--------------------------------------------其它场景-----------------------------------------------
    public Map<String, Dimension> getDimensionMapByNum(String[] dimNumbers) {
        // With no numbers given, this returns every loaded dimension keyed by number in load
        // order. Otherwise it keeps the requested order and maps unknown numbers to null; for
        // example, `["A","Z"]` with only A loaded gives `{A=dimA, Z=null}`.
        Map<String, Dimension> _dimensionMap = null;
        if (dimNumbers == null || dimNumbers.length == 0) {
            _dimensionMap = Maps.newLinkedHashMapWithExpectedSize(getDimension().size());
            for (Dimension dimension : getDimension()) {
                _dimensionMap.put(dimension.getNumber(), dimension);
            }
        } else {
            _dimensionMap = Maps.newLinkedHashMapWithExpectedSize(dimNumbers.length);
            for (String dimNumber : dimNumbers) {
                _dimensionMap.put(dimNumber, dimensionNumMap.get(dimNumber));
            }
        }
        return _dimensionMap;
    }

    /**
     * Numbers come out in the order of the dimension list, which `buildDimensions` fills by
     * `dseq`, then number.
     */
    public String[] getDimensionNums() {
        List<String> dimensionNums = new ArrayList<>(getDimension().size());

        for (Dimension dimension : getDimension()) {
            dimensionNums.add(dimension.getNumber());
        }
        return dimensionNums.toArray(new String[dimensionNums.size()]);
    }

    /**
     * Same numbers as `getDimensionNums`, but unordered and deduplicated.
     */
    public Set<String> getDimensionNumSet() {
        Set<String> dimensionNums = new HashSet<>(getDimension().size());

        for (Dimension dimension : getDimension()) {
            dimensionNums.add(dimension.getNumber());
        }
        return dimensionNums;
    }

    /**
     * True if the Account or the ChangeType system dimension is loaded and flagged; a dimension
     * that is not loaded counts as false.
     */
    public boolean isHasAgg() {
        Dimension account = getDimension(SysDimensionEnum.Account.getNumber());
        Dimension changeType = getDimension(SysDimensionEnum.ChangeType.getNumber());
        return (account != null && account.isHasAgg()) ||
                (changeType != null && changeType.isHasAgg());
    }

	//*****************************************维度相关end**************************************//


    //*****************************************构建开始**************************************//
    /**
     * 当模型变更后进行的重新构建其内部的容器
     */
    private void reBuilder() {
        // Clearing first matters: `buildDimensions(null)` reuses any dimension still present in
        // `dimensionNumMap`, so after the clear every dimension object is recreated.
        clear();
        buildDimensions(null);
        buildShareMembers();
    }

    /**
     * 清理缓存信息。当模型变更时使用
     */
    private void clear() {
        // Dataset and business-model entries hold dimension numbers and views from the old
        // metadata, so they are dropped along with the dimensions. Share members are not cleared
        // here because `buildShareMembers` clears them itself.
        dimensions.clear();
        dimensionMap.clear();
        dimensionNumMap.clear();
        busModelMap.clear();
        datasetMap.clear();

        baseViewToAnalyzeViewMap.clear();
    }

    /**
     * 根据业务模型进行缓存的重新加载。
     *
     * @param busModelId 为空或为0时全部清理。
     */
    public void reBuilderByBusModel(Long busModelId) {
        // All datasets are dropped even when only one business model is removed, because each
        // dataset copied its view maps from a business model. For example, id 7 evicts only
        // business model 7 but empties the whole dataset cache.
        if (busModelId == null || busModelId == 0) {
            busModelMap.clear();
        } else {
            busModelMap.remove(busModelId);
        }
        datasetMap.clear();
    }

    /**
     * 根据数据集信息更新。更新接口。
     * 1，组件被动态设计修改。
     * 2，业务模型被调整。
     * 3，数据集列表出现变动。
     * 这时候就需要调用到这个接口。
     * 清理后再次访问时会重新加载数据。
     *
     * @param datasetId 为空或为0时全部清理。
     */
    public void reBuilderByDataset(Long datasetId) {
        // The business-model cache is kept, so a reloaded dataset reuses the cached business
        // model's views; call `reBuilderByBusModel` when those views changed too.
        if (datasetId == null || datasetId == 0) {
            datasetMap.clear();
            return;
        }
        datasetMap.remove(datasetId);
    }

    /**
     * 共享成员集合, key：维度ID，value：key:父成员ID，value:子级成员集合
     */
    private Map<Long, Map<Long, List<Member>>> shareMembers = new LinkedHashMap<>();


    /**
     * Returns the live map itself, which `buildShareMembers` clears and refills in place.
     */
    public Map<Long, Map<Long, List<Member>>> getShareMembers() {
        return this.shareMembers;
    }

    /**
     * 是否为EB模型，和应用决目前强绑定，使用时注意。
     *
     * @return
     */
    public boolean isModelByEB() {
        return ApplicationTypeEnum.isEB(ApplicationTypeEnum.getEnumByIndex(getReportType()));
    }

    /**
     * 是否为新的EB，和应用决目前强绑定，使用时注意。
     *
     * @return
     */
    public boolean isModelByNewEB(){
        // An unrecognised report type gives no enum and therefore false; only `BG` counts.
        ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByIndex(getReportType());
        if(app!=null){
            return ApplicationTypeEnum.BG == app;
        }
        return false;
    }

    /**
     * 是否为BGMD模型，和应用决目前强绑定，使用时注意。
     *
     * @return
     */
    public boolean isModelByBGMD() {
        return ApplicationTypeEnum.isBGMD(getReportType());
    }


	/**
	 * Two source fields are involved: `shownumber` becomes the number and `number` becomes the
	 * cube number. Dimensions and share members are not loaded here, and the version is set, so
	 * `createTime` is stamped.
	 */
	public static Model of(DynamicObject object) {
        if (object == null) {
            throw new NullPointerException("model object is null.");
        }
        Model model = new Model();
        model.setId(object.getLong("id"));
        model.setName(object.getString("name"));
        model.setNumber(object.getString("shownumber"));
        model.setCubeNumber(object.getString("number"));
        model.setVersion(object.getLong("version"));
		model.setReportType(object.getString("reportType"));
		model.setDataSourceId(object.getLong("datasource.id"));
		return model;

	}

    /**
     * No version is copied here, so the version stays 0 and `createTime` stays null.
     */
    public static Model of(BizModel bizModel) {
        if (bizModel == null) {
            throw new NullPointerException("model object is null.");
        }
        Model model = new Model();
        model.setId(bizModel.getId());
        model.setName(bizModel.getName());
        model.setNumber(bizModel.getNumber());
        model.setCubeNumber(bizModel.getCubeNumber());
        model.setReportType(bizModel.getReportType());
        model.setDataSourceId(bizModel.getDataSourceId());
        return model;
    }

    /**
     * 匹配维度的版本，版本不一致的维度重新构建
     */
    public void checkDimensionVersion() {
        // Versions are compared as strings. A null cached version is always marked as changed, and
        // a null recorded version becomes "null", which never equals a numeric version. For
        // example, a cached version of 3 against a recorded 4 gives "3" ≠ "4", so the dimension is
        // rebuilt.
        Set<String> changed = new HashSet<>(10);
        if (this.dimensions != null) {
            //对比dim version判断是否需要刷新
            for (Dimension d : this.dimensions) {
                //维度版本不同时刷新
                if (d.getVersion() == null ||
                        !String.valueOf(d.getVersion()).equals(String.valueOf(CubeUtils.getDimensionVersionNo(d.getId())))) {
                    changed.add(d.getNumber());
                }
            }
            // With nothing changed, no query runs; otherwise all dimension rows are reloaded but
            // only the changed numbers get new objects.
            if (!changed.isEmpty()) {
                LogStats stats = new LogStats("budget-data-log : ");
                stats.addInfo("changed-dimension. modelId = " + this.getId() + ", changeed = " + JSONUtils.toString(changed));
                //将变更维度提交至重建维度
                this.buildDimensions(changed);
            }
        }
        this.setCheckVersion(false);
    }

    /**
     * 构建维度信息
     *
     * @param changed
     */
    public void buildDimensions(Set<String> changed) {
        // A model without an id (null or 0) leaves every container untouched.
        if (this.getId() == null || this.getId() == 0) {
            return;
        }
        Dimension dimension = null;
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", this.getId()));
        String dimEntityKey = "epm_dimension";

        //先构建到局部变量，再整体替换
        List<Dimension> _dimensions = new ArrayList<>();
        // Containers are built locally and assigned afterwards, so each field points either to the
        // old or to the fully built new container, never to a half-filled one.
        Map<Long, Dimension> _dimensionMap = new LinkedHashMap<>();
        Map<String, Dimension> _dimensionNumMap = new ConcurrentHashMap<>();

        // Sorting by `dseq` then number fixes the order of the list and of the `LinkedHashMap`,
        // which later list-based methods return.
        DynamicObjectCollection objects = QueryServiceHelper.query(dimEntityKey,
                "id, name, number, shortnumber, dseq, fieldmapped, membermodel, issysdimension, version",
                builder.toArrays(), "dseq, number");
        if (objects != null && !objects.isEmpty()) {
            for (DynamicObject obj : objects) {
                dimension = new Dimension();
                dimension.setModel(this);
                dimension.setId(obj.getLong("id"));
                dimension.setName(obj.getString("name"));
                dimension.setNumber(obj.getString("number"));
                dimension.setShortNumber(obj.getString("shortnumber"));
                dimension.setFieldMapped(obj.getString("fieldmapped"));
                dimension.setMemberModel(obj.getString("membermodel"));
                dimension.setSeq(obj.getInt("dseq"));
                dimension.setPreset(obj.getBoolean("issysdimension"));
                dimension.setVersion(obj.getLong("version"));

                // The database version is recorded before the reuse decision, and
                // `checkDimensionVersion` compares later against this recorded value.
                CubeUtils.setDimensionVersionNo(dimension.getId(), dimension.getVersion());

                //未变更且已缓存的维度沿用原对象
                if ((changed == null || !changed.contains(dimension.getNumber()))
                        && this.dimensionNumMap.get(dimension.getNumber()) != null) {
                    // With `changed == null`, every dimension already cached by number is kept as
                    // it is. With `changed = {"A"}`, A gets a new object, other cached ones are
                    // kept, and dimensions not yet cached are taken from the new row.
                    dimension = this.dimensionNumMap.get(dimension.getNumber());
                }
                _dimensions.add(dimension);
                _dimensionMap.put(dimension.getId(), dimension);
                _dimensionNumMap.put(dimension.getNumber(), dimension);
            }
        }

        // Dimensions no longer in the database disappear here, because only queried rows were
        // added.
        this.dimensions = _dimensions;
        this.dimensionMap = _dimensionMap;
        this.dimensionNumMap = _dimensionNumMap;

        //增加维度基础视图值
        initBaseViewOnDim();
    }

    /**
     * Runs after the swap because it reads `this.dimensionMap`; views whose dimension is not
     * loaded are ignored, and when one dimension has several source-1 views the last one wins.
     */
    private void initBaseViewOnDim() {
        QFBuilder qfBuilder = new QFBuilder("model", "=", getId());
        qfBuilder.add("source", "=", "1");

        DynamicObjectCollection objects = QueryServiceHelper.query("eb_dimensionview", "dimension,id", qfBuilder.toArray());
        objects.forEach(object -> {
            Long dimId = object.getLong("dimension");
            Long viewId = object.getLong("id");
            Dimension dimension = this.dimensionMap.get(dimId);
            if (dimension != null && viewId != null) {
                dimension.setBaseViewId(viewId);
            }
        });
    }


    /**
     * 构建共享成员
     */
    public void buildShareMembers() {
        // Cleared in place first, so a model that is not EB ends with an empty share-member map.
        this.getShareMembers().clear();
        if (this.isModelByEB()) {
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", this.getId());

            Map<Object, DynamicObject> shareMembers = BusinessDataServiceHelper.loadFromCache(
                    "eb_dimsharemember",
                    "id, number, name, longnumber, level, memberid, parent, dimension",
                    builder.toArrays());
            if (shareMembers != null) {
                Map<Long, List<Member>> shareMemberMap = null;
                List<Member> members = null;
                Member shareMember = null;
                for (DynamicObject share : shareMembers.values()) {
                    shareMember = new Member();
                    // The id is taken from `memberid`, not from the row id, so each share member
                    // carries the id of the member it shares. Members are grouped by dimension id,
                    // then by parent id, in load order.
                    shareMember.setId(share.getLong("memberid"));
                    shareMember.setName(share.getString("name"));
                    shareMember.setNumber(share.getString("number"));
                    shareMember.setLongNumber(share.getString("longnumber"));
                    shareMember.setLevel(share.getInt("level"));

                    shareMemberMap = this.getShareMembers().computeIfAbsent(share.getLong("dimension.id"), f -> Maps.newLinkedHashMap());
                    members = shareMemberMap.computeIfAbsent(share.getLong("parent"), f -> Lists.newArrayList());
                    members.add(shareMember);
                }
            }
        }
    }

    //优化查询
    private Map<Long, List<Long>> baseViewToAnalyzeViewMap = new ConcurrentHashMap<>(); // 底层组件到状态判断依据的OLP组件Id

    public List<Long> getAnalyzeViewIdByBaseViewId(@NotNull Long baseViewId) {
        // Cached per base view for the model's lifetime and dropped only by `clear`; as with the
        // other caches, a null result is not stored.
        return baseViewToAnalyzeViewMap.computeIfAbsent(baseViewId, k -> DatasetServiceHelper.getAnalyzeViewIdByBaseViewId(baseViewId));
    }


}
