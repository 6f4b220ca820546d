/*
 * Base for analysis-canvas data services: it turns dimension settings and filters into member sets
 * for querying, checks those dimensions and members against the model cache, and reads cell values
 * out of query results. It also merges uploaded rows with on-page edits and drops locked or
 * write-denied cells before saving. Saving writes cells under an analysis context and then runs
 * the rule chain on the saved cells. Most helpers are stateless and pass through ModelHelper. Only
 * saveToSandboxAndExecuteRuleChain reads canvasBox, so it needs the two-argument constructor.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.adminmode.CurrentModeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Subclasses reach formView and canvasBox directly. With the no-argument constructor both stay
 * null until a subclass assigns them.
 */
public abstract class AbstractDataService implements IDataService {

    protected IFormView formView;
    /**
     * Supplies the canvas id and box id that saveToSandboxAndExecuteRuleChain puts into the
     * analysis context.
     */
    protected AnalysisCanvasBox canvasBox;

    public AbstractDataService() {
    }

    public AbstractDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        this.formView = formView;
        this.canvasBox = canvasBox;
    }

    protected void fillMissMember(Map<String, String> queryCellMap, List<String> sortedDimList,
                                  IModelCacheHelper modelCache) {
        ModelHelper.fillMissMember(queryCellMap, sortedDimList, modelCache);
    }

    /**
     * Passes 0D as the default, so a cell absent from the query result reads as a Double zero
     * rather than null.
     */
    protected Object getCellValue(IModelCacheHelper modelCache, Map<String, String> queryCellMap,
                                  List<String> sortedDimList, Map<MembersKey, BGCell> keyBGCellMap) {
        return getCellValue(modelCache, queryCellMap, sortedDimList, keyBGCellMap, 0D);
    }

    /**
     * Builds the lookup key with member numbers at indexes 1..n in sortedDimList order, leaving
     * index 0 null. A dimension absent from queryCellMap takes its none member. For example, with
     * dims [Entity, Account] and {Account: A1}, the key is [null, none-of-Entity, A1].
     */
    protected Object getCellValue(IModelCacheHelper modelCache, Map<String, String> queryCellMap,
                                  List<String> sortedDimList, Map<MembersKey, BGCell> keyBGCellMap,
                                  Object defaultValue) {
        String[] keys = new String[sortedDimList.size() + 1];
        for (int i = 0; i < sortedDimList.size(); i++) {
            String dimNumber = sortedDimList.get(i);
            if (queryCellMap.containsKey(dimNumber)) {
                keys[i + 1] = queryCellMap.get(dimNumber);
            } else {
                Dimension dimension = modelCache.getDimension(dimNumber);
                keys[i + 1] = dimension.getNoneNumber();
            }
        }

        MembersKey membersKey = new MembersKey(keys);
        BGCell bgCell = keyBGCellMap.get(membersKey);
        Object value;
        // A key with no matching cell yields the caller's default instead of null.
        if (bgCell == null) {
            value = defaultValue;
        } else {
            value = bgCell.getValue();
        }
        return value;
    }

    /**
     * 填充其他维度，非数据维度的维度
     *
     * @param dims      取数维度
     * @param filterDim 过滤维度
     * @param queryDim  取数维度
     */
    protected void setOtherDim(List<DimensionModel> dims, Map<String, String> filterDim,
                               Map<String, Set<String>> queryDim) {
        // When getS() is true, the member comes from the first configured member, so mems must not
        // be empty. Otherwise it comes from filterDim, and a dimension missing from the filter
        // adds null to the set.
        dims.forEach((dimModel) -> {
            String dimNumber = dimModel.getDim();
            String memNumber;
            if (dimModel.getS()) {
                MemberModel member = dimModel.getMems().get(0);
                memNumber = member.getNum();
            } else {
                memNumber = filterDim.get(dimNumber);
            }
            // Members already collected for this dimension are kept, and a repeated member
            // collapses in the Set.
            Set<String> querySet = queryDim.computeIfAbsent(dimNumber, k -> new HashSet<>(1));
            querySet.add(memNumber);
        });
    }

    /**
     * 生成非数据维度的成员
     *
     * @param dims      取数维度
     * @param filterDim 过滤维度
     * @return 非数据维度的成员
     */
    protected Map<String, String> genFixMemberMap(List<DimensionModel> dims, Map<String, String> filterDim) {
        //保持顺序不变
        Map<String, String> fixMemberMap = new LinkedHashMap<>(dims.size());
        // Picks each member the same way as setOtherDim but keeps one member per dimension. A
        // repeated dimension overwrites the earlier entry in place, and the LinkedHashMap keeps
        // the order of dims.
        dims.forEach((dimModel) -> {
            String dimNumber = dimModel.getDim();
            String memNumber;
            if (dimModel.getS()) {
                MemberModel member = dimModel.getMems().get(0);
                memNumber = member.getNum();
            } else {
                memNumber = filterDim.get(dimNumber);
            }
            fixMemberMap.put(dimNumber, memNumber);
        });
        return fixMemberMap;
    }

    /**
     * 校验联动查询的维度和成员
     *
     * @param optType     操作类型
     * @param viewMap     用户视角
     * @param modelCache  模型缓存
     * @param datasetId   数据集Id
     * @param calcParam   侦听成员
     */
    protected void checkRelQueryDim(AnalysisCanvasConstants.OptType optType, Map<String, Long> viewMap, IModelCacheHelper modelCache, long datasetId,
                                    JSONObject calcParam) {
        // Runs only for REL_QUERY. A blank dim or mem in calcParam skips every check without
        // error.
        if (optType != AnalysisCanvasConstants.OptType.REL_QUERY) {
            return;
        }
        String dimNumber = calcParam.getString("dim");
        String memNumber = calcParam.getString("mem");
        if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(memNumber)) {
            return;
        }

        // Both the dimension and the member are resolved within the dataset's dimension map. The
        // member is looked up under the user's view for that dimension, and a missing view entry
        // passes null as the view id.
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
        Dimension dimension = dimensionMap.get(dimNumber);
        if (dimension == null) {
            throw new AnalysisCanvasException(ResManager.loadResFormat("联动查询缺少关联维度: %1。", "AnalysisService_7",
                    "epm-eb-business", dimNumber));
        }
        Member member = dimension.getMember(viewMap.get(dimNumber), memNumber);
        if (member == null) {
            throw new AnalysisCanvasException(ResManager.loadResFormat(
                    "联动查询缺少关联维度成员: %1[%2]。", "AnalysisService_8",
                    "epm-eb-business", dimNumber, memNumber));
        }

        // An Account member tied to another dataset counts as missing. For example, datasetId 5
        // and member datasetId 7 are rejected, while a member whose datasetId is null passes.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && member.getDatasetId() != null
                && datasetId != member.getDatasetId()) {
            throw new AnalysisCanvasException(ResManager.loadResFormat(
                    "联动查询缺少关联维度成员: %1[%2]。", "AnalysisService_8",
                    "epm-eb-business", dimNumber, memNumber));
        }
    }

    /**
     * 设置联动查询的非数据维度成员
     *
     * @param fixMemberMap 非数据维度成员
     * @param calcParam    侦听成员
     */
    protected void setRelQueryFixMember(AnalysisCanvasConstants.OptType optType, Map<String, String> fixMemberMap, JSONObject calcParam) {
        // Only overwrites the fixed member for the listened dimension and does no validation.
        // checkRelQueryDim applies the same guards and does the checking.
        if (optType != AnalysisCanvasConstants.OptType.REL_QUERY) {
            return;
        }
        String dimNumber = calcParam.getString("dim");
        String memNumber = calcParam.getString("mem");
        if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(memNumber)) {
            return;
        }
        fixMemberMap.put(dimNumber, memNumber);
    }

    /**
     * 校验是否存在无权限/无效的取数维度和成员
     *
     * @param queryDim   取数维度
     * @param viewMap    用户视角
     * @param modelCache 模型缓存
     * @param datasetId  数据集Id
     */
    protected void checkQueryDim(Map<String, Set<String>> queryDim, Map<String, Long> viewMap,
                               IModelCacheHelper modelCache, long datasetId) {
        // A null queryDim or modelCache skips every check, including the admin-mode check below.
        if (queryDim == null || modelCache == null) {
            return;
        }
        // 如果是运维模式
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(modelCache.getModelobj().getId(), "epm_model",
                "currentmode");
        // Reads the model's current mode through the cache. In admin mode the message says data
        // can be neither viewed nor changed. The exception is thrown outside the try, so it
        // reaches the caller unwrapped.
        if (dynamicObject != null && CurrentModeEnum.ADMIN.getIndex().equals(dynamicObject.getString("currentmode"))) {
            throw new AnalysisCanvasException(ResManager.loadResFormat("当前控件所属体系处于运维中，不允许查看或修改数据。", "AnalysisService_27",
                    "epm-eb-business"));
        }

        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
        // Every failure inside the loop, including the AnalysisCanvasExceptions thrown below, is
        // rethrown as a new AnalysisCanvasException carrying only the message. Checking stops at
        // the first bad dimension or member.
        try {
            queryDim.forEach((dimNumber, memSet) -> {
                // An empty member set fails before the dimension is even looked up.
                if (CollectionUtils.isEmpty(memSet)) {
                    throw new AnalysisCanvasException(ResManager.loadResFormat(
                            "维度[%1]缺少成员，请重新配置。", "AnalysisService_11",
                            "epm-eb-business", dimNumber));
                }
                Dimension dimension = dimensionMap.get(dimNumber);
                if (dimension == null) {
                    throw new AnalysisCanvasException(ResManager.loadResFormat(
                            "维度[%1]不存在，请重新配置。", "AnalysisService_12",
                            "epm-eb-business", dimNumber));
                }

                memSet.forEach((memNumber) -> {
                    Member member = dimension.getMember(viewMap.get(dimNumber), memNumber);
                    if (member == null) {
                        throw new AnalysisCanvasException(ResManager.loadResFormat(
                                "[%1]维度成员[%2]不存在，请重新配置。", "AnalysisService_13",
                                "epm-eb-business", dimNumber, memNumber));
                    }
                    // Same dataset rule as checkRelQueryDim: an Account member owned by a
                    // different dataset is reported as nonexistent.
                    if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && member.getDatasetId() != null
                            && datasetId != member.getDatasetId()) {
                        throw new AnalysisCanvasException(ResManager.loadResFormat(
                                "[%1]维度成员[%2]不存在，请重新配置。", "AnalysisService_13",
                                "epm-eb-business", dimNumber, memNumber));
                    }
                });
            });
        } catch (Exception e) {
            throw new AnalysisCanvasException(e.getMessage());
        }
    }

    protected long getViewId(String dimNumber, JSONObject dimensionViews) {
        return ModelHelper.getViewId(dimNumber, dimensionViews);
    }

    protected Map<String, Long> getViewMap(JSONObject dimensionViews) {
        return ModelHelper.getViewMap(dimensionViews);
    }

    /**
     * Returns the dataset record from AnalysisCubeService, not a bare id. Its cube id and seq feed
     * the analysis context used when saving.
     */
    protected AnalysisCanvasDataset getAnalysisCubeId(long canvasId, long boxId, long datasetId) {
        return AnalysisCubeService.getInstance().getAnalysisDataset(canvasId, boxId, datasetId);
    }

    /**
     * 查询数据
     *
     * @param modelId    模型Id
     * @param datasetId  数据集Id
     * @param queryDim   查询的维度
     * @return 查询的数据
     */
    protected List<BGCell> queryLeafBaseData(long modelId, long datasetId, Map<String, Set<String>> queryDim) {
        // Wraps the model id, dataset id and member sets in a QueryRequest and returns the cells
        // from queryLeafList.
        return OlapCommService.getInstance().queryLeafList(new QueryRequest(modelId, datasetId, queryDim));
    }

    protected MembersKey transToMembersKey(Map<String, ?> cellMemberMap, List<String> sortedDimList, IModelCacheHelper modelCache) {
        return ModelHelper.transToMembersKey(cellMemberMap, sortedDimList, modelCache);
    }

    /**
     * 转换为成员map
     * @param membersKeys 成员键
     * @return 成员map
     */
    protected Map<String, String> transToMemberMap(Object[] membersKeys, List<String> sortedDimList) {
        return ModelHelper.transToMemberMap(membersKeys, sortedDimList);
    }

    /**
     * 获取成员的唯一标识
     *
     * @param keys 成员
     * @return 成员的唯一标识
     */
    protected String getMemberKeyStr(Object[] keys) {
        return ModelHelper.getMemberKeyStr(keys);
    }

    /**
     * 合并上传的数据和前台修改的数据
     *
     * @param changeMap      修改的数据
     * @param sortedDimList  所有维度
     * @param changeMembers  上传的数据
     * @param modelCache     模型缓存
     * @return 合并后的数据
     */
    protected List<Map<String, Object>> mergeChangeMembers(Map<MembersKey, ValueDto> changeMap, List<String> sortedDimList,
                                                           List<Map<String, Object>> changeMembers,
                                                           IModelCacheHelper modelCache) {
        // A null changeMembers is replaced by a new list. A non-null list is changed in place:
        // incomplete rows are removed and rebuilt copies are appended at the end.
        if (changeMembers == null) {
            changeMembers = new ArrayList<>(changeMap.size());
        }
        List<Map<String, Object>> newDatas = new ArrayList<>(changeMembers.size());
        List<Map<String, Object>> removeDatas = new ArrayList<>(changeMembers.size());

        changeMembers.forEach(map -> {
            // A row is complete when its size minus _v, and minus _t when present, equals the
            // dimension count. This count assumes every row carries _v.
            int reduceKeySize = 1;
            if(map.containsKey("_t")) {
                reduceKeySize = 2;
            }
            if (map.size() - reduceKeySize == sortedDimList.size()) {
                return;
            }
            removeDatas.add(map);

            // Rebuilds a short row with every dimension in sortedDimList order, filling gaps with
            // the none member and defaulting _t to 0L. For example, with three dims, {Entity: E1,
            // _v: 10} becomes {Entity: E1, Account: none, Period: none, _v: 10, _t: 0}.
            Map<String, Object> newMemberMap = new LinkedHashMap<>(sortedDimList.size() + 2);
            for (String dimNumber : sortedDimList) {
                Object memNumber = map.get(dimNumber);
                if (memNumber == null) {
                    Dimension dimension = modelCache.getDimension(dimNumber);
                    memNumber = dimension.getNoneNumber();
                }
                newMemberMap.put(dimNumber, memNumber);
            }
            newMemberMap.put("_v", map.get("_v"));
            newMemberMap.put("_t", map.getOrDefault("_t", 0L));
            newDatas.add(newMemberMap);
        });

        if (CollectionUtils.isNotEmpty(removeDatas)) {
            changeMembers.removeAll(removeDatas);
        }
        if (CollectionUtils.isNotEmpty(newDatas)) {
            changeMembers.addAll(newDatas);
        }

        // Indexes rows by MembersKey. When two rows share a key, the later row's data wins but
        // keeps the earlier row's position.
        Map<MembersKey, Map<String, Object>> changeMemberMap = changeMembers.stream().collect(Collectors.toMap(m ->
                        transToMembersKey(m, sortedDimList, modelCache), v -> v, (o1, o2) -> o2,
                LinkedHashMap::new));
        // Each on-page change first removes the uploaded row with the same key and then re-adds
        // its own row at the end, so on-page values and timestamps win. If transToMemberMap
        // returns null, the uploaded row is still dropped and nothing replaces it.
        changeMap.forEach((k, dto) -> {
            changeMemberMap.remove(k);
            Map<String, String> memberMap = transToMemberMap(k.getKeys(), sortedDimList);
            if (memberMap == null) {
                return;
            }

            Map<String, Object> newMemberMap = new LinkedHashMap<>(sortedDimList.size() + 2);
            newMemberMap.putAll(memberMap);
            newMemberMap.put("_v", dto.getV());
            newMemberMap.put("_t", dto.getT());
            changeMemberMap.put(k, newMemberMap);
        });

        return new ArrayList<>(changeMemberMap.values());
    }

    /**
     * 校验修改数据的权限，过滤无权限的成员数据
     *
     * @param datasetId      数据集Id
     * @param changeMap      修改的数据
     * @param modelCache     模型缓存
     * @param sortedDimList  维度成员排序列表
     * @return 有权限的修改数据
     */
    protected Map<MembersKey, ValueDto> filterPermWrite(long datasetId, Map<MembersKey, ValueDto> changeMap,
                                                                   IModelCacheHelper modelCache, List<String> sortedDimList) {
        // The lock cache is resolved from the model id and the business model that owns this
        // dataset.
        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(
                modelCache.getModelobj().getId(), modelCache.getBusModelByDataSet(datasetId));
        List<BGCell> changeCells = changeMap.entrySet().stream().map(entry -> {
            MembersKey key = entry.getKey();
            ValueDto valueDto = entry.getValue();
            // Entries with no ValueDto or no value are dropped, so they never reach the permission
            // check or the result.
            if (valueDto == null || valueDto.getV() == null) {
                return null;
            }

            Map<String, String> memberMap = transToMemberMap(key.getKeys(), sortedDimList);
            boolean isLock = dataLockCache.isDataLock(memberMap);
            if (isLock) {
                return null;
            }

            BGCell newCell = new BGCell(memberMap);
            // The value is parsed through toString, so it must be a decimal string such as "12.5".
            // Anything else throws NumberFormatException.
            newCell.setValue(new BigDecimal(valueDto.getV().toString()));
            return newCell;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        // Returns a fresh empty map when every cell was dropped, rather than sending an empty
        // SaveRequest.
        if (CollectionUtils.isEmpty(changeCells)) {
            return new HashMap<>(16);
        }

        SaveRequest request = new SaveRequest(modelCache.getModelobj().getId(), datasetId, changeCells);
        // Permission filtering trims the request's datas in place. The cells left in
        // request.getDatas() are the writable ones.
        AlgoCalcUtils.filterPermWrite(request, modelCache);
        List<BGCell> datas = request.getDatas();
        if (CollectionUtils.isEmpty(datas)) {
            return new HashMap<>(16);
        }

        Map<MembersKey, ValueDto> resultMap = new HashMap<>(changeMap.size());
        datas.forEach(bgCell -> {
            // Maps each surviving cell back to its key and takes the value from the original
            // changeMap. This depends on transToMembersKey producing the same key that changeMap
            // uses.
            MembersKey key = transToMembersKey(bgCell.getMemberMap(), sortedDimList, modelCache);
            resultMap.put(key, changeMap.get(key));
        });

        return resultMap;
    }

    /**
     * 构建变化的成员
     *
     * @param changeMap     修改的数据
     * @param sortedDimList 维度成员排序列表
     * @return 变化的成员
     */
    protected List<BGCell> buildChangeCell(Map<MembersKey, ValueDto> changeMap, List<String> sortedDimList){
        // Converts the entries the same way as filterPermWrite but without lock or permission
        // checks. Entries with no value are skipped.
        return changeMap.entrySet().stream().map(entry -> {
            MembersKey key = entry.getKey();
            ValueDto valueDto = entry.getValue();
            if (valueDto == null || valueDto.getV() == null) {
                return null;
            }

            Map<String, String> memberMap = transToMemberMap(key.getKeys(), sortedDimList);
            BGCell newCell = new BGCell(memberMap);
            newCell.setValue(new BigDecimal(valueDto.getV().toString()));
            return newCell;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    protected void saveToSandboxAndExecuteRuleChain(long modelId, long datasetId,
                                                    AnalysisCanvasDataset canvasDataset, List<BGCell> changeCells) {
        try {
            // The context is set before saving, so SaveBizTemplate and the rule chain both run
            // with the cube, canvas, box and seq. canvasBox must be non-null here.
            OlapContext.setAnalysisContext(new AnalysisContext(canvasDataset.getAnalysisCubeId(), canvasBox.getCanvasId(),
                    canvasBox.getId(), canvasDataset.getSeq()));

            SaveRequest request = new SaveRequest(modelId, datasetId, changeCells);
            SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
            // Rules run on the cells that the save returns, not on the cells passed in.
            List<BGCell> saveCells = saveBizTemplate.doService(request);

            //执行规则
            Options options = new Options();
            options.setUseAnalysis(true);
            RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelId,
                    saveCells, RuleExecuteTypeEnum.ANALYSIS.getType(), options);
        } finally {
            // Clearing the context in finally means later OLAP calls never inherit it, even when
            // saving or rule execution throws.
            OlapContext.clearAnalysisContext();
        }
    }

    /**
     * Splits a "value@number" string. For example, "12.5@42" gives ("12.5", 42L), and "12.5" gives
     * ("12.5", null). Null input gives null, more than one "@" keeps only the first part with a
     * null right side, and a non-numeric right part throws NumberFormatException. The left side is
     * always a String.
     */
    protected Pair<Object, Long> splitChangeObj(Object obj) {
        if (obj == null) {
            return null;
        }
        String[] split = obj.toString().split("@");
        if (split.length == 2) {
            return Pair.of(split[0], Long.valueOf(split[1]));
        }

        return Pair.of(split[0], null);
    }

    protected void buildCoverData(String modelIdStr, String datasetIdStr, List<Map<String, Object>> changeMembers,
                                Map<Long, Pair<Long, List<BGCell>>> dataMap) {
        // An empty list returns before dataMap is touched, so no entry is created for the dataset.
        if (CollectionUtils.isEmpty(changeMembers)) {
            return;
        }

        Long modelId = IDUtils.toLong(modelIdStr);
        Long datasetId = IDUtils.toLong(datasetIdStr);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        // The dimension order comes from the dataset's dimension list in the model cache.
        // fillMissMember uses it to place missing dimensions.
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        // One entry per dataset collects cells across calls. The model id on the left is recorded
        // only when the entry is first created.
        Pair<Long, List<BGCell>> pair = dataMap.computeIfAbsent(datasetId, k -> Pair.of(modelId, new ArrayList<>(16)));
        List<BGCell> bgCells = pair.getRight();

        List<BGCell> coverData = changeMembers.stream().map(changeMap -> {
            Object val = changeMap.get("_v");
            // Rows without _v are skipped, but the dataset's entry has already been created above.
            if (val == null) {
                return null;
            }
            Map<String, String> memberMap = new LinkedHashMap<>(sortedDimList.size());
            // Every key other than _v and _t becomes a dimension-to-member pair, with its value
            // converted through toString.
            changeMap.forEach((k, v) -> {
                if ("_v".equals(k) || "_t".equals(k)) {
                    return;
                }
                memberMap.put(k, v.toString());
            });
            // Dimensions absent from the row are filled in, as ModelHelper.fillMissMember decides,
            // before the cell is built.
            fillMissMember(memberMap, sortedDimList, modelCache);

            BGCell data = new BGCell(memberMap);
            // _v is parsed through toString into a BigDecimal, so a non-numeric value throws
            // NumberFormatException.
            BigDecimal newData = new BigDecimal(val.toString());
            data.setValue(newData);

            return data;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        // New cells are appended to the dataset's list, so repeated calls accumulate cells instead
        // of replacing them.
        if (CollectionUtils.isNotEmpty(coverData)) {
            bgCells.addAll(coverData);
        }
    }
}
