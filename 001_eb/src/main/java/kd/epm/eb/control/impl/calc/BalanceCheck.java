/*
 * Runs the budget balance check for one bill. It gathers the bill's own id and the ids of its
 * upstream bills, and loads the control records already stored for them. It then turns the
 * injected control params into new occupation, execution and write-off records, and totals amounts
 * by budget member key and by control group. Each param then computes its own balance from those
 * totals. The pass or beyond verdict, its causes and any warning flag are written onto the
 * injected parameter's result. Callers must set the parameter and control params before calling
 * calc or check; generated records collect in one list read through getBgControlRecords.
 */
package kd.epm.eb.control.impl.calc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BooleanProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.ChangeTypeServiceHelper;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.AbstractBgControlRecord;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.ControlOccRecord;
import kd.epm.eb.control.impl.model.ControlOccValue;
import kd.epm.eb.control.impl.model.ResultCause;
import kd.epm.eb.control.utils.BalanceCheckUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 控制中间层
 *
 */
public class BalanceCheck {
    private static Log log = LogFactory.getLog(BalanceCheck.class);
    /**
     * When false, calc skips occupationRequest entirely, so no control records are generated and
     * only balances are computed. The same flag is also handed to
     * BalanceCheckUtils.handleBalanceCheckControlParam.
     */
    private boolean isNeedOccupation=true;

    public void setNeedOccupation(boolean needOccupation) {
        isNeedOccupation = needOccupation;
    }

    // 上下文信息，外部注入
    private LogStats stats = null;
    protected LogStats getStats(){
        return stats;
    }
    // 当前控制的参数，外部注入
    private IControlParameter parameter = null;
    /**
     * Returns this so the setters can be chained after getInterface. Almost every step of calc and
     * check dereferences the parameter, so it must be set first.
     */
    public BalanceCheck setParameter(IControlParameter _parameter) {
        this.parameter = _parameter;
        return this;
    }
    public IControlParameter getParameter() {
        return this.parameter;
    }
    // 当前控制的参数，外部注入
    private Collection<IControlParam> controlParams = null;
    /**
     * calc returns false without doing anything when this collection is null or empty. check
     * iterates it directly, so it needs a non-null value there.
     */
    public BalanceCheck setControlParams(Collection<IControlParam> _controlParams) {
        this.controlParams  = _controlParams;
        return this;
    }
    public Collection<IControlParam> getControlParams() {
        return this.controlParams;
    }

    // 只用于记录日志或者当前上下文使用，临时变量
    private Collection<BgControlRecord> bgControlRecords = new ArrayList<>();

    /**
     * Hands back the same list that occupation, request and occupationRequest append to, so the
     * caller sees every record generated during calc.
     */
    public Collection<BgControlRecord> getBgControlRecords(){
        return bgControlRecords;
    }
    /**
     * 初始化方法
     * @param _logStats 日志
     */
    public BalanceCheck(LogStats _logStats){
        // calc and occupationRequest write to these log stats without null checks, so a non-null
        // instance is expected.
        this.stats = _logStats;
    }

    /**
     * 初始化方法
     * @param _logStats 日志
     * @return 预算控制接口
     */
    public static BalanceCheck getInterface(LogStats _logStats) {
        // Each call builds a fresh instance, so the record list and the change-type cache start
        // empty.
        return new BalanceCheck(_logStats);
    }


    // 临时变量
    private Map<Long, Map<String, Map<String, Object>>> changeTypes = new HashMap<>();
    /**
     * Creation time stamped on every record built by createBgControlRecord. calc resets it before
     * generating records, so one run shares a single timestamp. occupation and request return
     * early if it is null.
     */
    private Date createTime = new Date();

    // self control
    /**
     * 预算占用/执行校验/占用执行处理
     */
    public boolean calc() {

        // Nothing to check without a parameter and at least one control param. Returning false is
        // also the not-passed value.
        if (getParameter()==null || getControlParams()==null || getControlParams().isEmpty()) {
            return false;
        }
        // Write-off params are filed by whether they name a target scheme. Without one, the
        // referenced bill id goes under the business model key only; with one, it goes under model
        // key and then scheme id. occupationRequest uses these sets to avoid releasing occupation
        // of a bill that a write-off param already covers.
        Map<Long, Set<String>> unitWriteOffIds = new HashMap<Long, Set<String>>(10);
        Map<Long, Map<Long, Set<String>>> nounitWriteSchemIds = new HashMap<>(); //业务模型->目标方案->(核销关联单据ID)

        for (IControlParam controlParam : getControlParams()) {
            if (controlParam.isWriteOffs()) {
                if (IDUtils.isNotNull(controlParam.getTargetSchemeId())) {
                    nounitWriteSchemIds.computeIfAbsent(controlParam.getBizModel().getKey(), f -> new HashMap<>(10))
                            .computeIfAbsent(controlParam.getTargetSchemeId(), g->new HashSet<>(10))
                            .add(controlParam.getRefBizId());
                } else {
                    // 无目标方案，则直接添加
                    unitWriteOffIds.computeIfAbsent(controlParam.getBizModel().getKey(), f -> new HashSet<>(10)).add(controlParam.getRefBizId());
                }
            }
        }

        // 控制表数据，可能涉及到上游单据中，因此，两者对应，需要将上游单据也加进去
        Set<String> bizIds = Sets.newLinkedHashSet();

        // Insertion-ordered set, so the current bill always comes first, followed by source units,
        // source ids, line-level sources and the upstream id. Release of upstream occupation later
        // walks bills in this order.
        bizIds.add(getParameter().getBizId());

        // Ids of source bill units held by the data manager are added as strings, matching how
        // control records store biz ids.
        if (getParameter().getDataManager().getSourceBizUnit() != null){
            for (HashSet<Long> sIds : getParameter().getDataManager().getSourceBizUnit().values()) {
                for (Long sId: sIds) {
                    bizIds.add(String.valueOf(sId));
                }
            }
        }

        //上游单据信息
        Map<String, Set<String>> sources = EntityUtils.getSourceIds(getParameter().getBizObj());
        // Source ids resolved from the bill object are added; empty strings are dropped.
        for (Set<String> ids:sources.values()){
            for (String id:ids){
                if (StringUtils.isNotEmpty(id)){
                    bizIds.add(id);
                }
            }
        }

        //上游明细
        List<Map<String,Object>> objMaps = getParameter().getBizObjMaps();
        if (objMaps!=null){
            List<Map<String,Object>> _sourceAmounts = null;
            // Each detail row contributes either its sourceid or, when that is empty, the id of
            // every entry in its sourceamount list. Entries without an id are ignored.
            for (Map<String,Object> entry:objMaps){
                String _sourceId = (String)entry.get("sourceid");
                if (StringUtils.isNotEmpty(_sourceId)){
                    bizIds.add(_sourceId);
                } else {
                    _sourceAmounts = (List<Map<String,Object>>)entry.get("sourceamount");
                    if (_sourceAmounts!=null && !_sourceAmounts.isEmpty()){
                        for (Map<String,Object> subMap: _sourceAmounts){
                            if (subMap.get("id")!=null) {
                                bizIds.add(String.valueOf(subMap.get("id")));
                            }
                        }
                    }
                }
            }
        }

        // The upstream id from the data manager is added last, when present.
        if (StringUtils.isNotEmpty(getParameter().getDataManager().getUpstreamId())) {
            bizIds.add(getParameter().getDataManager().getUpstreamId());
        }

        //表达式中可能存在的单据关联信息，因此，在批量查询的时候，可能需要增加
        getStats().addInfo("bizIds = " + JSON.toJSONString(bizIds));
        // Loads the stored control records for all collected bills in one query. The result may be
        // null, which the next steps allow for.
        List<BgControlRecord> records = BgControlRecordUtils.query(bizIds, getParameter().getDataManager().getModel(), true);
        if (records != null && !records.isEmpty()) {
            getStats().addInfo("recordsSize = " + records.size());
        }
        // 如果是重审校验，则 与 控制单据自己相关的控制记录，则不作为预算占用依据，即不作为计算依据
        List<BgControlRecord> writeOffRecords = records == null ? new ArrayList<>(1) : records.stream()
                .filter(k -> !getParameter().getControlManager().isReturnBudget() || !k.getBizId().equals(getParameter().getBizId()))
                .collect(Collectors.toList());
        // The filtered list just built is the history handed to occupationRequest. When the
        // control manager reports isReturnBudget, the current bill's own records are dropped from
        // it, so they do not count as existing occupation. createTime is refreshed here so records
        // created below share this timestamp.
        createTime = new Date();
        //存在的预算预占
        List<IControlParam> occupations = new ArrayList<>();
        //存在的预算执行
        List<IControlParam> executes = new ArrayList<>();
        //存在的核销
        List<IControlParam> writeOffs = new ArrayList<>();

        //控制参数包括：控制表记录、控制参数(计算时存在的临时参数，如果是保存状态，则增加一个保存状态的大于等于0的控制参数)、核销记录
        //先收集核销记录
        for (IControlParam controlParam : getControlParams()) {
            // Write-off params are collected first so they can be appended to both the occupation
            // batch and the execution batch.
            if (controlParam.isWriteOffs()) {
                writeOffs.add(controlParam);
            }
        }

        // Remaining params are split by control type. NOTCONTROL params join neither batch and
        // produce no records, but they still take part in the totals below.
        for (IControlParam controlParam : getControlParams()) {
            if (controlParam.isWriteOffs()) {
                continue;
            }
            //按照预算维度来区分预占和执行，此处可能会有多种情形，这里没有考虑执行转预占的情形
            //其中，不涉及编码设置的，则参数中两者都有，即同时满足上述两个条件
            if (controlParam.getControlType() == ControlTypeEnum.OCCUPATION) {
                occupations.add(controlParam);
            } else if (controlParam.getControlType() == ControlTypeEnum.EXECUTE) {
                executes.add(controlParam);
            } else if (controlParam.getControlType() == ControlTypeEnum.NOTCONTROL) {
            }
        }
        // Merging into the LinkedHashSet keeps first-seen order and drops duplicates, so the
        // current bill stays at the head of the list that occupationRequest walks.
        LinkedHashSet<String> controlBizIds = calcControlBizIds();//上失单据对应(备注、源单关联、源单)，按照当前单据、历史单据排序
        controlBizIds.addAll(bizIds);//两者合并，bizIds更多其他队形，可能会执行其它单据
        getStats().addInfo("controlBizIds = " + JSONUtils.toString(controlBizIds));
        //占用记录
        List<BgControlRecord> currRecords = new ArrayList<>();

        //处理参数对应的预占回写，包括原查询分摊后的预算控制(即单据一行，可能对应预算维度存在多个期间的控制)
        //校验时没有记录，但是预算回写校验时，存在当前标准单据的记录(在某些单据状态下回写，就存在了表记录)
        //冻结，直接存于校验，保存后，重新校验，还是写占用
        // 保持禁用后，需要收回执行(预占与核销，如果是校验，直接判断是否超占即可，执行时再进行写核销)
        if (isNeedOccupation) {
            // Occupation is processed before execution, so records written by the occupation pass
            // are already in getBgControlRecords when the execution pass runs. Write-off params
            // are appended to each batch, so both passes see them when both batches exist.
            if (!occupations.isEmpty()) {
                //核销写在占用中校验，否则出现校验不回滚数据导致的预占执行状态错误
                occupations.addAll(writeOffs);
                // isRequest false selects the occupation path. There, write-off params get their
                // own WOOCC records after the main release loop.
                occupationRequest(occupations, controlBizIds, writeOffRecords, false, currRecords,unitWriteOffIds,nounitWriteSchemIds);
            }
            if (!executes.isEmpty()) {
                //核销写在占用中校验，否则导致的预占执行状态错误
                executes.addAll(writeOffs);
                // isRequest true selects the execution path. It can also release leftover
                // occupation of the current bill and adds those records to currRecords.
                occupationRequest(executes, controlBizIds, writeOffRecords, true, currRecords,unitWriteOffIds,nounitWriteSchemIds);
            }
        }

        //实际的占用，不考虑版本属性
        Map<String, BigDecimal> mergeAmends = new TreeMap<>(String::compareTo);
        // mergeAmends totals amends per budget member key, and groupAmends totals them per control
        // group key. The AdjustCheck maps hold the same totals for adjust-check amounts.
        // hasOccMemberKeys collects the member and group keys whose params had occupation released
        // in this run; it is passed to every summing and calc step.
        Map<String, BigDecimal> mergeAdjustCheckAmends=new TreeMap<>(String::compareTo);
        Map<String, BigDecimal> groupAmends = Maps.newHashMapWithExpectedSize(getControlParams().size());
        Map<String, BigDecimal> groupAdjustCheckAmends = Maps.newHashMapWithExpectedSize(getControlParams().size());

        Map<String,List<IControlParam>> controlParamMap=Maps.newHashMapWithExpectedSize(getControlParams().size());
        Map<String,List<BgControlRecord>> recordMap=Maps.newHashMapWithExpectedSize(getControlParams().size());

        Map<String,List<IControlParam>> groupParamMap=Maps.newHashMapWithExpectedSize(getControlParams().size());
        Set<String> hasOccMemberKeys=new HashSet<String>(16);
        String groupNoKey ;
        Map<String, BigDecimal> totalAdjustAmendMap = new HashMap<>(16);
        Member vMember  = null;
        Member cMember  = null;
        Member dMember  = null;
        //获取是否单个调整控制
        if(!getControlParams().isEmpty()){
            // The version, change type and data type members of the first param are used for every
            // record merged below.
            IControlParam controlParam = getControlParams().iterator().next();
            cMember = controlParam.getChangeType(true);
            vMember = controlParam.getVersion(true);
            dMember = controlParam.getMember(true,SysDimensionEnum.DataType.getNumber());
        }

        //如果单据类型不为空、变动类型不为空、数据类型不空，则将控制表的数据作为金额，参与校验
        if(vMember != null && cMember != null && dMember!=null){
            // currRecords is filled only by the execution pass when the current bill already held
            // occupation. Each such record is cloned and given those three members, so its amount
            // lands under the same member key as the params. Example: leftover occupation released
            // as -40 lowers the merged total of its key by 40.
            for(BgControlRecord record : currRecords){
                record = record.getClone();
                record.setMember(vMember);
                record.setMember(cMember);
                record.setMember(dMember);
                String dataKey = record.getMemberKey(false);
                BigDecimal amend = mergeAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
                amend = amend.add(record.getAmount());
                mergeAmends.put(dataKey, amend);
                if(!recordMap.containsKey(dataKey)){
                    recordMap.put(dataKey,new ArrayList<>(10));
                }
                recordMap.get(dataKey).add(record);
            }
        }

        // Every param, write-offs included, adds its amend to the total of its budget member key.
        // occupationRequest may already have reduced that amend. The param is also listed under
        // its key for the parent summing step.
        for (IControlParam controlParam : getControlParams()) {
            String dataKey = controlParam.getMemberKeyByBudget();
            BigDecimal amend = mergeAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
            amend = amend.add(controlParam.getAmend());
            mergeAmends.put(dataKey, amend);
            //经分析，本次无更新的参数，更新会导致数据占用验证错误，如果未更新，则不验证
            if(controlParam.isOccupation()) {
                hasOccMemberKeys.add(dataKey);
            }
            if(controlParam.getAdjustCheckFlag()){
                // For adjust-check params the adjust amount is totalled separately.
                // totalAdjustAmendMap adds the running merged value of the key after each param.
                // handleControlParamMapBySameBgDataKey later writes that figure back onto every
                // param of the key.
                BigDecimal adjustCheckAmend =mergeAdjustCheckAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
                adjustCheckAmend =adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
                mergeAdjustCheckAmends.put(dataKey, adjustCheckAmend);
                //调整校验总控数据准备
                BigDecimal totalAdjustAmend = totalAdjustAmendMap.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
                totalAdjustAmend = totalAdjustAmend.add(adjustCheckAmend);
                totalAdjustAmendMap.put(dataKey, totalAdjustAmend);
            }
            List<IControlParam> params = controlParamMap.computeIfAbsent(dataKey, f-> Lists.newArrayList());
            params.add(controlParam);
            //合并母组作为一个
            int groupNo =controlParam.getSetting().getGroupNo();
            // groupNoKey is reset for each param, so the parent-group loop below never compares
            // against the previous param's key. A positive group number puts the param's own
            // setting in a control group, and its amend is also totalled under that group key.
            groupNoKey=null;
            if (groupNo>0) {
                Map<Long, Set<String>> oboMemberNumberMap = controlParam.getSetting().getOboMemberNumberMap();
                List<Long> oboDims = controlParam.getSetting().getOboDimIds();
                groupNoKey = controlParam.getGroupKey(controlParam,oboMemberNumberMap,oboDims,null);
                amend = groupAmends.computeIfAbsent(groupNoKey, f -> BigDecimal.ZERO);
                amend = amend.add(controlParam.getAmend());
                groupAmends.put(groupNoKey, amend);
                if(controlParam.getAdjustCheckFlag()){
                    //按维度控制的不加入总控，但是子组要加入总控；维度设置为空的时候就是总组，可以加入总控
                    if(controlParam.getAdjustCheckTotalFlag() && !controlParam.getGroupKeyHasUserDimFlag()){
                        // This continue leaves the whole body of the param loop. Such a param's
                        // amend stays in groupAmends, but the param is not listed in
                        // groupParamMap, not marked in hasOccMemberKeys and not counted in its
                        // parent groups.
                        continue;
                    }
                    BigDecimal adjustCheckAmend = groupAdjustCheckAmends.computeIfAbsent(groupNoKey, f -> BigDecimal.ZERO);
                    adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
                    groupAdjustCheckAmends.put(groupNoKey, adjustCheckAmend);
                }
                params = groupParamMap.computeIfAbsent(groupNoKey, f-> Lists.newArrayList());
                if(controlParam.isOccupation()){
                    hasOccMemberKeys.add(groupNoKey);
                }
                params.add(controlParam);
            }

            //按照实际父组：先汇总计算等于占用/执行的，其实这里总组 = 最后一个的min(占用、执行)的汇总
            for(BgControlSetting setting:controlParam.getActParentGroupSetting()){
                // Each actual parent group setting adds the same amend under its own key. A parent
                // key equal to the param's own group key is skipped, so the amount is not counted
                // twice.
                Map<Long, Set<String>> oboMemberNumberMap = setting.getOboMemberNumberMap();
                List<Long> oboDims = setting.getOboDimIds();
                String _groupNoKey = controlParam.getGroupKey(setting,controlParam,oboMemberNumberMap,oboDims,null);
                if(StringUtils.equals(groupNoKey,_groupNoKey)){
                    continue;
                }
                amend = groupAmends.computeIfAbsent(_groupNoKey, f -> BigDecimal.ZERO);
                amend = amend.add(controlParam.getAmend());
                groupAmends.put(_groupNoKey, amend);
                if(controlParam.getAdjustCheckFlag()){
                    //按维度控制的不加入总控，但是子组要加入总控；维度设置为空的时候就是总组，可以加入总控
                    if(controlParam.getAdjustCheckTotalFlag() && !controlParam.getGroupKeyHasUserDimFlag()){
                        // Here continue only moves on to the next parent setting.
                        continue;
                    }
                    BigDecimal adjustCheckAmend = groupAdjustCheckAmends.computeIfAbsent(_groupNoKey, f -> BigDecimal.ZERO);
                    adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
                    groupAdjustCheckAmends.put(_groupNoKey, adjustCheckAmend);
                }
                params = groupParamMap.computeIfAbsent(_groupNoKey, f-> Lists.newArrayList());
                if(controlParam.isOccupation()){
                    hasOccMemberKeys.add(_groupNoKey);
                }
                params.add(controlParam);
            }
        }
        //基于按期间分别、基于期间范围按期间累计的，先累计，后期再根据正数来累计，
        //当期按当期的期间、范围按期间累计的，到时候直接取控制的期间和当期的集合算
        //对于保存的，设置一个处于控制的记录，大于等于0，则表示补了，需要从控制表中减去
        for (IControlParam controlParam : getControlParams()) {
            for(BgControlSetting setting:controlParam.getActParentGroupSetting()){
                Map<Long, Set<String>> oboMemberNumberMap = setting.getOboMemberNumberMap();
                List<Long> oboDims = setting.getOboDimIds();
                // For period-range accumulation params, calcHasPeriods is run and every actual
                // period it finds gets a zero entry under its period group key. A period without
                // any amount then still exists as a group when period totals are built.
                if (controlParam.isAddup()) {
                    // 按期间范围
                    //如果是期间控制，则将当期也作为一个基组进行计算
                    //因为存在期间项目组，如果是占用之类的，没有，则存在一个当期占用，当期分录行累计执行时，会头一次报错

                    controlParam.calcHasPeriods();

                    for (String actualPeriod : controlParam.getHasActualPeriods()) {
                        String groupKey = controlParam.getGroupKey(controlParam,oboMemberNumberMap,oboDims,actualPeriod);
                        if (!groupAmends.containsKey(groupKey)) {
                            groupAmends.put(groupKey, BigDecimal.ZERO);
                        }
                    }
                }
            }
        }
        // isEbModelMap and members are shared caches filled by the summing helpers. Parent amounts
        // are summed first from params and then from the cloned records, with the second call
        // adding to the first result. Period totals and period group totals are then built from
        // those sums.
        Map<String,Boolean> isEbModelMap = new HashMap<String, Boolean>();
        Map<Long,Set<String>> members = new HashMap<Long,Set<String>>();
        //先汇总明细
        Map<String, BigDecimal> parentAmends = BalanceCheckUtils.calcParentAmount(getStats(), mergeAmends,(Map<String, List<IControlAmount>>)(Map)controlParamMap, isEbModelMap,null, members, hasOccMemberKeys);
        //生成控制记录
        parentAmends = BalanceCheckUtils.calcParentAmount(getStats(), mergeAmends, (Map<String, List<IControlAmount>>)(Map)recordMap, isEbModelMap,parentAmends, members, hasOccMemberKeys);
        //汇总期间总组
        BalanceCheckUtils.calcSumPeriodAmount(getStats(), mergeAmends, parentAmends, controlParamMap,isEbModelMap,hasOccMemberKeys);
        BalanceCheckUtils.calcSumPeriodGroupAmount(getStats(), groupAmends, groupParamMap, hasOccMemberKeys);
        //汇总期间、期间事由
        if(getParameter().isHasAdjustCheck()){
            // 将innerBus中unit汇总的记录值，复制重置到各个controlparam上
            handleControlParamMapBySameBgDataKey(controlParamMap, totalAdjustAmendMap);
            // Runs only when the parameter has adjust checks. Each param's adjust amount is first
            // replaced by its key total, then adjust totals are summed per period and per period
            // group.
            BalanceCheckUtils.calcSumAdjustCheckPeriodAmount(getStats(), mergeAdjustCheckAmends,  controlParamMap);
            BalanceCheckUtils.calcSumAdjustCheckPeriodPeriodGroupAmount(getStats(),groupAdjustCheckAmends,groupParamMap);
        }
        // Called after all totals exist and before any param computes its balance, with the same
        // occupation flag.
        BalanceCheckUtils.handleBalanceCheckControlParam(getControlParams(), isNeedOccupation);

        // 预算控制明细
        for (IControlParam controlParam : getControlParams()) {
            // Params with the adjust-check flag compute against the adjust totals, others against
            // the normal totals. A beyond result is then cleared when the manager is not
            // calculating balance, the param is NOTCONTROL, or it is a write-off, so those params
            // never block the bill.
            controlParam.getSetting().getId();
            if(controlParam.getAdjustCheckFlag()){
                controlParam.calc(mergeAdjustCheckAmends, groupAdjustCheckAmends,controlParam.getSetting().getOboMemberNumberMap(),controlParam.getSetting().getOboDimIds(),hasOccMemberKeys);
            }else {
                controlParam.calc(mergeAmends, groupAmends,controlParam.getSetting().getOboMemberNumberMap(),controlParam.getSetting().getOboDimIds(),hasOccMemberKeys);
            }

            // 保持连续两次校验通过后，保存/提交时，后续的保持/提交，需要进行操作后的校验
            if (controlParam.isBeyondBudget() && (!getParameter().getControlManager().isCalcBalance()
                    || (controlParam.getControlType().getIndex() == ControlTypeEnum.NOTCONTROL.getIndex()) || controlParam.isWriteOffs())) {
                // 禁用不提示，直接放行
                controlParam.setBeyondBudget(false);
            }

        }
        // The bill passes unless some param is still beyond and either the manager validates
        // balance or the param's setting forbids overspend. Example: a beyond param whose setting
        // allows overspend passes when isValidBalance is false and fails when it is true. A beyond
        // param with no setting fails only under isValidBalance.
        Boolean isPass = !getControlParams().stream().anyMatch(param -> param.isBeyondBudget()
                && (getParameter().getControlManager().isValidBalance()
                    || (param.getSetting() != null && !param.getSetting().isBeyond())));

        // Params whose setting forbids overspend take precedence. When any is beyond, only they
        // become causes, whatever isValidBalance says.
        Boolean isBeyond = getControlParams().stream().anyMatch(param -> param.getSetting() != null
                && !param.getSetting().isBeyond() && param.isBeyondBudget());

        if (isBeyond) {
            // 存在不可超支，无论是否可用
            List<IControlParam> collect = getControlParams().stream()
                    .filter(param -> param.getSetting() != null && !param.getSetting().isBeyond()
                            && param.isBeyondBudget())
                    .collect(Collectors.toList());
            getParameter().getResult().setResult(ControlResultEnum.BEYOND);
            for (IControlParam iControlParam : collect) {
                getParameter().getResult().addCause(ResultCause.createFromControlParam(iControlParam
                        , iControlParam.getSetting().isBeyond()));
            }
        } else {
            // Otherwise, under isValidBalance every beyond param becomes a cause. isPass is false
            // in exactly the cases that reach one of the two BEYOND branches.
            Boolean isValid = getControlParams().stream().anyMatch(param -> getParameter().getControlManager().isValidBalance()
                    && param.isBeyondBudget());
            if(isValid) {
                getParameter().getResult().setResult(ControlResultEnum.BEYOND);
                List<IControlParam> collect = getControlParams().stream()
                        .filter(param -> getParameter().getControlManager().isValidBalance() && param.isBeyondBudget())
                        .collect(Collectors.toList());
                for (IControlParam iControlParam : collect) {
                    getParameter().getResult().addCause(ResultCause.createFromControlParam(iControlParam
                            , iControlParam.getSetting().isBeyond()));
                }
            } else {
                getParameter().getResult().setCode("success");
                getParameter().getResult().setResult(ControlResultEnum.PASS);
            }
        }

        // 预警处理逻辑，在单据各自找到对应字段，并将其改为是
        if( getParameter().getControlManager().isStandard()) {
            // Warning flags apply only to standard bills. The first param with a warning decides
            // which bill id is flagged, and the value written is 1. parseLong requires that id to
            // be numeric.
            if(getControlParams().stream().anyMatch(param -> param.isBeyondWarning())){
                IControlParam controlParam = getControlParams().stream().filter(param -> param.isBeyondWarning()).findFirst().get();
                String billId = controlParam.getBizId();
                String formId  = getParameter().getEntityNumber();
                if(StringUtils.isNotEmpty(billId)){
                    setBillWarningStatus(Long.parseLong(billId),formId,getParameter().getBizObj(),"1");
                }
            } else { // 协同相关，重审+删除操作时，需将预警置为否
                // With no warning, the flag on the first param's bill is reset to 0, so a re-check
                // clears an earlier warning.
                IControlParam controlParam = getControlParams().iterator().next();
                if (StringUtils.isNotEmpty(controlParam.getBizId())) {
                    setBillWarningStatus(IDUtils.toLong(controlParam.getBizId()), getParameter().getEntityNumber(), getParameter().getBizObj(), "0");
                }
            }
        }
        // The returned flag mirrors the result: it is false exactly when a BEYOND result was set
        // above.
        return isPass;
    }

    /**
     * innerBus中unit汇总的记录值，复制重置到各个controlparam上
     * @param controlParamMap
     * @param totalAdjustAmendMap
     */
    private void handleControlParamMapBySameBgDataKey(Map<String, List<IControlParam>> controlParamMap
            , Map<String, BigDecimal> totalAdjustAmendMap){
        // For every member key that has an adjust total, all params of the key get that same total
        // as their adjust amount. Params of keys without a total keep their own values.
        for (Map.Entry<String, List<IControlParam>> entry : controlParamMap.entrySet()) {
            String key = entry.getKey();
            List<IControlParam> controlParams = entry.getValue();
            for (IControlParam controlParam : controlParams) {
                if(totalAdjustAmendMap.containsKey(key)){
                    controlParam.setAdjustCheckAmend(totalAdjustAmendMap.get(key));
                }
            }
        }
    }

    /**
     * 生成当前参与控制的单据信息：包括当前单据bizId，源单bizId，引用bizId（因为可能存在上游单据源单关系，如单据备注）
     * @return 当前参与控制的单据信息
     */
    private LinkedHashSet<String> calcControlBizIds() {
        // 控制表数据，可能涉及到上游单据中，因此，两者对应，需要将上游单据也加进去
        LinkedHashSet<String> bizIds = Sets.newLinkedHashSet();

        // Uses the same collection rules and order as the id gathering in calc: current bill
        // first, then source units, source ids, detail-level sources and the upstream id.
        bizIds.add(getParameter().getBizId());

        if (getParameter().getDataManager().getSourceBizUnit() != null){
            for (HashSet<Long> sIds : getParameter().getDataManager().getSourceBizUnit().values()) {
                for (Long sId: sIds) {
                    bizIds.add(String.valueOf(sId));
                }
            }
        }

        //上游单据信息
        Map<String, Set<String>> sources = EntityUtils.getSourceIds(getParameter().getBizObj());
        for (Set<String> ids:sources.values()){
            for (String id:ids){
                if (StringUtils.isNotEmpty(id)){
                    bizIds.add(id);
                }
            }
        }

        //上游明细
        List<Map<String,Object>> objMaps = getParameter().getBizObjMaps();
        if (objMaps!=null){
            List<Map<String,Object>> _sourceAmounts = null;
            for (Map<String,Object> entry:objMaps){
                String _sourceId = (String)entry.get("sourceid");
                if (StringUtils.isNotEmpty(_sourceId)){
                    bizIds.add(_sourceId);
                } else {
                    _sourceAmounts = (List<Map<String,Object>>)entry.get("sourceamount");
                    if (_sourceAmounts!=null && !_sourceAmounts.isEmpty()){
                        for (Map<String,Object> subMap: _sourceAmounts){
                            if (subMap.get("id")!=null) {
                                bizIds.add(String.valueOf(subMap.get("id")));
                            }
                        }
                    }
                }
            }
        }

        if (StringUtils.isNotEmpty(getParameter().getDataManager().getUpstreamId())) {
            bizIds.add(getParameter().getDataManager().getUpstreamId());
        }

        return bizIds;
    }

    /**
     * 设置标准单据预警状态
     * @param fid
     * @param formId
     * @param bizBill
     * @param value
     */
    private void setBillWarningStatus(Long fid,String formId,DynamicObject bizBill,String value){
        //先查询映射关系
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("type","=", BillFieldTypeEmum.WARNING.getNumber()));
        filters.add(new QFilter("fieldtable","=",formId));
        // The registration entity maps a form to its warning field. One row of warning type for
        // this form gives the field name in its number column. Nothing happens when no row exists
        // or the bill object is null.
        DynamicObject regDy = QueryServiceHelper.queryOne("eb_bgcontrolbizreg","number",filters.toArray(new QFilter[]{}));
        if(regDy != null){
            if (null != bizBill) {
                String fieldName = regDy.getString("number");
                getStats().addInfo( "setBillWarningStatusFieldName : " +
                        String.format("fieldName = %s,fid = %s,formid = %s", fieldName , fid,formId));
                // The field must exist on the bill's entity type and be a Boolean property. Only
                // then is the value put into the result's warning map under that field name;
                // otherwise a message is logged. fid appears only in the log.
                Boolean isContainKey = bizBill.getDataEntityType().getProperties().containsKey(fieldName);
                if (isContainKey) {
                    DynamicProperty fieldType = bizBill.getDynamicObjectType().getProperty(fieldName);
                    if (fieldType instanceof BooleanProp) {
                        getParameter().getResult().getWarningResult().put(fieldName,value);
                    } else {
                        getStats().addInfo(
                                ResManager.loadResFormat("setBillWarningStatusFieldValue : 非布尔类型:%1",
                                        "BalanceCheck_0","epm-eb-business", fieldName));
                    }
                } else {
                    //该字段不存在
                    getStats().addInfo(
                            ResManager.loadResFormat("setBillWarningStatusFieldValue : 不存在属性:%1",
                                    "BalanceCheck_1","epm-eb-business", fieldName));
                }
            }
        }
    }

    /**
     * Query-only path. Each param flagged for budget query computes its balance with no totals, no
     * occupation keys and empty group member inputs, then logs its map form.
     */
    public void check() {
        for (IControlParam controlParam : getControlParams()) {
            if (!controlParam.isQueryBudget()) {
                continue;
            }
            controlParam.calc(null, null,new HashMap<>(16),new ArrayList<>(16),null);
            BgControlLogUtils.infoThread(getStats(), controlParam.isNeedLog(), () -> "queryBalance ControlParam.toMap:" + JSONUtils.toString(controlParam.toMap()));
        }
    }
    /**
     * Used when no history exists. Every qualifying param becomes an INITOCC occupation record,
     * with no release of upstream occupation.
     */
    protected void occupation(Collection<IControlParam> occupations) {
        if (occupations == null || createTime == null) {
            return;
        }
        BgControlRecord record = null;
        // Per-key totals of non-write-off amounts decide below whether a line may occupy.
        Map<String, BigDecimal> sumApplyValues = getSumApplyValue(occupations);
        for (IControlParam occupation : occupations) {
            // 占用数据
            // 参与预占执行的，先生成控制记录；基于控制记录再满足后续的预占记录的校验与参数的调整；再去做执行校验之类的
            // 因为，预占再次影响执行校验，因此，需要执行依赖于预占
            //预算核销，则需要对预算控制进行处理，金额为空或等于0则直接继续
            String ctrlKey = occupation.getMemberKey(false, occupation.getBizModel().getDimensions());
            BigDecimal applyValue = sumApplyValues.get(ctrlKey);
            // Write-offs with a null or zero amount create nothing.
            if (occupation.isWriteOffs() && (occupation.getAmount() == null || occupation.getAmount().compareTo(BigDecimal.ZERO) == 0)) {
                continue;
            }
            //对于预占，只有控制才进行计算，对于仅校验，不需要验证冲减是否小于占用的问题
            //仅使用场景：执行 -> 预占，因此，存在预占的核销性质的数据
            //申请金额<0的，直接跳过生成控制表数据
            if(!occupation.isOnlyCheck() && !occupation.isWriteOffs() && applyValue.compareTo(BigDecimal.ZERO) < 0){
                // A plain occupation line is skipped when the total applied for its key is
                // negative, since a net release has nothing to occupy. Write-offs short-circuit
                // before the total is read, so their missing total is never dereferenced.
                continue;
            }

            record = createBgControlRecord(occupation);
            if (record != null) {
                // The occupation change type is loaded through the shared changeTypes cache.
                record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(record.getBizModel(), changeTypes)));

                // 对所有的预占请求进行记录（暂时不考虑执行类型校验通过，但不超支的情况）
                record.setOccType(BgControlRecord.OccupationType.INITOCC.getNumber());
                // 加入控制记录
                getBgControlRecords().add(record);
            }
        }
    }

    /**
     * 因为可能存在一个里面有多个预算维度，它们分别做校验，因此，存在相同预算维度，此时，设计上，认为预算维度配置上一致，从而共用占用和执行
     *
     * @param controlParams 预算控制参数,来源：1.表记录 2.当前控制的单据
     * @return 按预算维度汇总的非核销申请金额
     */
    protected Map<String, BigDecimal> getSumApplyValue(Collection<IControlParam> controlParams) {
        // Sums non-write-off amounts per member key, so params sharing a key share one total.
        // Example: two lines of 60 and 40 on the same key give 100.
        Map<String, BigDecimal> applyValues = Maps.newHashMapWithExpectedSize(controlParams.size());

        String actualKey = null;
        for (IControlParam controlParam : controlParams) {
            //核销性质数据不参与汇总
            if (controlParam.isWriteOffs()) {
                continue;
            }
            // 都转为占用方进行处理
            actualKey = controlParam.getMemberKey(false, controlParam.getBizModel().getDimensions());
            BigDecimal sumValue = applyValues.computeIfAbsent(actualKey, f -> BigDecimal.ZERO);
            sumValue = sumValue.add(controlParam.getAmount());
            applyValues.put(actualKey, sumValue);
        }
        return applyValues;
    }

    /**
     * 根据历史记录，根据当前的申请，不同动作产生的占用记录
     *
     * @param controlParam  控制信息
     * @param records       预算历史控制记录
     * @param sumApplyValues 当前申请
     * @return 生成的控制记录
     */
    protected BgControlRecord createBgControlRecord(IControlParam controlParam, Collection<BgControlRecord> records, Map<String, BigDecimal> sumApplyValues) {
        BgControlRecord record = null;
        // Builds the record for one param against history. Outside review occupation this is a
        // plain INITOCC record. Under review it is a REVOCC record for the difference from what
        // the bill already occupies. A null param, or a write-off of null or zero, yields null.
        if (controlParam == null) {
            return record;
        }
        String memberKey = controlParam.getMemberKey(false, controlParam.getBizModel().getDimensions());
        //核销金额为空或0，不记录
        if (controlParam.isWriteOffs() && (controlParam.getAmount() == null || controlParam.getAmount().compareTo(BigDecimal.ZERO) == 0)) {
            return record;
        }
        //说明当前正处于审核中，并且重审占用还没有释放
        if (isReviewOcc(controlParam, records)) {
            //校验占用情况
            if (!sumApplyValues.containsKey(memberKey) || sumApplyValues.get(memberKey) == null) {
                // 如果当前预算维度未申请预占执行金额，则无需单独处理
                controlParam.setAmend(BigDecimal.ZERO);
                // Reached when the key's total was missing or already consumed by an earlier param
                // of the same key. That param then changes nothing.
                return record;
            }
            // History is grouped by member key to find what this bill already holds for the key.
            Map<String, List<BgControlRecord>> grpRecords = records.stream().collect(Collectors.groupingBy(k -> k.getMemberKey(false)));
            //重审保存后的金额
            if (grpRecords.containsKey(memberKey)) {
                List<BgControlRecord> bgControlRecords = grpRecords.get(memberKey);
                // The bill's own occupation records are those with its bizId, the occupation
                // change type and no referenced bill. A closed occupation among them aborts the
                // review with an error.
                List<BgControlRecord> selfRecords = bgControlRecords.stream()
                        .filter(k -> k.getBizId().equals(controlParam.getBizId())
                                && k.getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber().equals("Occupation")
                                && StringUtils.isEmpty(k.getRefBizId())).collect(Collectors.toList());
                if(selfRecords.stream().anyMatch(k->BgControlRecord.OccupationType.CLSOCC.getNumber().equals(k.getOccType()))){
                    ControlException.errorReviewOccClosed();
                }
                // Records referring to this bill are write-offs other bills made against its
                // occupation. Their amounts are summed as stored.
                List<BgControlRecord> refRecords = bgControlRecords.stream()
                        .filter(k -> controlParam.getBizId().equals(k.getRefBizId()))
                        .collect(Collectors.toList());

                //此时，查询的占用减去占用核销的金额，即为上一次占用的金额，从而进行占用保证不为负数的校验
                BigDecimal refAmount = refRecords.stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal occAmount = sumApplyValues.get(memberKey);
                // The new total may not fall below what is already written off. Example: 80
                // applied while -90 is written off gives -10 and fails.
                if (occAmount.add(refAmount).compareTo(BigDecimal.ZERO) < 0) {
                    ControlException.errorAmountCheck();
                }
                // Only the difference is recorded. Example: 100 held and 80 applied give a REVOCC
                // record of -20 and an amend of -20. An unchanged total records nothing and sets
                // amend to 0.
                BigDecimal amount = selfRecords.stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                //说明金额发生了变动
                if (amount.compareTo(occAmount) != 0) {
                    //差值
                    BigDecimal subVal = occAmount.subtract(amount);
                    record = createBgControlRecord(controlParam);
                    record.setAmount(subVal);
                    //占用重审
                    record.setOccType(BgControlRecord.OccupationType.REVOCC.getNumber());
                    controlParam.setAmend(subVal);
                } else {
                    //金额不变，那么占用就不进行修改
                    controlParam.setAmend(BigDecimal.ZERO);
                }
                // Removing the key sends later params of the same key into the early return, so
                // the difference is recorded only once.
                sumApplyValues.remove(memberKey);
            } else {
                //未生成占用，新加占用
                record = createBgControlRecord(controlParam);
                // No earlier occupation for the key exists, so the param's amount is recorded
                // directly as REVOCC.
                record.setAmount(controlParam.getAmount());
                //不生成初始化占用，直接生成重审占用
                record.setOccType(BgControlRecord.OccupationType.REVOCC.getNumber());
            }
        } else {
            //初始占用
            record = createBgControlRecord(controlParam);
            // Outside review every param starts a fresh INITOCC record.
            record.setOccType(BgControlRecord.OccupationType.INITOCC.getNumber());
        }
        return record;
    }

    /**
     * 是否处于重审占用状态
     *
     * @param controlParam 预算控制参数,来源：1.表记录 2.当前控制的单据
     * @param records      历史控制记录
     * @return 是否重审占用
     */
    private Boolean isReviewOcc(IControlParam controlParam, Collection<BgControlRecord> records) {
        if (controlParam == null) {
            return false;
        }
        // Review occupation holds when the manager is in occupation mode and history already has
        // an occupation-type record of this param's bill.
        return getParameter().getControlManager().isOccupation()
                && records.stream().anyMatch(k -> k.getBizId().equals(controlParam.getBizId())
                && k.getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber().equals("Occupation"));
    }

    /**
     * Every record built here shares the entity number, operation and createTime of this run, with
     * the param's business model dimensions. Returns null for a null param.
     */
    protected BgControlRecord createBgControlRecord(IControlParam controlParam) {
        if (controlParam == null) {
            return null;
        }
        return BgControlRecord.createFromControlParam(controlParam
                , getParameter().getEntityNumber()
                , controlParam.getBizModel().getDimensions()
                , createTime
                , getParameter().getOperation());
    }

    /**
     * 预算执行申请，未进行占用控制回写与影响的校验
     *
     * @param executes 预算控制参数,来源：1.表记录 2.当前控制的单据
     */
    protected void request(Collection<IControlParam> executes) {
        if (executes == null || createTime == null) {
            return;
        }
        // Used when no history exists. Each param becomes an EXECUTE record with the executed
        // change type, with no release of occupation.
        for (IControlParam execute : executes) {
            // 执行数据
            BgControlRecord record = createBgControlRecord(execute);
            if (record != null) {
                Map<String, Object> changeType = ChangeTypeServiceHelper.getExecuted(execute.getBizModel(), changeTypes);
                record.setMember(ChangeTypeServiceHelper.loadChangeType(changeType));
                record.setOccType(BgControlRecord.OccupationType.EXECUTE.getNumber());
                // 加入控制记录
                getBgControlRecords().add(record);
            }
        }
    }

    /**
     * 预算占用/执行申请，并处理占用回写与核销
     *
     * @param controlParams 预算控制参数,来源：1.表记录 2.当前控制的单据
     * @param bizIds 涉及到的业务id<BizId>（来源于上下游单据）
     * @param records 其它已知的预算控制记录
     * @param isRequest 是否是预算执行
     */
    protected void occupationRequest(Collection<IControlParam> controlParams, Collection<String> bizIds
            , Collection<BgControlRecord> records, boolean isRequest, List<BgControlRecord> currRecords
            ,Map<Long, Set<String>> unitWriteOffIds,Map<Long, Map<Long, Set<String>>> nounitWriteSchemIds) {
        // Empty input does nothing. createTime is filled in if it is null.
        if (controlParams == null || controlParams.isEmpty()) {
            return ;
        }
        if (createTime == null) {
            createTime = new Date();
        }
        // mystats gathers release messages per period and is flushed into the main stats at the
        // end.
        LogStats mystats = new LogStats("budget-control-log : ");
        // Without history there is nothing to release or compare, so the simple paths build the
        // records directly.
        if (records == null || records.isEmpty()) {
            if (isRequest) {
                request(controlParams);
            } else {
                occupation(controlParams);
            }
            return;
        }
        getStats().addInfo("start-occupationRequest-records-size = " + records.size());
        BgControlLogUtils.infoThread(getStats(), true, () -> "start-occupationRequest-records = " + JSON.toJSONString(records));
        // 当前单据是否已存在占用记录
        boolean hasCurr = hasCurrOccupation(records);
        // addNewOccupationRecordMap is handed to getRecordPeriod and cleared after each use.
        // Params are then sorted ascending by period number: Period for models using it,
        // BudgetPeriod otherwise, empty string when missing. Earlier periods therefore release
        // upstream occupation first.
        Map<String, BgControlRecord> addNewOccupationRecordMap = Maps.newHashMapWithExpectedSize(controlParams.size());

        //按期间升序进行汇总控制
        List<IControlParam> sortParams = controlParams.stream().sorted(Comparator.comparing(x-> (x.getMember(false,x.getBizModel().isEBByModel() ? SysDimensionEnum.Period.getNumber() :SysDimensionEnum.BudgetPeriod.getNumber()) != null ? x.getMember(false, x.getBizModel().isEBByModel() ? SysDimensionEnum.Period.getNumber() :SysDimensionEnum.BudgetPeriod.getNumber()).getNumber() : ""))).collect(Collectors.toList());

        BigDecimal requestValue = null, thisRequestValue = null;
        ControlOccValue occValue = null;
        BigDecimal deductValue = null;
        BigDecimal value = null;
        String memberKey = null;
        List<ControlOccRecord> controlOccRecords = new ArrayList<>(controlParams.size());
        // Maps businessModelId!periodNumber to the period member taken from history. It supplies
        // the occupation period of release records.
        Map<String, Member> periodMemberMap = getPeriodMemberMap(records);

        // 历史记录占用情况
        Map<String, Map<String, Map<String, ControlOccValue>>> periodMap = null;  //历史记录
        // 本次执行占用情况
        Map<String, BigDecimal> sumApplyValues = Maps.newHashMapWithExpectedSize(controlParams.size());
        // sumApplyValues totals, per member key, the amounts of non-write-off, non-only-check
        // params. It acts as a shared pool that release steps draw down. Every non-write-off param
        // with a business model gets its budget member json here, only-check ones included.
        for (IControlParam controlParam : controlParams) {
            //仅记录非核销的数据
            if (!controlParam.isWriteOffs() && controlParam.getBizModel() != null) {
                //添加预算维度json
                controlParam.setBgMemberJson(BgControlRecord.getBudgetMemberJson(controlParam,controlParam.getBizModel().getDimensions()));
                //仅校验的参数不参与申请金额汇总
                if (controlParam.isOnlyCheck()) {
                    continue;
                }
                memberKey = controlParam.getMemberKey(false, controlParam.getBizModel().getDimensions());
                value = sumApplyValues.computeIfAbsent(memberKey, f -> BigDecimal.ZERO);
                value = value.add(controlParam.getAmount());
                sumApplyValues.put(memberKey, value);
            }
        }

        //这里的isRequest不是重审占用的意思，而是是否是预算执行
        IControlParam firstControlParam = controlParams.iterator().next();
        // Review state is decided once, from the first param, and applies to the whole batch.
        Boolean isReviewOcc = isReviewOcc(firstControlParam, records);
        if(isReviewOcc){
            // A closed occupation of this bill ends a review with an error.
            if(records.stream().anyMatch(k-> parameter.getBizId().equals(k.getBizId()) && BgControlRecord.OccupationType.CLSOCC.getNumber().equals(k.getOccType()))){
                ControlException.errorReviewOccClosed();
            }
        }
        BgControlLogUtils.infoThread(getStats(), true, () -> "controlParams>>" + JSONUtils.toString(sumApplyValues));
        Map<String, BigDecimal> sourceamounts = new HashMap<String, BigDecimal>(10);
        // addNewRecords holds every record built in this call. hasWriteOffs holds the acMemberKeys
        // whose request was reduced by a release.
        List<BgControlRecord> addNewRecords = new ArrayList<>(sortParams.size());
        HashSet<String> hasWriteOffs = new HashSet<>();
        for (int i = 0; i < sortParams.size(); i++) {
            IControlParam controlParam = sortParams.get(i);
            int paramIndex = i;
            // 预占时核销参数不在此处理
            if (controlParam.getBizModel() == null || (!isRequest && controlParam.isWriteOffs())) {
                // In the occupation pass, write-offs wait for the dedicated loop after this one.
                // Params without a business model are ignored.
                continue;
            }
            // 占用数据
            //此处执行，可能是执行的解除占用
            // 记录的生成到合计来从后面算，同时，需要计算后续是否影响到本次的核销
            //核销，根据核销的类型，来判断处理的数据

            //本次是占用申请(包含初始占用和重审占用)
            memberKey = controlParam.getMemberKey(false, false, controlParam.getBizModel().getDimensions());
            // This key comes from the three-argument getMemberKey overload and is looked up in the
            // pool built above.
            value = sumApplyValues.get(memberKey);
            BgControlLogUtils.info(getStats(), true, paramIndex + ".memberKey>>" + memberKey + ",membervalue=" + value);
            //预占申请合计<0时，不需要进行占用/解除占用处理
            // 而当仅校验或执行，也需要计算占用、执行的限额
            if (value != null && value.compareTo(BigDecimal.ZERO) < 0 && !isRequest && !controlParam.isOnlyCheck()) {
                // A negative net occupation for the key neither occupies nor releases. Only-check
                // params and executions still continue.
                continue;
            }
            // A record is built for only-check params, executions, non-zero amounts and, under
            // review, zero amounts too. A released line therefore leaves a zero record linking
            // this bill to others.
            if (controlParam.isOnlyCheck() || isRequest || controlParam.getAmount().compareTo(BigDecimal.ZERO)!=0
                    // 重审时需要记录释放占用0的记录，以便可以从该单据回溯其它单的占用
                    || (isReviewOcc && controlParam.getAmount().compareTo(BigDecimal.ZERO)==0)) {
                BgControlRecord record = createBgControlRecord(controlParam);
                if (record == null) {
                    continue;
                }
                if (!controlParam.isWriteOffs()) {
                    // The bill's own lines get the executed or occupation change type. Occupation
                    // is INITOCC normally and REVOCC under review.
                    if (isRequest) {
                        record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getExecuted(controlParam.getBizModel(), changeTypes)));
                        record.setOccType(BgControlRecord.OccupationType.EXECUTE.getNumber());
                    } else {
                        record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                        record.setOccType(isReviewOcc ? BgControlRecord.OccupationType.REVOCC.getNumber() : BgControlRecord.OccupationType.INITOCC.getNumber());
                    }
                } else {
                    //核销数据处理：按控制类型存入占用或执行
                    if (controlParam.getControlType() == ControlTypeEnum.OCCUPATION) {
                        // Write-offs reach here only in the execution pass. They are stored under
                        // the occupation or executed change type by their control type, always as
                        // WOOCC.
                        record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                    } else {
                        record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getExecuted(controlParam.getBizModel(), changeTypes)));
                    }
                    record.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                }

                // 对所有的预占请求进行记录（暂时不考虑执行类型校验通过，但不超支的情况）
                addNewRecords.add(record);
            }
            if (controlParam.isWriteOffs() || controlParam.isOnlyCheck()) {
                // Write-offs and only-check params stop here. Only real occupation or execution
                // lines release upstream occupation.
                continue;
            }
            // The first call builds the per-bill, per-member, per-period occupation map from
            // history. Later calls pass no records and extend the existing map.
            if (periodMap == null) {
                // 获取参数中没有的，但是当前单据存在的数据，相关预算维度占用数据（不同期间）
                // 同时将查询到的历史占用情况，后面继续使用
                periodMap = BgControlUtils.getRecordPeriod(records, addNewOccupationRecordMap, false, bizIds, getParameter().getBizId(), periodMap,isReviewOcc);
            } else {
                periodMap = BgControlUtils.getRecordPeriod(null, addNewOccupationRecordMap, false, bizIds, getParameter().getBizId(), periodMap,isReviewOcc);
            }
            addNewOccupationRecordMap.clear();
            // 期间为当前预算维度下当期 和 历史占用期间
            List<String> ctrlPeriodRange = calcPeriodRange(controlParam);
            // requestValue is what this line still has to cover; each release lowers it.
            requestValue = controlParam.getAmount();
            try {
                //非标准单据，按源单分摊金额进行释放
                sourceamounts.clear();
                // Applies to non-standard bills whose line has a sourceamount list and no
                // sourceid. Each listed source id maps to its share, or to null when the entry has
                // no amount. Any failure clears the map and raises a control error.
                if (!getParameter().getControlManager().isStandard() && controlParam.getPropValueMap().get("sourceamount") instanceof List
                        && StringUtils.isEmpty((String) controlParam.getPropValueMap().get("sourceid"))) {
                    List<Map<String, Object>> _sourceAmounts = (List<Map<String, Object>>) controlParam.getPropValueMap().get("sourceamount");
                    String bizId = null;
                    BigDecimal amount = null;
                    for (Map<String, Object> subMap : _sourceAmounts) {
                        if (!subMap.containsKey("amount")) {
                            amount = null;
                        } else {
                            amount = new BigDecimal(String.valueOf(subMap.get("amount")));
                        }
                        bizId = String.valueOf(subMap.get("id"));
                        sourceamounts.put(bizId, amount);
                    }
                }
            } catch (Throwable e) {
                sourceamounts.clear();
                log.info("FIELD_SOURCE_AMOUNTS_ERROR", e);
                ControlException.erorrOther(e);
            }
            try {
                Map<String, Map<String, Map<String, ControlOccValue>>> _periodMap = periodMap;
                BgControlLogUtils.infoThread(getStats(), controlParam.isNeedLog(), () -> paramIndex + ". ctrlPeriodRange=" + JSONUtils.toString(ctrlPeriodRange) + " bizIds=" + JSONUtils.toString(bizIds) + " occupationRequest=" + JSONUtils.toString(_periodMap));
            } catch (Throwable e) {
            }
            // Bills are walked in bizIds order, current bill first.
            for (String bizId : bizIds) {
                // Reads as A or (B and C). Under review the current bill is skipped. Once any new
                // record refers to the current bill, every other bill is skipped.
                if ((isReviewOcc && parameter.getBizId().equals(bizId)) ||
                        (addNewRecords.stream().anyMatch(k->StringUtils.isNotEmpty(k.getRefBizId()) && parameter.getBizId().equals(k.getRefBizId()))) && !bizId.equals(parameter.getBizId())
                ) {
                    //此处表示当前单据已有占用或写核销,当前单据的源单不能占用释放或写核销
                    continue;
                }
                // Stops once releases have brought the request to zero or below. An untouched
                // request never breaks here, even if it started at zero.
                if (requestValue != null && requestValue.compareTo(controlParam.getAmount()) != 0 && BigDecimal.ZERO.compareTo(requestValue) >= 0) {
                    break;
                }
                Boolean hasSourceAmount = false;
                // With a sourceamount list, only the listed bills may release; the current bill is
                // always allowed.
                if (!bizId.equals(getParameter().getBizId()) && !sourceamounts.isEmpty() && !sourceamounts.containsKey(bizId)) {
                    continue;
                }
                // A listed share caps what this bill may release. Otherwise the remaining request
                // is used.
                if (!bizId.equals(getParameter().getBizId()) && sourceamounts.get(bizId) != null) {
                    thisRequestValue = sourceamounts.get(bizId);
                    hasSourceAmount = true;
                } else {
                    thisRequestValue = requestValue;
                }

                // Only bills with historical occupation in the period map are considered.
                if (periodMap != null && periodMap.get(bizId) != null) {

                    if(nounitWriteSchemIds !=null && !nounitWriteSchemIds.isEmpty()){
                        log.info(JSON.toJSONString(nounitWriteSchemIds));
                    }
                    if(unitWriteOffIds !=null && !unitWriteOffIds.isEmpty()){
                        log.info(JSON.toJSONString(unitWriteOffIds));
                    }
                    // 已被核销参数指定的关联单据，不再释放占用
                    if (!controlParam.isWriteOffs() && controlParam.getControlScheme()!=null
                            && controlParam.getControlScheme().getWriteOff()!=null
                            && !controlParam.getControlScheme().getWriteOff().getBills().isEmpty()
                                ? nounitWriteSchemIds!=null && nounitWriteSchemIds.get(controlParam.getBizModel().getKey())!=null
                                    && nounitWriteSchemIds.get(controlParam.getBizModel().getKey()).get(controlParam.getControlScheme().getDetailId())!=null
                                    && nounitWriteSchemIds.get(controlParam.getBizModel().getKey()).get(controlParam.getControlScheme().getDetailId()).contains(bizId)
                                : unitWriteOffIds!=null && unitWriteOffIds.get(controlParam.getBizModel().getKey())!=null
                                    && unitWriteOffIds.get(controlParam.getBizModel().getKey()).contains(bizId)
                    ){
                        // Skipped because a write-off param of the same business model already
                        // names this bill. For lines whose control scheme lists write-off bills,
                        // the scheme-specific set under the scheme's detail id is checked;
                        // otherwise the model-level set is checked. The ternary applies after all
                        // the && tests.
                        continue;
                    }

                    // 所有的期间，请求的bizid一致
                    for (String period : ctrlPeriodRange) {
                        // Periods run current period first. The loop stops as soon as this bill's
                        // share is used up.
                        if (BigDecimal.ZERO.compareTo(thisRequestValue) >= 0) {
                            break;
                        }
                        // Without a source share, the line draws from its key's pool. A request at
                        // least as large as the pool is capped to it and empties the pool; a
                        // smaller one leaves the rest. Example: lines of 60 and 40 on one key
                        // share a pool of 100. The first leaves 40; the second is capped to 40 and
                        // empties it.
                        if (!hasSourceAmount && value != null) {
                            if (thisRequestValue.compareTo(value) >= 0) {
                                thisRequestValue = value;
                                sumApplyValues.put(memberKey, BigDecimal.ZERO);
                            } else {
                                sumApplyValues.put(memberKey, value.subtract(thisRequestValue));
                            }
                        }
                        // calcOccValue looks up this bill's occupation for the key in this period.
                        // Missing or non-positive occupation has nothing to release.
                        occValue = calcOccValue(controlParam, bizId, period, periodMap);
                        if (occValue == null || BigDecimal.ZERO.compareTo(occValue.getOccValue()) >= 0) {
                            continue;
                        }
                        //核销按先进先出（包含自我核销），占用和核销的剩余为申请值的占用敞口

                        deductValue = occValue.getOccValue().min(thisRequestValue);
                        // Only the smaller of available occupation and remaining request is
                        // released. Example: 30 held in the current period and 50 in the next,
                        // against a request of 100, release 30 then 50 and leave 20 as the line's
                        // amend.
                        mystats.addInfo("has occupation period = "+period+" bizid = "+bizId+" value = "+deductValue);
                        controlOccRecords.clear();
                        // occValue splits the deduction into occupation records, writing them into
                        // the cleared list.
                        occValue.occupation(controlOccRecords, deductValue, controlParam);
                        for (ControlOccRecord occRecord : controlOccRecords) {
                            // 生成核销控制表记录
                            BgControlRecord record = createBgControlRecord(controlParam);
                            if (occRecord.getAmount() != null) {
                                record.setBgMemberJson(occRecord.getAmount().getBgMemberJson());
                            }

                            // Each split becomes a WOOCC record with the occupation change type
                            // and the negated split amount, pointing to the released bill. It also
                            // carries the split's member json, requesting org unit and account
                            // when present.
                            record.setAmount(occRecord.getOccValue().negate());
                            record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                            record.setRefBizId(bizId);
                            record.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                            if (occRecord.getAmount() != null) {
                                //成本中心 预算部门
                                if (occRecord.getAmount().getReqOrgUnitOcc() != null) {
                                    record.setReqOrgUnit(occRecord.getAmount().getReqOrgUnitOcc());
                                }
                                if (occRecord.getAmount().getReqAccountOcc() != null) {
                                    record.setReqAccount(occRecord.getAmount().getReqAccountOcc());
                                }
                            }
                            // The occupation period member comes from the map built from history.
                            // When it is missing the key is only logged and the period is not set
                            // here.
                            String periodKey = record.getBizModel().getId() + "!" + period;
                            if (periodMemberMap.containsKey(periodKey)) {
                                record.setOccPeriod(periodMemberMap.get(periodKey));
                            } else {
                                mystats.addInfo("no found period = "+periodKey);
                            }
                            addNewRecords.add(record);
                            occValue.addRecord(occRecord, record);
                            //存在预占执行，在此处将标志位置为true
                            controlParam.setOccupation(true);
                        }
                        // Both the line total and this bill's share shrink by the released amount.
                        requestValue = requestValue.subtract(deductValue);
                        thisRequestValue = thisRequestValue.subtract(deductValue);
                    }
                }
            }
            // The remaining request becomes the amend this line adds on top of released
            // occupation. A changed amend marks its acMemberKey as written off.
            controlParam.setAmend(requestValue);
            if (requestValue.compareTo(controlParam.getAmount()) != 0) {
                hasWriteOffs.add(controlParam.getAcMemberKey());
            }
        }
        if (!isRequest) {
            //预占时，核销参数直接生成核销记录
            for (IControlParam controlParam : controlParams) {
                // In the occupation pass, each write-off param with a non-zero amount becomes a
                // WOOCC occupation-type record.
                if (!controlParam.isWriteOffs() || controlParam.getAmount().compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BgControlRecord record = createBgControlRecord(controlParam);
                if (record != null) {
                    record.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                    record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                    addNewRecords.add(record);
                }
            }
        }
        if (controlParams != null && !controlParams.isEmpty()) {
            BgControlLogUtils.infoThread(getStats(), controlParams.iterator().next().isNeedLog(), () -> "new-records = " + JSON.toJSONString(addNewRecords));
        }
        //与历史记录比较，只保留差额记录
        List<BgControlRecord> dValueRecords = new ArrayList<>(16);
        //当前单据的历史占用记录
        Map<String,List<BgControlRecord>> historyOccRecords = records.stream()
                .filter(k->parameter.getBizId().equals(k.getBizId()) && StringUtils.isEmpty(k.getRefBizId()))
                .collect(Collectors.groupingBy(k->k.getMemberKey()));
        // historyOccRecords groups this bill's stored records without a referenced bill by member
        // key. historyWriteOffRecords groups its stored write-offs by referenced bill plus
        // change-type-free member key. New records are compared against both so that only
        // differences are kept.
        Map<String,List<BgControlRecord>> historyWriteOffRecords = records.stream()
                .filter(k->parameter.getBizId().equals(k.getBizId()) && StringUtils.isNotEmpty(k.getRefBizId()))
                .collect(Collectors.groupingBy(k->k.getRefBizId()+"#" + k.getMemberKeyByIgnChangeType()));
        //重审占用时，与已保存的占用比较
        if (isReviewOcc) {
            // selfWriteOffs holds what other bills have written off against this bill, grouped by
            // member key.
            Map<String, List<BgControlRecord>> selfWriteOffs = records.stream()
                    .filter(k -> StringUtils.isNotEmpty(k.getRefBizId()) && parameter.getBizId().equals(k.getRefBizId()))
                    .collect(Collectors.groupingBy(k -> k.getMemberKey()));
            for (Map.Entry<String, List<BgControlRecord>> currRecord : historyOccRecords.entrySet()) {
                // New own records of the same member key replace the stored ones by their
                // difference.
                List<BgControlRecord> collect = addNewRecords.stream()
                        .filter(k -> k.getMemberKey().equals(currRecord.getKey()) && StringUtils.isEmpty(k.getRefBizId()))
                        .collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    BigDecimal historyAmount = currRecord.getValue().stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal newAmount = collect.stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                    if (selfWriteOffs.containsKey(currRecord.getKey())) {
                        BigDecimal writeOffAmounts = selfWriteOffs.get(currRecord.getKey()).stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                        // The new occupation may not drop below what others already wrote off
                        // against it. Example: new 50 with -70 written off fails.
                        if (writeOffAmounts != null && newAmount.add(writeOffAmounts).compareTo(BigDecimal.ZERO) < 0) {
                            ControlException.errorAmountCheck();
                        }
                    }
                    // Example: 100 stored and 70 new give a REVOCC difference of -30, marked as
                    // not only-check.
                    if (newAmount.compareTo(historyAmount) != 0) {
                        BgControlRecord addNewRecord = collect.get(0).getClone();
                        addNewRecord.setOnlyCheck(false);
                        addNewRecord.setAmount(newAmount.subtract(historyAmount));
                        addNewRecord.setOccType(BgControlRecord.OccupationType.REVOCC.getNumber());
                        dValueRecords.add(addNewRecord);
                    }
                } else {
                    //修改单据时会出现删除
                    if(parameter.getControlManager().isStandard() || getParameter().getControlManager().isDelentry()) {
                        // A stored occupation with no new counterpart was removed from the bill.
                        // For standard bills or entry deletion it is reversed in place by negating
                        // its amount and flagging it deleted. The flag prevents a second reversal
                        // when the next call gets the same history objects.
                        currRecord.getValue().forEach(k -> {
                            //已在本次校验中删除
                            if (k.isDel()) {
                                return;
                            }
                            //处理重审修改单据时删除分录，并且存在核销的问题
                            if (records.stream().anyMatch(n->StringUtils.isNotEmpty(n.getRefBizId()) && k.getBizId().equals(n.getRefBizId()) && BgControlUtils.getWriteOffKey(n).equals(k.getMemberKey())) ) {
                                // Removing a line that another bill has already written off is
                                // rejected.
                                ControlException.errordeleteWriteoffs();
                            }
                            k.setIsDel(true);
                            k.setAmount(k.getAmount().negate());
                            dValueRecords.add(k);
                        });
                    }
                }
            }
        }
        //因为  addNewRecords(本次校验并生成）没有  历史占用记录 逆向 的数据，所以需要循环校验历史记录并遍历来增加逆向数据
        if(isReviewOcc || !records.isEmpty()) {
            // Stored write-offs of this bill are matched to new ones by referenced bill and
            // change-type-free member key.
            for (Map.Entry<String, List<BgControlRecord>> currRecord : historyWriteOffRecords.entrySet()) {
                List<BgControlRecord> collect = addNewRecords.stream()
                        .filter(k -> StringUtils.isNotEmpty(k.getRefBizId()) && (k.getRefBizId() + "#" + k.getMemberKeyByIgnChangeType()).equals(currRecord.getKey()))
                        .collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    // Only under review is a difference written. Outside review a matched
                    // write-off adds nothing, and the loop below also skips keys already in
                    // history.
                    if (isReviewOcc) {
                        BigDecimal historyAmount = currRecord.getValue().stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                        BigDecimal newAmount = collect.stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                        if (newAmount.compareTo(historyAmount) != 0) {
                            BgControlRecord addNewRecord = collect.get(0).getClone();
                            addNewRecord.setAmount(newAmount.subtract(historyAmount));
                            addNewRecord.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                            dValueRecords.add(addNewRecord);
                        }
                    }
                } else {
                    //修改简单变更分录会出现删除
                    if(parameter.getControlManager().isStandard() || getParameter().getControlManager().isDelentry()) {
                        // An unmatched stored write-off is reversed only when its key has no
                        // stored occupation and no new own occupation shares its key. These
                        // reversals go straight into getBgControlRecords, not into the difference
                        // list.
                        currRecord.getValue().forEach(k -> {
                            if (!k.isDel() && !historyOccRecords.containsKey(k.getMemberKey()) &&
                                    //模型的占用被删除则不在这里解除
                                    addNewRecords.stream().noneMatch(l -> StringUtils.isEmpty(l.getRefBizId()) && parameter.getBizId().equals(l.getBizId()) && l.getMemberKey(true).equals(k.getMemberKey(true)))) {
                                k.setIsDel(true);
                                k.setAmount(k.getAmount().negate());
                                getBgControlRecords().add(k);
                            }
                        });
                    }
                }
            }
            //遍历addNewRecords将记录剩余
            for (BgControlRecord newrecord : addNewRecords) {
                // New records whose key has no stored counterpart are kept as they are, provided
                // their amount is non-zero.
                if ((
                        StringUtils.isEmpty(newrecord.getRefBizId()) && !historyOccRecords.containsKey(newrecord.getMemberKey())
                     || StringUtils.isNotEmpty(newrecord.getRefBizId()) && !historyWriteOffRecords.containsKey(newrecord.getRefBizId()+"#" + newrecord.getMemberKeyByIgnChangeType())
                ) && newrecord.getAmount().compareTo(BigDecimal.ZERO) !=0) {
                    dValueRecords.add(newrecord);
                }
            }
        }
        if (controlParams != null && !controlParams.isEmpty()) {
            BgControlLogUtils.infoThread(getStats(), controlParams.iterator().next().isNeedLog(), () -> "dvalue-records = " + JSON.toJSONString(dValueRecords));
        }
        if (!dValueRecords.isEmpty()) {
            // Groups this bill's stored write-offs by referenced bill plus the
            // BgControlUtils.getMemberKey form, matching the key computed for write-off params
            // below.
            Map<String, List<BgControlRecord>> hisWriteOffRecords = records.stream()
                    .filter(k -> parameter.getBizId().equals(k.getBizId()) && StringUtils.isNotEmpty(k.getRefBizId()))
                    .collect(Collectors.groupingBy(k -> k.getRefBizId() + "#" + BgControlUtils.getMemberKey(k, true, false, k.getBizModel().getDimensions())));
            //重审、重新执行时，预占预算维度对应多个期间的占用、执行，会出现多个占用，释放时，对应只有一个
            HashSet<String> hasMerged = new HashSet<>(16);
            // Amends are reduced by what history already holds, so stored amounts are not counted
            // twice in the totals.
            for (IControlParam controlParam : controlParams) {
                if (!controlParam.isWriteOffs()) {
                    // For a line whose key was not released in this run, the stored occupation of
                    // its acMemberKey is subtracted once, and later lines of that key get 0.
                    // Example: an amend of 120 with 100 stored becomes 20.
                    if (historyOccRecords.containsKey(controlParam.getAcMemberKey()) && !hasWriteOffs.contains(controlParam.getAcMemberKey())) {
                        if(!hasMerged.contains(controlParam.getAcMemberKey())){
                            BigDecimal mergeAmend = historyOccRecords.getOrDefault(controlParam.getAcMemberKey(), new ArrayList<>()).stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                            controlParam.setAmend(controlParam.getAmend().subtract(mergeAmend));
                            hasMerged.add(controlParam.getAcMemberKey());
                        }else{//同一acMemberKey只合并一次，其余置为0
                            controlParam.setAmend(BigDecimal.ZERO);
                        }
                    }
                } else {
                    // This applies to a write-off param whose referenced bill already has a stored
                    // write-off from this bill under the same key. Under review the stored amount
                    // is subtracted once per referenced bill and key; otherwise the amend becomes
                    // 0.
                    String ignChangeTypeKey = BgControlUtils.getMemberKey(controlParam, false, true, false, controlParam.getBizModel().getDimensions());
                    if (records.stream().anyMatch(k -> parameter.getBizId().equals(k.getBizId()) && StringUtils.isNotEmpty(k.getRefBizId()) && k.getRefBizId().equals(controlParam.getRefBizId()) && BgControlUtils.getMemberKey(k, true, false, k.getBizModel().getDimensions()).equals(ignChangeTypeKey))) {
                        //重审占用时，扣减已存在的核销金额
                        if(isReviewOcc) {
                            if (!hasMerged.contains(controlParam.getRefBizId() + "#" + controlParam.getAcMemberKey())) {
                                BigDecimal mergeAmend = hisWriteOffRecords.getOrDefault(controlParam.getRefBizId() + "#" + ignChangeTypeKey, new ArrayList<>()).stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                                controlParam.setAmend(controlParam.getAmend().subtract(mergeAmend));
                                hasMerged.add(controlParam.getRefBizId() + "#" + controlParam.getAcMemberKey());
                            }
                        } else{
                            controlParam.setAmend(BigDecimal.ZERO);
                        }
                    }
                }
            }
            // Only the differences are kept as this run's records.
            getBgControlRecords().addAll(dValueRecords);
        } else if (!isReviewOcc) {
            // With no differences and no review, all new records are kept. Under review with no
            // differences nothing is recorded and every amend is set to 0.
            getBgControlRecords().addAll(addNewRecords);
        } else {
            //校验时原单不需要释放
            controlParams.forEach(k-> k.setAmend(BigDecimal.ZERO));
        }


        // Execution of a bill that already occupies: whatever occupation it still holds per member
        // key and period is written off against itself.
        if (isRequest && hasCurr) {
            //再执行时，需要将占用再消耗
            Map<String, List<BgControlRecord>> occRecordMap = new HashMap<>(records.size());
            for(BgControlRecord _record : records){
                // Collects the stored own occupation records, keyed by member key plus period
                // number.
                if(getParameter().getBizId().equals(_record.getBizId()) 
                        && StringUtils.isEmpty(_record.getRefBizId())
                        && "Occupation".equals(_record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))){
                    String periodNumber = getPeriodNumberByBgControlRecord(_record);
                    String occMemberKey = _record.getMemberKey(true)+periodNumber;
                    List<BgControlRecord> occRecords = occRecordMap.computeIfAbsent(occMemberKey,f->Lists.newArrayList());
                    occRecords.add(_record);
                }
            }

            // Self write-offs of this run, whose refBizId equals the bill's id, join the same
            // keys, so their amounts are added into the held sum.
            for(BgControlRecord record : getBgControlRecords()){
                if(getParameter().getBizId().equals(record.getBizId())
                        && StringUtils.equals(record.getBizId(), record.getRefBizId())
                        && "Occupation".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))){
                    String periodNumber = getPeriodNumberByBgControlRecord(record);
                    String occMemberKey = record.getMemberKey(true)+periodNumber;
                    List<BgControlRecord> occRecords = occRecordMap.computeIfAbsent(occMemberKey,f->Lists.newArrayList());
                    occRecords.add(record);
                }
            }

            Map<String,BigDecimal> occRecordValueMap = new HashMap<>(occRecordMap.size());
            for(Map.Entry<String, List<BgControlRecord>> entry : occRecordMap.entrySet()){
                String key = entry.getKey();
                List<BgControlRecord> recordValue = entry.getValue();
                BigDecimal occSumValue = occRecordValueMap.computeIfAbsent(key, f->BigDecimal.ZERO);
                for(BgControlRecord record : recordValue){
                    occSumValue = occSumValue.add(record.getAmount());
                }
                occRecordValueMap.put(key,occSumValue);
            }

            for (Map.Entry<String, BigDecimal> entry : occRecordValueMap.entrySet()) {
                String key = entry.getKey();
                BigDecimal occSum  = entry.getValue();
                // Only a positive remainder is released. Example: 100 stored in one period with
                // -60 already written off leaves 40. That gives a -40 WOOCC record and lowers the
                // matching line's amend by 40.
                if(occSum.compareTo(BigDecimal.ZERO)>0  && occRecordMap.get(key)!=null){
                    BgControlRecord record = occRecordMap.get(key).get(0);
                    BgControlRecord tmpRecord = BgControlRecord.createFromControlParam(record, createTime, getParameter().getOperation());
                    // The record is copied from the first record of the key. It gets a new global
                    // id, refers to the bill itself and carries the current trace id.
                    tmpRecord.setId(DBServiceHelper.genGlobalLongId());
                    tmpRecord.setRefBizId(getParameter().getBizId());
                    tmpRecord.setAmount(occSum.negate());
                    tmpRecord.setRequestId(RequestContext.get().getTraceId());
                    tmpRecord.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                    // The occupation period is the record's Period or BudgetPeriod member, by
                    // model type.
                    if(record.getBizModel().isEBByModel()){
                        tmpRecord.setOccPeriod(record.getMember(SysDimensionEnum.Period.getNumber()));
                    } else{
                        tmpRecord.setOccPeriod(record.getMember(SysDimensionEnum.BudgetPeriod.getNumber()));
                    }
                    // The record also goes to currRecords, which calc merges into the member
                    // totals.
                    if (currRecords != null) {
                        currRecords.add(tmpRecord);
                    }
                    getBgControlRecords().add(tmpRecord);
                    String ignoreChangeTypeKey = BgControlUtils.getMemberKey(record, true, true, record.getBizModel().getDimensions());
                    // The matching line is found by change-type-free member key; only the one
                    // match returned is adjusted.
                    Optional<IControlParam> optionalParam = controlParams.stream().filter(k -> !k.isWriteOffs() && ignoreChangeTypeKey.equals(BgControlUtils.getMemberKey(k, false, true, true, k.getBizModel().getDimensions()))).findAny();
                    if (optionalParam.isPresent()) {
                        IControlParam controlParam = optionalParam.get();
                        controlParam.setAmend(controlParam.getAmend().subtract(occSum));
                    }

                }
            }
        }
        // Flushes the per-period release messages gathered in this call.
        BgControlLogUtils.info(getStats(), true,mystats.toString());
    }


    /**
     * Takes the record's Period or BudgetPeriod number by model type. An occupation period, when
     * set, takes precedence.
     */
    private String getPeriodNumberByBgControlRecord(BgControlRecord _record){
        String periodNumber;
        if (_record.getBizModel().isEBByModel()) {
            periodNumber = _record.getMemberNumber(SysDimensionEnum.Period.getNumber());
        } else {
            periodNumber = _record.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        if(_record.getOccPeriod()!=null){
            periodNumber = _record.getOccPeriodNumber();
        }
        return periodNumber;
    }

    /**
     * 生成期间编码与期间成员的映射
     * @param records  历史控制记录
     * @return 期间编码与期间成员的映射
     */
    private Map<String,Member> getPeriodMemberMap(Collection<BgControlRecord> records) {
        // Keys are businessModelId!periodNumber. Records of the same model and period overwrite
        // each other with a member of the same number.
        Map<String,Member> periodMemberMap = new HashMap<>(records.size());
        if(records!=null){
            for(BgControlRecord record : records){
                //获取期间属性名称
                String periodNumberKey = record.getBizModel().isEBByModel()? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber();
                Member member = record.getMember(periodNumberKey);
                if(member !=null){
                    periodMemberMap.put(record.getBizModel().getId()+ "!" + member.getNumber(),member);
                }
            }
        }
        return periodMemberMap;
    }

    private ControlOccValue calcOccValue(IControlParam param, String bizId, String period, Map<String, Map<String, Map<String, ControlOccValue>>> periodMap) {
        if (param != null && periodMap != null && periodMap.get(bizId) != null && period != null) {
            Map<String, Map<String, ControlOccValue>> memberValueMap = periodMap.get(bizId);
            //参与核销，则将所有的执行转占用参与核销
            String memberKey = param.getMemberKey(false, true, param.getBizModel().getDimensions());
            // Execution keys are rewritten to their occupation form, so execution history is
            // released like occupation. replaceAll treats the pattern as a regular expression.
            String exeKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber()).append("_").append("Execute").toString();
            String occKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber()).append("_").append("Occupation").toString();
            memberKey = memberKey.replaceAll(exeKey, occKey);
            if (memberKey != null && memberValueMap.get(memberKey) != null) {
                Map<String, ControlOccValue> periodValues = memberValueMap.get(memberKey);
                // Returns null when the bill, key or period is missing, including a null period.
                if (periodValues.get(period) != null) {
                    return periodValues.get(period);
                }
            }
        }
        return null;
    }

    /**
     * 计算控制的期间范围：当期在首位，其余期间升序
     * @param controlParam
     * @return 期间范围
     */
    private List<String> calcPeriodRange(IControlParam controlParam) {
        // Collects the second element of each budget period entry, removes the current period and
        // sorts the rest ascending. The current period is then put first. Example: entries A3, A1
        // and A2 with current A2 give [A2, A1, A3].
        Set<String> periodRange = new HashSet<>();
        if (controlParam == null) {
            return new ArrayList<>();
        }
        if (controlParam.getBgPeriod() != null) {
            for (List<String> periods : controlParam.getBgPeriod()) {
                periodRange.add(periods.get(1));
            }
        }
        String currperiod = controlParam.getPeriod(false) != null ? controlParam.getPeriod(false).getNumber() : null;
        if (currperiod != null) {
            periodRange.remove(currperiod);
        }
        List<String> sortPeriodRange = new ArrayList<>(periodRange);
        Collections.sort(sortPeriodRange);
        // When the param has no current period, null heads the list, and calcOccValue returns
        // nothing for it.
        sortPeriodRange.add(0, currperiod);
        return sortPeriodRange;
    }

    protected boolean hasCurrOccupation(Collection<BgControlRecord> records) {
        if (records == null || records.isEmpty()) {
            return false;
        }
        for (BgControlRecord record : records) {
            // Returns true as soon as any record of this bill has the occupation change type,
            // whether or not it refers to another bill.
            if (getParameter().getBizId().equals(record.getBizId()) && "Occupation".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                return true;
            }
        }
        return false;
    }
}
