/*
 * Holds a string literal and renders it single-quoted for MDX, Shrek, panels and toString, while
 * toMdx() with no arguments returns the raw text. It restricts no range and checks nothing itself.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 字符串常量 '文字'
 */
public class StringExpr implements IExpress {

    private final String value;

    public StringExpr(String value) {
        this.value = value;
    }

    /** 不带引号的文字 */
    public String toMdx() {
        return value;
    }

    @Override
    public String toMdx(Environment env) {
        return quote();
    }

    /** 带引号的文字（也是公式中的写法） */
    @Override
    public String toShrekString(Environment env) {
        return quote();
    }

    private String quote() {
        // Embedded quotes are doubled, so it's becomes 'it''s'.
        return "'" + value.replace("'", "''") + "'";
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(quote(), null);
        return Lists.newArrayList(panel);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // 字符串常量只能作为函数参数，由所在函数检查
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // A literal restricts no dimension.
        return null;
    }

    @Override
    public String toString() {
        return quote();
    }
}
