/*
 * Builds, once at class load, a static table from operator or function name to the FunCalc
 * overloads that share that name, told apart by their return and argument Types. Each FunCalc
 * evaluates its argument expressions against the Evaluator and applies its own null rule.
 * Arithmetic skips a missing operand. Number comparisons read a missing operand as zero, string
 * comparisons give fixed answers, and comparisons with both sides null go to handlerNullTuple.
 * absoluteCompare and relativeCompare take a comparison plus a tolerance; they rework the
 * comparison as a difference (through the table's "-" entry) or as a ratio, then judge its
 * magnitude with compare. define appends in registration order, so get("-").get(0) is the Number
 * subtraction.
 */
package kd.epm.eb.business.expr.calc;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.oper.NotEqualOper;

import org.apache.commons.lang3.StringUtils;

public class DefaultFunCalcFactory {
    /**
     * Keyed by FunCalc name; each list holds that name's overloads in define order, e.g. "+" holds
     * the Number version first and the String version second. Filled only by definedDefault.
     */
    private static Map<String, List<FunCalc>> defaultFunTable;

    /**
     * These constants come from valueOf(double), so they carry scale 1 (e.g. 1.0); the code tests
     * them with compareTo, which ignores scale, rather than equals.
     */
    public static final BigDecimal oneDecimal = BigDecimal.valueOf(1.0d);
    public static final BigDecimal negOneDecimal = BigDecimal.valueOf(-1.0d);
    public static final BigDecimal zeroDecimal = BigDecimal.valueOf(0.0d);

    static {
        // Runs before any caller can reach getDefaultFunTable, so the table is complete on first
        // use.
        definedDefault();
    }

    /**
     * Returns the shared map itself, so a caller's change affects every later lookup, including
     * the "-" lookups inside absoluteCompare.
     */
    public static Map<String, List<FunCalc>> getDefaultFunTable() {
        return defaultFunTable;
    }

    private static void definedDefault(){
        defaultFunTable = new HashMap<>(16);
        // A null operand is skipped rather than propagated: 5 + null gives 5, and only null + null
        // gives null.
        define(new FunCalc("+", ResManager.loadKDString("加", "FunCalcFactory_01", "epm-eb-business"), Type.Number, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                BigDecimal left = (BigDecimal) args[0].calc(evaluator);
                BigDecimal right = (BigDecimal) args[1].calc(evaluator);

                if(left == null && right == null){
                    return null;
                }

                if(left == null){
                    return right;
                }

                if(right == null){
                    return left;
                }
                return left.add(right);
            }
        });

        // String concatenation with the same null rule: "ab" + null gives "ab", and null + null
        // gives null.
        define(new FunCalc("+", ResManager.loadKDString("加", "FunCalcFactory_01", "epm-eb-business"), Type.String, new Type[]{Type.String, Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                String left = (String) args[0].calc(evaluator);
                String right = (String) args[1].calc(evaluator);

                if(left == null && right == null){
                    return null;
                }

                if(left == null){
                    return right;
                }

                if(right == null){
                    return left;
                }

                return left + right;
            }
        });

        define(new FunCalc("-", ResManager.loadKDString("减", "FunCalcFactory_02", "epm-eb-business"), Type.Number, new Type[]{Type.Number, Type.Number}) {

            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                BigDecimal left = (BigDecimal) args[0].calc(evaluator);
                BigDecimal right = (BigDecimal) args[1].calc(evaluator);

                if(left == null && right == null){
                    return null;
                }

                // A missing left operand counts as zero, so null - 3 gives -3.
                if(left == null){
                    return right.multiply(DefaultFunCalcFactory.negOneDecimal);
                }

                if(right == null){
                    return left;
                }

                return left.subtract(right);
            }
        });

        // Unlike + and -, a single null operand makes the whole product null.
        define(new FunCalc("*", ResManager.loadKDString("乘", "FunCalcFactory_03", "epm-eb-business"), Type.Number, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                BigDecimal left = (BigDecimal) args[0].calc(evaluator);
                BigDecimal right = (BigDecimal) args[1].calc(evaluator);

                if(left == null || right == null){
                    return null;
                }

                return left.multiply(right);
            }
        });

        define(new FunCalc("/", ResManager.loadKDString("除", "FunCalcFactory_04", "epm-eb-business"), Type.Number, new Type[]{Type.Number, Type.Number}) {

            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                BigDecimal left = (BigDecimal) args[0].calc(evaluator);
                BigDecimal right = (BigDecimal) args[1].calc(evaluator);

                // The divisor is tested with compareTo, so 0, 0.0 and 0.00 all give null instead
                // of an ArithmeticException.
                if(left == null || right == null || 0 == DefaultFunCalcFactory.zeroDecimal.compareTo(right)){
                    return null;
                }

                // Fixed at 12 decimal places, rounded half up: 1 / 3 gives 0.333333333333.
                return left.divide(right, 12, BigDecimal.ROUND_HALF_UP);
            }
        });

        // Both operands are evaluated before && runs, so there is no short-circuit. A null result
        // from either one fails when it is unboxed to boolean.
        define(new FunCalc("AND", ResManager.loadKDString("与", "FunCalcFactory_05", "epm-eb-business"), Type.Boolean, new Type[]{Type.Boolean, Type.Boolean}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                boolean left = (boolean) args[0].calc(evaluator);
                boolean right = (boolean) args[1].calc(evaluator);


                return left && right;
            }
        });

        // Same as AND: both sides are always evaluated and unboxed.
        define(new FunCalc("OR", ResManager.loadKDString("或", "FunCalcFactory_06", "epm-eb-business"), Type.Boolean, new Type[]{Type.Boolean, Type.Boolean}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                boolean left = (boolean) args[0].calc(evaluator);
                boolean right = (boolean) args[1].calc(evaluator);


                return left || right;
            }
        });

        // Clears the evaluator's all-null flag before evaluating. Only a MemberGroupExpr argument
        // is accepted; any other argument raises a KDBizException that quotes its text.
        define(new FunCalc("NOTNULL", ResManager.loadKDString("不为空", "FunCalcFactory_07", "epm-eb-business"), Type.Boolean, new Type[]{Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                evaluator.setAllNull(false);
                if (args[0] instanceof MemberGroupExpr) {
                    BigDecimal value = (BigDecimal) args[0].calc(evaluator);
                    return value != null;
                } else {
                    throw new KDBizException(ResManager.loadResFormat("NOTNULL函数参数必须为成员,当前参数[%1]",
                            "ExamineCheckServiceHelper_5","epm-eb-business",args[0].toString()));                }
            }
        });

        // String version: an empty string counts as missing, because isNotEmpty is false for both
        // null and "".
        define(new FunCalc("NOTNULL", ResManager.loadKDString("不为空", "FunCalcFactory_07", "epm-eb-business"), Type.Boolean, new Type[]{Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                evaluator.setAllNull(false);
                if (args[0] instanceof MemberGroupExpr) {
                    String value = (String) args[0].calc(evaluator);
                    return StringUtils.isNotEmpty(value);
                } else {
                    throw new KDBizException(ResManager.loadResFormat("NOTNULL函数参数必须为成员,当前参数[%1]",
                            "ExamineCheckServiceHelper_5","epm-eb-business",args[0].toString()));
                }
            }
        });

        // Only the chosen branch is evaluated. In this Number version the condition runs on
        // evaluator.push(), while the branch runs on the evaluator itself.
        define(new FunCalc("IF", "if", Type.Number, new Type[]{Type.Boolean, Type.Number, Type.Number}, new boolean[]{false, false, false}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                IExpress arg;
                boolean condition = (boolean) args[0].calc(evaluator.push());
                if (condition) {
                    arg = args[1];
                } else {
                    arg = args[2];
                }
                // A null branch expression gives a null result rather than an error.
                if (arg != null) {
                    return arg.calc(evaluator);
                }
                return null;
            }
        });

        // String version; here the condition runs on the same evaluator as the branch.
        define(new FunCalc("IF", "if", Type.String, new Type[]{Type.Boolean, Type.String, Type.String}, new boolean[]{false, false, false}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                IExpress arg;
                boolean condition = (boolean) args[0].calc(evaluator);
                if (condition) {
                    arg = args[1];
                } else {
                    arg = args[2];
                }
                if (arg != null) {
                    return arg.calc(evaluator);
                }
                return null;
            }
        });

        // Boolean version, built the same way as the String IF.
        define(new FunCalc("IF", "if", Type.Boolean, new Type[]{Type.Boolean, Type.Boolean, Type.Boolean}, new boolean[]{false, false, false}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                IExpress arg;
                boolean condition = (boolean) args[0].calc(evaluator);
                if (condition) {
                    arg = args[1];
                } else {
                    arg = args[2];
                }
                if (arg != null) {
                    return arg.calc(evaluator);
                }
                return null;
            }
        });

        // Softens a comparison with a tolerance. args[0] is the comparison and args[1] is the
        // tolerance. The numeric gap between its two sides is computed as left - right through the
        // table's "-" entry and judged by compare. Example with "=": for 100 = 103 and tolerance
        // 5, the condition is false, the gap is -3, and compare("=", 5, -3) gives 5 >= 3, which is
        // true.
        define(new FunCalc("absoluteCompare", "absoluteCompare", Type.Boolean, new Type[]{Type.Boolean, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                boolean condition = (boolean) args[0].calc(evaluator);


                // A not-equal comparison takes its own path: a true result is checked against the
                // tolerance, and a false one stays false.
                if(args[0] instanceof BinaryExpr
                        && (((BinaryExpr)args[0]).getOperType()) instanceof NotEqualOper){
                    if(condition){
                        BigDecimal tolerance = (BigDecimal) args[1].calc(evaluator);
                        // A missing or zero tolerance keeps the plain comparison result.
                        if(tolerance == null || BigDecimal.ZERO.compareTo(tolerance) == 0){
                            return true;
                        }

                        // 找到表达式中的左右两个变量
                        BinaryExpr binaryExpr = (BinaryExpr)args[0];
                        IExpress[] newArgs = new IExpress[]{binaryExpr.getLeft(),
                                binaryExpr.getRight()};

                        // 检验变量类型
                        for (IExpress newArg : newArgs) {
                            // If either side is not a Number, the tolerance cannot apply and the
                            // plain true result stands.
                            if (newArg.getReturnType() != Type.Number) {
                                return true;
                            }
                        }

                        // 计算表达式的返回
                        BigDecimal calcResult = (BigDecimal) defaultFunTable.get("-").get(0).calc(evaluator,newArgs);


                        // 表达式结果为空的时候， 返回true 表示变量为空， 全为空行为保持一致
                        if(calcResult == null){
                            return true;
                        }


                        // With a symbol of "<>", 100 <> 103 and tolerance 5 gives a gap of -3. 5 <
                        // 3 is false, so a difference within the tolerance turns the result to
                        // false.
                        return compare(binaryExpr.getOperType().getOper(),tolerance, calcResult);
                    }else {
                        return false;
                    }
                }

                // For any other operator a true comparison passes at once; only a failed one gets
                // the tolerance check.
                if (!condition) {

                    BigDecimal tolerance = (BigDecimal) args[1].calc(evaluator);
                    if(tolerance == null || BigDecimal.ZERO.compareTo(tolerance) == 0){
                        return false;
                    }

                    // 找到表达式中的左右两个变量
                    BinaryExpr binaryExpr = (BinaryExpr)args[0];
                    // This cast requires args[0] to be a BinaryExpr once the comparison has
                    // failed; any other expression throws ClassCastException.
                    IExpress[] newArgs = new IExpress[]{binaryExpr.getLeft(),
                            binaryExpr.getRight()};



                    // 检验两个变量为数字类型
                    for (IExpress newArg : newArgs) {
                        // A failed comparison between non-Number sides stays false.
                        if (newArg.getReturnType() != Type.Number) {
                            return false;
                        }
                    }

                    // 计算表达式的返回

                    BigDecimal calcResult = (BigDecimal) defaultFunTable.get("-").get(0).calc(evaluator,newArgs);


                    // 表达式结果为空的时候， 返回false 表示判断条件为空， 全为空行为保持一致
                    if(calcResult == null){
                        return false;
                    }


                    // The failed comparison is rescued only when compare finds the gap within the
                    // tolerance for its operator.
                    return compare(binaryExpr.getOperType().getOper(),tolerance, calcResult);

                } else {
                    return true;
                }


            }
        });

        // Like absoluteCompare, but it measures the relative gap left / right - 1, rounded to 8
        // places. Example with "=": for 105 = 100 and tolerance 0.1, the condition is false and
        // the ratio gap is 1.05000000 - 1 = 0.05. compare("=", 0.1, 0.05) is true.
        define(new FunCalc("relativeCompare", "relativeCompare", Type.Boolean, new Type[]{Type.Boolean, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                boolean condition = (boolean) args[0].calc(evaluator);

                if(args[0] instanceof BinaryExpr
                        && (((BinaryExpr)args[0]).getOperType()) instanceof NotEqualOper){
                    if(condition){

                        // A missing or zero tolerance keeps the plain not-equal result true.
                        BigDecimal tolerance = (BigDecimal) args[1].calc(evaluator);
                        if(tolerance == null || BigDecimal.ZERO.compareTo(tolerance) == 0){
                            return true;
                        }

                        // 找到表达式中的左右两个变量
                        BinaryExpr binaryExpr = (BinaryExpr)args[0];
                        // Both sides must be Numbers before they are read as BigDecimal below.
                        if(binaryExpr.getLeft().getReturnType() != Type.Number
                                || binaryExpr.getRight().getReturnType() != Type.Number){
                            return true;
                        }


                        BigDecimal left = (BigDecimal)binaryExpr.getLeft().calc(evaluator);
                        BigDecimal right = (BigDecimal)binaryExpr.getRight().calc(evaluator);

                        BigDecimal calcResult = null;

                        // 除数为0， 则比率为该数
                        if(right == null
                                || BigDecimal.ZERO.compareTo(right) == 0){
                            // A null right operand also lands here. If left is null as well,
                            // calcResult stays null and the check below returns true.
                            calcResult = left;
                        }else{
                            // A null left with a nonzero right leaves calcResult null.
                            if(left != null){
                                calcResult = left.divide(right, 8, BigDecimal.ROUND_HALF_UP)
                                        .subtract(oneDecimal);
                            }
                        }

                        // A missing result, or one whose double value overflows to infinity, keeps
                        // the plain true result.
                        if(calcResult == null || !isNumber(calcResult)){
                            return true;
                        }

                        return compare(binaryExpr.getOperType().getOper(),tolerance, calcResult);

                    }else{
                        return false;
                    }
                }

                if (!condition) {
                    // A missing or zero tolerance keeps the failed result.
                    BigDecimal tolerance = (BigDecimal) args[1].calc(evaluator);
                    if(tolerance == null || BigDecimal.ZERO.compareTo(tolerance) == 0){
                        return false;
                    }

                    // 找到表达式中的左右两个变量
                    BinaryExpr binaryExpr = (BinaryExpr)args[0];
                    // Reading a non-Number side as BigDecimal is avoided by failing early.
                    if(binaryExpr.getLeft().getReturnType() != Type.Number
                            || binaryExpr.getRight().getReturnType() != Type.Number){
                        return false;
                    }


                    BigDecimal left = (BigDecimal)binaryExpr.getLeft().calc(evaluator);
                    BigDecimal right = (BigDecimal)binaryExpr.getRight().calc(evaluator);

                    BigDecimal calcResult = null;

                    // 除数为0， 则比率为该数
                    if(right == null
                            || BigDecimal.ZERO.compareTo(right) == 0){
                        // Example: comparing 7 against 0 leaves calcResult at 7, so it passes only
                        // if the tolerance covers 7 itself.
                        calcResult = left;
                    }else{
                        if(left != null){
                            calcResult = left.divide(right, 8, BigDecimal.ROUND_HALF_UP)
                                    .subtract(oneDecimal);
                        }
                    }

                    // When no ratio can be formed, the failed comparison stays false.
                    if(calcResult == null || !isNumber(calcResult)){
                        return false;
                    }

                    return compare(binaryExpr.getOperType().getOper(),tolerance, calcResult);

                } else {
                    return true;
                }
            }
        });

        // Number comparisons: when both sides are null, handlerNullTuple decides; when only one is
        // null, it is read as zero. Example: null < 5 becomes 0 < 5, which is true. The else-if is
        // enough because the both-null case has already returned.
        define(new FunCalc("<", "<", Type.Boolean, new Type[]{Type.Number, Type.Number}) {

            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                BigDecimal left = (BigDecimal) args[0].calc(evaluator);
                BigDecimal right = (BigDecimal) args[1].calc(evaluator);

                if(left == null && right == null){
                    return handlerNullTuple(this, evaluator);
                }

                if(left == null){
                    left = DefaultFunCalcFactory.zeroDecimal;
                }else if(right == null){
                    right = DefaultFunCalcFactory.zeroDecimal;
                }

                return left.compareTo(right) < 0;
            }
        });

        // Example: null <= -1 becomes 0 <= -1, which is false.
        define(new FunCalc("<=", "<=", Type.Boolean, new Type[]{Type.Number, Type.Number}) {

            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                BigDecimal left = (BigDecimal) args[0].calc(evaluator);
                BigDecimal right = (BigDecimal) args[1].calc(evaluator);

                if(left == null && right == null){
                    return handlerNullTuple(this, evaluator);
                }


                if(left == null){
                    left = DefaultFunCalcFactory.zeroDecimal;
                }else if(right == null){
                    right = DefaultFunCalcFactory.zeroDecimal;
                }

                return left.compareTo(right) <= 0;
            }
        });


        // Example: null <> 0 becomes 0 <> 0, which is false, while null <> 2 is true.
        define(new FunCalc("<>", "<>", Type.Boolean, new Type[]{Type.Number, Type.Number}) {

            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                BigDecimal left = (BigDecimal) args[0].calc(evaluator);
                BigDecimal right = (BigDecimal) args[1].calc(evaluator);

                if(left == null && right == null){
                    return handlerNullTuple(this, evaluator);
                }


                if(left == null){
                    left = DefaultFunCalcFactory.zeroDecimal;
                }else if(right == null){
                    right = DefaultFunCalcFactory.zeroDecimal;
                }

                return left.compareTo(right) != 0;
            }
        });

        // Because of the zero rule, null = 0 is true, and compareTo makes 2.0 = 2.00 true as well.
        define(new FunCalc("=", "=", Type.Boolean, new Type[]{Type.Number, Type.Number}) {

            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                BigDecimal left = (BigDecimal) args[0].calc(evaluator);
                BigDecimal right = (BigDecimal) args[1].calc(evaluator);

                if(left == null && right == null){
                    return handlerNullTuple(this, evaluator);
                }

                if(left == null){
                    left = DefaultFunCalcFactory.zeroDecimal;
                }else if(right == null){
                    right = DefaultFunCalcFactory.zeroDecimal;
                }


                return left.compareTo(right) == 0;
            }
        });

        // Example: 3 > null becomes 3 > 0, which is true.
        define(new FunCalc(">", ">", Type.Boolean, new Type[]{Type.Number, Type.Number}) {

            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                BigDecimal left = (BigDecimal) args[0].calc(evaluator);
                BigDecimal right = (BigDecimal) args[1].calc(evaluator);

                if(left == null && right == null){
                    return handlerNullTuple(this, evaluator);
                }

                if(left == null){
                    left = DefaultFunCalcFactory.zeroDecimal;
                }else if(right == null){
                    right = DefaultFunCalcFactory.zeroDecimal;
                }

                return left.compareTo(right) > 0;
            }
        });

        // Example: -1 >= null becomes -1 >= 0, which is false.
        define(new FunCalc(">=", ">=", Type.Boolean, new Type[]{Type.Number, Type.Number}) {

            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                BigDecimal left = (BigDecimal) args[0].calc(evaluator);
                BigDecimal right = (BigDecimal) args[1].calc(evaluator);

                if(left == null && right == null){
                    return handlerNullTuple(this, evaluator);
                }

                if(left == null){
                    left = DefaultFunCalcFactory.zeroDecimal;
                }else if(right == null){
                    right = DefaultFunCalcFactory.zeroDecimal;
                }

                return left.compareTo(right) >= 0;
            }
        });

        // String comparisons: a null string sorts before any non-null one, so null < "a" is true
        // and "a" < null is false. compareTo orders by UTF-16 code units, so "B" < "a".
        define(new FunCalc("<", "<", Type.Boolean, new Type[]{Type.String, Type.String}) {

            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                String left = (String) args[0].calc(evaluator);
                String right = (String) args[1].calc(evaluator);

                if(left == null && right == null){
                    return handlerNullTuple(this, evaluator);
                }

                if(left == null){
                    return true;
                }else if(right == null){
                    return false;
                }

                return left.compareTo(right) < 0;
            }
        });

        // The same null ordering applies: a single null on the left is always <=.
        define(new FunCalc("<=", "<=", Type.Boolean, new Type[]{Type.String, Type.String}) {

            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                String left = (String) args[0].calc(evaluator);
                String right = (String) args[1].calc(evaluator);

                if(left == null && right == null){
                    return handlerNullTuple(this, evaluator);
                }

                if(left == null){
                    return true;
                }else if(right == null){
                    return false;
                }

                return left.compareTo(right) <= 0;
            }
        });


        // Exactly one null side always counts as different.
        define(new FunCalc("<>", "<>", Type.Boolean, new Type[]{Type.String, Type.String}) {

            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                String left = (String) args[0].calc(evaluator);
                String right = (String) args[1].calc(evaluator);

                if(left == null && right == null){
                    return handlerNullTuple(this, evaluator);
                }

                if(left == null){
                    return true;
                }else if(right == null){
                    return true;
                }

                return !left.equals(right);
            }
        });

        // Exactly one null side is never equal. equals is case-sensitive, so "A" = "a" is false.
        define(new FunCalc("=", "=", Type.Boolean, new Type[]{Type.String, Type.String}) {

            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                String left = (String) args[0].calc(evaluator);
                String right = (String) args[1].calc(evaluator);

                if(left == null && right == null){
                    return handlerNullTuple(this, evaluator);
                }

                if(left == null){
                    return false;
                }else if(right == null){
                    return false;
                }

                return left.equals(right);
            }
        });

        // A non-null left is greater than a null right; a null left is never greater.
        define(new FunCalc(">", ">", Type.Boolean, new Type[]{Type.String, Type.String}) {

            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                String left = (String) args[0].calc(evaluator);
                String right = (String) args[1].calc(evaluator);

                if(left == null && right == null){
                    return handlerNullTuple(this, evaluator);
                }

                if(left == null){
                    return false;
                }else if(right == null){
                    return true;
                }

                return left.compareTo(right) > 0;
            }
        });

        // Same null rule as >, and equal strings also pass.
        define(new FunCalc(">=", ">=", Type.Boolean, new Type[]{Type.String, Type.String}) {

            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {

                String left = (String) args[0].calc(evaluator);
                String right = (String) args[1].calc(evaluator);

                if(left == null && right == null){
                    return handlerNullTuple(this, evaluator);
                }

                if(left == null){
                    return false;
                }else if(right == null){
                    return true;
                }

                return left.compareTo(right) >= 0;
            }
        });


    }

    /**
     * Result of a comparison whose two operands are both null. The inclusive operators (=, <=, >=)
     * return true and the strict ones (<>, <, >) return false, so two missing values count as
     * equal. Any other name gives false, and the evaluator is not read.
     */
    private static boolean handlerNullTuple(FunCalc funCalc, Evaluator evaluator){

        switch (funCalc.getName()) {
            case "<>":
            case ">":
            case "<":
                return false;

            case "=":
            case "<=":
            case ">=":
                return true;

            default:
                return false;
        }
    }

    /**
     * Compares the tolerance with the magnitude of calcResult. The not-equal symbols pass when the
     * magnitude exceeds the tolerance. The inclusive ones pass when it is at or below the
     * tolerance, and the strict ones only when it is strictly below. Example with tolerance 5 and
     * calcResult -5: "=" gives true, "<" gives false, "<>" gives false. Unknown symbols give
     * false.
     */
    private static Boolean compare(String symbol, BigDecimal tolerance, BigDecimal calcResult){
        switch (symbol) {
            case "<>":
            case "!=":
                return tolerance.compareTo(calcResult.abs()) < 0;

            case "=":
            case "==":
            case "<=":
            case ">=":
                return tolerance.compareTo(calcResult.abs()) >= 0;

            case "<":
            case ">":
                return tolerance.compareTo(calcResult.abs()) > 0;

            default:
                return false;
        }
    }

    /**
     * Rejects values too large for a double: doubleValue turns them into infinity, which makes
     * this return false.
     */
    private static boolean isNumber(BigDecimal calc){
        Double value = calc.doubleValue();
        return !value.isInfinite() && !value.isNaN();
    }

    /**
     * The first define for a name creates its list with room for two; later ones with the same
     * name append. Nothing checks for a repeated signature.
     */
    private static void define(FunCalc funCalc){
        defaultFunTable.computeIfAbsent(funCalc.getName(), v -> Lists.newArrayListWithExpectedSize(2))
                .add(funCalc);
    }
}
