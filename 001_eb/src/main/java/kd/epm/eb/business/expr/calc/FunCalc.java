/*
 * Describes one function or operator signature: its name, description, return type, argument types
 * and optional arguments. match decides whether a call's argument types fit, and calc evaluates
 * the call. The base calc handles only "+", joining non-null argument values as text, and throws
 * for every other name.
 */
package kd.epm.eb.business.expr.calc;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 校验公式的函数/运算符定义：名称、说明、返回类型、参数类型，按参数类型重载。
 * 未覆盖 calc 时，"+" 作字符串连接（空值视为不存在），其他函数报未实现。
 */
public class FunCalc {

    private final String name;

    private final String desc;

    private final Type returnType;

    private final Type[] argTypes;

    /**
     * 各参数是否可省略
     */
    private final boolean[] optionalArgs;

    public FunCalc(String name, String desc, Type returnType, Type[] argTypes) {
        this(name, desc, returnType, argTypes, null);
    }

    public FunCalc(String name, String desc, Type returnType, Type[] argTypes, boolean[] optionalArgs) {
        this.name = name;
        this.desc = desc;
        this.returnType = returnType;
        // A null type array becomes empty, meaning the signature takes no arguments.
        this.argTypes = argTypes == null ? new Type[0] : argTypes;
        this.optionalArgs = optionalArgs;
    }

    public Object calc(Evaluator evaluator, IExpress[] args) {
        // Each argument is evaluated and non-null values are appended in string form: 'a' + null
        // gives "a", while null + null gives null.
        if ("+".equals(name)) {
            StringBuilder sb = new StringBuilder();
            boolean allNull = true;
            for (IExpress arg : args) {
                Object v = arg == null ? null : arg.calc(evaluator);
                if (v != null) {
                    sb.append(v);
                    allNull = false;
                }
            }
            return allNull ? null : sb.toString();
        }
        throw new KDBizException(ResManager.loadResFormat("函数%1未实现。", "FunCalc_1", "epm-eb-business", name));
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public Type getReturnType() {
        return returnType;
    }

    public Type[] getArgTypes() {
        return argTypes;
    }

    public boolean isOptional(int index) {
        // Without an optional array every argument is required, and indexes past the end of the
        // array also count as required.
        return optionalArgs != null && index < optionalArgs.length && optionalArgs[index];
    }

    /**
     * 参数类型是否匹配；参数类型未知（null）时视为匹配
     */
    public boolean match(Type[] types) {
        // For example, take argTypes [Number, Number] with only the second optional. [Number] and
        // [null, Number] match. [] fails on the first slot because it is required, and [Number,
        // String] fails on the second slot's type.
        if (types.length > argTypes.length) {
            return false;
        }
        for (int i = 0; i < argTypes.length; i++) {
            if (i >= types.length) {
                if (!isOptional(i)) {
                    return false;
                }
                continue;
            }
            if (types[i] != null && types[i] != argTypes[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return name + Arrays.toString(argTypes) + ":" + returnType;
    }
}
