/*
 * Runs business-rule calculations for an algorithm calculation request and returns the resulting
 * cells. doService first makes sure a save-data context exists, then classifies the request
 * through checkRuleSimple. That result either skips work because all data is locked, sends a
 * single simplified rule to the Shrek formula engine, or runs the algorithm engine and then
 * diff-saves its output. The option objects and the bgCells result are instance state that every
 * step reads or overwrites. Stats timings are collected along the way and logged at the end.
 */
package kd.epm.eb.olap.service.biztemplate;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.log.Stats.StatItem;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapCalcOption;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.biztemplate.strategy.ReturnChangeDataStrategy;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.service.request.ShrekCalcRequest;

public class CalcBizTemplate {
    private static final Log log = LogFactory.getLog(CalcBizTemplate.class);
    /**
     * Read to choose between the leaf and non-leaf paths and whether to return only changed cells;
     * set through the public setters before doService.
     */
    private OlapCalcOption calcOption = new OlapCalcOption();
    private OlapWriteOption writeOption = new OlapWriteOption();

    /**
     * Stays the immutable empty list when all data is locked or no rule is in scope, so doService
     * then returns an empty result.
     */
    List<BGCell> bgCells = Collections.EMPTY_LIST;
    private Stats stats= new Stats("CalcBizTemplate");


    public static CalcBizTemplate newInstance(){
        return new CalcBizTemplate();
    }

    private CalcBizTemplate(){

    }

    /**
     * The classification decides the path: AllDataLock skips calculation, OlapCalc uses the
     * formula engine, and any other result uses the algorithm engine. afterDoService always runs
     * and logs whatever bgCells holds.
     */
    public final List<BGCell> doService(AlgoCalcRequest request){

        log.info(StrUtils.format("CalcBizTemplate,request: {}",request.toString()));

        //请求参数预处理
        beforeDoService();

        //规则简化检查
        CheckResult checkResult = checkRuleSimple(request);
        //算法 or olap
        if(CheckResult.AllDataLock != checkResult){
            if(CheckResult.OlapCalc == checkResult){
                olapCalcStrategy(request);
            }else{
                algoCalcStrategy(request);
            }
        }

        //相关日志打印
        afterDoService();

        return bgCells;
    }





    /**
     * On return, bgCells holds either the full algorithm output or, when returnChangeData is set,
     * only the cells that the save step returned.
     */
    private void algoCalcStrategy(AlgoCalcRequest request){

        //算法引擎计算
        StatItem algoCalc = stats.createStatItem("algoCalc");

        //规则范围过滤
        if(request.getOptions().getNeedFilterRule()){
            List<RuleDto> ruleDtos ;
            // With non-leaf calculation on, no leaf restriction is passed (null), so rules are
            // filtered by scope alone; otherwise only rules matching LEAF survive.
            if(calcOption.isCalcNotLeafRule()){
                ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), request.getRules(), null);
            }else{
                ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), request.getRules(), LeafFeature.LEAF);
            }
            // If no rule survives, nothing is computed or saved and bgCells keeps its previous
            // value.
            if(ruleDtos.isEmpty()){
                algoCalc.appendAndClose("rule is not in scope.");
                return;
            }
            request.setRules(ruleDtos);
        }

        // 算法计算
        bgCells = algoCalc(request);
        algoCalc.close();

        // 保存数据
        StatItem save = stats.createStatItem("save");
        List<BGCell> changeCells;
        // The non-leaf flag picks the save path: compareSaveUnLeaf filters the changed cells
        // through filterUnLeaf before saving, while compareSave saves every changed cell.
        if(calcOption.isCalcNotLeafRule()){
            changeCells = compareSaveUnLeaf(request, bgCells);
        }else{
            changeCells = compareSave(request, bgCells);
        }

        if(calcOption.isReturnChangeData()){
            bgCells = changeCells;
        }
        save.close();
    }

    private void afterDoService() {
        // Only the first cell is sampled into the message, or "null" when the list is empty, so
        // large results stay out of the log.
        stats.appendMessage(StrUtils.format("result size:{},results sampling:{}",bgCells.size(),bgCells.isEmpty()?"null":bgCells.get(0).toString()));
        log.info(stats.toString("budget-olap-log:"));
    }

    /**
     * Reached only when checkRuleSimple saw exactly one rule, so get(0) is that rule.
     */
    private void olapCalcStrategy(AlgoCalcRequest request){
        //shrek 公式引擎计算
        StatItem shrekCalc = stats.createStatItem("shrekCalc");
        Map<String, Set<String>> memberInfo = request.getMemberInfo();

        // 规则只作用于末级时，计算范围只保留末级成员
        if (request.getRules().get(0).getLeafFeature() == kd.epm.eb.algo.olap.LeafFeature.LEAF) {
            memberInfo = filterLeafScope(memberInfo, request.getDatasetId(),ModelCacheContext.getOrCreate(request.getModelId()));
        }
        // A null scope means some dimension kept no leaf members, so the Shrek calculation is
        // skipped.
        if(memberInfo==null){
            shrekCalc.appendAndClose("rule is leaf and calc range NoLeaf.don't calc");
            return;
        }

        // 获取返回数据
        ReturnChangeDataStrategy returnChangeDataStrategy = new ReturnChangeDataStrategy(calcOption.isReturnChangeData());
        // The "before" query must run ahead of shrekCalc so that getChangeData can compare against
        // the values prior to the calculation.
        returnChangeDataStrategy.queryBefore(new QueryRequest(request.getModelId(), request.getDatasetId(), memberInfo));

        // 公式计算
        ShrekCalcRequest shrekCalcRequest = new ShrekCalcRequest(request.getModelId(), request.getDatasetId(), memberInfo,request.getRules().get(0),true);
        shrekCalc(shrekCalcRequest);

        // 取变化数据
        bgCells = returnChangeDataStrategy.getChangeData();
        shrekCalc.close();
    }

    private void beforeDoService() {
        //没有Context的要设置Context
        if(OlapContext.getSaveDataContext()==null){
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BizRule));
        }
    }

    /**
     *  按维度只保留末级成员；某个维度没有末级成员时返回null
     */
    private Map<String, Set<String>> filterLeafScope(Map<String, Set<String>> ruleScope, Long dataSetId,
                                                     IModelCacheHelper modelCache) {
        // Example: with scope {Account: [A, B], Entity: [E]}, where A and E are leaves and B is
        // not, the result is {Account: [A], Entity: [E]}. If Entity had only non-leaf members, the
        // whole method would return null. An empty input scope yields an empty map, not null.
        Map<String, Set<String>> leafScope = new HashMap<>(16);
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(dataSetId);
        for(Map.Entry<String, Set<String>> entry : ruleScope.entrySet()){
            String dimNumber = entry.getKey();
            Set<String> members = entry.getValue();
            Set<String> leafMembers = new HashSet<>(members.size());
            for(String memberNumber : members){
                // The member is resolved in the view that the dataset binds to this dimension.
                Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber);
                if(member.isLeaf()){
                    leafMembers.add(memberNumber);
                }
            }

            if(leafMembers.isEmpty()){
                return null;
            } else {
                leafScope.put(dimNumber, leafMembers);
            }
        }
        return leafScope;
    }



    /**
     * 保存非末级
     */
    private List<BGCell> compareSaveUnLeaf(AlgoCalcRequest request, List<BGCell> cells) {


        // Reads the values currently stored in the request scope so that only cells whose values
        // differ from them are written.
        QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
        List<BGCell> oldCells = OlapManager.getInstance().queryList(req);

        // 比较差异数据
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(req.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(req.getDatasetId());
        java.util.LinkedList<BGCell> changeCells =
                AlgoCalcUtils.getChangeCell(oldCells, cells, dimensionList);

        //非末级保存
        SaveRequest saveRequest = new SaveRequest(request.getModelId(), request.getDatasetId(),changeCells);
        // The saved list replaces the request data, so only the cells kept by filterUnLeaf are
        // written.
        List<BGCell> bgCells = OlapManager.getInstance().filterUnLeaf(saveRequest, modelCache, request.getViewMap());
        saveRequest.setDatas(bgCells);
        List<BGCell> saveList = OlapManager.getInstance().saveList(saveRequest,writeOption);

        return saveList;
    }


    /**
     * @return 数据全部锁定、olap引擎计算或算法引擎计算
     * */
    private CheckResult checkRuleSimple(AlgoCalcRequest request){
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        //数据锁定判断
        IDataLockChecker checker = DataLockService.getInstance().getChecker(request.getModelId(),request.getDatasetId());

        //1、正常流程，规则命中一条； 如果规则集为空，算法引擎处理
        if(request.getRules().size() != 1){
            return CheckResult.AlgoCalc;
        }

        //2、规则简化检查
        RuleDto ruleDto = request.getRules().get(0);
        // The non-leaf flag is passed along so the check can take the same leaf setting into
        // account.
        return CheckRuleSimpleUtils.check(modelCache,ruleDto,request.getMemberInfo(),checker,calcOption.isCalcNotLeafRule());
    }


    /**
     * 规则简化调用shrekDao方法计算
     *
     */
    private void shrekCalc(ShrekCalcRequest request){


        RuleDto ruleDto = request.getRule();
        Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
        parse2RPN.parse();
        // The formula must parse to a binary expression whose left side is a member expression;
        // otherwise these casts throw ClassCastException.
        BinaryExpr binaryExpr = (BinaryExpr)parse2RPN.getExpr();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);
        /*规则右侧维度成员增加属性 */
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        // Collectors.toMap throws IllegalStateException if two right-side items share a member
        // key.
        Map<String, RuleRightItemDto> ruleRightItemDtoMap =
                ruleRightItemDto.stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey,v->v));
        Environment env = new Environment();
        env.setRuleDto(ruleDto);
        env.setBizModelId(request.getDatasetId());
        env.setMainDimNumber(dimension.getNumber());
        env.setLeftMembers(ruleDto.getLeftMembers());
        env.setRuleRightItemDtoMap(ruleRightItemDtoMap);
        env.setModelCache(modelCache);
        // Both sides are rendered with the same environment, which carries the rule, the dataset,
        // the main dimension and the right-side item map.
        String leftMdx = ((MdxMemberExpr) binaryExpr.getLeft()).toLeftShrekString(env);
        String rightMdx = binaryExpr.getRight().toShrekString(env);
        //todo mainCube?
        String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
        List<Pair<String, String>> rules = Collections.singletonList(Pair.onePair(leftMdx, rightMdx));

        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        Map<String, Set<String>> calcInfos = Maps.newHashMapWithExpectedSize(memberInfo.size());

        // Each dimension in the scope is narrowed by the rule's left-hand members for that
        // dimension; dimensions the rule does not name keep their full scope. Example: left {A1,
        // A2} and scope {A2, A3} give {A2}.
        for (Map.Entry<String,Set<String>> entry : memberInfo.entrySet()){
            Set<String> leftSet = ruleDto.getLeftMembers().get(entry.getKey());
            if(leftSet == null){
                calcInfos.put(entry.getKey(),entry.getValue());
            }else{
                HashSet<String> strings = new HashSet<>(leftSet);
                strings.retainAll(entry.getValue());
                if(strings.isEmpty()){
                    // An empty intersection means the rule writes nothing in this scope, so the
                    // method returns without calling the engine; the caller still reads change
                    // data afterwards.
                    return;
                }else{
                    calcInfos.put(entry.getKey(),strings);
                }
            }
        }

        try {
            BgmdShrekDao.getInstance().calcRule(modelCache.getModelobj(), cubeNumber,
                    dimension.getNumber(), calcInfos, rules,request.isAddLog());
        } catch (Exception e) {
            log.error(e);
            // Any engine failure is logged and rethrown as a business exception carrying the rule
            // number and the original message.
            throw new KDBizException(
                    ResManager.loadResFormat("规则[%1]执行失败[%2],请联系管理员处理。", "", "", ruleDto.getNumber(),
                            e.getMessage()));
        }
    }

    /**
     * 算法引擎调用OlapManager方法计算
     */
    private List<BGCell> algoCalc(AlgoCalcRequest request) {

        // Uses the instance write option, which setWriteOption may have replaced.
        OlapWriteOption writeOption = this.writeOption;

        boolean saveUnAggData = writeOption.isSaveUnAggData();
        // A single rule goes to singleCalc when it has no offsets, or when unaggregated data is to
        // be saved even though offsets exist; every other case uses the general algoCalc path.
        if(request.getRules().size()==1 &&  (request.getRules().get(0).getOffsetMap().isEmpty() || saveUnAggData)){
            return OlapManager.getInstance().singleCalc(request);
        }
        return OlapManager.getInstance().algoCalc(request);
    }



    /**
     * 保存数据
     */
    private List<BGCell> compareSave(AlgoCalcRequest request, List<BGCell> cells) {


        // Query, diff and save follow the same order as compareSaveUnLeaf, but without leaf
        // filtering.
        QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
        List<BGCell> oldCells = OlapManager.getInstance().queryList(req);

        // 比较差异数据
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(req.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(req.getDatasetId());

        java.util.LinkedList<BGCell> changeCells =
                AlgoCalcUtils.getChangeCell(oldCells, cells, dimensionList);

        //保存
        SaveRequest saveRequest = new SaveRequest(request.getModelId(), request.getDatasetId(),changeCells);
        List<BGCell> bgCells = OlapManager.getInstance().saveList(saveRequest,writeOption);

        return bgCells;
    }


    public void setReturnChangeData(boolean returnChangeData) {
        this.calcOption.setReturnChangeData(returnChangeData);
    }
    public void setCalcOneRule(boolean calcOneRule) {
        // Despite its name, this sets the non-leaf calculation flag, which selects the rule scope
        // filter, the save path and the leaf setting passed to the simplification check.
        this.calcOption.setCalcNotLeafRule(calcOneRule);
    }
    public void setWriteOption(OlapWriteOption writeOption) {
        this.writeOption = writeOption;
    }


}
