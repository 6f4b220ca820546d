/*
 * Holds a date literal as text and renders it between single quotes for MDX, for the display panel
 * and for the multidimensional string alike. doCheck accepts it only inside an IF condition, and
 * its return type is Date.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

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

public class DateExpr implements IExpress {

    /**
     * Kept exactly as given; this class does not parse or validate the date text.
     */
    private String OADate;

    public DateExpr(String OADate) {
        this.OADate = OADate;
    }

    @Override
    public String toMdx(Environment env) {
        return this.toString();
    }

    public String toString() {
        // A stored value X renders as 'X'; a null value would render as 'null'.
        String result = "'" + OADate + "'";
        return result;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // The key comes from the panel environment rather than from a function key, and no
        // back-stage mapping is recorded.
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(this.toString(), null);
        panels.add(panel);
        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        return this.toString();
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Any use outside an IF condition is rejected with a localized message.
        if (!env.isIfCondition()) {
            throw new ParseException(ResManager.loadKDString("日期只能用在IF函数的条件判断中", "RuleManagePlugin2_99", "epm-eb-formplugin"));
        }
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Date;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Returns null instead of a map, since a date literal contributes no range of its own.
        return null;
    }
}
