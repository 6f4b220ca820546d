/*
 * Turns a year-value rule function into a numeric MDX lookup of an account in an earlier budget
 * year, and also into display panels, a validation check and range analysis. toMdx, toPanel,
 * doCheck and getReturnType each look up this function's stored data by functionKey in an
 * environment map. toMdx builds a Value(...) tuple from three parts: the ParallelPeriod year
 * ancestor narrowed to the chosen half, quarter or month, the parsed account members, and an
 * optional FirstMember over relationfun. The fields are filled through the setters before any of
 * these methods run, and memberExpr must be set before analyzeRange, checkRuleEnlarge or
 * getReturnType is called.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Node for the YearValue function; memberExpr and the optional relationfun are sub-expressions,
 * while yearoffset and specifiedperiod are the raw parameter strings used by toMdx.
 */
public class YearValueFun extends SetFun {

    // 通过动态对象id,找到账户范围和第二参数的范围,拼接到mdx中
    // 账户维度和其他第二参数维度直接拼接到 需要计算的账户维度上
    private String functionName = null;

    /**
     * Key of this function's stored definition, used to look it up in the environment's function
     * map and formula map and to link it to its account member key.
     */
    private String functionKey = null;

    /**
     * 需要取值的账户 drillMember[2], drillMember[1,2] , drillMember(根据.),drillMember(树形) 等情况
     */
    private MdxMemberExpr memberExpr;

    /**
     * 往前推算的年数,例如yearoffset为1则取上一年的值
     */
    private String yearoffset;
    /**
     * 整断面(Y) 、第一季度(Q1) 前半年(HF1) 后半年(HF2) 一月(M01) 等值
     */
    private String specifiedperiod;

    /**
     * 通过维度和成员来找到对应的关系,拼接FirstMember(维度,范围)
     */
    private SetFun relationfun;


    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionKey() {
        return functionKey;
    }

    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }

    public MdxMemberExpr getMemberExpr() {
        return memberExpr;
    }

    public void setMemberExpr(MdxMemberExpr memberExpr) {
        this.memberExpr = memberExpr;
    }

    /**
     * Kept as text; toMdx parses it with Integer.parseInt, so a non-integer value throws
     * NumberFormatException there.
     */
    public String getYearoffset() {
        return yearoffset;
    }

    public void setYearoffset(String yearoffset) {
        this.yearoffset = yearoffset;
    }

    public String getSpecifiedperiod() {
        return specifiedperiod;
    }

    public void setSpecifiedperiod(String specifiedperiod) {
        this.specifiedperiod = specifiedperiod;
    }

    public SetFun getRelationfun() {
        return relationfun;
    }

    public void setRelationfun(SetFun relationfun) {
        this.relationfun = relationfun;
    }

    @Override
    public FunReturnType getReturnType() {
        // Always numeric, whatever the account or period chosen.
        return FunReturnType.Numeric;
    }

    /**
     * memberExpr应该是single或按照,分割的形式,截取出必要的数据
     */
    @Override
    public String toMdx(Environment env) {

        // The stored definition supplies the account range; the cast assumes the map holds a
        // RuleFunction for this key.
        RuleFunction ruleFunction = (RuleFunction) env.getFunctionMap().get(functionKey);
        if(ruleFunction==null){
            // With no stored definition, the expression is built from memberExpr alone, crossed
            // with the BP current member, and picks the last child of the parallel period at a
            // fixed year level.
            return "Value(Tail(ParallelPeriod(BP.BudgetPeriod.FY2022.Level,0 , `BP`.CurrentMember*" + memberExpr.toMdx(env) + ").Children,1).Item(0))";
        }
        Map<String, Object> allVal = ruleFunction.getAllValues();

        // (char) 44 is a comma, so the account members come back comma-joined and without
        // brackets, ready to sit inside the tuple.
        String accountRangeMembStr = this.getDimRangeInfoToString(allVal, FunctionItemEnum.ACCOUNT.getKey(),
                (char) 44, false, env);

        PeriodEnum periodEnum  = PeriodEnum.getEnumByKey(specifiedperiod);

        StringBuilder stringBuilder = new StringBuilder();

        // 找到上一级是否要取的值 例如如果是 hf1 或 hf2则 找到上一年子级上半年和下半年,q1则在上一级找到第一季度..,lead循环处理
        stringBuilder.append("Value(Ancestor(ParallelPeriod(BP.BudgetPeriod.FirstChild.Level,");
        // The offset is negated into the ParallelPeriod index: yearoffset "1" writes
        // ParallelPeriod(BP.BudgetPeriod.FirstChild.Level,-1, `BP`.CurrentMember).
        stringBuilder.append(-Integer.parseInt(yearoffset));
        stringBuilder.append(", `BP`.CurrentMember), BP.BudgetPeriod.FirstChild.Level)");
        // Y keeps the year-level ancestor. HF1 and HF2 take its first or last child. Quarters go
        // two levels down and Lead(n) steps n members along that level, so Q3 is the first quarter
        // then Lead(2). Months go three levels down, so M05 is the first month then Lead(4).
        switch (periodEnum){
            case Y: break;
            case HF1:
                stringBuilder.append(".FirstChild");
                break;
            case HF2:
                stringBuilder.append(".LastChild");
                break;
            case Q1:
                stringBuilder.append(".FirstChild.FirstChild");
                break;
            case Q2:
                stringBuilder.append(".FirstChild.FirstChild.Lead(1)");
                break;
            case Q3:
                stringBuilder.append(".FirstChild.FirstChild.Lead(2)");
                break;
            case Q4:
                stringBuilder.append(".FirstChild.FirstChild.Lead(3)");
                break;
            case M01:
                stringBuilder.append(".FirstChild.FirstChild.FirstChild");
                break;
            case M02:
                stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(1)");
                break;
            case M03:
                stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(2)");
                break;
            case M04:
                stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(3)");
                break;
            case M05:
                stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(4)");
                break;
            case M06:
                stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(5)");
                break;
            case M07:
                stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(6)");
                break;
            case M08:
                stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(7)");
                break;
            case M09:
                stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(8)");
                break;
            case M10:
                stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(9)");
                break;
            case M11:
                stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(10)");
                break;
            case M12:
                stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(11)");
                break;
            default:
                // Any period key without a branch here stops generation instead of producing a
                // partial expression.
                throw new IllegalStateException("Unexpected value: " +specifiedperiod);
        }
        // The period navigation is closed as the tuple's first element, and the account members
        // follow after this comma.
        stringBuilder.append(",");
        stringBuilder.append(accountRangeMembStr);
        // The relation part is optional; without it the tuple has only period and account members.
        if (relationfun != null) {
            //  relationfun有可能是按,分割的,取第一个即可
            String relationFunMdx = relationfun.toMdx(env);
            if(relationfun instanceof SingleMemberExpr) {
                // A single member is wrapped in braces so that FirstMember receives a set as its
                // first argument.
                relationFunMdx = "{" + relationFunMdx + "}";
            }
            String dimNumber = relationfun.getDimNumber();
            IModelCacheHelper modelCacheHelper = env.getModelCache();
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            stringBuilder.append(",");
            // The relation dimension's short number is back-quoted as FirstMember's second
            // argument, naming which dimension to take the first member from.
            stringBuilder.append("FirstMember(").append(relationFunMdx).append(",`").append(dimension.getShortNumber()).append("`)");
        }
        stringBuilder.append(")");
        return stringBuilder.toString();
    }


    /**
     * Parses the JSON stored under key into a FormulaMemberPojo and writes each referenced member
     * as MDX, joined by separate and optionally wrapped in parentheses. Members are resolved
     * through the view that the current business model maps to their dimension. For example, two
     * members give "m1,m2" with a comma separator.
     */
    private String getDimRangeInfoToString(Map<String, Object> allVal, String key, char separate,
                                           boolean needBracket, Environment env) {

        String keyInfo = (String) allVal.get(key);
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);

        IModelCacheHelper modelCache = env.getModelCache();
        Long bizModelId = env.getBizModelId();
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(bizModelId);
        Set<String> fixDimension = env.getFixDimension();

        StringBuilder memberStr = new StringBuilder();
        if (needBracket) {
            memberStr.append('(');
        }
        for (DimMemberPojo refDimMember : formulaMemberPojo.getRefDimMembers()) {

            String dimNumber = refDimMember.getDimNumber();

            Dimension dimension = modelCache.getDimension(dimNumber);
            // Dimensions in the environment's fixed set are left out of the generated member list.
            if (fixDimension.contains(dimNumber)) {
                continue;
            }
            Member member = dimension.getMember(viewMap.get(dimNumber), refDimMember.getNumber());
            // 维度 成员拼接
            if (dimension.isKeepTree()) {
                // Tree-keeping dimensions are addressed by the member's long number; the others
                // use its plain number.
                memberStr.append(ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber()));
            } else {
                memberStr.append(ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getNumber()));
            }
            memberStr.append(separate);
        }

        // Drops the separator appended after the last member.
        memberStr.deleteCharAt(memberStr.length() - 1);
        if (needBracket) {
            memberStr.append(')');
        }
        return memberStr.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Panels are appended in display order: opening text, account member, parameters, relation
        // panels, closing bracket.
        List<ExprPanel> panels = Lists.newLinkedList();
        IRuleFunction ruleFunction = env.getFunctionMap().get(functionKey);
        Map<String, Object> allVal = ruleFunction.getAllValues();
        yearValueFuncToPanel(env, panels, allVal);
        return panels;
    }


    // 第一个值取AccountMemberKey, 第二个值取yearoffset,第三个值取specifiedperiod
    private void yearValueFuncToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {

        // The parameters shown come from the stored values (allVal), not from this node's fields,
        // which the locals below shadow.
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);

        panel.addShowStringAndValue("@YearValue(", null);
        panels.add(panel);

        //账户成员展示
        this.addAccountPanel(env, panels, allVal);

        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);

        String yearoffset = (String) allVal.get("yearoffset");
        String specifiedperiod = (String) allVal.get("specifiedperiod");
        // For yearoffset "1" and a Q1 key this shows ",1," followed by the period's display name
        // and a trailing comma.
        String showString = "," + yearoffset + ","
                + PeriodEnum.getEnumByKey(specifiedperiod).getName() + ",";

        panel.addShowStringAndValue(showString, null);
        panels.add(panel);
        if (relationfun != null) {
            panels.addAll(relationfun.toPanel(env));
        }

        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(")", null);
        panels.add(panel);

    }

    /**
     * Reads the account JSON and the saved accountmemberkey, then builds the member panel through
     * the overload below.
     */
    private void addAccountPanel(PanelEnvironment env,
                                 List<ExprPanel> panels, Map<String, Object> allVal) {

        String keyInfo = (String) allVal.get(FunctionItemEnum.ACCOUNT.getKey());
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);

        String key = (String) allVal.get("accountmemberkey");
        addAccountPanel(env, key, panels, formulaMemberPojo);

    }

    private void addAccountPanel(PanelEnvironment env, String memberKey,
                                 List<ExprPanel> panels, FormulaMemberPojo formulaMemberPojo) {
        // Unlike the text panels, this is a Member panel keyed by the saved member key, so it can
        // be matched to its stored value.
        ExprPanel panel = new ExprPanel(memberKey, ExprPanelType.Member, true);
        List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();

        int versionLength = refDimMembers.size();

        StringBuilder accountNames = new StringBuilder();
        for (int j = 0; j < versionLength; j++) {
            DimMemberPojo refDimMember = refDimMembers.get(j);
            accountNames.append(refDimMember.getName()).append("|");
        }
        // Removes the trailing "|", so accounts A and B show as "A|B".
        accountNames.setLength(accountNames.length() - 1);

        //获取保存的成员值
        Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
        // The saved value for this member key is shown as text, or null if nothing was stored.
        ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(memberKey);
        String val = ruleMemberBo.getValue() == null ? null : ruleMemberBo.getValue().toString();
        panel.addShowStringAndValue(accountNames.toString(), val);
        panels.add(panel);

    }


    @Override
    public String toShrekString(Environment env) {
        // Produces no Shrek string for this function; callers get null.
        return null;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Marks that checks below run inside YearValueFun; reset to null once the check finishes
        // normally.
        env.setParentToolEnum(ToolEnum.YearValueFun);
        IRuleFunction ruleFunction = env.getFunctionMap().get(functionKey);
        Map<String, Object> allVal = ruleFunction.getAllValues();

        String keyInfo = (String) allVal.get(FunctionItemEnum.ACCOUNT.getKey());
        // The relation function's dimension is exempt from the missing-dimension check below.
        String relationDimNumber = RuleFunctionUtils.getRelationDimNumber((String) allVal.get(FunctionItemEnum.RELATIONFUN.getKey()));
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);

        checkDateSetDim(env, formulaMemberPojo.getRefDimMembers(), relationDimNumber);

        // Records which account member key this function uses.
        env.addFunKeyRefMemKey(functionKey, formulaMemberPojo.getMemberKey());

        env.setParentToolEnum(null);
    }
    /**
     * 检查YearValue函数成员范围是否设置
     */
    //具体实现方式为，
    // 获取账户维度成员,找到其所属方案的维度
    //然后和当前方案的维度比较，
    //然后去除关联函数的维度（没有就算了），
    //判断剩余的维度是否都在函数成员中有值。
    private void checkDateSetDim(CheckEnvironment env, List<DimMemberPojo> refDimMembers, String relationDimNumber) {
        // Maps each referenced dimension number to its member number; two entries for the same
        // dimension make Collectors.toMap throw IllegalStateException.
        Map<String, String> funMemMap = refDimMembers.stream().collect(Collectors.toMap(x -> x.getDimNumber(), x -> x.getNumber()));

        //  账户维度成员
        String account = funMemMap.get(SysDimensionEnum.Account.getNumber());
        // Without an account member there is nothing to check.
        if (StringUtils.isEmpty(account)) {
            return;
        }
        Member member = env.getModelCache().getMember(SysDimensionEnum.Account.getNumber(), account);
        // An account number missing from the model cache is reported with the dimension and the
        // member number.
        if (member == null)
            throw new KDBizException(ResManager.loadResFormat("YearValue的%1维度的成员%2不存在","YearValueFun_02","epm-eb-formplugin"
                    , SysDimensionEnum.Account.getNumber(),account));

        //  账户成员属于的方案和当前方案是一致的
        if (member.getDatasetId().equals(env.getDataSetId()))
            return;

        //  当前方案和账户成员所属方案的维度
        Set<String> leftList = env.getModelCache().getDimensionList(env.getDataSetId()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
        // Dimensions of the dataset that owns the account member; these are the ones that may need
        // explicit members.
        List<Dimension> rightList = env.getModelCache().getDimensionList(member.getDatasetId());
        Set<String> funDims = rightList.stream().map(x -> x.getNumber()).collect(Collectors.toSet());

        // 获取任意一个函数
        Optional<IRuleFunction> first = env.getFunctionMap().values().stream().findFirst();
        // An empty function map ends the check without validation.
        if (!first.isPresent()){
            return;
        }

        // 维度都不同 都没设置维度范围就不处理
        Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftList, funDims);
        // Only the account dataset's dimensions missing from the current dataset need members.
        // Example: current {Account, Entity}, account's {Account, Entity, Product, Channel}. The
        // intersection has 2 < 4, leaving Product and Channel. Removing relation dimension Channel
        // leaves Product, which raises an error unless the function sets a Product member.
        if (funDims.size() > intersectionNumberStringSet.size()) {
            // 只去掉维度，如果维度的值还有就要给出对应的提示了内容
            Collection<String> subtractNumberStringSet = CollectionUtils.subtract(funDims, intersectionNumberStringSet);
            // 去掉关联函数的维度
            if(StringUtils.isNotEmpty(relationDimNumber)){
                // The relation function supplies this dimension, so it need not be in the member
                // range.
                subtractNumberStringSet.removeIf(e -> e.equals(relationDimNumber));
            }

            //  减去定义的函数中有的维度
            Collection<String> unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet,
                    funMemMap.keySet());
            // Any dimension still unset fails the whole rule check.
            if (unsetDimensionNumberStringSet.size() > 0) {
                // The message lists each unset dimension as "name(number)", sorted and
                // comma-joined.
                String dimensionString = rightList.stream().filter(x -> unsetDimensionNumberStringSet.contains(x.getNumber())).map(x -> StrUtils.format("{}({})", x.getName(), x.getNumber())).sorted().collect(Collectors.joining(","));
                String formulaPojoString = StrUtils.format("{}({})", member.getName(), member.getNumber());
                throw new KDBizException(ResManager.loadResFormat("规则中右等式YearValue函数中“%1”成员范围未设置“%2”，请设置。","YearValueFun_01","epm-eb-formplugin"
                        , formulaPojoString, dimensionString));
            }
        }
    }


    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {

        // memberExpr's range map is the result; relationfun's member sets are merged into it per
        // dimension. If memberExpr returns null, the relation ranges are dropped.
        Map<String, Set<String>> childMap = memberExpr.analyzeRange(leftRange, evaluator);
        if(relationfun!=null){
            Map<String, Set<String>> child2Map = relationfun.analyzeRange(leftRange, evaluator);

            if(childMap!=null && child2Map!=null && !child2Map.isEmpty()){

                for(Map.Entry<String,Set<String>> entry :child2Map.entrySet()){
                    // A relation dimension missing from the account ranges gets a new set;
                    // existing sets are extended in place.
                    Set<String> members = childMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
                    members.addAll(entry.getValue());
                }

            }

        }

        return childMap;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {

        //  获取函数参数中的维度成员
        Set<String> accountSet = memberExpr.checkRuleEnlarge(evaluator);
        // Empty by default, so getRuleEnlarge always receives a non-null relation set.
        Set<String> relationSet = new HashSet<>(16);
        if (relationfun != null) {
            relationSet = relationfun.checkRuleEnlarge(evaluator);
        }

        //  排除对应的
        Set<String> ruleEnlarge = this.getRuleEnlarge(accountSet, relationSet);

        //  和exprLeftVsExprRight维度取交集
        Set<String> dimNumbers = evaluator.getDimNumbers();
        if (CollectionUtils.isNotEmpty(ruleEnlarge)) {
            // Keeps only dimensions the evaluator knows; an empty or null result is returned
            // unchanged.
            ruleEnlarge.retainAll(dimNumbers);
        }

        return ruleEnlarge;
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        // 需要把函数的子公式存入到env中
        FormulaPojo formulaPojo  = env.getFormulaPojoMap().get(this.getFunctionKey());
        // The third sub-formula (index 2) is registered under its own key so later type checks can
        // find it; the stored formula must have at least three sub-formulas.
        FormulaPojo  formulaPojo1 = formulaPojo.getSubFormulaPojoList().get(2);
        env.getFormulaPojoMap().put(formulaPojo1.getKeyString(),formulaPojo1);
        // 账户维度的值类型判断
        return  memberExpr.getReturnType(env);
    }

    @Override
    public List<IExpress> getChildren() {
        // Reports no child expressions; callers get null rather than an empty list.
        return null;
    }
}
