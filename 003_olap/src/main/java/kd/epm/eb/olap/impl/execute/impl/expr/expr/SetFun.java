/*
 * Abstract base for nodes that yield a member or a member set of one dimension, held in dimNumber.
 * It supplies the Set return type and rejects Shrek output. It also gives subclasses a shared
 * relation-function check, a child check that makes this node the parent expression, and helpers
 * that look up a rule function's settings by function key.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;

/**
 * 返回成员或成员集合的函数节点的基类：所属维度
 */
public abstract class SetFun extends AbstractFun {

    private String dimNumber;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Set;
    }

    /** 成员集合不能直接作为多维数据库公式的取值 */
    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    /**
     * 关系函数的公共检查：只能用在范围函数中（needRange）、维度在当前数据集中、与父级函数的维度一致；记录函数引用的维度
     */
    protected void checkRelationFun(CheckEnvironment env, boolean needRange) {
        // Checks run in this order: the range-function context (only when needRange), the
        // dimension's presence in the current dataset, recording of the reference, then a match
        // with the parent expression's dimension.
        if (needRange && !ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            ParseExceptionCatcher.throwRangeException();
        }
        String currentFunDimNumber = getDimNumber();
        if (!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)) {
            ParseExceptionCatcher.throwException4();
        }
        env.addFunRefDimension(getFunKey(), currentFunDimNumber);
        IExpress parentExpress = env.getParentExpress();
        // At top level there is no parent expression, so the dimension match is skipped.
        if (parentExpress != null) {
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
            if (!currentFunDimNumber.equals(parentDimNumber)) {
                ParseExceptionCatcher.throwException2(parentDimNumber, currentFunDimNumber);
            }
        }
    }

    /** 检查子节点：子节点的父级为本函数 */
    protected void checkChild(CheckEnvironment env, IExpress child) {
        if (child == null) {
            return;
        }
        // The previous parent is restored after the child check, so siblings checked later see the
        // original parent.
        IExpress parent = env.getParentExpress();
        env.setParentExpress(this);
        child.doCheck(env);
        env.setParentExpress(parent);
    }

    /** 规则函数的设置值（函数key对应的函数，含嵌套函数） */
    protected static Map<String, Object> getFunctionValues(Map<String, ? extends IRuleFunction> functionMap, String funKey) {
        // Returns null when the map or the key is null, or when no function is stored under the
        // key.
        IRuleFunction function = functionMap == null || funKey == null ? null : functionMap.get(funKey);
        return function == null ? null : function.getAllValues();
    }

    /** 规则的所有函数（嵌套函数平铺）按函数key */
    protected static Map<String, RuleFunction> getFunctionMap(RuleDto ruleDto) {
        Map<String, RuleFunction> functionMap = new HashMap<>(8);
        List<RuleFunction> functions = ruleDto == null ? null : ruleDto.getFunctions();
        if (functions != null) {
            // putInChildFun flattens nested functions into the same map. A later put under the
            // same key replaces the earlier one.
            for (RuleFunction function : functions) {
                functionMap.put(function.getFunctionKey(), function);
                RuleFunctionUtils.putInChildFun(functionMap, function);
            }
        }
        return functionMap;
    }
}
