/* Stand-in for the MDX engine function call of kd.epm.eb.algo.olap.mdx: Name(args), also the built-ins CurrentMember, Properties and =. */
package kd.epm.eb.algo.olap.mdx.exp;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.type.MemberType;
import kd.epm.eb.algo.olap.mdx.type.ScalarType;
import kd.epm.eb.algo.olap.mdx.type.Type;

public class FunCallExp implements FunCall {
    public static final String CURRENT_MEMBER = "CurrentMember";
    public static final String PROPERTIES = "Properties";
    public static final String EQUALS = "=";

    private final String funName;
    private final Exp[] args;
    /** set by the compiler once the call is bound to a function definition */
    private Type resolvedType;

    public FunCallExp(String funName, Exp... args) {
        this.funName = funName;
        this.args = args == null ? new Exp[0] : args;
    }

    @Override
    public String getFunName() {
        return funName;
    }

    @Override
    public Exp getArg(int index) {
        return args[index];
    }

    @Override
    public Exp[] getArgs() {
        return args;
    }

    public void setResolvedType(Type resolvedType) {
        this.resolvedType = resolvedType;
    }

    @Override
    public Type getType() {
        if (CURRENT_MEMBER.equals(funName)) {
            return MemberType.Unknown;
        }
        if (PROPERTIES.equals(funName)) {
            return ScalarType.NUMERIC;
        }
        if (EQUALS.equals(funName)) {
            return ScalarType.BOOLEAN;
        }
        return resolvedType;
    }

    @Override
    public String toMdx() {
        if (CURRENT_MEMBER.equals(funName)) {
            return args[0].toMdx() + ".CurrentMember";
        }
        if (PROPERTIES.equals(funName)) {
            return args[0].toMdx() + ".Properties(" + args[1].toMdx() + ")";
        }
        if (EQUALS.equals(funName)) {
            return args[0].toMdx() + " = " + args[1].toMdx();
        }
        return funName + Arrays.stream(args).map(Exp::toMdx).collect(Collectors.joining(", ", "(", ")"));
    }
}
