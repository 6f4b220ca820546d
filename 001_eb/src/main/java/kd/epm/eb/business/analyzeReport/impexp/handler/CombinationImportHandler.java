/*
 * Imports indicator rows into a business model, splitting them into member-based rows (type equal
 * to the NUMBER group index) and formula rows that combine other indicators. selectData first
 * sorts the rows and gathers the period variables, dimension parameters and indicator numbers they
 * reference. It then loads those objects, the existing indicators with the same numbers, and the
 * set of existing indicators already quoted elsewhere. Member rows are validated and prepared
 * first; the objects created for them are merged into the indicator lookup, so formula rows in the
 * same batch can reference them. Each failing row logs its joined messages once, and each accepted
 * row registers member-quote records through addQuote.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.ApplicableObjectEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Relies on helpers it inherits (model cache, business model id, column configuration, replace
 * mode, error logging, quote collection) and implements only the data selection step.
 */
public class CombinationImportHandler extends ARptVarImportHandler {

    /**
     * The order of steps matters: references must be collected before they are loaded in bulk, and
     * member rows must be processed before formula rows so that the indicators they create are
     * visible to the formulas.
     */
    @Override
    protected void selectData(List<Map<String, Object>> allRowData) {

        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long bizModelId = getBizModelId();

        Set<String> allCombNumbers = new HashSet<>(16);
        Map<String, Map<String, Set<String>>> allRefData = new HashMap<>(16);
        Map<String, List<Map<String, String>>> formulaNodes = new HashMap<>(16);
        List<Map<String, Object>> numberCombRowData = new LinkedList<>();
        List<Map<String, Object>> formulaCombRowData = new LinkedList<>();
        // Fills the five empty collections passed in; nothing else is read from allRowData after
        // this point.
        selRefData(allRowData, numberCombRowData, formulaCombRowData, allRefData, formulaNodes, allCombNumbers);

        // The result is keyed by base data key, then dimension number, then member number. Formula
        // references are stored under the Combination metadata key with an empty dimension key.
        Map<String, Map<String, Map<String,DynamicObject>>> refDataObjs = getAllRefObj(allRefData);
        // Existing indicators in the target, keyed by number; a number with no entry is treated as
        // a new indicator.
        Map<String, DynamicObject> combObjs = getRefValObjs(VariableTypeEnum.Combination, allCombNumbers);
        // Numbers of existing indicators that something else already quotes; replacing these is
        // restricted to compatible settings.
        Set<String> allRefCombNumbers = readRefComb(modelCacheHelper.getModelobj().getId(), bizModelId, allCombNumbers, combObjs);

        BillColGroup colConfig = getColConfig();
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        readNumberComb(dimensionList, numberCombRowData, combObjs, allRefCombNumbers, refDataObjs, colConfig);

        // Objects created by readNumberComb are put under their "number", replacing any earlier
        // entry, so formula rows can resolve references to indicators imported in this same batch.
        getNewObjs().forEach(obj -> combObjs.put(obj.getString("number"), obj));
        readFormulaComb(formulaCombRowData, dimensionList, combObjs, allRefCombNumbers, colConfig, formulaNodes);

        System.out.println("");

    }

    // Splits rows into number and formula indicators and collects the variables, parameters and indicators they reference
    private void selRefData(List<Map<String, Object>> allRowData, List<Map<String, Object>> numberCombRowData,
                            List<Map<String, Object>> formulaCombRowData, Map<String, Map<String, Set<String>>> allRefData,
                            Map<String, List<Map<String, String>>> formulaNodes, Set<String> allCombNumbers) {
        for (Map<String, Object> rowData : allRowData) {
            String number = ((String) rowData.get("number"));
            allCombNumbers.add(number);
            String type = ((String) rowData.get("dimgrouptype"));
            // Only period-variable and dimension-parameter entries are collected here, so they can
            // be loaded in one pass; plain members are resolved later from the model cache.
            if (DimGroupTypeEnum.NUMBER.getIndex().equals(type)) {
                List<Map<String, Object>> entryRows = (List<Map<String, Object>>) rowData.get("memberentry");
                if (entryRows != null && entryRows.size() > 0) {
                    for (Map<String, Object> row : entryRows) {
                        String baseDataKey = (String) row.get("memberclasstype");
                        String dimNumber = (String) row.get("dimension");
                        if ("eb_periodvariable".equals(baseDataKey)
                                || "eb_dimensionparameter".equals(baseDataKey)) {
                            allRefData.computeIfAbsent(baseDataKey, k -> new HashMap<>(16)).
                                    computeIfAbsent(dimNumber, k -> new HashSet<>(16))
                                    .add(((String) row.get("member")));
                        }
                    }
                }
                // The row is kept even when it has no entries; readNumberComb replaces a null
                // entry list with an empty one.
                numberCombRowData.add(rowData);
            } else {
                String formula = ((String) rowData.get("formula"));
                if (StringUtils.isNotEmpty(formula)) {
                    List<Map<String, String>> nodeList = AnalyseReportUtil.getInstance().parseToFrontNodes(formula);
                    for (Map<String, String> nodeData : nodeList) {
                        // A dimGroup node names another indicator by number in its "id"; these
                        // numbers are loaded in bulk with the other references.
                        if ("dimGroup".equals(nodeData.get("type"))) {
                            allRefData.computeIfAbsent(VariableTypeEnum.Combination.getMetadata(), k -> new HashMap<>(16))
                                    .computeIfAbsent("", k -> new HashSet<>(16))
                                    .add((nodeData.get("id")));
                        }
                    }
                    // The parsed nodes are cached per indicator number and are later edited in
                    // place by readFormulaComb. A row with an empty formula gets no entry here,
                    // which readFormulaComb reports as an error. If two rows share a number, the
                    // later row's nodes replace the earlier ones.
                    formulaNodes.put(number, nodeList);
                }
                formulaCombRowData.add(rowData);
            }
        }
    }

    /**
     * Validates each formula row, resolves every indicator the formula references, checks
     * replacement rules for already quoted indicators, then prepares the object, its quote and its
     * formula strings.
     */
    private void readFormulaComb(List<Map<String, Object>> formulaCombRowData,
                                 List<Dimension> dimensionList,
                                 Map<String, DynamicObject> combObjs,
                                 Set<String> refedCombNumbers,
                                 BillColGroup colConfig,
                                 Map<String, List<Map<String, String>>> formulaNodes){
        List<String> errorList = new LinkedList<>();
        AnalyseReportUtil analyseReportUtil = AnalyseReportUtil.getInstance();
        // Dimension numbers in business-model order, which getRefDimNumsStr uses to build the
        // referenced-dimension strings.
        List<String> dimNums = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        for (Map<String, Object> rowData : formulaCombRowData) {
            // One error list is reused across rows, so it is cleared at the start of each row.
            errorList.clear();
            String number = getNumber(rowData);
            String name = getName(rowData);
            DynamicObject cObj = combObjs.get(number);
            // If either inherited check returns true, the row is skipped without further work.
            if (checkNumberAndName(name, number) || checkRepObj(cObj, number, name)) {
                continue;
            }
            List<Map<String, String>> nodeList = formulaNodes.get(number);
            if (nodeList == null) {
                addRowErrorLog(number, name, ResManager.loadKDString("公式配置为空", "CombinationImportHandler_2", "epm-eb-business"));
                continue;
            }
            RefDimColInfo refDimColInfo = new RefDimColInfo();
            Set<Long> refDimGroupIds = new HashSet<>(16);
            // Each dimGroup node must resolve in combObjs, have a numeric metric data type, and
            // have dimgrouptype "1". A node that fails adds one message, and checking continues,
            // so every bad reference in a formula is reported together.
            for (Map<String, String> nodeData : nodeList) {
                if ("dimGroup".equals(nodeData.get("type"))) {
                    String nodeCombNumber = nodeData.get("id");
                    DynamicObject nodeCombObj = combObjs.get(nodeCombNumber);
                    if (nodeCombObj == null) {
                        errorList.add(ResManager.loadResFormat("引用的指标%1不存在", "CombinationImportHandler_3", "epm-eb-business", nodeCombNumber));
                    } else if (!MetricDataTypeEnum.isNumber(nodeCombObj.getString("metricdatatype"))) {
                        errorList.add(ResManager.loadResFormat("引用的指标%1的度量不是数值类型", "CombinationImportHandler_4", "epm-eb-business", nodeCombNumber));
                    } else if (!nodeCombObj.getString("dimgrouptype").equals("1")){
                        errorList.add(ResManager.loadResFormat("引用的指标%1不是数值类型", "CombinationImportHandler_15", "epm-eb-business", nodeCombNumber));
                    } else{
                        // The node's id changes from the indicator number to its database id, and
                        // its name is filled in. The same list is passed to parseToFormulaString
                        // below, and the referenced indicator's dimensions are merged into
                        // refDimColInfo.
                        nodeData.put("id", nodeCombObj.getString("id"));
                        nodeData.put("name", nodeCombObj.getString("name"));
                        refDimGroupIds.add(nodeCombObj.getLong("id"));
                        analyseReportUtil.selRefDimNumOnObj(nodeCombObj, refDimColInfo);
                    }
                }
            }
            // Applies only in replace mode, when the references resolved and the existing
            // indicator is already quoted. The group type must be unchanged, and the formulas must
            // match node by node with "name" ignored. For example, a stored formula of 3 nodes
            // against an imported one of 4 nodes is a difference. An empty stored formula also
            // counts as a difference.
            if (isReplace() && errorList.isEmpty() && cObj != null && refedCombNumbers.contains(number)) {
                if (!cObj.getString("dimgrouptype").equals(rowData.get("dimgrouptype"))) {
                    errorList.add(ResManager.loadKDString("指标已被引用不可更改类型", "CombinationImportHandler_5", "epm-eb-business"));
                } else {
                    String _formulaStr = cObj.getString("formula");
                    boolean diff = false;
                    if (StringUtils.isNotEmpty(_formulaStr)) {
                        List<Map<String, String>> _nodeList = AnalyseReportUtil.getInstance().parseToFrontNodes(_formulaStr);
                        if (_nodeList.size() == nodeList.size()) {
                            for (int seq = 0; seq < nodeList.size(); seq++) {
                                if (!checkMapSame(nodeList.get(seq), _nodeList.get(seq), "name")) {
                                    diff = true;
                                    break;
                                }
                            }
                        } else {
                            diff = true;
                        }
                    } else {
                        diff = true;
                    }
                    if (diff) {
                        errorList.add(ResManager.loadKDString("目标业务模型已存在相同编码的指标被引用且公式配置不一致", "CombinationImportHandler_6", "epm-eb-business"));
                    }
                }
            }

            // All messages for the row are joined with ";" into a single log entry, and the row is
            // not saved.
            if (errorList.size() > 0) {
                addRowErrorLog(number, name, String.join(";", errorList));
                continue;
            }

            RefDimStrInfo refDimNumsStr = analyseReportUtil.getRefDimNumsStr(refDimColInfo, dimNums);
            DynamicObject obj2Save = selObj2Save(colConfig, rowData, cObj, refDimNumsStr);
            Long objId = obj2Save.getLong("id");
            // A formula with no indicator references still gets one DIMGROUP quote, with zero for
            // the referenced ids. Otherwise the set of referenced indicator ids is passed.
            if (refDimGroupIds.size() == 0) {
                addQuote(new MemberQuoteDao(getModelId(), 0L , 0L , 0L,
                        MemberTypeEnum.DIMGROUP, MemberQuoteResourceEnum.DimGroup, objId));
            } else {
                addQuote(new MemberQuoteDao(getModelId(), 0L , 0L , refDimGroupIds,
                        MemberTypeEnum.DIMGROUP, MemberQuoteResourceEnum.DimGroup, objId));
            }

            // parseToFormulaString returns the stored formula and writes the display form into
            // formulaToShow. The Pair carries this indicator's own id and name.
            StringBuilder formulaToShow = new StringBuilder();
            String formulaString = analyseReportUtil.parseToFormulaString(nodeList,
                    formulaToShow, new Pair<>(objId.toString(), name));
            obj2Save.set("formula_show", formulaToShow.toString());
            obj2Save.set("formula", formulaString);

        }
    }

    /**
     * Validates each member-based row: the account, the metric, then every dimension entry
     * (members, period variables, functions, parameters). It then checks replacement rules, fills
     * in the dataset's missing dimensions, sorts the entries and prepares the object and its
     * quotes.
     */
    private void readNumberComb(List<Dimension> dimensionList,
                                List<Map<String, Object>> numberCombRowData,
                                Map<String,DynamicObject> combObjs,
                                Set<String> refedCombNumbers,
                                Map<String, Map<String, Map<String,DynamicObject>>> refDataObjs,
                                BillColGroup colConfig) {

        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        // Reused for every row and cleared per row; it maps each dimension number in the row to
        // its dimmembertype.
        Map<String, String> dimMemberTypeMap = new HashMap<>(16);
        Map<Object, Integer> dimIndexMap = new HashMap<>(16);
        Map<String, Dimension> dimensionMap = new HashMap<>(dimensionList.size());
        AnalyseReportUtil analyseReportUtil = AnalyseReportUtil.getInstance();
        List<String> dimNums = new ArrayList<>(dimensionList.size());
        // Dimension number to the id of its None member; dimensions without a None member have no
        // entry.
        Map<String,Long> allNoneMember = new HashMap<>(dimensionList.size());
        Map<Long, Set<Long>> dataSettDimMap = DatasetServiceHelper.getDataSettDimMap(getBizModelId());
        Map<Long, Set<String>> dataSettDimNumMap = new HashMap<>(dataSettDimMap.size());
        Set<Long> dataSetIds = new HashSet<>(dataSettDimMap.keySet());
        dimensionList.forEach(dim -> {
            dimensionMap.put(dim.getNumber(), dim);
            Member member = dim.getMember(dim.getNoneNumber());
            if(member != null){
                allNoneMember.put(dim.getNumber(), member.getId());
            }
            dimNums.add(dim.getNumber());
            // The map's size before the put gives consecutive positions. For example, dimensions
            // A, B, C get 0, 1, 2; this is used later to sort the entries by id.
            dimIndexMap.put(dim.getId(),dimIndexMap.size());
        });
        // dimViewIdMap maps a dimension number to its view on the business model. allAnalyseView
        // maps a view id to a map from analyse-view number to id.
        Map<String, Long> dimViewIdMap = BusinessModelServiceHelper.getViewIds(getBizModelId(), true);
        Map<Long, Map<String, Long>> allAnalyseView = DimensionViewServiceHelper.queryAllAnalyseView(getModelId());
        // Adds the ChangeType dimension's views to both maps before any row is validated.
        addChangeTypeViewInfo(dimensionMap.get(SysDimensionEnum.ChangeType.getNumber()),dimViewIdMap, allAnalyseView);
        // Converts each dataset's dimension ids to numbers; ids not found in the model cache are
        // dropped.
        dataSettDimMap.forEach((datasetId1, dimIdSet) -> {
            Set<String> dimNumbers = new HashSet<>(dimIdSet.size());
            dimIdSet.forEach(dimId ->{
                Dimension dimension1 = modelCacheHelper.getDimension(dimId);
                if (dimension1 != null) {
                    dimNumbers.add(dimension1.getNumber());
                }
            });
            dataSettDimNumMap.put(datasetId1, dimNumbers);
        });
        for (Map<String, Object> rowData : numberCombRowData) {
            List<String> errorList = new LinkedList<>();
            String number = (String) rowData.get("number");
            String name = (String) rowData.get("name");
            DynamicObject cObj = combObjs.get(number);
            if (checkNumberAndName(name, number) || checkRepObj(cObj, number, name)) {
                continue;
            }
            List<MemberQuoteDao> quoteDaoList = new LinkedList<>();

            // The account consumer replaces the number with the member id and sets "dataset",
            // which the entry check below depends on. Passing dataSetIds makes validateMember
            // reject accounts whose dataset is outside the business model.
            validateMember(modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber()), (String) rowData.get("account"),
                    dimViewIdMap, allAnalyseView, rowData, errorList, quoteDaoList, dataSetIds, member -> {
                        rowData.put("account", member.getId());
                        rowData.put("dataset", member.getDatasetId());
                    });

            // A non-numeric metric is accepted only when suitobject equals the Self index. A
            // currency metric with an empty unit defaults to the TEN_THOUSAND unit.
            validateMember(modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber()), (String) rowData.get("metric"),
                    dimViewIdMap, allAnalyseView, rowData, errorList, quoteDaoList, dataSetIds, member -> {
                        if(!MetricDataTypeEnum.isNumber(member.getDatatype())
                                && !ApplicableObjectEnum.Self.getIndex().equals(rowData.get("suitobject"))){
                            errorList.add(ResManager.loadKDString("目标体系相同编码的度量为非数值类型，适用对象非“自身”时，不能使用非数值度量成员"
                                    ,"CombinationImportHandler_17", "epm-eb-business"));
                        }else{
                            rowData.put("metricdatatype", member.getDatatype());
                            if(MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype()) && StringUtils.isEmpty((String) rowData.get("unit"))){
                                rowData.put("unit", String.valueOf(UnitEnum.TEN_THOUSAND.getUnit()));
                            }
                            rowData.put("metric", member.getId());
                        }
                    });

            List<Map<String, Object>> entryRows = (List<Map<String, Object>>) rowData.get("memberentry");
            RefDimColInfo dimColInfo = new RefDimColInfo();
            dimMemberTypeMap.clear();
            // A missing entry list is replaced by an empty one and stored back, so the fill and
            // sort steps below always have a list to work on.
            if (entryRows == null) {
                entryRows = new ArrayList<>();
                rowData.put("memberentry", entryRows);
            }
            if (entryRows.size() > 0) {
                // The dataset membership check applies only when "dataset" is a Long, as set by
                // the account consumer. If the account failed, only the existence of each
                // dimension is checked.
                Object datasetId = rowData.get("dataset");
                for (Map<String, Object> row : entryRows) {
                    String dimNumber = (String) row.get("dimension");
                    Dimension dimension = dimensionMap.get(dimNumber);
                    if (dimension == null || datasetId instanceof Long &&
                            !dataSettDimNumMap.getOrDefault(datasetId,new HashSet<>()).contains(dimNumber)) {
                        errorList.add(ResManager.loadResFormat("目标数据集不存在指标引用的%1维度","CombinationImportHandler_7",
                                "epm-eb-business",dimNumber));
                    } else {
                        // The dimension number is replaced by its id; the sort below relies on
                        // this id.
                        row.put("dimension", dimension.getId());
                        String memberType = (String) row.get("dimmembertype");
                        // Recorded per dimension number for validateSameSetting. It also excludes
                        // these dimensions from checkAndFillNewDim.
                        dimMemberTypeMap.put(dimNumber, memberType);
                        String baseDataKey = (String) row.get("memberclasstype");
                        String memberNumber = (String)row.get("member");
                        // Member entries are resolved as period variables or plain members,
                        // function entries are only recorded, and parameter entries go to
                        // validateParam. Any other member type is recorded but not checked.
                        if (DimMemberTypeEnum.MEMBER.getIndex().equals(memberType)) {
                            validateMember(dimension, memberNumber, dimViewIdMap, allAnalyseView, row,
                                    errorList, quoteDaoList, baseDataKey, refDataObjs);
                        }else if(DimMemberTypeEnum.FUNCTION.getIndex().equals(memberType)){
                            dimColInfo.getRefFunctionDims().add(dimNumber);
                        }else if(DimMemberTypeEnum.PARAM.getIndex().equals(memberType)){
                            dimColInfo.getRefParamDims().add(dimNumber);
                            Long paramId = validateParam(baseDataKey, dimension, refDataObjs, memberNumber, errorList, quoteDaoList);
                            if(paramId != null){
                                row.put("member", paramId);
                            }
                        }
                    }
                }

            }

            // validateSameSetting adds its error only when the row has no errors so far.
            validateSameSetting(errorList, cObj, refedCombNumbers, number, rowData, dimMemberTypeMap);

            if (errorList.size() > 0) {
                addRowErrorLog(number, name, String.join(";", errorList));
                continue;
            }

            // Runs only for rows without errors, and passes the dimensions the row already set so
            // they are not added twice.
            checkAndFillNewDim(cObj, rowData, entryRows, dimensionMap, dataSettDimNumMap,
                    allNoneMember, dimMemberTypeMap.keySet());

            // Entries follow the business model's dimension order; an id missing from dimIndexMap
            // sorts as position 0.
            entryRows.sort(Comparator.comparing(row -> dimIndexMap.getOrDefault(row.get("dimension"), 0)));
            RefDimStrInfo refDimNumsStr = analyseReportUtil.getRefDimNumsStr(dimColInfo, dimNums);
            DynamicObject obj2Save = selObj2Save(colConfig, rowData, cObj, refDimNumsStr);
            // Member-based indicators carry no formula, so both formula fields are blanked.
            obj2Save.set("formula_show","");
            obj2Save.set("formula","");
            Long objId = obj2Save.getLong("id");
            // Quote records are built with zero model and resource ids while validating, because
            // the object id is known only now; they are completed here and registered.
            quoteDaoList.forEach(qObj -> {
                qObj.setModelId(getModelId());
                qObj.setResourceId(objId);
                addQuote(qObj);
            });


        }

    }

    // Adds the dataset's dimensions missing from the row: taken from the existing object, otherwise with the None member
    private void checkAndFillNewDim(DynamicObject cObj, Map<String, Object> rowData, List<Map<String, Object>> entryRows,
                                    Map<String, Dimension> dimensionMap,Map<Long, Set<String>> dataSettDimNumMap,
                                    Map<String,Long> allNoneMember, Set<String> refDimNumSet) {
        // A dataset with no known dimensions leaves the entries unchanged.
        Long datasetId = (Long)rowData.get("dataset");
        Set<String> datasetRefDimNumbers = dataSettDimNumMap.get(datasetId);
        if(datasetRefDimNumbers == null){
            return;
        }
        // For an existing indicator, its stored entries are copied for dataset dimensions the row
        // omits. For a new one, each omitted dimension gets its None member with type "1". For
        // example, if the dataset has D1, D2, D3 and the row sets D2, then D1 and D3 are added,
        // provided each has a None member.
        if(cObj != null){
            DynamicObjectCollection memberEntry = cObj.getDynamicObjectCollection("memberentry");
            if(memberEntry != null){
                for (DynamicObject row : memberEntry) {
                    String dimNumber = row.getString("dimension.number");
                    if(datasetRefDimNumbers.contains(dimNumber) && !refDimNumSet.contains(dimNumber)){
                        Map<String, Object> memberRow = new HashMap<>(4);
                        memberRow.put("dimmembertype",row.getString("dimmembertype"));
                        memberRow.put("member",row.getLong("member.id"));
                        memberRow.put("memberclasstype",row.getString("memberclasstype"));
                        memberRow.put("dimension",row.getLong("dimension.id"));
                        entryRows.add(memberRow);
                    }
                }
            }
        }else{
            for (String dimNum : datasetRefDimNumbers) {
                if(!refDimNumSet.contains(dimNum)){
                    Long memberId = allNoneMember.get(dimNum);
                    if(memberId != null){
                        Dimension dimension = dimensionMap.get(dimNum);
                        if(dimension != null){
                            Map<String, Object> memberRow = new HashMap<>(4);
                            memberRow.put("dimmembertype","1");
                            memberRow.put("member",memberId);
                            memberRow.put("memberclasstype",dimension.getMemberModel());
                            memberRow.put("dimension",dimension.getId());
                            entryRows.add(memberRow);
                        }
                    }
                }
            }
        }
    }

    // A referenced indicator may only be replaced by one with the same type, member types and metric data type
    private void validateSameSetting(List<String> errorList, DynamicObject cObj, Set<String> refedCombNumbers,
                                     String number, Map<String, Object> rowData, Map<String, String> dimMemberTypeMap) {
        // Checks only when no error occurred yet, the indicator exists, replace mode is on and it
        // is already quoted.
        if (errorList.isEmpty() && cObj != null && isReplace() && refedCombNumbers.contains(number)) {
            if (!cObj.getString("dimgrouptype").equals(rowData.get("dimgrouptype"))) {
                errorList.add(ResManager.loadKDString("指标已被引用不可更改类型", "CombinationImportHandler_5", "epm-eb-business"));
            } else{
                DynamicObjectCollection memberEntry = cObj.getDynamicObjectCollection("memberentry");
                boolean hasError = false;
                Set<String> nowDimSet = new HashSet<>(memberEntry.size());
                // A stored dimension the row omits must have stored type "1"; a dimension present
                // in both must have the same type. For example, stored {D1:"1", D2:"2"} against a
                // row with only D1 fails on D2.
                for (DynamicObject row : memberEntry) {
                    String _dimNumber = row.getString("dimension.number");
                    String _dimMemberType = row.getString("dimmembertype");
                    String dimMemberType = dimMemberTypeMap.get(_dimNumber);
                    nowDimSet.add(_dimNumber);
                    if ((dimMemberType == null && !"1".equals(_dimMemberType))
                            || dimMemberType != null &&  !dimMemberType.equals(_dimMemberType)) {
                        hasError = true;
                        break;
                    }
                }
                if(!hasError){
                    // Each dimension the row adds beyond the stored entries must have type "1".
                    // Together with the loop above, a dimension may be added or dropped only with
                    // member type "1".
                    for (Map.Entry<String, String> entry : dimMemberTypeMap.entrySet()) {
                        if(!nowDimSet.contains(entry.getKey()) && !"1".equals(entry.getValue())){
                            hasError = true;
                            break;
                        }
                    }
                }
                // The metric data type must also match; the row's value was set by the metric
                // consumer in readNumberComb.
                if (hasError || !cObj.getString("metricdatatype").equals(rowData.get("metricdatatype"))) {
                    errorList.add(ResManager.loadKDString("目标业务模型已存在相同编码的指标被引用且与当前配置不一致"
                            , "CombinationImportHandler_9", "epm-eb-business"));
                }
            }
        }
    }


    /**
     * Resolves a dimension parameter only when the member number is non-empty, the key is
     * eb_dimensionparameter and the dimension is BudgetPeriod. In every other case it returns null
     * without an error, and the row keeps its imported member.
     */
    private Long validateParam(String baseDataKey, Dimension dimension, Map<String, Map<String, Map<String,DynamicObject>>> refDataObjs,
                             String memberNumber, List<String> errorList, List<MemberQuoteDao> quoteDaoList) {
        Long memberId = null;
        String dimNumber = dimension.getNumber();
        String dimName = dimension.getName();
        if(StringUtils.isNotEmpty(memberNumber)
                && "eb_dimensionparameter".equals(baseDataKey)
                && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)){
            DynamicObject refDataObj = refDataObjs.getOrDefault(baseDataKey, new HashMap<>(16)).
                    getOrDefault(dimNumber, new HashMap<>(16)).get(memberNumber);
            // The loaded parameter must belong to the same dimension number. Its quote uses zero
            // for the dimension id.
            if(refDataObj != null && dimNumber.equals(refDataObj.getString("dimension.number"))){
                memberId = refDataObj.getLong("id");
                quoteDaoList.add(new MemberQuoteDao(0L,0L, 0L,
                        memberId, MemberTypeEnum.DIMENSIONPARAM, MemberQuoteResourceEnum.DimGroup,0L));
            }else{
                errorList.add(ResManager.loadResFormat("目标业务模型不存在指标引用的%1%2维度参数", "CombinationImportHandler_10",
                        "epm-eb-business", memberNumber, dimName));
            }
        }

        return memberId;
    }

    /**
     * Period variables are looked up among the preloaded objects and must belong to this
     * dimension. Everything else falls through to the plain member lookup, with no dataset check.
     */
    private void validateMember(Dimension dimension, String memberNumber, Map<String, Long> dimViewIdMap,
                                Map<Long, Map<String, Long>> allAnalyseView, Map<String, Object> row,
                                List<String> errorList, List<MemberQuoteDao> quoteList, String baseDataKey,
                                Map<String, Map<String, Map<String,DynamicObject>>> refDataObjs) {
        String dimName = dimension.getName();
        String dimNumber = dimension.getNumber();
        if("eb_periodvariable".equals(baseDataKey)){
            DynamicObject refDataObj = refDataObjs.getOrDefault(baseDataKey, new HashMap<>(16)).
                    getOrDefault(dimension.getNumber(), new HashMap<>(16)).get(memberNumber);
            if(refDataObj != null && dimNumber.equals(refDataObj.getString("dimension.number"))){
                Long memberId = refDataObj.getLong("id");
                // On success the variable is quoted as VARIABLE with the dimension id, and the
                // row's member becomes the variable id.
                quoteList.add(new MemberQuoteDao(0L,0L, dimension.getId(),
                        memberId, MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.DimGroup,0L));
                row.put("member", memberId);
            }else{
                errorList.add(ResManager.loadResFormat("目标业务模型不存在指标引用的%1%2成员变量", "CombinationImportHandler_11",
                        "epm-eb-business", memberNumber, dimName));
            }
        }else{
            validateMember(dimension, memberNumber, dimViewIdMap, allAnalyseView, row,
                    errorList, quoteList, null, member -> row.put("member", member.getId()));
        }

    }

    /**
     * Looks up a member, in the row's analyse view when the dimension has a view on the business
     * model, otherwise directly by number. It then hands the member to memberConsumer and records
     * quotes.
     */
    private void validateMember(Dimension dimension, String memberNumber, Map<String, Long> dimViewIdMap,
                                Map<Long, Map<String, Long>> allAnalyseView, Map<String, Object> row,
                                List<String> errorList, List<MemberQuoteDao> quoteList, Set<Long> dataSetIds,
                                Consumer<Member> memberConsumer) {
        Long viewIdOnBizModel = dimViewIdMap.get(dimension.getNumber());
        Member member = null;
        String dimName = dimension.getName();
        String dimNumber = dimension.getNumber();
        if (viewIdOnBizModel != null) {
            Map<String, Long> refViews = allAnalyseView.getOrDefault(viewIdOnBizModel, new HashMap<>(16));
            String view = (String)row.get("dimview");
            Long viewId = refViews.get(view);
            // A view number that names no analyse view is an error. A null view passes a null view
            // id to the member lookup.
            if (viewId == null && view != null) {
                errorList.add(ResManager.loadResFormat("目标业务模型不存在指标引用的%1%2维度视图",
                        "CombinationImportHandler_12", "epm-eb-business", view, dimName));
            }else{
                member = dimension.getMember(viewId, memberNumber);
                if(view != null){
                    // The view number in the row is replaced by the view's id.
                    row.put("dimview", viewId);
                }
                if (member == null) {
                    errorList.add(ResManager.loadResFormat("目标业务模型%1维度%2视图不存在指标引用的%3成员",
                            "CombinationImportHandler_16", "epm-eb-business", dimName, view, memberNumber));
                }else if(IDUtils.isNotNull(viewId)){
                    quoteList.add(new MemberQuoteDao(0L,0L, dimension.getId(),
                            viewId, MemberTypeEnum.VIEW, MemberQuoteResourceEnum.DimGroup,0L));
                }
            }
        } else {
            member = dimension.getMember(memberNumber);
            if (member == null) {
                errorList.add(ResManager.loadResFormat("目标业务模型不存在指标引用的%1%2成员",
                        "CombinationImportHandler_13", "epm-eb-business", memberNumber, dimName));
            }
        }
        if(member != null){
            // The dataset check applies only to the Account dimension, and only when dataSetIds is
            // given.
            if(SysDimensionEnum.Account.getNumber().equals(dimNumber) && dataSetIds != null && !dataSetIds.contains(member.getDatasetId())){
                errorList.add(ResManager.loadResFormat("指标引用的%1科目成员关联的数据集不配",
                        "CombinationImportHandler_14", "epm-eb-business", memberNumber));
            }else{
                // The consumer runs before the quote is recorded and may add its own errors. The
                // MEMBER quote is then skipped whenever the list holds any error, including
                // earlier ones for the same row.
                memberConsumer.accept(member);
                if(errorList.isEmpty()){
                    Long memberId = member.getId();
                    Long datasetId = member.getDatasetId();
                    // A member without a dataset is quoted with dataset id 0.
                    if(datasetId == null){
                        datasetId = 0L;
                    }
                    quoteList.add(new MemberQuoteDao(0L,datasetId,
                            dimension.getId(), memberId, MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.DimGroup,0L));
                }
            }

        }
    }

    // Compares two maps entry by entry, ignoring the given key
    private boolean checkMapSame(Map<String,String> sourceMap, Map<String,String> targetMap, String ignoreKey){
        boolean same = true;
        // Maps of different sizes differ. Otherwise each key of sourceMap except ignoreKey must
        // map to an equal value in targetMap. For example, {type:dimGroup, id:5, name:A} and
        // {type:dimGroup, id:5, name:B} ignoring "name" are the same.
        if(sourceMap.size() == targetMap.size()){
            for (Map.Entry<String, String> entry : sourceMap.entrySet()) {
                if(!entry.getKey().equals(ignoreKey) && !StringUtils.equals(entry.getValue(),targetMap.get(entry.getKey()))){
                    same = false;
                    break;
                }
            }
        }else{
            same = false;
        }
        return same;
    }

    /**
     * Returns the numbers of existing indicators that MemberQuote reports as quoted in the
     * DIMGROUP type. Numbers with no existing object are never included.
     */
    private Set<String> readRefComb(Long modelId, Long bizModelId, Set<String> targetNumbers,
                                    Map<String,DynamicObject> combObjs){
        Set<String> result = new HashSet<>(16);
        // Id-to-number map, so the quoted ids returned by checkQuote can be translated back to
        // import numbers.
        Map<Long,String> targetIdNumberMap = new HashMap<>(targetNumbers.size());
        targetNumbers.forEach(num-> {
            DynamicObject object = combObjs.get(num);
            if (object != null) {
                targetIdNumberMap.put(object.getLong("id"),num);
            }
        });
        CheckQuote checkQuote = new CheckQuote(modelId, 0L, targetIdNumberMap.keySet(), MemberTypeEnum.DIMGROUP);
        MemberQuote memberQuote = MemberQuote.get();
        Set<Long> ref = memberQuote.checkQuote(checkQuote);
        ref.forEach(id->result.add(targetIdNumberMap.get(id)));
        return result;
    }

    /**
     * Registers the model's ChangeType dimension views under the same structure used for other
     * dimensions. It does nothing when the business model has no ChangeType dimension.
     */
    private void addChangeTypeViewInfo(Dimension changeTypeDim, Map<String, Long> dimViewIdMap, Map<Long, Map<String, Long>> allAnalyseView) {
        if(changeTypeDim == null){
            return;
        }
        QFBuilder qb = new QFBuilder();
        qb.add("model","=", getModelId());
        qb.add("dimension","=", changeTypeDim.getId());
        DynamicObjectCollection viewObj = QueryServiceHelper.query("eb_dimensionview", "id,number,source",
                qb.toArrays());
        if(viewObj != null){
            // One number-to-id map is shared by every view with source "1" and keeps growing
            // through the loop. Views registered early still see every view number in the end. If
            // several rows have source "1", the last one becomes the dimension's business-model
            // view.
            Map<String, Long> refViewInfo = new HashMap<>(viewObj.size());
            for (DynamicObject obj : viewObj) {
                String number = obj.getString("number");
                Long id = obj.getLong("id");
                refViewInfo.put(number, id);
                if("1".equals(obj.getString("source"))){
                    allAnalyseView.put(id, refViewInfo);
                    dimViewIdMap.put(changeTypeDim.getNumber(), id);
                }
            }
        }
    }
}
