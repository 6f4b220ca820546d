/*
 * Holds a numeric literal as written and converts it to BigDecimal on demand, with a trailing
 * percent sign dividing the value by 100. The converted value feeds the MDX and Shrek text. The
 * original text feeds the editor panel and toString. doCheck only parses the text so that format
 * errors surface.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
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
 * 数字常量，可带百分号（10% = 0.1）
 */
public class NumberExpr implements IExpress {

    private final String text;

    public NumberExpr(String text) {
        this.text = text;
    }

    /**
     * Example: "10%" becomes 10 with the point moved two places left, 0.10, and " 3 " becomes 3.
     * The percent sign must be the final character, because the text is not trimmed before
     * endsWith. Unparsable text turns into a ParseException that carries the original text.
     */
    public BigDecimal getValue() {
        try {
            if (text.endsWith("%")) {
                return new BigDecimal(text.substring(0, text.length() - 1).trim()).movePointLeft(2);
            }
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            throw new ParseException(ResManager.loadResFormat("数字“%1”格式错误", "NumberExpr_0", "epm-eb-olap", text));
        }
    }

    /** 数值的文字（百分数已换算） */
    public String toMdx() {
        // toPlainString avoids exponent notation, so 1E+3 is written 1000.
        return getValue().toPlainString();
    }

    @Override
    public String toMdx(Environment env) {
        return toMdx();
    }

    @Override
    public String toShrekString(Environment env) {
        return toMdx();
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(text, null);
        return Lists.newArrayList(panel);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Parsing is the whole check; the value is discarded.
        getValue();
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // A constant restricts no dimension.
        return null;
    }

    @Override
    public boolean checkRightHasNumber() {
        return true;
    }

    /** 公式中的写法 */
    @Override
    public String toString() {
        return text;
    }
}
