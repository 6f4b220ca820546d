/*
 * Imports general-ledger balances into budget cells, reading one ledger period per call. init
 * resolves the accounting organisations, the balance fields the amount formula needs, the periods
 * to read, account numbers with their balance directions, and one condition executor per mapping
 * group. readData calls the ledger balance service for every organisation in the current period.
 * convertData hands off to the inherited coverToEbData, while this class supplies getFieldValue,
 * getDimMaps and selToKdCell to resolve members, pick a mapping group and compute each cell value.
 * The period cursor, field-key map and account directions live in the context and are shared by
 * these steps.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.epm.eb.business.analyzeReport.execute.ConditionExecutor;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.GLDataIntegration;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.entity.GlDataQParam;
import kd.epm.eb.business.dataintegration.entity.GlPeriod;
import kd.epm.eb.business.dataintegration.entity.IntegrationDimMapGroup;
import kd.epm.eb.business.dataintegration.entity.context.ConditionExecContext;
import kd.epm.eb.business.dataintegration.entity.context.GlIntegrationCusContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dataintegration.DataIntegrationGetDataType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;

/**
 * 总账（GL）输入方案：按期间、核算组织调用总账余额服务 BalanceService.getBalance 取科目余额，
 * 按取数类型的公式（如 ["debitlocal"]-["creditlocal"]，["att"] 为科目余额方向）计算金额，按映射组写入预算。
 */
public class GlDataInIntegrationHandler extends DataInIntegrationHandler {

    /**
     * Matches a field reference such as ["debitlocal"] and captures the name inside the quotes.
     * Only word characters are allowed in the name.
     */
    private static final Pattern FIELD = Pattern.compile("\\[\"(\\w+)\"\\]");

    /**
     * Accounting organisation ids from the scheme, set in init. readData queries each of them for
     * every period.
     */
    private List<Long> orgIds;

    /**
     * One executor per mapping group, in the same order as getDimMapGroups(). getDimMaps pairs
     * them by index and treats a null entry as a match.
     */
    private List<ConditionExecutor> groupExecutors;

    /**
     * Account id -> account number, used when parsing the group conditions.
     */
    private Map<Long, String> accountIdNumberMap;

    /**
     * Balance fields that the amount formula references, excluding the att direction marker. They
     * are added to the balance query's selectors.
     */
    private Set<String> selectFields;

    protected GLDataIntegration getGl() {
        return (GLDataIntegration) getDataIntegration();
    }

    @Override
    public IntegrationCusContext init(IntegrationContext globalContext) {
        IntegrationCusContext base = super.init(globalContext);
        GLDataIntegration gl = getGl();
        GlIntegrationCusContext cus = new GlIntegrationCusContext(base);
        orgIds = new ArrayList<>(16);
        if (gl.getCalculateOrgMembers() != null) {
            for (SimpleObject org : gl.getCalculateOrgMembers()) {
                orgIds.add(org.getId());
            }
        }
        // With no organisation nothing could be read, so the scheme is rejected up front.
        if (orgIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("总账集成方案没有设置核算组织。", "GlDataInIntegrationHandler_1", "epm-eb-business"));
        }
        // Without a configured get-data type, the END_LOCAL_FOR formula is used. selToKdCell
        // applies the same default, so the selected fields match the formula that is evaluated.
        DataIntegrationGetDataType getDataType = gl.getGetDataType() == null ? DataIntegrationGetDataType.END_LOCAL_FOR : gl.getGetDataType();
        selectFields = new LinkedHashSet<>(8);
        Matcher m = FIELD.matcher(getDataType.getFormula());
        // For example, the formula ["debitlocal"]-["creditlocal"] yields selectFields {debitlocal,
        // creditlocal}. ["att"] is skipped because its value comes from the account direction, not
        // from the balance row.
        while (m.find()) {
            if (!"att".equals(m.group(1))) {
                selectFields.add(m.group(1));
            }
        }
        // 期间
        cus.setToReadPeriods(loadPeriods(gl));
        cus.setCurrPeriodIndex(0);
        // 字段映射：业务字段标识 -> 余额行的字段
        Map<String, String> fieldKeyMap = new HashMap<>(8);
        fieldKeyMap.put(GlBizFieldType.ORG.getFieldKey(), "org");
        fieldKeyMap.put(GlBizFieldType.ACCOUNT.getFieldKey(), "account");
        fieldKeyMap.put(GlBizFieldType.PERIOD.getFieldKey(), "period");
        fieldKeyMap.put(GlBizFieldType.ORG.getNumber(), "org");
        fieldKeyMap.put(GlBizFieldType.ACCOUNT.getNumber(), "account");
        fieldKeyMap.put(GlBizFieldType.PERIOD.getNumber(), "period");
        fieldKeyMap.put("currency", "currency");
        cus.setFieldKeyMap(fieldKeyMap);
        // 科目余额方向
        accountIdNumberMap = new HashMap<>(256);
        // Without an account table, all accounts are loaded.
        QFilter accFilter = gl.getAccountTable() == null ? null : new QFilter("accounttable", QCP.equals, gl.getAccountTable());
        for (DynamicObject acc : QueryServiceHelper.query("bd_accountview", "id,number,dc", accFilter == null ? null : accFilter.toArray())) {
            accountIdNumberMap.put(acc.getLong("id"), acc.getString("number"));
            // Any dc value other than -1 counts as direction 1.
            cus.getAccountType().put(acc.getString("number"), acc.getInt("dc") == -1 ? -1 : 1);
            cus.getAccountIdStrNumMap().put(acc.getLong("id"), acc.getString("number"));
        }
        // 映射组条件
        groupExecutors = new ArrayList<>(4);
        // Executors are appended in group order even when null, so the indexes stay aligned.
        for (IntegrationDimMapGroup group : gl.getDimMapGroups()) {
            groupExecutors.add(EASDataIntegrationUtil.parserCondition(group.getCondition(), accountIdNumberMap));
        }
        cus.setSourceDataCountDiv(1);
        return cus;
    }

    /**
     * 总账期间：期间类型下与预算期间过滤成员对应的期间（FY2024.M01 <- 202401），无过滤时取全部
     */
    private List<GlPeriod> loadPeriods(GLDataIntegration gl) {
        // Periods are read ordered by number, optionally limited to the scheme's period type. An
        // empty result skips loading the period objects.
        QFilter filter = gl.getCalculatePeriodType() == null ? null : new QFilter("periodtype", QCP.equals, gl.getCalculatePeriodType());
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(GlBizFieldType.PERIOD.getFieldFormKey(), "id", filter == null ? null : filter.toArray(), "number")) {
            ids.add(row.getLong("id"));
        }
        List<GlPeriod> all = ids.isEmpty() ? new ArrayList<>(0) : EASDataIntegrationUtil.loadGlPeriodObj(ids);
        Set<String> ebPeriods = new HashSet<>(16);
        // Filter members of both the BudgetPeriod and Period dimensions go into one set. A ledger
        // period is kept when its budget-period string is in that set.
        for (String dim : new String[]{SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Period.getNumber()}) {
            List<Member> members = getMemberFilters().get(dim);
            if (members != null) {
                members.forEach(member -> ebPeriods.add(member.getNumber()));
            }
        }
        if (ebPeriods.isEmpty()) {
            return all;
        }
        List<GlPeriod> result = new ArrayList<>(all.size());
        for (GlPeriod period : all) {
            if (ebPeriods.contains(period.getEbPeriodStr())) {
                result.add(period);
            }
        }
        return result;
    }

    @Override
    public boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        GlIntegrationCusContext cus = (GlIntegrationCusContext) cusContext;
        List<GlPeriod> periods = cus.getToReadPeriods();
        int index = cus.getCurrPeriodIndex();
        // With no periods, or once past the last one, an empty batch ends reading.
        if (periods == null || index >= periods.size()) {
            cus.setSourceRowData(new ArrayList<>(0));
            cus.setEndRead(true);
            return true;
        }
        GlPeriod period = periods.get(index);
        cus.setCurrentPeriod(period);
        List<Map<String, Object>> rows = new ArrayList<>(256);
        // One service call per organisation. Their rows are concatenated into the single batch for
        // this period.
        for (Long orgId : orgIds) {
            rows.addAll(queryBalance(orgId, period));
        }
        cus.setSourceRowData(rows);
        // The cursor advances before returning. The end flag and return value become true only
        // after the last period, so with three periods the calls return false, false, true.
        cus.setCurrPeriodIndex(index + 1);
        boolean end = index + 1 >= periods.size();
        cus.setEndRead(end);
        return end;
    }

    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> queryBalance(Long orgId, GlPeriod period) {
        GLDataIntegration gl = getGl();
        GlDataQParam param = new GlDataQParam();
        param.setOrgId(orgId);
        param.setPeriodId(period.getId());
        // An unset account table, book type or currency is sent as 0.
        param.setAccountTableId(gl.getAccountTable() == null ? 0L : gl.getAccountTable());
        param.setBookTypeId(gl.getAccountBookType() == null ? 0L : gl.getAccountBookType());
        param.setCurrencyId(gl.getCurrency() == null ? 0L : gl.getCurrency());
        param.addSelector("org");
        param.addSelector("account");
        param.addSelector("currency");
        param.addSelector("period");
        param.addSelector("assgrp");
        // The formula fields are appended after the fixed selectors, so evalFormula finds them on
        // each returned row.
        for (String field : selectFields) {
            param.addSelector(field);
        }
        // Rows are grouped by org, account, currency and assgrp. Period is selected but not
        // grouped, since the parameter names a single period id.
        param.addGroupBy("org");
        param.addGroupBy("account");
        param.addGroupBy("currency");
        param.addGroupBy("assgrp");
        // The parameter object goes to the ledger's getBalance service as a JSON string, and the
        // reply text is parsed back as a list of row maps. A null reply or a null list becomes an
        // empty list.
        Object result = DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService", "getBalance", new Object[]{JSON.toJSONString(param)});
        if (result == null) {
            return new ArrayList<>(0);
        }
        try {
            List<Map<String, Object>> rows = JSONUtils.cast(result.toString(), List.class);
            return rows == null ? new ArrayList<>(0) : rows;
        } catch (IOException e) {
            // A parse failure is rethrown as a business exception that carries the parser message.
            throw new KDBizException(ResManager.loadResFormat("同步总账科目余额表数据失败，请稍后再试。%1", "GlDataInIntegrationHandler_2",
                    "epm-eb-business", e.getMessage()));
        }
    }

    @Override
    public void convertData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        coverToEbData(globalContext, cusContext);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Pair<String, String> getFieldValue(Object row, IntegrationCusContext cusContext, String field) {
        GlIntegrationCusContext cus = (GlIntegrationCusContext) cusContext;
        // A field may list alternatives separated by commas, and the first one with a non-empty
        // value on the row wins. For example, "currency, org" returns (currency, its value) when
        // set, otherwise (org, its value). When none has a value, the first entry is returned
        // untrimmed with a null value, and a null field yields (null, null).
        String[] fields = field == null ? new String[]{null} : field.split(",");
        for (String f : fields) {
            if (f == null) {
                continue;
            }
            String key = f.trim();
            String val = EASDataIntegrationUtil.getGlValOnRow((Map<String, Object>) row, key, cus.getFieldKeyMap());
            if (val != null && !val.isEmpty()) {
                return new Pair<>(key, val);
            }
        }
        return new Pair<>(fields[0], null);
    }

    /**
     * 按映射组的条件选组，第一个满足条件（或无条件）的组生效
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, DataIntegrationDimMap> getDimMaps(Object rowData, IntegrationCusContext cusContext) {
        GlIntegrationCusContext cus = (GlIntegrationCusContext) cusContext;
        List<IntegrationDimMapGroup> groups = getGl().getDimMapGroups();
        // Returns null when no group matches. The condition context carries the row, this context
        // and its field-key map.
        for (int i = 0; i < groups.size(); i++) {
            ConditionExecutor executor = groupExecutors.get(i);
            if (executor == null) {
                return groups.get(i).getMemberMapsMap();
            }
            ConditionExecContext ctx = new ConditionExecContext();
            ctx.setRowData((Map<String, Object>) rowData);
            ctx.setGlCusContext(cus);
            ctx.setFieldKeyMap(cus.getFieldKeyMap());
            if (executor.getResult(ctx).isSucceed()) {
                return groups.get(i).getMemberMapsMap();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    void selToKdCell(List<IKDCell> cells, String[] dimMemberNums, Object rowData, int metricIndex, Dimension metricDim,
                     IntegrationCusContext cusContext) {
        GlIntegrationCusContext cus = (GlIntegrationCusContext) cusContext;
        Map<String, Object> row = (Map<String, Object>) rowData;
        // Works on a copy so the caller's member array is unchanged. An empty metric slot defaults
        // to Money.
        String[] members = dimMemberNums.clone();
        if (metricIndex >= 0 && members[metricIndex] == null) {
            members[metricIndex] = "Money";
        }
        // The direction is looked up by the row's account value as a string, and defaults to 1
        // when the account is not known.
        Integer att = cus.getAccountType().get(String.valueOf(row.get("account")));
        DataIntegrationGetDataType getDataType = getGl().getGetDataType() == null ? DataIntegrationGetDataType.END_LOCAL_FOR : getGl().getGetDataType();
        BigDecimal value = evalFormula(getDataType.getFormula(), row, att == null ? 1 : att);
        IKDCell cell = KDCell.of(members);
        cell.setValue(KDValue.valueOf(value));
        cells.add(cell);
    }

    /**
     * 计算取数公式：字段引用 ["x"]、数字、+ - * 和括号
     */
    static BigDecimal evalFormula(String formula, Map<String, Object> row, int att) {
        // Spaces are removed first, then a recursive descent parse runs with pos as the shared
        // read cursor. parseSum handles + and -, parseProduct handles *, and parseAtom handles the
        // rest, so * binds tighter and operators group left. Example:
        // (["debitlocal"]-["creditlocal"])*["att"] with debitlocal 100, creditlocal 30 and att -1
        // gives -70.
        String expr = formula.replace(" ", "");
        int[] pos = new int[]{0};
        return parseSum(expr, pos, row, att);
    }

    private static BigDecimal parseSum(String s, int[] pos, Map<String, Object> row, int att) {
        BigDecimal v = parseProduct(s, pos, row, att);
        // Stops at the first character that is not + or -, such as a closing parenthesis, and
        // leaves it for the caller.
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]);
            if (c == '+') {
                pos[0]++;
                v = v.add(parseProduct(s, pos, row, att));
            } else if (c == '-') {
                pos[0]++;
                v = v.subtract(parseProduct(s, pos, row, att));
            } else {
                break;
            }
        }
        return v;
    }

    private static BigDecimal parseProduct(String s, int[] pos, Map<String, Object> row, int att) {
        BigDecimal v = parseAtom(s, pos, row, att);
        while (pos[0] < s.length() && s.charAt(pos[0]) == '*') {
            pos[0]++;
            v = v.multiply(parseAtom(s, pos, row, att));
        }
        return v;
    }

    private static BigDecimal parseAtom(String s, int[] pos, Map<String, Object> row, int att) {
        char c = s.charAt(pos[0]);
        if (c == '(') {
            pos[0]++;
            BigDecimal v = parseSum(s, pos, row, att);
            // The character after the inner sum is skipped as the closing parenthesis without
            // being checked.
            pos[0]++;
            return v;
        }
        // A unary minus negates the next atom, as in -["x"] or -2.
        if (c == '-') {
            pos[0]++;
            return parseAtom(s, pos, row, att).negate();
        }
        if (c == '[') {
            int end = s.indexOf(']', pos[0]);
            // The name sits between [" and "], so it starts two characters after the bracket and
            // ends one character before the closing one.
            String field = s.substring(pos[0] + 2, end - 1);
            pos[0] = end + 1;
            if ("att".equals(field)) {
                return BigDecimal.valueOf(att);
            }
            Object v = row.get(field);
            // A missing or empty field counts as zero. Any other value must parse as a decimal.
            return v == null || v.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString());
        }
        // Otherwise digits and dots are read as a number. If there are none, the empty text makes
        // the BigDecimal constructor throw NumberFormatException.
        int start = pos[0];
        while (pos[0] < s.length() && (Character.isDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == '.')) {
            pos[0]++;
        }
        return new BigDecimal(s.substring(start, pos[0]));
    }
}
