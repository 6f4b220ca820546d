/*
 * Imports analysis-report function variables: it parses each row's step data into an
 * OrderFunction, finds the referenced combination and condition variables by number in the target
 * model, and logs rows that fail validation instead of saving them. selectData runs three phases
 * in a fixed order. selRefInfo parses the rows and loads every referenced object,
 * validateDataAndBuildObj checks each row and queues it for saving, and selOtherInfo fills derived
 * fields on the queued objects. The check methods use consumers to rewrite source index values
 * inside the parsed functions to target IDs, so the step data written back in selOtherInfo carries
 * target IDs. refDimNums, filled by the member-filter check, is per-row state that the later
 * reference checks compare against.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptFuncUtil;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarImportContext;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.OrderFunction;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FieldLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberInfo;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberRange;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.SortWay;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class FunctionImportHandler extends ARptVarImportHandler {

    @Override
    protected void selectData(List<Map<String, Object>> allRowData) {
        // The import context is registered with CommonUtils only while the phases run, and the
        // finally block removes it even when a phase throws.
        CommonUtils.putVarImportContext(getImportContext());
        try {
            // Shared by the three phases: allRefObj maps a variable metadata type to its loaded
            // objects by number, and functionData maps each row number to its parsed function.
            Map<String, Map<String, DynamicObject>> allRefObj = new HashMap<>(16);
            Map<String, OrderFunction> functionData = new HashMap<>(16);
            // Order matters: validation needs the objects loaded here, and selOtherInfo works only
            // on objects that validation queued.
            selRefInfo(allRowData, allRefObj, functionData);
            validateDataAndBuildObj(allRowData, allRefObj, functionData);
            selOtherInfo(allRefObj, functionData);
        } finally {
            CommonUtils.removeVarImportContext();
        }
    }

    /**
     * 加载所有引用数据对象
     */
    private void selRefInfo(List<Map<String, Object>> allRowData, Map<String, Map<String, DynamicObject>> allRefObj
            , Map<String, OrderFunction> functionData) {
        // Collects, per metadata type, every number whose object must be loaded, so that
        // getAllRefObject is called once for all of them.
        Map<String, Set<String>> refDataNumbers = new HashMap<>(16);
        VarImportContext importContext = getImportContext();
        //取到所有函数和引用的变量编码
        for (Map<String, Object> rowData : allRowData) {
            String number = (String) rowData.get("number");
            String stepStr = (String) rowData.get("allstepdata_tag");
            OrderFunction function = new OrderFunction();
            // Parsing the raw step string yields the filter, sort and show settings that the later
            // checks read and rewrite.
            function.setStepData(stepStr);
            //展示字段登记到导入上下文
            ShowLayout showLayout = function.getShowLayout();
            showLayout.getFieldLayoutList().forEach(fieldLayout -> {
                String fieldType = fieldLayout.getFieldType();
                String fieldValNumber = fieldLayout.getShowField();
                if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldType)) {
                    // Dimension-group and condition show fields hold a number here. putFieldNumber
                    // records it in the import context, and the returned value replaces it;
                    // checkShowLayout later reads that value back as a Long index.
                    fieldValNumber = String.valueOf(importContext.putFieldNumber(VariableTypeEnum.Combination.getMetadata(), fieldValNumber));
                } else if (FieldTypeEnum.CONDITION.getValue().equals(fieldType)) {
                    fieldValNumber = String.valueOf(importContext.putFieldNumber(VariableTypeEnum.Condition.getMetadata(), fieldValNumber));
                }
                fieldLayout.setShowField(fieldValNumber);
            });
            // A later row with the same number replaces the earlier parsed function.
            functionData.put(number, function);
            // Function numbers are loaded too, so an existing target function with the same number
            // can be found for the repeat check.
            refDataNumbers.computeIfAbsent(VariableTypeEnum.Function.getMetadata(), key -> new HashSet<>(16)).add(number);
        }
        //加载所有引用的变量
        Map<String, Map<Long, String>> indexNumberMap = importContext.getIndexNumberMap();
        // Adds every number registered in the import context, including the show fields registered
        // above, so all referenced variables load together with the functions.
        indexNumberMap.forEach((entryKey, indexNumbMap) -> {
            refDataNumbers.computeIfAbsent(entryKey, key -> new HashSet<>(16)).addAll(indexNumbMap.values());
        });
        allRefObj.putAll(getAllRefObject(refDataNumbers));
    }

    /**
     * 校验数据
     */
    private void validateDataAndBuildObj(List<Map<String, Object>> allRowData,
                                         Map<String, Map<String, DynamicObject>> allRefObj,
                                         Map<String, OrderFunction> functionData) {
        Long bizModelId = getBizModelId();
        //业务模型下维度
        List<Dimension> dimensionList = getModelCacheHelper().getDimensionListByBusModel(bizModelId);
        // Collectors.toMap throws IllegalStateException if two dimensions share a number.
        Map<String, Dimension> dimensionMap = dimensionList.stream().collect(Collectors.toMap(BaseCache::getNumber, d2 -> d2));
        //业务模型下业务基础数据视图信息
        Map<String, Long> dimViewIdMap = BusinessModelServiceHelper.getViewIds(bizModelId, true);
        //分析模型下基础数据视图
        Map<Long, Map<String, Long>> allAnalyseView = DimensionViewServiceHelper.queryAllAnalyseView(getModelId());
        Set<String> refDimNums = new HashSet<>(16);
        //函数维度组指标维度
        Set<String> dimNumsOnFuncDimGroup = AnalyseRptFuncUtil.getDimNumsOnFuncDimGroup(bizModelId);

        BillColGroup colConfig = getColConfig();
        Map<String, DynamicObject> refFunctionObj = allRefObj.getOrDefault(VariableTypeEnum.Function.getMetadata(), new HashMap<>(16));
        Map<String, DynamicObject> refCombObjs = allRefObj.getOrDefault(VariableTypeEnum.Combination.getMetadata(), new HashMap<>(16));
        Map<String, DynamicObject> refConditionObjs = allRefObj.getOrDefault(VariableTypeEnum.Condition.getMetadata(), new HashMap<>(16));
        for (Map<String, Object> rowData : allRowData) {
            // refDimNums is reused across rows, so clearing it keeps one row's member-filter
            // dimensions out of the next row's checks.
            refDimNums.clear();
            String number = getNumber(rowData);
            String name = getName(rowData);
            // Null when no function with this number was loaded from the target.
            DynamicObject functionObj = refFunctionObj.get(number);

            // A true result from either check skips the row.
            if (checkNumberAndName(name, number)) continue;
            if (checkRepObj(functionObj, number, name)) continue;
            OrderFunction function = functionData.get(number);
            //过滤条件校验
            String errorInfo = checkMemberFilter(function.getMemberFilter(), dimensionMap, allAnalyseView, dimViewIdMap, dimNumsOnFuncDimGroup, refDimNums, refCombObjs);
            if (errorInfo != null) {
                addRowErrorLog(number, name, errorInfo);
                continue;
            }
            //排序设置校验
            errorInfo = checkSortWay(function.getSortWay(), refDimNums, refCombObjs);
            if (errorInfo != null) {
                addRowErrorLog(number, name, errorInfo);
                continue;
            }
            //显示内容校验
            errorInfo = checkShowLayout(function.getShowLayout(), refConditionObjs, refCombObjs, refDimNums);
            if (errorInfo != null) {
                addRowErrorLog(number, name, errorInfo);
                continue;
            }
            // Only rows that pass all three checks are queued; their parsed functions now hold
            // target IDs in place of source indexes.
            selObj2Save(colConfig, rowData, functionObj, null);
        }
    }

    /**
     * 其他信息
     */
    private void selOtherInfo(Map<String, Map<String, DynamicObject>> allRefObj,
                              Map<String, OrderFunction> functionData) {
        // Both updated and new objects queued by validation get the derived fields. When none were
        // queued, nothing is computed.
        List<DynamicObject> allFunctionObjs = new LinkedList<>();
        allFunctionObjs.addAll(getUpdateObjs());
        allFunctionObjs.addAll(getNewObjs());
        if (allFunctionObjs.size() > 0) {
            Map<String, DynamicObject> refCombObjs = allRefObj.getOrDefault(VariableTypeEnum.Combination.getMetadata(), new HashMap<>(16));
            Map<String, DynamicObject> refConditionObjs = allRefObj.getOrDefault(VariableTypeEnum.Condition.getMetadata(), new HashMap<>(16));
            List<String> dimNums = getModelCacheHelper().getDimensionListByBusModel(getBizModelId()).stream().map(BaseCache::getNumber).collect(Collectors.toList());
            AnalyseReportUtil analyseReportUtil = AnalyseReportUtil.getInstance();
            List<MemberQuoteDao> memberQuoteList = new LinkedList<>();
            // Keyed by id because the quote info returns referenced IDs, which after validation
            // are target IDs. toMap throws if two objects share an id.
            Map<Long, DynamicObject> refCombObjs4Id = refCombObjs.values().stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
            Map<Long, DynamicObject> refConditionObjs4Id = refConditionObjs.values().stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
            RefDimStrInfo refDimNumsStr;
            VarQuoteInfo varQuoteInfo;
            Long id;
            String number;
            OrderFunction function;
            for (DynamicObject obj : allFunctionObjs) {
                id = obj.getLong("id");
                number = obj.getString("number");
                // functionData is keyed by row number, so the queued object's number must match
                // the row it came from.
                function = functionData.get(number);
                RefDimColInfo refDimColInfo = new RefDimColInfo();
                // selQuoteInfo receives the shared memberQuoteList and this object's id; the list
                // is handed to getMemberQuoteList after the loop.
                varQuoteInfo = AnalyseRptFuncUtil.selQuoteInfo(getModelId(), function.getStepDataContainer(), memberQuoteList, id);
                //维度组ID
                varQuoteInfo.getRefDimGroupIds().forEach(dId -> analyseReportUtil.selRefDimNumOnObj(refCombObjs4Id.get(dId), refDimColInfo));
                //判断条件ID
                varQuoteInfo.getRefConditionIds().forEach(dId -> analyseReportUtil.selRefDimNumOnObj(refConditionObjs4Id.get(dId), refDimColInfo));
                // dimNums, the business model's dimension numbers, is passed with the collected
                // dimensions to build the stored strings.
                refDimNumsStr = analyseReportUtil.getRefDimNumsStr(refDimColInfo, dimNums);
                //引用的维度
                obj.set("refparamdimnums", refDimNumsStr.getRefParamDims());
                obj.set("reffunctiondimnums", refDimNumsStr.getRefFunctionDims());
                //显示字段
                obj.set("showfields", AnalyseRptFuncUtil.buildShowField(function.getShowLayout(), getModelCacheHelper()));
                // Written back after validation, so the stored step data holds the target IDs set
                // by the check consumers instead of source indexes.
                obj.set("allstepdata_tag", function.getStepDataStr());
            }
            // Quotes for all processed objects are added in one step.
            getMemberQuoteList().addAll(memberQuoteList);
        }
    }

    /**
     * 过滤条件
     */
    private String checkMemberFilter(MemberFilter memberFilter, Map<String, Dimension> dimensionMap,
                                     Map<Long, Map<String, Long>> allAnalyseView, Map<String, Long> dimViewIdMap,
                                     Set<String> dimNumsOnFuncDimGroup, Set<String> refDimNums, Map<String, DynamicObject> refCombObjs) {
        // With no filter, nothing is checked and refDimNums stays empty, so later type-2 checks
        // compare against an empty set.
        if (memberFilter == null) {
            return null;
        }
        String errorMes = null;
        List<MemberRange> memberRanges = memberFilter.getMemberRanges();
        VarImportContext importContext = getImportContext();
        for (MemberRange memberRange : memberRanges) {
            String dimNumber = memberRange.getDimNum();
            Dimension dimension = dimensionMap.get(dimNumber);
            if (dimension == null) {
                // A missing dimension stops the range scan. The condition check below runs only
                // when no error was found.
                errorMes = ResManager.loadResFormat("目标业务模型不存在函数引用的%1维度", "FunctionImportHandler_2", "epm-eb-business", dimNumber);
                break;
            }
            String dimName = dimension.getName();
            //函数配置了此维度入参
            if (!dimNumsOnFuncDimGroup.contains(dimNumber)) {
                errorMes = ResManager.loadResFormat("目标业务模型下不存在配置了%1维度函数入参的指标", "FunctionImportHandler_3", "epm-eb-business", dimName);
                break;
            }
            // Each accepted range dimension joins the row's required parameter-dimension set.
            refDimNums.add(dimNumber);

            Long _viewId = dimViewIdMap.get(dimNumber);
            if (_viewId == null) {//不包含基础数据视图直接跳过，不判断视图
                memberRange.setViewId(null);
            } else {
                Long viewId = memberRange.getViewId();
                if (viewId != null) {
                    // The stored viewId is a source index. It maps to a view number through the
                    // import context, and that number is looked up among the analysis views under
                    // this dimension's target view id.
                    String viewNumber = importContext.getIndexNumberMap("eb_dimensionview").get(viewId);
                    viewId = allAnalyseView.get(_viewId).get(viewNumber);
                    if (viewId == null) {
                        errorMes = ResManager.loadResFormat("目标业务模型下不存在%1%2视图", "FunctionImportHandler_4", "epm-eb-business", viewNumber, dimName);
                        break;
                    }
                    memberRange.setViewId(viewId); //维度是基础数据且存在这个视图，则使用目标系统中的id
                }
            }
            // Members are looked up with the view id already cleared or translated above, so a
            // dimension without a base data view checks its members with a null view.
            for (MemberInfo memberInfo : memberRange.getMemberInfoList()) { //dimNum+viewId+membNum 确定一个成员
                if (dimension.getMember(memberRange.getViewId(), memberInfo.getMembNum()) == null) {
                    errorMes = ResManager.loadResFormat("目标业务模型下不存在成员过滤引用的%1%2成员", "FunctionImportHandler_5", "epm-eb-business", memberInfo.getMembNum(), dimName);
                    break;
                }
            }
        }
        if (errorMes == null) {
            JudgeCondition filterCondition = memberFilter.getFilterCondition();
            // Because this is a member filter, condition left values are checked with type 2 and
            // right values with type 3.
            errorMes = checkCondition(ResManager.loadKDString("过滤条件", "FunctionImportHandler_6", "epm-eb-business"), filterCondition, true, refCombObjs, refDimNums);
        }
        return errorMes;
    }

    /**
     * 排序设置
     */
    private String checkSortWay(SortWay sortWay, Set<String> refDimNums, Map<String, DynamicObject> refCombObjs) {
        String errorInfo = null;
        if (sortWay != null) {
            String preText = ResManager.loadKDString("排序方式", "FunctionImportHandler_7", "epm-eb-business");
            // The sort basis must be a numeric combination whose function parameter dimensions
            // exactly equal refDimNums (type 2). When it passes, it is replaced by the target id.
            errorInfo = checkRefObj(preText, VariableTypeEnum.Combination, refCombObjs, 2, true, refDimNums
                    , sortWay.getSortAccord(), sortWay::setSortAccord);
            if (errorInfo == null) {
                JudgeCondition sortCondition = sortWay.getSortCondition();
                // Sort conditions use type 1, so they may not reference any combination that has
                // function parameter dimensions.
                errorInfo = checkCondition(preText, sortCondition, false, refCombObjs, refDimNums);
            }
        }
        return errorInfo;
    }

    /**
     * 显示内容
     */
    private String checkShowLayout(ShowLayout showLayout, Map<String, DynamicObject> refConditionObjs,
                                   Map<String, DynamicObject> refCombObjs, Set<String> refDimNums) {
        String errorStr = null;
        if (showLayout != null) {
            // The amount is clamped to 1..100: for example, 250 becomes 100, and 0 or -5 becomes
            // 1. Both tests read the original value.
            int showAmount = showLayout.getShowAmount();
            if (showAmount > 100) {
                showLayout.setShowAmount(100); //最多100
            }
            if (showAmount < 1) {
                showLayout.setShowAmount(1); //最少1
            }
            for (FieldLayout layout : showLayout.getFieldLayoutList()) {
                String fieldType = layout.getFieldType();
                String fieldValNumber = layout.getShowField();
                if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldType)) {
                    // The show field holds the index set in selRefInfo. Long.valueOf throws
                    // NumberFormatException if it is not numeric.
                    Long index = Long.valueOf(fieldValNumber);
                    // Type 2 without the numeric check: the group's parameter dimensions must
                    // equal refDimNums, and on success the field is rewritten to the target id.
                    errorStr = checkRefObj(ResManager.loadKDString("显示内容", "FunctionImportHandler_8", "epm-eb-business"), VariableTypeEnum.Combination, refCombObjs, 2, false, refDimNums
                            , index, (refObjId) -> layout.setShowField(refObjId.toString()));
                    if (errorStr != null) {
                        return errorStr;
                    }
                } else if (FieldTypeEnum.CONDITION.getValue().equals(fieldType)) {
                    Long index = Long.valueOf(fieldValNumber);
                    // Same rule for a condition variable, resolved through the condition index map
                    // and objects.
                    errorStr = checkRefObj(ResManager.loadKDString("显示内容", "FunctionImportHandler_8", "epm-eb-business"), VariableTypeEnum.Condition, refConditionObjs, 2, false, refDimNums
                            , index, (refObjId) -> layout.setShowField(refObjId.toString()));
                    if (errorStr != null) {
                        return errorStr;
                    }
                }
            }
        }
        return errorStr;
    }

    /**
     * 判断引用信息
     *
     * @param preText         lang提示词
     * @param refValType      引用变量类型
     * @param refObjs         引用的变量对象
     * @param checkDimGroupType 要校验的维度组类型，1-不允许有函数入参维度，2-须与当前引用维度一致，3-有函数入参维度时须与当前引用维度一致
     * @param checkDataType   判断是否是数值型指标
     * @param refDimNums      当前引用的维度编码
     * @param indexNumber     引用变量的索引
     * @param refObjConsumer  替换为BOS中引用变量ID
     * @return 校验错误信息
     */
    private String checkRefObj(String preText, VariableTypeEnum refValType, Map<String, DynamicObject> refObjs, int checkDimGroupType, boolean checkDataType, Set<String> refDimNums
            , Long indexNumber, Consumer<Long> refObjConsumer) {
        // When IDUtils.isNotNull rejects the index, nothing is referenced and the check passes.
        if (IDUtils.isNotNull(indexNumber)) {
            // The index maps back to the source number, which is also the key of refObjs, so a
            // variable absent from the target yields a not-exist error.
            String fieldValNumber = getImportContext().getIndexNumberMap(refValType.getMetadata()).get(indexNumber);
            DynamicObject refObj = refObjs.get(fieldValNumber);
            if (refObj == null) {
                return ResManager.loadResFormat("%1引用的%2%3不存在", "FunctionImportHandler_9", "epm-eb-business", preText, refValType.getName(), fieldValNumber);
            } else if (checkDataType && refValType == VariableTypeEnum.Combination
                    && !MetricDataTypeEnum.isNumber(refObj.getString("metricdatatype"))) {
                return ResManager.loadResFormat("%1引用的%2%3不是数值类型", "FunctionImportHandler_11", "epm-eb-business", preText, refValType.getName(), fieldValNumber);
            }
            //维度依赖
            String errorDim = checkRefFuncParam(checkDimGroupType, refObj, refDimNums);
            if (errorDim != null) {
                return ResManager.loadResFormat("%1引用的%2%3关联的函数入参维度与当前函数不匹配：%4", "FunctionImportHandler_10", "epm-eb-business",
                        preText, refValType.getName(), fieldValNumber, errorDim);
            }
            // The consumer runs only after every check passes, so a failing reference keeps its
            // source index.
            if (refObjConsumer != null) {
                refObjConsumer.accept(refObj.getLong("id"));
            }
        }
        return null;
    }

    /**
     * 校验判断条件
     */
    private String checkCondition(String preText, JudgeCondition filterCondition,
                                  boolean isMemberFilter, Map<String, DynamicObject> refCombObjs, Set<String> refDimNums) {
        if (filterCondition != null) {
            for (Condition condition : filterCondition.getConditionList()) {
                // Left values use type 2 inside a member filter and type 1 otherwise.
                String errorMes = checkRefObj(preText, VariableTypeEnum.Combination, refCombObjs, isMemberFilter ? 2 : 1, true, refDimNums, condition.getLeftVal(), condition::setLeftVal);
                if (errorMes != null) {
                    return errorMes;
                }
                // Right values use type 3 inside a member filter, so a right-hand combination with
                // no parameter dimensions is accepted there.
                errorMes = checkRefObj(preText, VariableTypeEnum.Combination, refCombObjs, isMemberFilter ? 3 : 1, true, refDimNums, condition.getRightVal(), condition::setRightVal);
                if (errorMes != null) {
                    return errorMes;
                }
            }
        }
        return null;
    }

    /**
     * 判断引用的函数入参维度与当前引用的维度是否匹配
     */
    private String checkRefFuncParam(int checkType, DynamicObject refFuncDim,
                                     Set<String> refDimNums) {
        // Example with refDimNums {A,B}: "A,B" matches. "A" differs in count and returns "A->A,B".
        // An empty string fails type 2 as "->A,B" but passes type 3. A null value passes types 2
        // and 3. The joined part follows set iteration order.
        String refFunctionDimNums = refFuncDim.getString("reffunctiondimnums");
        if (checkType == 1) { //不允许引用函数的维度
            if (StringUtils.isNotEmpty(refFunctionDimNums)) {
                // Type 1: any parameter dimension is an error, reported as the dimensions followed
                // by "->".
                return refFunctionDimNums + "->";
            }
        } else if (checkType == 2 || checkType == 3) { //要求引用函数相同的维度
            boolean notMatch = false;
            if (refFunctionDimNums != null) {
                // An empty string splits to zero dimensions rather than one empty entry. Entries
                // are compared untrimmed.
                String[] splitDimNums = refFunctionDimNums.isEmpty() ? new String[0] : refFunctionDimNums.split(",");
                if (splitDimNums.length == refDimNums.size()) {
                    for (String dimNum : splitDimNums) {
                        if (!refDimNums.contains(dimNum)) {
                            notMatch = true;
                            break;
                        }
                    }
                } else {
                    notMatch = true;
                }
            }
            // Type 3 tolerates a mismatch only when the referenced variable has no parameter
            // dimensions.
            if (notMatch && (checkType == 2 || StringUtils.isNotEmpty(refFunctionDimNums))) {
                return refFunctionDimNums + "->" + String.join(",", refDimNums);
            }
        }
        return null;
    }

}
