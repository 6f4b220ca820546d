/*
 * Represents one member number on a dimension assigned by the enclosing function, and serves as
 * the base for functions that yield one member. The MDX comes from MemberMdxHelper. The panel
 * shows the member's name. The check verifies the dimension and the member. Range analysis hands
 * this single member to MemberMdxHelper.replace for the dimension.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 单个成员 `成员编码`（维度由所在的函数给出）；也是返回单个成员的函数（Ancestor、Parent、CurrMBR）的基类
 */
public class SingleMemberExpr extends SetFun {

    /**
     * Member number as written between backticks.
     */
    private String memNumber;

    public SingleMemberExpr() {
    }

    public SingleMemberExpr(String memNumber) {
        this.memNumber = memNumber;
    }

    public String getMemNumber() {
        return memNumber;
    }

    public void setMemNumber(String memNumber) {
        this.memNumber = memNumber;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Member;
    }

    @Override
    public List<IExpress> getChildren() {
        // A leaf node with no children.
        return Collections.emptyList();
    }

    @Override
    public String toMdx(Environment env) {
        return MemberMdxHelper.memberMdx(env, getDimNumber(), memNumber);
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel = new ExprPanel(getFunKey(), ExprPanelType.String, false);
        // Falls back to showing the number when the dimension is unset or the member is not found.
        Member member = getDimNumber() == null ? null : env.getModelCache().getMember(getDimNumber(), memNumber);
        panel.addShowStringAndValue(member == null ? memNumber : member.getName(), null);
        panel.addBackStageKeyAndSeq(getFunKey(), 0);
        panels.add(panel);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        String dimNumber = getDimNumber();
        // Without a dimension there is nothing to check against, so the check passes silently.
        if (dimNumber == null) {
            return;
        }
        if (!env.getCurrentDataSetDimSet().contains(dimNumber)) {
            ParseExceptionCatcher.throwException4();
        }
        // The member is looked up by dimension and number only, not by view.
        if (env.getModelCache().getMember(dimNumber, memNumber) == null) {
            throw new ParseException(ResManager.loadResFormat("维度“%1”的成员“%2”不存在。",
                    "SingleMemberExpr_0", "epm-eb-olap", dimNumber, memNumber));
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Hands MemberMdxHelper.replace the one-element set {memNumber} for this dimension.
        return MemberMdxHelper.replace(leftRange, getDimNumber(), Sets.newHashSet(memNumber));
    }

    @Override
    public String toString() {
        return "`" + memNumber + "`";
    }
}
