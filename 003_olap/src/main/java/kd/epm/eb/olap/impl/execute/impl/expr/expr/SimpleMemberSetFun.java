package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 公式中的 SimpleMemberSetFun：所在函数（Children、Relative）设置的成员列表（函数值 dimmember，逗号分隔）
 */
public class SimpleMemberSetFun extends SetFun {

    static final String KEY_WORD = "SimpleMemberSetFun";

    /** 所在函数的key，成员从该函数的设置中取 */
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

    static Set<String> parseMembers(Map<String, Object> values) {
        Set<String> members = new LinkedHashSet<>();
        Object dimMember = values == null ? null : values.get("dimmember");
        if (dimMember != null) {
            for (String number : dimMember.toString().split(",")) {
                if (StringUtils.isNotEmpty(number.trim())) {
                    members.add(number.trim());
                }
            }
        }
        return members;
    }

    @Override
    public String toMdx(Environment env) {
        Set<String> members = parseMembers(getFunctionValues(env.getFunctionMap(), ownerFunKey));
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
        Set<String> members = parseMembers(getFunctionValues(env.getFunctionMap(), ownerFunKey));
        IModelCacheHelper modelCache = env.getModelCache();
        StringBuilder names = new StringBuilder();
        for (String number : members) {
            Member member = modelCache.getMember(getDimNumber(), number);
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
        if (parseMembers(getFunctionValues(env.getFunctionMap(), ownerFunKey)).isEmpty()) {
            ParseUtilsHolder.throwEmptyMembers(getDimNumber());
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Set<String> members = parseMembers(getFunctionValues(getFunctionMap(evaluator.getRuleDto()), ownerFunKey));
        return MemberMdxHelper.replace(leftRange, getDimNumber(), members);
    }

    @Override
    public String toString() {
        return KEY_WORD;
    }
}
