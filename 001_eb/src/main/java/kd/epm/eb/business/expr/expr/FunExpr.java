/*
 * Function-call node that picks an overload from DefaultFunCalcFactory's default function table by
 * name and argument types. The static resolve is also used by BinaryExpr, so operators and named
 * functions go through one lookup. The choice is made on the first calc or getReturnType and then
 * cached.
 */
package kd.epm.eb.business.expr.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.DefaultFunCalcFactory;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 函数调用：按名称与参数类型在函数表里选重载
 */
public class FunExpr implements IExpress {

    private final String name;

    private final IExpress[] args;

    /**
     * Filled by getFunCalc on first use and reused afterwards.
     */
    private FunCalc funCalc;

    public FunExpr(String name, IExpress[] args) {
        this.name = name;
        this.args = args;
    }

    public String getName() {
        return name;
    }

    public IExpress[] getArgs() {
        return args;
    }

    /**
     * 选出与参数类型匹配的函数定义
     */
    public FunCalc getFunCalc() {
        if (funCalc == null) {
            funCalc = resolve(name, args);
        }
        return funCalc;
    }

    /**
     * Selection order is: first, the first candidate whose match accepts the argument types; then
     * the first with the same argument count; then the first in the list. Throws KDBizException
     * when the name is unknown in any letter case, or when it maps to an empty list.
     */
    static FunCalc resolve(String name, IExpress[] args) {
        List<FunCalc> candidates = DefaultFunCalcFactory.getDefaultFunTable().get(name);
        if (candidates == null) {
            // Case-insensitive fallback, so a name like sum can find a key SUM. The first hit in
            // the table's key iteration order wins.
            for (String key : DefaultFunCalcFactory.getDefaultFunTable().keySet()) {
                if (key.equalsIgnoreCase(name)) {
                    candidates = DefaultFunCalcFactory.getDefaultFunTable().get(key);
                    break;
                }
            }
        }
        if (candidates == null || candidates.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("不支持的函数：%1", "FunExpr_1", "epm-eb-business", name));
        }
        Type[] types = new Type[args.length];
        for (int i = 0; i < args.length; i++) {
            // A null argument is passed to match as a null type.
            types[i] = args[i] == null ? null : args[i].getReturnType();
        }
        for (FunCalc c : candidates) {
            if (c.match(types)) {
                return c;
            }
        }
        // 类型不确定时按参数个数取第一个
        for (FunCalc c : candidates) {
            if (c.getArgTypes().length == args.length) {
                return c;
            }
        }
        // Last resort when no candidate has a matching type or argument count. The first candidate
        // is still returned rather than failing here.
        return candidates.get(0);
    }

    @Override
    public Object calc(Evaluator evaluator) {
        return getFunCalc().calc(evaluator, args);
    }

    @Override
    public Type getReturnType() {
        return getFunCalc().getReturnType();
    }

    @Override
    public List<IExpress> getChildren() {
        // Copied into a new ArrayList, so callers can change the returned list without touching
        // args.
        return new ArrayList<>(Arrays.asList(args));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            // Arguments are comma-joined with no spaces, for example SUM(1,2).
            sb.append(i == 0 ? "" : ",").append(args[i]);
        }
        return sb.append(')').toString();
    }
}
