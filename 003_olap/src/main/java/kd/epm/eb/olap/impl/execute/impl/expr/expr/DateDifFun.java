/*
 * Represents the @DateDif function, which takes a begin expression, an end expression and a
 * date-type expression and yields a numeric result. toMdx and toPanel render the three arguments
 * in order with comma separators. toShrekString always throws, because multidimensional
 * calculation does not support this function. doCheck validates the two date arguments with the
 * environment's year-or-month flag switched on, then checks their return types and, when the date
 * type is a literal, its unit. analyzeRange merges the ranges of begin and end only.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.lang3.StringUtils;

public class DateDifFun extends AbstractFun {

    /**
     * Units accepted for a literal third argument, compared case-insensitively, so "m" passes and
     * "W" fails.
     */
    private static String[] dateFmt = new String[]{"D", "M", "Y"};
    private IExpress begin;
    private IExpress end;
    private IExpress dateType;

    public DateDifFun() {
    }

    public DateDifFun(IExpress begin, IExpress end, IExpress dateType) {
        this.begin = begin;
        this.end = end;
        this.dateType = dateType;
    }

    /**
     * Only begin and end are reported as children; dateType is not part of this list.
     */
    public List<IExpress> getChildren() {
        return Lists.newArrayList(begin, end);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toMdx(Environment evaluator) {
        // Produces DateDif(<begin>,<end>,<type>) with no spaces, each part taken from that child's
        // own toMdx.
        StringBuilder stringBuilder = new StringBuilder("DateDif(");
        stringBuilder.append(begin.toMdx(evaluator));
        stringBuilder.append(",");
        stringBuilder.append(end.toMdx(evaluator));
        stringBuilder.append(",");
        stringBuilder.append(dateType.toMdx(evaluator));
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> exprPanelList = Lists.newLinkedList();
        // Each literal piece gets a freshly generated id as its key and maps back to itself with
        // sequence 0, while the children's panels keep their own keys.
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue("@DateDif(", null);
            exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(), 0);
            exprPanelList.add(exprPanel);
        });
        // Panels are appended in display order: opening text, begin, comma, end, comma, date type,
        // closing parenthesis.
        exprPanelList.addAll(begin.toPanel(env));
        ExprPanel firstSplit = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
        firstSplit.addShowStringAndValue(",", null);
        firstSplit.addBackStageKeyAndSeq(firstSplit.getKey(), 0);
        exprPanelList.add(firstSplit);
        exprPanelList.addAll(end.toPanel(env));
        ExprPanel secondSplit = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
        secondSplit.addShowStringAndValue(",", null);
        secondSplit.addBackStageKeyAndSeq(secondSplit.getKey(), 0);
        exprPanelList.add(secondSplit);
        exprPanelList.addAll(dateType.toPanel(env));
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue(")", null);
            exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(), 0);
            exprPanelList.add(exprPanel);
        });
        return exprPanelList;
    }

    @Override
    public String toShrekString(Environment evaluator) {
        // Multidimensional calculation rejects this function outright with a localized message.
        throw new ParseException(ResManager.loadKDString("多维计算不支持@DateDif函数！", "DateDifFun_1", "epm-eb-olap"));
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The flag is set only while begin and end are checked and is cleared right after, so it
        // does not carry into checks that follow.
        env.setYearOrMonth(true);
        begin.doCheck(env);
        end.doCheck(env);
        env.setYearOrMonth(false);
        // Type checks run after the children's own checks; if either argument does not return
        // Date, the check aborts with a message naming that argument.
        if (begin.getReturnType(env) != FunReturnType.Date) {
            throw new ParseException(ResManager.loadKDString("@DateDif 第1个参数必须是Date函数或者右式度量为日期的成员，请检查！", "DateDifFun_2", "epm-eb-olap"));
        }
        if (end.getReturnType(env) != FunReturnType.Date) {
            throw new ParseException(ResManager.loadKDString("@DateDif 第2个参数必须是Date函数或者右式度量为日期的成员，请检查！", "DateDifFun_3", "epm-eb-olap"));
        }
        // Only a literal date type can be verified here; any other expression kind skips the unit
        // check.
        if (dateType instanceof StringExpr) {
            String dateStr = ((StringExpr) dateType).toMdx();
            if (!StringUtils.equalsAnyIgnoreCase(dateStr, dateFmt)) {
                throw new ParseException(ResManager.loadKDString("@DateDif 第3个参数必须是D,M,Y或d,m,y字符，请检查！", "DateDifFun_4", "epm-eb-olap"));
            }
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // The same left range is fed to both date arguments, and their results are unioned over
        // the evaluator's dimension count; dateType contributes nothing.
        Map<String, Set<String>> leftAnalyzeRange = begin.analyzeRange(leftRange, evaluator);
        Map<String, Set<String>> rightAnalyzeRange = end.analyzeRange(leftRange, evaluator);
        return RangeMapUtils.union(evaluator.getDimensionNum(), leftAnalyzeRange, rightAnalyzeRange);
    }

    public IExpress getBegin() {
        return begin;
    }

    public void setBegin(IExpress begin) {
        this.begin = begin;
    }

    public IExpress getEnd() {
        return end;
    }

    public void setEnd(IExpress end) {
        this.end = end;
    }

    public IExpress getDateType() {
        return dateType;
    }

    public void setDateType(IExpress dateType) {
        this.dateType = dateType;
    }

    @Override
    public boolean checkRightHasNumber() {
        //@DateDif 函数右侧可以是数值
        return true;
    }
}
