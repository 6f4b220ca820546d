/*
 * Imports judgment-condition rows into the current business model. A first pass gathers every
 * condition number and every combination number that entries reference, so the existing objects
 * are fetched in batches. It also asks the quote checker which of the matching existing conditions
 * are already referenced elsewhere. A second pass checks each row and resolves the entry numbers
 * to numeric combination ids. It blocks replacing a referenced condition whose parameter
 * dimensions would change, then saves the row and records a quote from the condition to each
 * combination it uses.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteCheck;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.StringUtils;

public class ConditionImportHandler extends ARptVarImportHandler {

    /**
     * A row that fails any check is logged and skipped without stopping the other rows. Entry maps
     * are changed in place: their source and compare numbers are replaced by ids before saving.
     */
    protected void selectData(List<Map<String, Object>> allRowData) {
        //先获取引用的指标
        Set<String> combNumbers = new HashSet<>(16);
        Set<String> conditionNumbers = new HashSet<>(16);
        for(Map<String, Object> rowData : allRowData){
            String number = (String)rowData.get("number");
            conditionNumbers.add(number);

            List<Map<String, Object>> entryRowsData = (List)rowData.get("entryentity");
            for (Map<String, Object> entryData : entryRowsData) {
                combNumbers.add((String)entryData.get("source"));
                combNumbers.add((String)entryData.get("compare"));
            }
        }
        // Entries without a compare value add null or an empty string to the set, so both are
        // dropped before the lookup.
        combNumbers.remove(null);
        combNumbers.remove("");
        Map<String, DynamicObject> refCombObjs = getRefValObjs(VariableTypeEnum.Combination, combNumbers);
        Map<String, DynamicObject> refConditionObjs = getRefValObjs(VariableTypeEnum.Condition, conditionNumbers);
        //获取已被引用的判断条件
        Set<Long> conditionIds = new HashSet<>(16);
        // Only conditions that already exist with an imported number are checked; the quote
        // checker returns the subset of these ids that are already referenced.
        refConditionObjs.values().forEach(obj -> conditionIds.add(obj.getLong("id")));
        CheckQuote checkQuote = new CheckQuote(getModelId(), 0L, 0L, conditionIds, MemberTypeEnum.JUDGECONDITION);
        Set<Long> refConditions = QuoteCheck.get().checkQuote(checkQuote);

        AnalyseReportUtil analyseReportUtil = AnalyseReportUtil.getInstance();
        // The model's dimension numbers are passed to getRefDimNumsStr to build the dimension
        // strings.
        List<String> dimNums = getModelCacheHelper().getDimensionListByBusModel(getBizModelId()).stream()
                        .map(BaseCache::getNumber)
                        .collect(Collectors.toList());
        BillColGroup colConfig = getColConfig();

        // The label lets a failure inside the entry loop skip the whole row instead of only one
        // entry.
        rowLoop:
        for(Map<String, Object> rowData : allRowData){
            String number = (String)rowData.get("number");
            String name = (String)rowData.get("name");
            DynamicObject conditionObj = refConditionObjs.get(number);
            // If either check returns true, the row is skipped before any of its entries are
            // resolved.
            if (checkNumberAndName(name, number) || checkRepObj(conditionObj, number, name))
                continue;

            List<Map<String, Object>> entryRowsData = (List)rowData.get("entryentity");
            // Collects the id of every combination the row references; these ids become the quote
            // records after the save.
            Set<Long> refDimGroupIds = new HashSet<>(16);
            RefDimColInfo refDimColInfo = new RefDimColInfo();
            for (Map<String, Object> entryData : entryRowsData) {
                String sourceCombNumber = (String)entryData.get("source");
                String compareCombNumber = (String)entryData.get("compare");
                DynamicObject refCombObj = refCombObjs.get(sourceCombNumber);
                // Every entry needs a source that exists in the model; a missing one fails the
                // whole row.
                if(refCombObj == null) {
                    addRowErrorLog(number, name, ResManager.loadResFormat("引用的指标%1不存在", "ConditionImportHandler_2", "epm-eb-business", sourceCombNumber));
                    continue rowLoop;
                }
                // Both source and compare must be numeric metrics, since the condition compares
                // values.
                if(!MetricDataTypeEnum.isNumber(refCombObj.getString("metricdatatype"))) {
                    addRowErrorLog(number, name, ResManager.loadResFormat("引用的指标%1不是数值类型", "ConditionImportHandler_3", "epm-eb-business", sourceCombNumber));
                    continue rowLoop;
                }
                // The number is overwritten with the id here, before the compare is checked, so a
                // later failure in the same row leaves this entry already changed.
                entryData.put("source", refCombObj.getLong("id"));
                analyseReportUtil.selRefDimNumOnObj(refCombObj, refDimColInfo);
                refDimGroupIds.add(refCombObj.getLong("id"));
                // The compare side is optional and is resolved only when a number is given.
                if(StringUtils.isNotEmpty(compareCombNumber)) {
                    refCombObj = refCombObjs.get(compareCombNumber);
                    if(refCombObj == null) {
                        addRowErrorLog(number, name, ResManager.loadResFormat("引用的指标%1不存在", "ConditionImportHandler_2", "epm-eb-business", compareCombNumber));
                        continue rowLoop;
                    }
                    if(!MetricDataTypeEnum.isNumber(refCombObj.getString("metricdatatype"))) {
                        addRowErrorLog(number, name, ResManager.loadResFormat("引用的指标%1不是数值类型", "ConditionImportHandler_3", "epm-eb-business", compareCombNumber));
                        continue rowLoop;
                    }
                    entryData.put("compare", refCombObj.getLong("id"));
                    analyseReportUtil.selRefDimNumOnObj(refCombObj, refDimColInfo);
                    refDimGroupIds.add(refCombObj.getLong("id"));
                }
            }
            RefDimStrInfo refDimNumsStr = analyseReportUtil.getRefDimNumsStr(refDimColInfo, dimNums);
            // This applies only when replacing an existing condition that is already referenced.
            // Function dimensions are compared first, then parameter dimensions, and any
            // difference rejects the row. For example, if the stored function dimensions are A,B
            // and the new ones are A, an error naming both values is logged and the row is not
            // saved.
            if(isReplace() && conditionObj != null && refConditions.contains(conditionObj.getLong("id"))) {
                if(!refDimNumsStr.getRefFunctionDims().equals(conditionObj.getString("reffunctiondimnums"))) {
                    addRowErrorLog(number, name,
                            ResManager.loadResFormat("目标业务模型已存在相同编码的判断条件已被引用且函数入参维度发生了变化:%1->%2",
                                    "ConditionImportHandler_4", "epm-eb-business", conditionObj.getString("reffunctiondimnums"),
                                    refDimNumsStr.getRefFunctionDims()));
                    continue;
                } else if(!refDimNumsStr.getRefParamDims().equals(conditionObj.getString("refparamdimnums"))) {
                    addRowErrorLog(number, name,
                            ResManager.loadResFormat("目标业务模型已存在相同编码的判断条件已被引用且参数入参维度发生了变化:%1->%2",
                                    "ConditionImportHandler_5", "epm-eb-business", conditionObj.getString("refparamdimnums"),
                                    refDimNumsStr.getRefParamDims()));
                    continue;
                }
            }

            // selObj2Save returns the saved object; its id is the owner of the quote records
            // written next.
            conditionObj = selObj2Save(colConfig, rowData, conditionObj, refDimNumsStr);
            // Records that this judgment condition references each combination id collected for
            // the row.
            addQuote(new MemberQuoteDao(getModelId(), 0L, 0L, refDimGroupIds, MemberTypeEnum.DIMGROUP, MemberQuoteResourceEnum.JudgeCondition, conditionObj.getLong("id")));
        }
        System.out.println("");
    }

}
