/* Stand-in for the MDX engine expression compiler of kd.epm.eb.algo.olap.impl: compiles the stand-in expressions (literals, members,
   dimensions, sets, CurrentMember, Properties, = and the functions added through MetadataAPIImpl.addFunDef) into calcs. */
package kd.epm.eb.algo.olap.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.collection.ListFactoryFactory;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDef;
import kd.epm.eb.algo.olap.mdx.calc.BigDecimalCalc;
import kd.epm.eb.algo.olap.mdx.calc.BooleanCalc;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.DimensionCalc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractBooleanCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractDimensionCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractListCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractNumberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.GenericCalc;
import kd.epm.eb.algo.olap.mdx.exp.DimensionExp;
import kd.epm.eb.algo.olap.mdx.exp.FunCallExp;
import kd.epm.eb.algo.olap.mdx.exp.LiteralExp;
import kd.epm.eb.algo.olap.mdx.exp.MemberExp;
import kd.epm.eb.algo.olap.mdx.exp.SetExp;
import kd.epm.eb.algo.olap.mdx.type.MemberType;
import kd.epm.eb.algo.olap.mdx.type.ScalarType;
import kd.epm.eb.algo.olap.mdx.type.SetType;
import kd.epm.eb.algo.olap.mdx.type.Type;
import kd.epm.eb.algo.olap.util.Util;

public class ExpCompilerImpl implements ExpCompiler {
    private final MetadataAPIImpl metadataAPI;

    public ExpCompilerImpl(MetadataAPIImpl metadataAPI) {
        this.metadataAPI = metadataAPI;
    }

    @Override
    public Calc compile(Exp exp) {
        if (exp instanceof LiteralExp) {
            return literal((LiteralExp) exp);
        }
        if (exp instanceof MemberExp) {
            final Member member = ((MemberExp) exp).getMember();
            return new AbstractMemberCalc(exp, null) {
                @Override
                public Member evaluateMember(Evaluator evaluator) {
                    return member;
                }
            };
        }
        if (exp instanceof DimensionExp) {
            final Dimension dimension = ((DimensionExp) exp).getDimension();
            return new AbstractDimensionCalc(exp, null) {
                @Override
                public Dimension evaluateDimension(Evaluator evaluator) {
                    return dimension;
                }
            };
        }
        if (exp instanceof SetExp) {
            final List<Calc> calcs = new ArrayList<>();
            for (Exp e : ((SetExp) exp).getElements()) {
                calcs.add(compile(e));
            }
            return new AbstractListCalc(exp, calcs.toArray(new Calc[0])) {
                @Override
                public IList evaluateList(Evaluator evaluator) {
                    IMemberList list = ListFactoryFactory.getListFactory().createMemberList();
                    for (Calc c : calcs) {
                        Object v = c.evaluate(evaluator);
                        if (v instanceof IList) {
                            list.addList((IList) v);
                        } else if (v != null) {
                            list.add(v);
                        }
                    }
                    return list;
                }
            };
        }
        if (exp instanceof FunCall) {
            return compileCall((FunCall) exp);
        }
        throw new OlapException("cannot compile " + (exp == null ? "null" : exp.toMdx()));
    }

    private Calc literal(LiteralExp exp) {
        final Object value = exp.getValue();
        if (value instanceof Number) {
            return new AbstractNumberCalc(exp, null) {
                @Override
                public Number evaluateNumber(Evaluator evaluator) {
                    return (Number) value;
                }
            };
        }
        if (value instanceof Boolean) {
            return new AbstractBooleanCalc(exp, null) {
                @Override
                public boolean evaluateBoolean(Evaluator evaluator) {
                    return (Boolean) value;
                }
            };
        }
        return new GenericCalc(exp, null) {
            @Override
            public Object evaluate(Evaluator evaluator) {
                return value;
            }
        };
    }

    private Calc compileCall(final FunCall call) {
        String name = call.getFunName();
        if (FunCallExp.CURRENT_MEMBER.equalsIgnoreCase(name)) {
            final DimensionCalc dimCalc = compileDimension(call.getArg(0));
            return new AbstractMemberCalc(call, new Calc[]{dimCalc}) {
                @Override
                public Member evaluateMember(Evaluator evaluator) {
                    return evaluator.getContext(dimCalc.evaluateDimension(evaluator));
                }
            };
        }
        if (FunCallExp.PROPERTIES.equalsIgnoreCase(name)) {
            final MemberCalc memberCalc = compileMember(call.getArg(0));
            final Calc nameCalc = compile(call.getArg(1));
            return new GenericCalc(call, new Calc[]{memberCalc, nameCalc}) {
                @Override
                public Object evaluate(Evaluator evaluator) {
                    Member m = memberCalc.evaluateMember(evaluator);
                    if (!(m instanceof MemberImpl)) {
                        return null;
                    }
                    return ((MemberImpl) m).getPropertyValue(String.valueOf(nameCalc.evaluate(evaluator)));
                }
            };
        }
        if (FunCallExp.EQUALS.equals(name)) {
            final Calc left = compile(call.getArg(0));
            final Calc right = compile(call.getArg(1));
            return new AbstractBooleanCalc(call, new Calc[]{left, right}) {
                @Override
                public boolean evaluateBoolean(Evaluator evaluator) {
                    return valueEquals(scalar(evaluator, left.evaluate(evaluator)), scalar(evaluator, right.evaluate(evaluator)));
                }
            };
        }
        FunDef funDef = resolve(call);
        if (call instanceof FunCallExp) {
            ((FunCallExp) call).setResolvedType(typeOf(funDef.getReturnCategory()));
        }
        return funDef.compileCall(call, this);
    }

    /** the function definition with this name whose parameter categories fit the argument types */
    private FunDef resolve(FunCall call) {
        List<FunDef> candidates = new ArrayList<>();
        for (FunDef def : metadataAPI.getFunDefs()) {
            if (def.getName().equalsIgnoreCase(call.getFunName())
                    && def.getParameterCategories().length == call.getArgs().length) {
                candidates.add(def);
            }
        }
        for (FunDef def : candidates) {
            char[] categories = def.getParameterCategories();
            boolean fits = true;
            for (int i = 0; i < categories.length && fits; i++) {
                char actual = categoryOf(call.getArg(i));
                fits = actual == '?' || actual == categories[i]
                        || categories[i] == 'x' && actual == 'm'
                        || categories[i] == 'n' && actual == 'm';
            }
            if (fits) {
                return def;
            }
        }
        throw new OlapException("No function matches signature '" + call.toMdx() + "'");
    }

    private char categoryOf(Exp exp) {
        Type type = exp.getType();
        if (type == null && exp instanceof FunCall) {
            type = typeOf(resolve((FunCall) exp).getReturnCategory());
        }
        if (type instanceof MemberType) {
            return 'm';
        }
        if (type instanceof SetType) {
            return 'x';
        }
        if (type == ScalarType.NUMERIC) {
            return 'n';
        }
        if (type == ScalarType.BOOLEAN) {
            return 'b';
        }
        if (type == ScalarType.DIMENSION) {
            return 'd';
        }
        if (type == ScalarType.STRING) {
            return 's';
        }
        return '?';
    }

    private static Type typeOf(char category) {
        switch (category) {
            case 'm':
                return MemberType.Unknown;
            case 'x':
                return new SetType(MemberType.Unknown);
            case 'b':
                return ScalarType.BOOLEAN;
            case 'd':
                return ScalarType.DIMENSION;
            case 's':
                return ScalarType.STRING;
            default:
                return ScalarType.NUMERIC;
        }
    }

    /** a member operand stands for the cube value at that member */
    private static Object scalar(Evaluator evaluator, Object value) {
        if (value instanceof Member) {
            return evaluator.push((Member) value).evaluateCurrent();
        }
        return value == Util.nullValue ? null : value;
    }

    private static boolean valueEquals(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Util.toBigDecimal((Number) a).compareTo(Util.toBigDecimal((Number) b)) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public MemberCalc compileMember(Exp exp) {
        final Calc calc = compile(exp);
        if (calc instanceof MemberCalc) {
            return (MemberCalc) calc;
        }
        return new AbstractMemberCalc(exp, new Calc[]{calc}) {
            @Override
            public Member evaluateMember(Evaluator evaluator) {
                Object v = calc.evaluate(evaluator);
                if (v instanceof Member) {
                    return (Member) v;
                }
                throw new OlapException("not a member: " + exp.toMdx());
            }
        };
    }

    @Override
    public IntegerCalc compileInteger(Exp exp) {
        final Calc calc = compile(exp);
        if (calc instanceof IntegerCalc) {
            return (IntegerCalc) calc;
        }
        return new AbstractNumberCalc(exp, new Calc[]{calc}) {
            @Override
            public Number evaluateNumber(Evaluator evaluator) {
                Object v = scalar(evaluator, calc.evaluate(evaluator));
                if (v instanceof Number) {
                    return ((Number) v).intValue();
                }
                throw new OlapException("not an integer: " + exp.toMdx());
            }
        };
    }

    @Override
    public ListCalc compileList(Exp exp) {
        final Calc calc = compile(exp);
        if (calc instanceof ListCalc) {
            return (ListCalc) calc;
        }
        if (calc instanceof MemberCalc) {
            return new AbstractListCalc(exp, new Calc[]{calc}) {
                @Override
                public IList evaluateList(Evaluator evaluator) {
                    IMemberList list = ListFactoryFactory.getListFactory().createMemberList();
                    Member m = ((MemberCalc) calc).evaluateMember(evaluator);
                    if (m != null && !m.isNull()) {
                        list.add(m);
                    }
                    return list;
                }

                @Override
                public Type getType() {
                    return new SetType(MemberType.Unknown);
                }
            };
        }
        throw new OlapException("not a set: " + exp.toMdx());
    }

    @Override
    public DimensionCalc compileDimension(Exp exp) {
        final Calc calc = compile(exp);
        if (calc instanceof DimensionCalc) {
            return (DimensionCalc) calc;
        }
        if (calc instanceof MemberCalc) {
            return new AbstractDimensionCalc(exp, new Calc[]{calc}) {
                @Override
                public Dimension evaluateDimension(Evaluator evaluator) {
                    return ((MemberCalc) calc).evaluateMember(evaluator).getDimension();
                }
            };
        }
        throw new OlapException("not a dimension: " + exp.toMdx());
    }

    @Override
    public BooleanCalc compileBoolean(Exp exp) {
        final Calc calc = compile(exp);
        if (calc instanceof BooleanCalc) {
            return (BooleanCalc) calc;
        }
        return new AbstractBooleanCalc(exp, new Calc[]{calc}) {
            @Override
            public boolean evaluateBoolean(Evaluator evaluator) {
                Object v = scalar(evaluator, calc.evaluate(evaluator));
                if (v instanceof Boolean) {
                    return (Boolean) v;
                }
                return v instanceof Number && Util.toBigDecimal((Number) v).signum() != 0;
            }
        };
    }

    @Override
    public BigDecimalCalc compileBigDecimal(Exp exp) {
        final Calc calc = compile(exp);
        if (calc instanceof BigDecimalCalc) {
            return (BigDecimalCalc) calc;
        }
        return new AbstractNumberCalc(exp, new Calc[]{calc}) {
            @Override
            public Number evaluateNumber(Evaluator evaluator) {
                Object v = scalar(evaluator, calc.evaluate(evaluator));
                if (v == null || v instanceof Number) {
                    return (Number) v;
                }
                try {
                    return new BigDecimal(String.valueOf(v));
                } catch (NumberFormatException e) {
                    throw new OlapException("Can't convert " + exp.toMdx() + " to Number.");
                }
            }
        };
    }
}
