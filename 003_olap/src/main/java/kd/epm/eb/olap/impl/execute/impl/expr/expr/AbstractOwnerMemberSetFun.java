/*
 * Base for set nodes whose members are not written in the formula but read from the settings of
 * the enclosing function, found by ownerFunKey in a function map. Each operation fetches those
 * settings and asks the subclass for the member numbers: toMdx renders them as an MDX set, toPanel
 * as one panel of member names, doCheck rejects an empty result, and analyzeRange puts them in
 * place of the left range for this node's dimension.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * RangeMemberSetFun、SimpleMemberSetFun 的基类：成员取自所在函数（ownerFunKey）的设置
 */
public abstract class AbstractOwnerMemberSetFun extends SetFun {

    /** 所在函数的key，成员从该函数的设置中取 */
    private String ownerFunKey;

    public String getOwnerFunKey() {
        return ownerFunKey;
    }

    public void setOwnerFunKey(String ownerFunKey) {
        this.ownerFunKey = ownerFunKey;
    }

    /** 公式中的关键字 */
    protected abstract String getKeyWord();

    /** 设置是成员范围条件（要按视图展开、检查时要取模型缓存）时为true，是成员列表时为false */
    protected abstract boolean isMemberRange();

    /**
     * 所在函数设置的成员
     *
     * @param modelCache 模型缓存（检查时，isMemberRange()为false则为null）
     * @param viewId 维度视图，不按视图展开或isMemberRange()为false时为null
     * @param values 所在函数的设置值
     */
    protected abstract Set<String> getMembers(IModelCacheHelper modelCache, Long viewId, Map<String, Object> values);

    @Override
    public List<IExpress> getChildren() {
        // A leaf node: its members come from the owner's settings, not from child expressions.
        return Collections.emptyList();
    }

    @Override
    public String toMdx(Environment env) {
        // A view id is looked up only for member-range settings, since only those are expanded per
        // view.
        Long viewId = isMemberRange() ? MemberMdxHelper.getViewId(env, getDimNumber()) : null;
        Set<String> members = getMembers(env.getModelCache(), viewId, getFunctionValues(env.getFunctionMap(), ownerFunKey));
        StringBuilder sb = new StringBuilder("{");
        for (String member : members) {
            // The buffer holds only { before the first member, so length 1 means no comma yet;
            // members a and b give {a,b} in their MDX form, and no members give {}.
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(MemberMdxHelper.memberMdx(env, getDimNumber(), member));
        }
        return sb.append('}').toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        Set<String> members = getMembers(modelCache, null, getFunctionValues(env.getFunctionMap(), ownerFunKey));
        StringBuilder names = new StringBuilder();
        for (String number : members) {
            Member member = modelCache.getMember(getDimNumber(), number);
            if (names.length() > 0) {
                names.append(',');
            }
            // A number the model cache does not know is shown as is instead of a name.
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
        // The model cache is passed only for member-range settings and no view is applied, so the
        // check looks at the unexpanded members.
        if (getMembers(isMemberRange() ? env.getModelCache() : null, null, values).isEmpty()) {
            ParseUtilsHolder.throwEmptyMembers(getDimNumber());
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        IModelCacheHelper modelCache = evaluator.getModelCache();
        // Range settings are expanded with the view that the rule's dataset assigns to this
        // dimension.
        Long viewId = isMemberRange()
                ? modelCache.getViewsByDataSet(evaluator.getDataSet().getId()).get(getDimNumber()) : null;
        Set<String> members = getMembers(modelCache, viewId,
                getFunctionValues(getFunctionMap(evaluator.getRuleDto()), ownerFunKey));
        return MemberMdxHelper.replace(leftRange, getDimNumber(), members);
    }

    @Override
    public String toString() {
        return getKeyWord();
    }
}
