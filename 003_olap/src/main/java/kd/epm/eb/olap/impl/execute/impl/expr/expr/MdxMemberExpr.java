/*
 * Reference to a rule member key. The key is resolved through getRefMembers into a map of
 * dimension number to member numbers, taken from the RuleDto or the rule's right-item DTOs. toMdx
 * builds a tuple from the first member of each referenced dimension. Along the way it skips fixed
 * dimensions, shifts the budget period with Lead, fills default members for another dataset, and
 * wraps the result in LookupCube or ToNumber when the environment asks. The left-side methods
 * instead resolve one main-dimension member. doCheck registers the key and its referenced
 * dimensions, analyzeRange rewrites the cell range, and checkRuleEnlarge lists dimensions that
 * reach beyond the rule's left members.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 规则中的成员引用 MBR:[成员key]：key 对应规则右侧项（RuleRightItemDto / RuleDto.rightMembers）引用的各维度成员；
 * 作为规则左侧时为规则主维度上的公式范围成员。
 * <ul>
 * <li>MDX：成员路径的元组 (`A`.`a1`,`M`.`m1`)，期间偏移用 .Lead(n)，其他数据集（关联连接）用 LookupCube('数据集id', 元组)</li>
 * <li>多维数据库公式：v('维度@成员,维度@成员')，左侧为主维度成员编码</li>
 * </ul>
 */
public class MdxMemberExpr implements IExpress {

    /** 计算维为科目且不是主维度时，左侧科目成员的占位符（按科目成员展开时替换） */
    public static final String ACCOUNT_PLACEHOLDER = "${account}";

    /**
     * The member key, used to look up rightMembers, the item DTOs, offsetMap, the formula map and
     * the panel member map.
     */
    private final String name;

    public MdxMemberExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toMdx(Environment env) {
        return toMdx(env, false);
    }

    /**
     * @param inRange 在范围函数（SumRange、AVGRange、IRR...）中与成员集合交叉：只写出引用的成员，没有引用时返回空串
     */
    public String toMdx(Environment env, boolean inRange) {
        // The dataset is taken from the first referenced account member. If it differs from the
        // environment's model, the reference points at another cube.
        Map<String, Set<String>> refs = getRefMembers(env.getRuleDto(), env.getRuleRightItemDtoMap());
        IModelCacheHelper modelCache = env.getModelCache();
        Long refDatasetId = getRefDatasetId(modelCache, refs, env.getBizModelId());
        boolean otherCube = refDatasetId != null && !refDatasetId.equals(env.getBizModelId());
        Set<String> fixDims = env.getFixDimension();
        // The other cube's fixed dimensions are used only when linking is on. A missing entry for
        // that dataset yields null, which is handled just below.
        if (otherCube && env.getNeedLink() && env.getOtherCubeFixDimension() != null) {
            fixDims = env.getOtherCubeFixDimension().get(refDatasetId);
        }
        if (fixDims == null) {
            fixDims = Collections.emptySet();
        }
        // The rule's offset for this key wins. Only when it is missing or zero is the
        // environment's period shift parsed; for example, text '2' gives 2, while unparsable text
        // gives null and no shift.
        Integer offset = getOffset(env.getRuleDto());
        if ((offset == null || offset == 0) && env.getPeriodShift() != null) {
            offset = parseOffset(env.getPeriodShift());
        }
        String bpNumber = SysDimensionEnum.BudgetPeriod.getNumber();

        List<String> parts = new ArrayList<>(refs.size() + 2);
        for (Map.Entry<String, Set<String>> entry : refs.entrySet()) {
            String dimNumber = entry.getKey();
            // Fixed dimensions and dimensions without members add nothing to the tuple. Only the
            // first member of each set is used.
            if (fixDims.contains(dimNumber) || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            String mdx = MemberMdxHelper.memberMdx(env, dimNumber, entry.getValue().iterator().next());
            // With offset 2, the period member gets ".Lead(2)" appended.
            if (bpNumber.equals(dimNumber) && offset != null && offset != 0) {
                mdx = mdx + ".Lead(" + offset + ")";
            }
            parts.add(mdx);
        }
        // The period is shifted even when it is not referenced, by taking its current member,
        // unless it is fixed.
        if (offset != null && offset != 0 && !refs.containsKey(bpNumber) && !fixDims.contains(bpNumber)) {
            parts.add(MemberMdxHelper.currentMemberMdx(env, bpNumber) + ".Lead(" + offset + ")");
        }
        // 其他数据集没有的维度取默认成员
        Map<Long, Map<String, Member>> fillInDefaultMap = env.getFillInDefaultMap();
        // Default members are added only for dimensions that are neither referenced nor fixed.
        if (fillInDefaultMap != null && refDatasetId != null && fillInDefaultMap.get(refDatasetId) != null) {
            for (Map.Entry<String, Member> entry : fillInDefaultMap.get(refDatasetId).entrySet()) {
                if (!refs.containsKey(entry.getKey()) && !fixDims.contains(entry.getKey()) && entry.getValue() != null) {
                    parts.add(MemberMdxHelper.memberMdx(env, entry.getKey(), entry.getValue().getNumber()));
                }
            }
        }
        // With nothing to write, range functions get "" and cross the set alone. Otherwise the
        // main dimension's current member keeps the tuple valid.
        if (parts.isEmpty()) {
            if (inRange) {
                return "";
            }
            parts.add(MemberMdxHelper.currentMemberMdx(env, env.getMainDimNumber()));
        }
        // A single part is written bare. Two parts a and b become (a,b).
        String tuple = parts.size() == 1 ? parts.get(0) : "(" + String.join(",", parts) + ")";
        if (otherCube && env.getNeedLink()) {
            tuple = "LookupCube('" + refDatasetId + "'," + tuple + ")";
        }
        // ToNumber is applied last, so it wraps any LookupCube.
        if (Boolean.TRUE.equals(env.getToNumber())) {
            tuple = "ToNumber(" + tuple + ")";
        }
        return tuple;
    }

    /** 规则左侧：主维度上的公式范围成员；计算维为科目且主维度不是科目时带科目占位符 */
    public String toLeftMdx(Environment env) {
        // If the calculation dimension is the account and the main dimension is not, the result is
        // (`X`.`m`,${account}), and the placeholder is replaced per account member.
        String mainDimNumber = env.getMainDimNumber();
        String memberMdx = MemberMdxHelper.memberMdx(env, mainDimNumber, getLeftMainMember(env));
        String accountNumber = SysDimensionEnum.Account.getNumber();
        if (accountNumber.equals(env.getCalcDimNumber()) && !accountNumber.equals(mainDimNumber)) {
            return "(" + memberMdx + "," + ACCOUNT_PLACEHOLDER + ")";
        }
        return memberMdx;
    }

    /** 多维数据库公式的左侧：主维度成员编码 */
    public String toLeftShrekString(Environment env) {
        return getLeftMainMember(env);
    }

    /**
     * The environment's left members for the main dimension come first, then this key's referenced
     * members. Only the first member is used, and a ParseException is raised when both are empty.
     */
    private String getLeftMainMember(Environment env) {
        String mainDimNumber = env.getMainDimNumber();
        Set<String> members = env.getLeftMembers() == null ? null : env.getLeftMembers().get(mainDimNumber);
        if (members == null || members.isEmpty()) {
            Set<String> refMembers = getRefMembers(env.getRuleDto(), env.getRuleRightItemDtoMap()).get(mainDimNumber);
            members = refMembers;
        }
        if (members == null || members.isEmpty()) {
            throw new ParseException(ResManager.loadResFormat("规则左侧没有主维度“%1”的成员。",
                    "MdxMemberExpr_0", "epm-eb-olap", mainDimNumber));
        }
        return members.iterator().next();
    }

    @Override
    public String toShrekString(Environment env) {
        // Dimensions come in the sorted order from getRefMembers, for example v('D1@m1,D2@m2').
        // Unlike toMdx, this form writes every referenced dimension and applies no period offset.
        Map<String, Set<String>> refs = getRefMembers(env.getRuleDto(), env.getRuleRightItemDtoMap());
        StringBuilder sb = new StringBuilder("v('");
        boolean first = true;
        for (Map.Entry<String, Set<String>> entry : refs.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(entry.getKey()).append('@').append(entry.getValue().iterator().next());
        }
        if (first) {
            // 没有引用成员：取当前单元格（主维度的左侧成员）
            sb.append(env.getMainDimNumber()).append('@').append(getLeftMainMember(env));
        }
        return sb.append("')").toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        ExprPanel panel = new ExprPanel(name, ExprPanelType.Member, true);
        ReportShowBizRuleMemberBo memberBo = env.getRuleMemberMap() == null ? null : env.getRuleMemberMap().get(name);
        String show = name;
        String value = null;
        if (memberBo != null) {
            // Shows the account name when the panel member map has one; otherwise the raw key is
            // displayed.
            if (memberBo.getAccountName() != null) {
                show = memberBo.getAccountName();
            }
            value = memberBo.getValue() == null ? null : memberBo.getValue().toString();
        }
        panel.addShowStringAndValue(show, value);
        panel.addBackStageKeyAndSeq(name, 0);
        return Lists.newArrayList(panel);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The key is recorded before validation. Without a formula map, the existence check is
        // skipped entirely.
        env.addRightMemberKeys(name);
        Map<String, FormulaPojo> formulaPojoMap = env.getFormulaPojoMap();
        if (formulaPojoMap == null) {
            return;
        }
        FormulaPojo formulaPojo = formulaPojoMap.get(name);
        if (formulaPojo == null) {
            throw new ParseException(ResManager.loadResFormat("公式中的成员“%1”不存在，请重新选择。",
                    "MdxMemberExpr_1", "epm-eb-olap", name));
        }
        Set<String> refDims = formulaPojo.getRefDimNumbers();
        if (refDims != null) {
            for (String dimNumber : refDims) {
                env.addMemberRefDimension(name, dimNumber);
            }
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Only RuleDto sources are used here, because no item map is passed.
        Map<String, Set<String>> refs = getRefMembers(evaluator.getRuleDto(), null);
        // The incoming range is deep-copied so the caller's sets are never changed. Each
        // referenced dimension then replaces its entry.
        Map<String, Set<String>> range = new HashMap<>(leftRange == null ? 16 : leftRange.size() * 2);
        if (leftRange != null) {
            leftRange.forEach((k, v) -> range.put(k, v == null ? null : new LinkedHashSet<>(v)));
        }
        refs.forEach((k, v) -> {
            if (v != null && !v.isEmpty()) {
                range.put(k, new LinkedHashSet<>(v));
            }
        });
        // 引用其他数据集的成员时只保留该数据集的维度
        IModelCacheHelper modelCache = evaluator.getModelCache();
        // When the reference points at another dataset, only that dataset's dimensions are kept in
        // the range.
        Long refDatasetId = getRefDatasetId(modelCache, refs, evaluator.getDataSet().getId());
        if (refDatasetId != null && !refDatasetId.equals(evaluator.getDataSet().getId())) {
            Set<String> dims = new LinkedHashSet<>();
            Collections.addAll(dims, modelCache.getDimensionNums(refDatasetId));
            range.keySet().retainAll(dims);
        }
        Integer offset = getOffset(evaluator.getRuleDto());
        String bpNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        Set<String> bpSet = range.get(bpNumber);
        // Every period member is shifted by the rule offset. Members without a target at that
        // offset are dropped; for example, {p1,p2} shifted by 1 becomes {p2,p3} when both exist,
        // and the set may end up empty.
        if (offset != null && offset != 0 && bpSet != null && !bpSet.isEmpty()) {
            Set<String> shifted = new LinkedHashSet<>();
            for (String bp : bpSet) {
                Member member = modelCache.getMemberOffset(bpNumber, bp, offset);
                if (member != null) {
                    shifted.add(member.getNumber());
                }
            }
            range.put(bpNumber, shifted);
        }
        return range;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // A dimension is reported when its referenced members are not all among the rule's left
        // members for it, or when the left side has none. If the evaluator names dimensions, only
        // those are considered.
        Set<String> result = new LinkedHashSet<>();
        RuleDto ruleDto = evaluator.getRuleDto();
        Map<String, Set<String>> refs = getRefMembers(ruleDto, null);
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        for (Map.Entry<String, Set<String>> entry : refs.entrySet()) {
            String dimNumber = entry.getKey();
            if (evaluator.getDimNumbers() != null && !evaluator.getDimNumbers().contains(dimNumber)) {
                continue;
            }
            Set<String> left = leftMembers == null ? null : leftMembers.get(dimNumber);
            if (left == null || left.isEmpty() || !left.containsAll(entry.getValue())) {
                result.add(dimNumber);
            }
        }
        Integer offset = getOffset(ruleDto);
        // Any non-zero offset reports the budget period as well.
        if (offset != null && offset != 0) {
            result.add(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        return result;
    }

    /** 成员key引用的各维度成员（按维度编码排序，保证生成的公式稳定） */
    Map<String, Set<String>> getRefMembers(RuleDto ruleDto, Map<String, RuleRightItemDto> itemDtoMap) {
        Map<String, Set<String>> found = null;
        if (ruleDto != null && ruleDto.getRightMembers() != null) {
            found = ruleDto.getRightMembers().get(name);
        }
        if (found == null && itemDtoMap != null && itemDtoMap.get(name) != null) {
            found = itemDtoMap.get(name).getRefMemberMap();
        }
        if (found == null && ruleDto != null && ruleDto.getRuleRightItemDto() != null) {
            for (RuleRightItemDto itemDto : ruleDto.getRuleRightItemDto()) {
                if (name.equals(itemDto.getMemberKey())) {
                    found = itemDto.getRefMemberMap();
                    break;
                }
            }
        }
        Map<String, Set<String>> sorted = new LinkedHashMap<>();
        if (found != null) {
            final Map<String, Set<String>> refs = found;
            refs.keySet().stream().sorted().forEach(k -> sorted.put(k, refs.get(k)));
        }
        return sorted;
    }

    private Integer getOffset(RuleDto ruleDto) {
        if (ruleDto == null || ruleDto.getOffsetMap() == null) {
            return null;
        }
        return ruleDto.getOffsetMap().get(name);
    }

    /**
     * Quotes are stripped before parsing. A NumberFormatException yields null rather than failing
     * the formula.
     */
    private static Integer parseOffset(String text) {
        try {
            return Integer.parseInt(MemberMdxHelper.unquote(text.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 引用的科目成员所属的数据集；没有引用科目时为规则所在数据集 */
    private static Long getRefDatasetId(IModelCacheHelper modelCache, Map<String, Set<String>> refs, Long defaultId) {
        Set<String> accounts = refs.get(SysDimensionEnum.Account.getNumber());
        if (accounts == null || accounts.isEmpty()) {
            return defaultId;
        }
        Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), accounts.iterator().next());
        if (account == null || account.getDatasetId() == null || account.getDatasetId() == 0L) {
            return defaultId;
        }
        return account.getDatasetId();
    }

    @Override
    public String toString() {
        return "MBR:[" + name + "]";
    }
}
