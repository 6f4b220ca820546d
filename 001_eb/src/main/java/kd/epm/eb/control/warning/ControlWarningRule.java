/*
 * Checks budget balances against a warning-rule condition and writes the balances that match into
 * a warning report. setCondition must run first. It turns the JSON condition into a QFilter,
 * converts its literal values to BigDecimal and records whether the condition refers to the time
 * plan. checkWarning then passes each non-year balance through check, which computes every warning
 * calculator value and runs the filter over them, and adds a report row for each balance that
 * passes. Year-level balances are added afterwards only when a passing balance shares their member
 * key.
 */
package kd.epm.eb.control.warning;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.calc.face.Calculator;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;

/**
 * 预算预警规则
 *
 */
public class ControlWarningRule {

    private static final Log log = LogFactory.getLog(ControlWarningRule.class);

    /**
     * 无条件,始终返回true
     */
    public boolean isQueryBalance(){
        return true;
    }

    /**
     *无条件,始终返回true
     */
    public boolean isQueryControlSet(){
        return true;
    }

    /**
     * Set by setCondition. When true, check replaces the time-plan marker in the filter with the
     * time-plan value of each balance.
     */
    private boolean hasTimePlan=false;

    /**
     * For rate.time_plan rows, each base-data id that equals TIME_PLAN_ID has the value at the
     * same index replaced by the time-plan calculator number; the index guard skips ids that have
     * no matching value. The marker is later found and replaced by convertToNumber.
     */
    public void setCondition(String condition){

        log.info("budget-control-warning-log : condition = "+condition);

        try {
            FilterCondition filterConditiond= SerializationUtils.fromJsonString(condition,FilterCondition.class);
            if(filterConditiond != null && filterConditiond.getFilterRow() != null){
                for(SimpleFilterRow filterRow : filterConditiond.getFilterRow()){
                    if(ControlWarningConstant.RATE_PROPERTY.equals(filterRow.getFieldName())
                            && filterRow.getBaseDataIds() != null){
                        for(int i = 0; i < filterRow.getBaseDataIds().size(); i++){
                            if(i <= filterRow.getValue().size() - 1
                                    && String.valueOf(ControlWarningConstant.TIME_PLAN_ID).equals(String.valueOf(filterRow.getBaseDataIds().get(i).getValue()))){
                                filterRow.getValue().get(i).setValue(CalculatorTypeEnum.TIME_PLAN.getNumber());
                            }
                        }
                    }
                }
            }
            FilterBuilder filterBuilder = ConditionUtils.get().getFilterBuilder("bgc_warningrulecondition", filterConditiond);
            QFilter qFilter=filterBuilder.getFilterObject().getFilterResult().getQFilter();
            try {
                // A null time plan leaves the marker in place, so the stored filter can be
                // substituted again for each balance. If conversion fails, the error surfaces as a
                // localized KDBizException.
                hasTimePlan=convertToNumber(qFilter,null);
            }catch (Throwable ex){
                log.warn("condition parse error:" + condition);
                log.warn("condition parse error:" + ex);
                throw new KDBizException(ResManager.loadKDString("解析预警规则条件错误","ControlWarningRule_1","epm-eb-business",new Object[0]));
            }
            this.filter=qFilter;
        }catch (Throwable ex){
            log.warn("condition parse error:" + condition);
            log.warn("condition parse error:" + ex);
            if (ex instanceof KDBizException) {
                throw (KDBizException) ex;
            }
        }


    }

    /**
     * Walks the filter and its nests and returns true if any node compares rate.time_plan with the
     * time-plan marker. When timeplan is non-null, that marker is replaced by it. Other literal
     * values become BigDecimal, e.g. "100" becomes 100. Values that are already BigDecimal are
     * skipped, so running it again on the same filter changes nothing.
     */
    public static boolean convertToNumber(QFilter filter,BigDecimal timeplan){
        if(filter==null) {
            return false;
        }
        boolean hasTimePlan=false;
        if(filter.getValue()!=null&& !(filter.getValue() instanceof BigDecimal)){
            if(ControlWarningConstant.RATE_PROPERTY.equals(filter.getProperty())
                    &&CalculatorTypeEnum.TIME_PLAN.getNumber().equals(filter.getValue())){
                if (timeplan!=null){
                    filter.__setValue(timeplan);
                }
                hasTimePlan=true;
            }else if(filter.getValue()!=null &&!(filter.getValue() instanceof QEmptyValue)){
                // An empty or single-space value cannot become a number, so the node turns into an
                // "is not null" test with no value.
                if (!"".equals(filter.getValue()) && !" ".equals(filter.getValue())){
                    filter.__setValue(Convert.toBigDecimal(filter.getValue()));
                }else {
                    filter.__setValue(null);
                    filter.__setCP("is not null");
                }

            }

        }

        if(filter.getNests(true)!=null){
            for(QFilter.QFilterNest nest:filter.getNests(true)){
                // The recursive call comes before the ||, so every nest is converted even after a
                // time-plan node has been found.
                hasTimePlan= convertToNumber(nest.getFilter(),timeplan)||hasTimePlan;
            }
        }

        return hasTimePlan;
    }

    private QFilter filter=null;

    public QFilter getFilter(){
        return filter;
    }


    public static final String SEND_DEFAULT="default";

    public static final String SEND_YEAR="year";

    private String sendType=SEND_DEFAULT;

    /**
     * Only "0" switches to year sending; any other value keeps the current type.
     */
    public void setSendType(String sendType){
        if("0".equals(sendType)){
            this.sendType=SEND_YEAR;
        }
    }

    /**
     * Returns the period-year number for the current calendar year when sending yearly, otherwise
     * null.
     */
    public String getSendTime(){

        if(SEND_YEAR.equals(sendType)) {
            return BgPeriodUtils.getPeriodYear(new CalendarHelper().getCurrentlyYear());
        }
        return null;
    }


    private Set<String> calcTypes=new HashSet<>();

    /**
     * Filled lazily from the calculator types marked for warnings. Both the report values and the
     * filter inputs use this set.
     */
    public Set<String> getCalcTypes() {
        if(calcTypes.isEmpty()) {
            for (CalculatorTypeEnum type : CalculatorTypeEnum.getWaringTypes()) {
                calcTypes.add(type.getNumber());
            }
        }
        return calcTypes;
    }



    /**
     * Year-level balances are held back until all other balances are processed. Only non-year
     * balances go through the filter, and each one that passes records its member key in
     * hasReports.
     */
    public void checkWarning(DynamicObjectCollection result, DynamicObject report,Collection<IBudgetBalance> balances){
        boolean isLog=BgControlLogUtils.isNeedLog();

        if(result==null||balances==null||balances.isEmpty()) {
            return;
        }

        IModelCacheHelper cacheHelper= ModelCacheContext.getOrCreate(report.getLong("model"));
        Set<String> hasReports=Sets.newHashSetWithExpectedSize(balances.size());
        List<IBudgetBalance> totalBalances=Lists.newArrayListWithCapacity(balances.size());
        for(IBudgetBalance balance:balances) {
            if(balance==null||balance.getPeriod(true)==null ) {
                continue;
            }

            String periodNumber= balance.getPeriod(true).getNumber();
            if(checkIsYear(periodNumber)) {
                totalBalances.add(balance);
                continue;
            }
            if(!check(balance,isLog)) {
                continue;
            }
            buildWaringReport(report,balance,cacheHelper);
            hasReports.add(balance.getMemberKey(true,true,balance.getBizModel().getDimensions()));



        }

        for(IBudgetBalance balance:totalBalances) {
            if(balance==null||balance.getPeriod(true)==null ) {
                continue;
            }
            // A year balance is reported without its own filter check, but only when a passing
            // balance produced the same member key.
            if(!hasReports.contains(balance.getMemberKey(true,true,balance.getBizModel().getDimensions()))){
                //没有月指标数据，年数据不作处理
                continue;
            }
            buildWaringReport(report,balance,cacheHelper);



        }

    }

    /**
     * A null period number counts as year. "FY2024" matches because it is FY followed by four
     * digits, while "FY24" does not.
     */
    public static boolean checkIsYear(String periodNumber) {
        return periodNumber==null||periodNumber.matches("FY[\\d]{4}")||periodNumber.equals("M_YearTotal");
    }

    /**
     * Appends one entry row holding the dimension member ids of the balance. The year field is set
     * to the current calendar year, not to a value from the balance.
     */
    private void buildWaringReport(DynamicObject report, IBudgetBalance balance, IModelCacheHelper cacheHelper) {
        DynamicObject newLine=  report.getDynamicObjectCollection(ControlWarningConstant.ENTRY).addNew();
        newLine.set("orgunit",getId(balance.getOrgUnit(true),SysDimensionEnum.Entity.getNumber(),cacheHelper));
        newLine.set(SysDimensionEnum.Account.getNumber().toLowerCase(),getId(balance.getAccount(true),SysDimensionEnum.Account.getNumber(),cacheHelper));
        newLine.set("year",new CalendarHelper().getCurrentlyYear());
        // The dimension number used to look up the period depends on isEBByModel: Period when it
        // is true, BudgetPeriod when it is false.
        newLine.set("period",getId(balance.getPeriod(true),
                balance.getBizModel().isEBByModel()? SysDimensionEnum.Period.getNumber():SysDimensionEnum.BudgetPeriod.getNumber()
                ,cacheHelper));
        newLine.set(SysDimensionEnum.Version.getNumber().toLowerCase(),getId(balance.getVersion(true),SysDimensionEnum.Version.getNumber(),cacheHelper));
        newLine.set(SysDimensionEnum.Currency.getNumber().toLowerCase(),getId(balance.getCurrency(true),SysDimensionEnum.Currency.getNumber(),cacheHelper));
        newLine.set(SysDimensionEnum.InternalCompany.getNumber().toLowerCase(),getId(balance.getMember(true,SysDimensionEnum.InternalCompany.getNumber()),SysDimensionEnum.InternalCompany.getNumber(),cacheHelper));
        newLine.set(SysDimensionEnum.ChangeType.getNumber().toLowerCase(),getId(balance.getChangeType(true),SysDimensionEnum.ChangeType.getNumber(),cacheHelper));
        newLine.set(SysDimensionEnum.DataType.getNumber().toLowerCase(),getId(balance.getMember(true,SysDimensionEnum.DataType.getNumber()),SysDimensionEnum.DataType.getNumber(),cacheHelper));
        newLine.set(SysDimensionEnum.Metric.getNumber().toLowerCase(),getId(balance.getMetric(true),SysDimensionEnum.Metric.getNumber(),cacheHelper));
        newLine.set(SysDimensionEnum.AuditTrail.getNumber().toLowerCase(),getId(balance.getAuditTrail(true),SysDimensionEnum.AuditTrail.getNumber(),cacheHelper));


        // Each user-defined query dimension that has a member becomes a sub-row pairing that
        // dimension's cached id with the member id.
        Member m=null;
        if(balance.getQueryUserDefDims() != null) {
            for(String dim: balance.getQueryUserDefDims()) {
                m=balance.getMember(true,dim);
                if(m != null) {
                    DynamicObject uo= newLine.getDynamicObjectCollection(ControlWarningConstant.ENTRY_USERDEFINED).addNew();
                    uo.set("dimension",cacheHelper.getDimension(dim).getId());
                    uo.set("member", getId(m,dim,cacheHelper));
                }

            }
        }


        DynamicObject value=null;

        // One value sub-row is added for each warning calculator type whose result is non-null;
        // null results leave no row.
        for(String type:getCalcTypes()) {
            Object calcvalue=Calculator.calc(balance,type);
            if(calcvalue==null) {
                continue;
            }
            value=newLine.getDynamicObjectCollection(ControlWarningConstant.ENTRY_VALUE).addNew();
            value.set("type",type);
            value.set("value",calcvalue);
        }
    }

    /**
     * Uses the member's own id when one is set. Otherwise it looks the member up in the model
     * cache by dimension and number. A null member or a failed lookup yields 0L.
     */
    private Long getId(Member member, String dimNumber, IModelCacheHelper cacheHelper) {
        if(member==null) {
            return 0L;
        }
        if(IDUtils.isNotNull(member.getId())) {
            return member.getId();
        }

        kd.epm.eb.common.cache.impl.Member m=cacheHelper.getMember(dimNumber,member.getNumber());
        if(m==null) {
            log.info("budget-control-warning-log : not-found-member" +
                    " dimension number = "+dimNumber+
                    " number = "+member.getNumber());
            return 0L;
        }
        return m.getId();
    }

    /**
     * With no filter parsed, every balance that has a business model passes.
     */
    private boolean check(IBudgetBalance balance, boolean isLog) {

        if(balance==null||balance.getBizModel()==null) {
            return false;
        }

        if(getFilter()==null) {
            return true;
        }

        QFilter thisFilter=getFilter();

        Map<String, Object> values = new HashMap<>(10);
        Object value=null;
        for(String type:getCalcTypes()) {
            value= Calculator.calc(balance,type);

            // The RATE result is stored under the rate.time_plan key so that condition rows on
            // that property compare against the rate; all other types use their lower-cased
            // number.
            if(CalculatorTypeEnum.RATE.getNumber().equalsIgnoreCase(type)) {
                type=ControlWarningConstant.RATE_PROPERTY;
            }
            values.put(type.toLowerCase(),value);
        }

        // A copy is converted, not the stored filter, so this balance's time-plan value is used
        // and the marker stays in the stored filter. A missing time plan counts as zero.
        if(hasTimePlan){
            thisFilter=thisFilter.copy();
            BigDecimal timeplan=(BigDecimal) Calculator.calc(balance,CalculatorTypeEnum.TIME_PLAN.getNumber());
            if (timeplan==null){
                BgControlLogUtils.info(log,isLog,"budget-control-warning-log :  timeplan-is-empty");
                timeplan=BigDecimal.ZERO;
            }
            convertToNumber(thisFilter,timeplan);
        }


        BgControlLogUtils.info(log,isLog,"budget-control-warning-log :  ControlWarningRule-balance = "+ JSONUtils.toString(balance.toMap()));
        BgControlLogUtils.info(log,isLog,"budget-control-warning-log :  ControlWarningRule-values = "+ JSONUtils.toString(values));

        ConditionUtils utils = ConditionUtils.get();
        ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
        evaluator.setValues(values);
        // Runs the converted filter against the computed values map; its boolean result decides
        // whether checkWarning reports the balance.
        return utils.run(thisFilter, evaluator);
    }
}
