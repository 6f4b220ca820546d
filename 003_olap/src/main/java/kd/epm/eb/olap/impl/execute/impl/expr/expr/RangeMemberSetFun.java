package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 公式中的 RangeMemberSetFun：所在函数（List、Attribute）设置的成员范围条件（函数值 dimmemberrange），
 * 按“成员+范围”展开，再去掉标记为移除的条件的成员
 */
public class RangeMemberSetFun extends SetFun {

    static final String KEY_WORD = "RangeMemberSetFun";

    /** 所在函数的key，成员范围从该函数的设置中取 */
    private String ownerFunKey;

    public String getOwnerFunKey() {
        return ownerFunKey;
    }

    public void setOwnerFunKey(String ownerFunKey) {
        this.ownerFunKey = ownerFunKey;
    }

    @Override
    public List<IExpress> getChildren() {
        return Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private Set<String> getMembers(IModelCacheHelper modelCache, Long viewId, Map<String, Object> values) {
        Set<String> members = new LinkedHashSet<>();
        Object range = values == null ? null : values.get("dimmemberrange");
        if (range == null || range.toString().isEmpty()) {
            return members;
        }
        List<MemberCondition> conditions = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(range.toString());
        Set<String> removed = new LinkedHashSet<>();
        for (MemberCondition condition : conditions) {
            List<Member> rangeMembers = modelCache.getMember(getDimNumber(), viewId, condition.getNumber(),
                    Integer.parseInt(condition.getRange()));
            Set<String> target = Boolean.TRUE.equals(condition.getRemoveBoolean()) ? removed : members;
            for (Member member : rangeMembers) {
                target.add(member.getNumber());
            }
        }
        members.removeAll(removed);
        return members;
    }

    @Override
    public String toMdx(Environment env) {
        Set<String> members = getMembers(env.getModelCache(), MemberMdxHelper.getViewId(env, getDimNumber()),
                getFunctionValues(env.getFunctionMap(), ownerFunKey));
        StringBuilder sb = new StringBuilder("{");
        for (String member : members) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(MemberMdxHelper.memberMdx(env, getDimNumber(), member));
        }
        return sb.append('}').toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        Set<String> members = getMembers(env.getModelCache(), null,
                getFunctionValues(env.getFunctionMap(), ownerFunKey));
        StringBuilder names = new StringBuilder();
        for (String number : members) {
            Member member = env.getModelCache().getMember(getDimNumber(), number);
            if (names.length() > 0) {
                names.append(',');
            }
            names.append(member == null ? number : member.getName());
        }
        ExprPanel panel = new ExprPanel(getFunKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(names.toString(), null);
        panel.addBackStageKeyAndSeq(getFunKey(), 0);
        return Lists.newArrayList(panel);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        Map<String, Object> values = getFunctionValues(env.getFunctionMap(), ownerFunKey);
        if (getMembers(env.getModelCache(), null, values).isEmpty()) {
            ParseUtilsHolder.throwEmptyMembers(getDimNumber());
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Long viewId = evaluator.getModelCache().getViewsByDataSet(evaluator.getDataSet().getId()).get(getDimNumber());
        Set<String> members = getMembers(evaluator.getModelCache(), viewId,
                getFunctionValues(getFunctionMap(evaluator.getRuleDto()), ownerFunKey));
        return MemberMdxHelper.replace(leftRange, getDimNumber(), members);
    }

    @Override
    public String toString() {
        return KEY_WORD;
    }
}
