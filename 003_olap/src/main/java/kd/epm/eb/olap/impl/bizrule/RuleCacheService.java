/*
 * Keeps an in-memory list of enabled business rules for each business model.
 * listRuleFromLocalCache loads a model on first use: it queries the rule set entity by business
 * model, ordered by number, and skips disabled rows. Each remaining row becomes a RuleDto, with
 * left-side members parsed from the MDX and right-side members taken from the condition JSON, and
 * one extra query attaches the rule functions. putRuleDtoList replaces a model's entry and
 * removeCache drops it, so the next read reloads. Each entry is a RuleCache whose list cannot be
 * modified.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.olap.service.LeafFeature;

/**
 * 业务模型的业务规则本地缓存：首次使用时从业务规则集（eb_bizruleset）和规则函数（eb_rulefunctionsentity）加载启用的规则；
 * 规则保存、删除后由规则维护方 putRuleDtoList / removeCache 刷新
 */
public class RuleCacheService {

    private static final Log log = LogFactory.getLog(RuleCacheService.class);

    private static final String ENTITY_RULE = "eb_bizruleset";

    private static final String ENTITY_RULE_FUNCTION = "eb_rulefunctionsentity";

    /**
     * Both formula columns are read so that the parse form can be preferred over the display form.
     */
    private static final String RULE_FIELDS = "id, number, name, model, bizctrlrangeid, maindimensionid, datasetid, "
            + "formulastring, formulastringforparse, status, usescope, mdxleft, mdxright, periodoffset, successors, "
            + "offsetsuccessors, groupid, executerange, ifhasnotparam";

    /** 一个业务模型的规则 */
    public static class RuleCache {

        private final List<RuleDto> ruleDtoList;

        public RuleCache(List<RuleDto> ruleDtoList) {
            // Copied and wrapped as unmodifiable, so later changes to the list passed in do not
            // reach the cache; the RuleDto objects themselves are shared.
            this.ruleDtoList = Collections.unmodifiableList(new ArrayList<>(ruleDtoList));
        }

        public List<RuleDto> getRuleDtoList() {
            return ruleDtoList;
        }
    }

    /**
     * Matches [dimension].[member] and [dimension].&[member]; group 1 is the dimension, group 2
     * the member, and neither may contain ].
     */
    private static final Pattern MEMBER_REF = Pattern.compile("\\[([^\\]]+)\\]\\.&?\\[([^\\]]+)\\]");

    /**
     * Business model id -> rules; a ConcurrentHashMap, so reads and refreshes from several threads
     * need no extra locking.
     */
    private final Map<Long, RuleCache> localCache = new ConcurrentHashMap<>(8);

    private static class InnerClass {
        private static RuleCacheService instance = new RuleCacheService();
    }

    public static RuleCacheService getInstance() {
        return InnerClass.instance;
    }

    private RuleCacheService() {
    }

    public RuleCache listRuleFromLocalCache(Long busModelId) {
        // computeIfAbsent runs loadRules at most once per missing model, even with concurrent
        // first reads. A load that throws leaves no entry. A model with no enabled rules caches an
        // empty list and is not queried again until it is removed.
        return localCache.computeIfAbsent(busModelId, id -> new RuleCache(loadRules(id)));
    }

    /** 规则维护后放入完整的规则 */
    public void putRuleDtoList(Long busModelId, List<RuleDto> ruleDtoList) {
        // Replaces the whole entry with no reload, so the list must hold every rule the model
        // should use.
        localCache.put(busModelId, new RuleCache(ruleDtoList));
    }

    public void removeCache(Long busModelId) {
        // The next listRuleFromLocalCache call for this model reloads from the database.
        localCache.remove(busModelId);
    }

    private List<RuleDto> loadRules(Long busModelId) {
        // Ordered by number, so the cached rules keep that order.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_RULE, RULE_FIELDS,
                new QFilter[]{new QFilter("bizctrlrangeid", QCP.equals, busModelId)}, "number");
        List<RuleDto> rules = new ArrayList<>(rows.size());
        Map<Long, RuleDto> ruleById = new HashMap<>(rows.size() * 2);
        for (DynamicObject row : rows) {
            // A null status counts as enabled; see isEnabled.
            if (!isEnabled(row.getString("status"))) {
                continue;
            }
            RuleDto rule = new RuleDto();
            rule.setId(row.getLong("id"));
            rule.setNumber(row.getString("number"));
            rule.setName(row.getString("name"));
            rule.setModelId(row.getLong("model"));
            rule.setBizCtrlRangeId(row.getLong("bizctrlrangeid"));
            rule.setMainDimensionId(row.getLong("maindimensionid"));
            rule.setDataSetId(row.getLong("datasetid"));
            String formula = row.getString("formulastringforparse");
            // The parse form of the formula wins; the display formula is used only when the parse
            // form is empty.
            rule.setFormulaString(StringUtils.isEmpty(formula) ? row.getString("formulastring") : formula);
            // True for every cached rule, because disabled rows were skipped above.
            rule.setStatus(Boolean.TRUE);
            rule.setUseScope(row.getString("usescope"));
            rule.setMdxLeft(row.getString("mdxleft"));
            // Example: mdxleft [Account].[A01]*[Entity].&[E1] gives {Account: {A01}, Entity:
            // {E1}}.
            rule.setLeftMembers(parseMembers(rule.getMdxLeft()));
            rule.setMdxRight(row.getString("mdxright"));
            rule.setPeriodOffset(row.getString("periodoffset"));
            rule.setSuccessors(row.getString("successors"));
            rule.setOffSuccessors(row.getString("offsetsuccessors"));
            rule.setGroupId(row.getLong("groupid"));
            // Same flag rule as status: null, 1 or true means true.
            rule.setIfHasNotParam(isEnabled(row.getString("ifhasnotparam")));
            LeafFeature leafFeature = toLeafFeature(row.getString("executerange"));
            rule.setNewLeafFeature(leafFeature);
            // The algo enum is looked up by the same constant name, so valueOf throws if that enum
            // lacks the name.
            rule.setLeafFeature(kd.epm.eb.algo.olap.LeafFeature.valueOf(leafFeature.name()));
            // Created empty so that the function query below can append to it.
            rule.setFunctions(new ArrayList<>(2));
            setRightMembers(rule);
            rules.add(rule);
            ruleById.put(rule.getId(), rule);
        }
        // Skips the function query when no rule is enabled.
        if (!ruleById.isEmpty()) {
            DynamicObjectCollection functionRows = QueryServiceHelper.query(ENTITY_RULE_FUNCTION,
                    "ruleid, functiontype, functionkey, functioninfostr",
                    new QFilter[]{new QFilter("ruleid", QCP.in, new ArrayList<>(ruleById.keySet()))});
            for (DynamicObject row : functionRows) {
                // A function row whose rule id is not among the enabled rules is ignored.
                RuleDto rule = ruleById.get(row.getLong("ruleid"));
                if (rule == null) {
                    continue;
                }
                RuleFunction function = RuleFunctionFactory.getFunction(row.getString("functionkey"),
                        row.getString("functioninfostr"), row.getString("functiontype"));
                // Ties the function to its rule; a rule may collect several functions, in query
                // order.
                function.setBizRuleId(rule.getId());
                rule.getFunctions().add(function);
            }
        }
        log.info("RuleCacheService load busModel:{} rules:{}", busModelId, rules.size());
        return rules;
    }

    /** 规则左边 MDX 中的成员引用 [维度].[成员]，按维度归集 */
    private static Map<String, Set<String>> parseMembers(String mdx) {
        Map<String, Set<String>> members = new HashMap<>(4);
        // Missing or empty MDX gives an empty mutable map; repeated references to one member
        // collapse into one set entry.
        if (StringUtils.isEmpty(mdx)) {
            return members;
        }
        Matcher m = MEMBER_REF.matcher(mdx);
        while (m.find()) {
            members.computeIfAbsent(m.group(1), k -> new HashSet<>(4)).add(m.group(2));
        }
        return members;
    }

    /** 规则右边：mdxright 为公式右侧各成员 MBR:[key] 引用的成员条件（key -> 成员条件 JSON），按 key、维度归集 */
    private static void setRightMembers(RuleDto rule) {
        // Each key's conditions become a dimension -> member numbers map, stored under the key in
        // rightMembers and in a RuleRightItemDto, while union merges all keys by dimension, e.g.
        // key M1 with Account A01 and key M2 with Account A02 give union {Account: {A01, A02}}.
        Map<String, List<FormulaCondition>> conditions = RuleManageJsonUtil.getConditions(rule.getMdxRight());
        List<RuleRightItemDto> items = new ArrayList<>(2);
        Map<String, Set<String>> union = new HashMap<>(4);
        // When no conditions come back, the rule still gets an empty item list and an empty union.
        if (conditions != null) {
            conditions.forEach((key, list) -> {
                Map<String, Set<String>> refs = new HashMap<>(4);
                for (FormulaCondition condition : list) {
                    refs.computeIfAbsent(condition.getDimNumber(), k -> new HashSet<>(2)).add(condition.getNumber());
                    union.computeIfAbsent(condition.getDimNumber(), k -> new HashSet<>(4)).add(condition.getNumber());
                }
                rule.getRightMembers().put(key, refs);
                items.add(new RuleRightItemDto(key, 0, false, new ArrayList<>(0), refs));
            });
        }
        rule.setRuleRightItemDto(items);
        rule.setRightPageMembers(rule.getRightMembers());
        rule.setUnionPageRightMembers(union);
    }

    private static boolean isEnabled(String flag) {
        // Null, "1" and "true" in any letter case count as enabled; anything else, such as "0",
        // does not.
        return flag == null || "1".equals(flag) || "true".equalsIgnoreCase(flag);
    }

    /** 执行范围：ALL/LEAF/NOTLEAF 或 0/1/2（全部、末级、非末级），为空时只作用于末级 */
    private static LeafFeature toLeafFeature(String executeRange) {
        // Matching is by constant name ignoring case, or by the constant's ordinal written as
        // text; empty or unmatched text falls back to LEAF.
        if (StringUtils.isEmpty(executeRange)) {
            return LeafFeature.LEAF;
        }
        for (LeafFeature feature : LeafFeature.values()) {
            if (feature.name().equalsIgnoreCase(executeRange) || String.valueOf(feature.ordinal()).equals(executeRange)) {
                return feature;
            }
        }
        return LeafFeature.LEAF;
    }
}
