/*
 * Shared static helpers for formula nodes. Two methods throw localized ParseExceptions, one for an
 * empty member range and one for a wrong argument count. wrapPanels builds the common panel list
 * of opening text, argument panels and closing parenthesis.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 公式节点共用的检查错误
 */
final class ParseUtilsHolder {

    private ParseUtilsHolder() {
    }

    static void throwEmptyMembers(String dimNumber) {
        throw new ParseException(ResManager.loadResFormat("函数中维度“%1”的成员范围不能为空。",
                "ParseUtilsHolder_0", "epm-eb-olap", dimNumber));
    }

    static void throwArgCount(String funName) {
        throw new ParseException(ResManager.loadResFormat("函数“%1”的参数个数不正确。",
                "ParseUtilsHolder_1", "epm-eb-olap", funName));
    }

    /** 函数的面板：开头文字、参数的面板、右括号；两段文字面板按函数键 + 序号 0/1 回写 */
    static List<ExprPanel> wrapPanels(String funKey, String open, List<ExprPanel> argPanels) {
        // Example: with funKey "k", the list is panel "k0" with the opening text, then the
        // argument panels unchanged, then panel "k1" with ")". funKey + 0 is string concatenation,
        // not addition.
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel1 = new ExprPanel(funKey + 0, ExprPanelType.String, false);
        panel1.addShowStringAndValue(open, null);
        panel1.addBackStageKeyAndSeq(funKey, 0);
        panels.add(panel1);
        panels.addAll(argPanels);
        ExprPanel panel2 = new ExprPanel(funKey + 1, ExprPanelType.String, false);
        panel2.addShowStringAndValue(")", null);
        panel2.addBackStageKeyAndSeq(funKey, 1);
        panels.add(panel2);
        return panels;
    }
}
