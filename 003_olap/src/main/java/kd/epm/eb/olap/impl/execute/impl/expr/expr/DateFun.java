/*
 * Date function of a rule formula. It is always bound to the budget-period dimension and holds one
 * argument: a date or text literal, or a period member expression. Literals are emitted as MDX
 * unchanged, while members are turned into their date property. doCheck marks the environment with
 * ToolEnum.Date and the date-function flag while its argument is checked, then restores both.
 * analyzeRange passes the range through for literals, because they read no cube cell.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * @Date[key](类型, 值)：标准日期。类型 budgetperiod（`期间成员`）、currmember（期间的当前成员函数）、date（'日期'）；
 * 期间成员取其 date 属性（算法包期间维的 fdate 列）
 */
public class DateFun extends SetFun {

    public static final String TYPE_PERIOD = "budgetperiod";
    public static final String TYPE_CURR_MEMBER = "currmember";
    public static final String TYPE_DATE = "date";

    private String type;

    private IExpress value;

    public DateFun() {
        // The dimension is fixed here, so setValue can copy it onto member arguments.
        setDimNumber(SysDimensionEnum.BudgetPeriod.getNumber());
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IExpress getValue() {
        return value;
    }

    public void setValue(IExpress value) {
        // Plain member arguments are moved onto this function's dimension (the budget period).
        // CurrentMemberFun is left with its own dimension.
        if (value instanceof SingleMemberExpr && !(value instanceof CurrentMemberFun)) {
            ((SingleMemberExpr) value).setDimNumber(getDimNumber());
        }
        this.value = value;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Date;
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(value);
    }

    @Override
    public String toMdx(Environment env) {
        // Literals already are the date value. A member such as `P`.`x` becomes
        // `P`.`x`.Properties('date').
        if (value instanceof StringExpr || value instanceof DateExpr) {
            return value.toMdx(env);
        }
        return value.toMdx(env) + ".Properties('date')";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        return ParseUtilsHolder.wrapPanels(getFunKey(), "@Date(", value.toPanel(env));
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Checked before the environment is touched, so a missing argument leaves the tool and
        // flag state unchanged.
        if (value == null) {
            throw new ParseException(ResManager.loadKDString("@Date函数缺少参数", "DateFun_0", "epm-eb-olap"));
        }
        // Saves the caller's tool and flag so they can be restored after the argument is checked.
        // Nested functions inside the argument see Date as their parent.
        ToolEnum parentTool = env.getParentToolEnum();
        boolean dateFun = env.isDateFun();
        env.setParentToolEnum(ToolEnum.Date);
        env.setDateFun(true);
        if (value instanceof StringExpr) {
            // 日期文本不受“只能用在IF条件中”的限制
            value.doCheck(env);
        } else {
            checkChild(env, value);
        }
        env.setDateFun(dateFun);
        env.setParentToolEnum(parentTool);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Literal dates reference no members, so the incoming range is returned as is.
        if (value instanceof StringExpr || value instanceof DateExpr) {
            return leftRange;
        }
        return value.analyzeRange(leftRange, evaluator);
    }
}
