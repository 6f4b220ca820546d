/*
 * List function over one dimension: it wraps a set function and forwards MDX, range analysis and
 * children to it. A lone member is turned into set syntax. Panels add the dimension's display name
 * after "@List(". doCheck runs the relation check in the caller's context, then checks the inner
 * set with ToolEnum.List as its parent tool.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * @List[key](维度, 成员集合)：维度上的成员集合
 */
public class ListFun extends SetFun {

    private SetFun setFun;

    public SetFun getSetFun() {
        return setFun;
    }

    public void setSetFun(SetFun setFun) {
        this.setFun = setFun;
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(setFun);
    }

    @Override
    public String toMdx(Environment env) {
        String mdx = setFun.toMdx(env);
        // A single member m becomes {m}, so the result is always set syntax. Real sets are emitted
        // unchanged.
        return setFun instanceof SingleMemberExpr ? "{" + mdx + "}" : mdx;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // The dimension is looked up by this function's dimension number to show its name rather
        // than its number.
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        return ParseUtilsHolder.wrapPanels(getFunKey(), "@List(" + dimension.getName() + ",", setFun.toPanel(env));
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Runs before the parent tool is switched, so it sees the caller's context.
        checkRelationFun(env, false);
        ToolEnum parentTool = env.getParentToolEnum();
        env.setParentToolEnum(ToolEnum.List);
        checkChild(env, setFun);
        env.setParentToolEnum(parentTool);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // A list adds no members of its own, so the range is exactly that of the inner set.
        return setFun.analyzeRange(leftRange, evaluator);
    }
}
