/*
 * Wraps a bare, unquoted token and passes its text through unchanged to MDX, to toShrekString and
 * to toString, with return type Word. toPanel turns it into a single display block. It has no
 * checks of its own, since doCheck does nothing, and analyzeRange yields null, so the word adds no
 * member range to the caller's analysis.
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
 * 不带引号的单词：函数参数中的维度编码、关键字
 */
public class WordExpr implements IExpress {

    private final String word;

    public WordExpr(String word) {
        this.word = word;
    }

    public String getWord() {
        return word;
    }

    @Override
    public String toMdx(Environment env) {
        return word;
    }

    @Override
    public String toShrekString(Environment env) {
        return word;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Word;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // The block takes a fresh key from the shared environment counter and is not clickable.
        // Its value slot is null because a bare word carries no member value.
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(word, null);
        return Lists.newArrayList(panel);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // 单词只能作为函数参数，由所在函数检查
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // No range: callers get null rather than an empty map.
        return null;
    }

    @Override
    public String toString() {
        return word;
    }
}
