/*
 * Recursive-descent parser that turns a rule formula string into an IExpress tree, moving a single
 * cursor, pos, through the text. parse() resets pos, descends parseCompare → parseAdditive →
 * parseTerm → parseUnary → parsePrimary, and then requires the whole text to be consumed. getExpr
 * returns the result and is null until parse has run. Calls written with @ go through
 * parseFunction and buildFunction, which check argument counts and coerce arguments through the
 * as* helpers into typed nodes. Characters are read through ParseUtils.toDBC, so full-width
 * symbols act as half-width outside quoted and bracketed text.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AVGRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AVGRangeSFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbsFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AncestorFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeValueExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ChildrenFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.CurrentMemberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateDifFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IRRFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IsAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ListFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MaxFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MaxRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MinFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MinRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NPVFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ParentFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RangeMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RelativeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SiblingFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SimpleMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SingleMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.StringExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SumFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.YearValueFun;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.ArithOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.CompareOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;

/**
 * 规则公式解析为语法树。语法：
 * <pre>
 * 公式     := 比较
 * 比较     := 加减 [(= | &lt;&gt; | &lt; | &gt; | &lt;= | &gt;=) 加减]
 * 加减     := 乘除 {(+ | -) 乘除}
 * 乘除     := 一元 {(* | /) 一元}
 * 一元     := [-] 基本
 * 基本     := 数字[%] | MBR:[成员key] | `成员` | '文字' | (公式) | IF(c,a,b) | AND(a,b) | OR(a,b)
 *           | @函数名[函数key](参数,...) | 单词
 * </pre>
 * IF 的分支可以为空；'yyyy-MM-dd' 形式的文字为日期。全角符号按半角处理（引号、反引号、方括号内的文字除外）。
 */
public class Parse2RPN {

    /**
     * The whole quoted text must match: a four-digit year, '-' or '/' separators, a one- or
     * two-digit month and day, and an optional time after a space or 'T' with hours, minutes and
     * optional seconds. Matching text becomes a DateExpr instead of a StringExpr.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}([ T]\\d{1,2}:\\d{1,2}(:\\d{1,2})?)?");

    private final String formula;

    /**
     * Read position in formula; at or past the end, peek reports '\0'.
     */
    private int pos;

    /**
     * Tree from the last parse(); null before that.
     */
    private IExpress expr;

    public Parse2RPN(String formula) {
        // A null formula is stored as "", so parse reports it as an empty formula.
        this.formula = formula == null ? "" : formula;
    }

    public void parse() {
        // Reset so the same parser can run again from the start.
        pos = 0;
        skipWhite();
        // Empty or whitespace-only input is rejected with the empty-formula message.
        if (atEnd()) {
            throw new ParseException(ResManager.loadKDString("公式不能为空", "Parse2RPN_0", "epm-eb-olap"));
        }
        // The top rule is a comparison, which also covers plain arithmetic with no comparison
        // operator.
        expr = parseCompare();
        skipWhite();
        // Leftover text means the grammar stopped early: in '1 2', 1 is parsed and '2' remains,
        // and it is reported.
        if (!atEnd()) {
            ParseUtils.expected(formula.substring(pos));
        }
    }

    public IExpress getExpr() {
        return expr;
    }

    // ---------------------------------------------------------------- 运算

    private IExpress parseCompare() {
        // Allows at most one comparison between two additive expressions, so 'a+1 > b' compares
        // the two sums. A second operator, as in 'a=b=c', is left for parse() to report as
        // leftover text.
        IExpress left = parseAdditive();
        skipWhite();
        String op = null;
        // Two-character operators are tried first so that '<=' is not split into '<' and a stray
        // '='.
        for (String candidate : new String[]{"<=", ">=", "<>", "=", "<", ">"}) {
            if (lookingAt(candidate)) {
                op = candidate;
                break;
            }
        }
        if (op == null) {
            return left;
        }
        // lookingAt only tested the operator; the cursor is moved past it here.
        pos += op.length();
        IExpress right = parseAdditive();
        return new BinaryExpr(left, new CompareOper(op), right);
    }

    private IExpress parseAdditive() {
        // Left-associative loop: '10-3-2' builds ((10-3)-2), with each new operator taking the
        // tree so far as its left side.
        IExpress left = parseTerm();
        while (true) {
            skipWhite();
            // At the end of input, peek gives '\0', which ends the loop.
            char c = peek();
            if (c != '+' && c != '-') {
                return left;
            }
            pos++;
            // c is + or - here, so ArithOper.of returns ADD or SUB and never null.
            left = new BinaryExpr(left, ArithOper.of(String.valueOf(c)), parseTerm());
        }
    }

    private IExpress parseTerm() {
        // Same loop one level tighter: in '1+2*3', parseAdditive takes 1 and this method returns
        // 2*3 as a single right operand.
        IExpress left = parseUnary();
        while (true) {
            skipWhite();
            char c = peek();
            if (c != '*' && c != '/') {
                return left;
            }
            pos++;
            left = new BinaryExpr(left, ArithOper.of(String.valueOf(c)), parseUnary());
        }
    }

    private IExpress parseUnary() {
        // Unary signs bind tighter than * and /: '-2*3' reads -2 first and then multiplies.
        skipWhite();
        char c = peek();
        // A leading + is dropped and the rest is parsed again, so '+5' is the same as '5'.
        if (c == '+') {
            pos++;
            return parseUnary();
        }
        if (c == '-') {
            pos++;
            skipWhite();
            // A minus directly before a number, even with spaces between, is folded into the
            // literal: '- 5' becomes NumberExpr("-5").
            if (Character.isDigit(peek()) || peek() == '.') {
                return new NumberExpr("-" + readNumber());
            }
            // Other negations become 0 minus the operand: '-`m`' gives 0-`m`, and '--5' gives
            // 0-(-5).
            return new BinaryExpr(new NumberExpr("0"), ArithOper.SUB, parseUnary());
        }
        return parsePrimary();
    }

    private IExpress parsePrimary() {
        skipWhite();
        // Input ended where an operand was needed, as after a trailing '+'; the whole formula goes
        // into the message.
        if (atEnd()) {
            ParseUtils.expected(formula);
        }
        char c = peek();
        // Parentheses create no node of their own; the grouping shows only in the shape of the
        // tree.
        if (c == '(') {
            pos++;
            IExpress inner = parseCompare();
            expect(')');
            return inner;
        }
        // A leading '.' also starts a number, as in '.5'.
        if (Character.isDigit(c) || c == '.') {
            return new NumberExpr(readNumber());
        }
        // Backquoted text is a member; a doubled backquote inside it stands for a single one.
        if (c == '`') {
            return new SingleMemberExpr(readQuoted('`'));
        }
        // Single and double quotes both make text; only a full date-pattern match turns it into a
        // DateExpr.
        if (c == '\'' || c == '"') {
            String text = readQuoted(c);
            if (DATE_PATTERN.matcher(text).matches()) {
                return new DateExpr(text);
            }
            return new StringExpr(text);
        }
        if (c == '@') {
            pos++;
            return parseFunction();
        }
        // Digits and '.' were taken by the number branch above, so a word here starts with a
        // letter or with one of _ $ # !.
        if (isWordChar(c)) {
            String word = readWord();
            skipWhite();
            // MBR followed by ':' in any letter case, with optional spaces, reads a [..] member
            // key into an MdxMemberExpr.
            if ("MBR".equalsIgnoreCase(word) && peek() == ':') {
                pos++;
                skipWhite();
                return new MdxMemberExpr(readBracket());
            }
            // IF, AND and OR act as keywords only when '(' follows; otherwise they stay plain
            // words.
            if (peek() == '(') {
                if ("IF".equalsIgnoreCase(word)) {
                    return parseIf();
                }
                if ("AND".equalsIgnoreCase(word) || "OR".equalsIgnoreCase(word)) {
                    // AND(a,b) and OR(a,b) give the same BinaryExpr shape as an infix operator and
                    // need exactly two arguments; an empty argument stays null.
                    List<IExpress> args = parseArgs();
                    checkArgs(word, args, 2, 2);
                    return new BinaryExpr(args.get(0), "AND".equalsIgnoreCase(word) ? new AndOper() : new OrOper(),
                            args.get(1));
                }
            }
            // Any other word, such as a dimension code, becomes a WordExpr; a '(' after it is left
            // unread.
            return new WordExpr(word);
        }
        // No branch accepts this character, so the rest of the formula is reported.
        ParseUtils.expected(formula.substring(pos));
        return null;
    }

    private IExpress parseIf() {
        // Exactly three arguments are required. The branches may be empty (null), as in IF(c,,b),
        // but the condition may not.
        List<IExpress> args = parseArgs();
        checkArgs("IF", args, 3, 3);
        if (args.get(0) == null) {
            ParseUtils.expected("IF");
        }
        IfExpr ifExpr = new IfExpr();
        ifExpr.setCondition(args.get(0));
        ifExpr.setLeft(args.get(1));
        ifExpr.setRight(args.get(2));
        return ifExpr;
    }

    // ---------------------------------------------------------------- 函数

    private IExpress parseFunction() {
        // The name is read right after '@' with no whitespace skipped, so '@ Name' is reported by
        // readWord.
        String name = readWord();
        skipWhite();
        String funKey = null;
        // An optional [key] between the name and '(' is kept as funKey.
        if (peek() == '[') {
            funKey = readBracket();
            skipWhite();
        }
        List<IExpress> args = parseArgs();
        // buildFunction may already use funKey, for set owners and for YEARVALUE; afterwards any
        // AbstractFun result also receives it through setFunKey.
        IExpress fun = buildFunction(name, funKey, args);
        if (fun instanceof AbstractFun && funKey != null) {
            ((AbstractFun) fun).setFunKey(funKey);
        }
        return fun;
    }

    private IExpress buildFunction(String name, String funKey, List<IExpress> args) {
        // Names match in any letter case. Each case checks the argument count first and then
        // coerces the arguments by position, so an empty or wrongly typed argument raises that
        // function's argument error.
        switch (name.toUpperCase()) {
            // SUMRANGE(MBR:[..], set): the first argument must be an MdxMemberExpr and the second
            // a set; the set gets no dimension or owner key.
            case "SUMRANGE": {
                checkArgs(name, args, 2, 2);
                SumFun fun = new SumFun();
                fun.setMemberExpr(asMember(name, args.get(0)));
                fun.setSetExpr(asSet(name, args.get(1), null, null));
                return fun;
            }
            // AVGRANGE and AVGRANGES take the same member-then-set pair, passed as a two-element
            // list.
            case "AVGRANGE": {
                checkArgs(name, args, 2, 2);
                AVGRangeFun fun = new AVGRangeFun();
                fun.setArgs(Arrays.asList(asMember(name, args.get(0)), asSet(name, args.get(1), null, null)));
                return fun;
            }
            case "AVGRANGES": {
                checkArgs(name, args, 2, 2);
                AVGRangeSFun fun = new AVGRangeSFun();
                fun.setArgs(Arrays.asList(asMember(name, args.get(0)), asSet(name, args.get(1), null, null)));
                return fun;
            }
            // MAXRANGE and MINRANGE take the same pair through separate setters.
            case "MAXRANGE": {
                checkArgs(name, args, 2, 2);
                MaxRangeFun fun = new MaxRangeFun();
                fun.setArg0(asMember(name, args.get(0)));
                fun.setArg1(asSet(name, args.get(1), null, null));
                return fun;
            }
            case "MINRANGE": {
                checkArgs(name, args, 2, 2);
                MinRangeFun fun = new MinRangeFun();
                fun.setArg0(asMember(name, args.get(0)));
                fun.setArg1(asSet(name, args.get(1), null, null));
                return fun;
            }
            // IRR: member, set, and an optional third argument that is stored unchecked; it is
            // null when omitted or empty.
            case "IRR": {
                checkArgs(name, args, 2, 3);
                IRRFun fun = new IRRFun();
                fun.setArg0(asMember(name, args.get(0)));
                fun.setArg1(asSet(name, args.get(1), null, null));
                fun.setArg2(args.size() > 2 ? args.get(2) : null);
                return fun;
            }
            // NPV requires a third argument by count, but its content is not checked, so an empty
            // one is stored as null.
            case "NPV": {
                checkArgs(name, args, 3, 3);
                NPVFun fun = new NPVFun();
                fun.setArg0(asMember(name, args.get(0)));
                fun.setArg1(asSet(name, args.get(1), null, null));
                fun.setArg2(args.get(2));
                return fun;
            }
            // MAX and MIN take two or more arguments of any kind, including null for empty ones;
            // Integer.MAX_VALUE removes the upper bound.
            case "MAX": {
                checkArgs(name, args, 2, Integer.MAX_VALUE);
                MaxFun fun = new MaxFun();
                fun.setArgs(args);
                return fun;
            }
            case "MIN": {
                checkArgs(name, args, 2, Integer.MAX_VALUE);
                MinFun fun = new MinFun();
                fun.setArgs(args);
                return fun;
            }
            // ABS and DATEDIF check only the count; their arguments go straight to the
            // constructors.
            case "ABS":
                checkArgs(name, args, 1, 1);
                return new AbsFun(args.get(0));
            case "DATEDIF":
                checkArgs(name, args, 3, 3);
                return new DateDifFun(args.get(0), args.get(1), args.get(2));
            // The first argument gives the dimension. It is set before asSet reads it back through
            // getDimNumber, so the set inherits it. The function's own key becomes the owner key
            // of placeholder sets.
            case "LIST": {
                checkArgs(name, args, 2, 2);
                ListFun fun = new ListFun();
                fun.setDimNumber(asWord(name, args.get(0)));
                fun.setSetFun(asSet(name, args.get(1), fun.getDimNumber(), funKey));
                return fun;
            }
            case "CHILDREN": {
                checkArgs(name, args, 2, 2);
                ChildrenFun fun = new ChildrenFun();
                fun.setDimNumber(asWord(name, args.get(0)));
                fun.setSetExpr(asSet(name, args.get(1), fun.getDimNumber(), funKey));
                return fun;
            }
            case "RELATIVE": {
                checkArgs(name, args, 2, 2);
                RelativeFun fun = new RelativeFun();
                fun.setDimNumber(asWord(name, args.get(0)));
                fun.setSetExpr(asSet(name, args.get(1), fun.getDimNumber(), funKey));
                return fun;
            }
            // SIBLING, PARENT and ANCESTOR take a single member, which gets the function's
            // dimension if it has none.
            case "SIBLING": {
                checkArgs(name, args, 2, 2);
                SiblingFun fun = new SiblingFun();
                fun.setDimNumber(asWord(name, args.get(0)));
                fun.setMemberExpr(asSingle(name, args.get(1), fun.getDimNumber()));
                return fun;
            }
            case "PARENT": {
                checkArgs(name, args, 2, 2);
                ParentFun fun = new ParentFun();
                fun.setDimNumber(asWord(name, args.get(0)));
                fun.setMemberExpr(asSingle(name, args.get(1), fun.getDimNumber()));
                return fun;
            }
            case "ANCESTOR": {
                checkArgs(name, args, 3, 3);
                AncestorFun fun = new AncestorFun();
                fun.setDimNumber(asWord(name, args.get(0)));
                fun.setMemberExpr(asSingle(name, args.get(1), fun.getDimNumber()));
                // The level comes from a number or a quoted integer, such as 2 or '2'.
                fun.setLevel(asInt(name, args.get(2)));
                return fun;
            }
            // CURRMBR needs only the dimension.
            case "CURRMBR": {
                checkArgs(name, args, 1, 1);
                CurrentMemberFun fun = new CurrentMemberFun();
                fun.setDimNumber(asWord(name, args.get(0)));
                return fun;
            }
            case "ATTRIBUTE": {
                checkArgs(name, args, 4, 4);
                AttributeFun fun = new AttributeFun();
                fun.setDimNumber(asWord(name, args.get(0)));
                fun.setSetExpr(asSet(name, args.get(1), fun.getDimNumber(), funKey));
                // The attribute name is kept backquoted for the node to strip.
                String attribute = asQuoted(name, args.get(2));
                fun.setAttribute(attribute);
                IExpress value = args.get(3);
                // A plain backquoted member as the fourth argument is a literal attribute value;
                // anything else must pass asSet.
                if (isPlainMember(value)) {
                    fun.setAttributeValue(new AttributeValueExpr(attribute, asQuoted(name, value)));
                } else {
                    fun.setAttributeValue(asSet(name, value, fun.getDimNumber(), funKey));
                }
                return fun;
            }
            case "GETATTRIBUTE": {
                checkArgs(name, args, 3, 3);
                GetAttributeFun fun = new GetAttributeFun();
                fun.setDimNumber(asWord(name, args.get(0)));
                fun.setMemberExpr(asSingle(name, args.get(1), fun.getDimNumber()));
                fun.setAttribute(asQuoted(name, args.get(2)));
                return fun;
            }
            // ISATTRIBUTE takes no member argument: the dimension, then the attribute name and
            // value, both backquoted.
            case "ISATTRIBUTE": {
                checkArgs(name, args, 3, 3);
                IsAttributeFun fun = new IsAttributeFun();
                fun.setDimNumber(asWord(name, args.get(0)));
                fun.setAttribute(asQuoted(name, args.get(1)));
                fun.setAttributeValue(asQuoted(name, args.get(2)));
                return fun;
            }
            // DATE: a word for the type and an unchecked value expression.
            case "DATE": {
                checkArgs(name, args, 2, 2);
                DateFun fun = new DateFun();
                fun.setType(asWord(name, args.get(0)));
                fun.setValue(args.get(1));
                return fun;
            }
            // YEARVALUE keeps its name and key on the node and reads the year offset, period and
            // optional relation as raw text through asText.
            case "YEARVALUE": {
                checkArgs(name, args, 3, 4);
                YearValueFun fun = new YearValueFun();
                fun.setFunctionName(name);
                fun.setFunctionKey(funKey);
                fun.setMemberExpr(asMember(name, args.get(0)));
                fun.setYearoffset(asText(args.get(1)));
                fun.setSpecifiedperiod(asText(args.get(2)));
                String relation = args.size() > 3 ? asText(args.get(3)) : null;
                // A non-blank relation is itself a formula: a fresh parser parses it, and the
                // result must be a set node.
                if (relation != null && !relation.trim().isEmpty()) {
                    Parse2RPN relationParser = new Parse2RPN(relation);
                    relationParser.parse();
                    fun.setRelationfun(asSet(name, relationParser.getExpr(), null, null));
                }
                return fun;
            }
            // Unknown names are not rejected here; they become an OtherFun holding the name and
            // the raw arguments.
            default:
                return new OtherFun(name, args);
        }
    }

    // ---------------------------------------------------------------- 参数转换

    private static void checkArgs(String name, List<IExpress> args, int min, int max) {
        // min and max are inclusive. Empty arguments still count, so 'ABS()' has 0 arguments but
        // 'ABS(,)' has 2.
        if (args.size() < min || args.size() > max) {
            throw new ParseException(ResManager.loadResFormat("函数“%1”的参数个数不正确。", "Parse2RPN_1",
                    "epm-eb-olap", name));
        }
    }

    private static MdxMemberExpr asMember(String name, IExpress arg) {
        // Only an MBR:[..] member passes; a backquoted member or an empty argument is an argument
        // error.
        if (arg instanceof MdxMemberExpr) {
            return (MdxMemberExpr) arg;
        }
        throw argError(name);
    }

    private static String asWord(String name, IExpress arg) {
        // A bare word and a plain backquoted member both yield their code text.
        if (arg instanceof WordExpr) {
            return ((WordExpr) arg).getWord();
        }
        if (isPlainMember(arg)) {
            return ((SingleMemberExpr) arg).getMemNumber();
        }
        throw argError(name);
    }

    private static int asInt(String name, IExpress arg) {
        // Numbers are converted with intValue. Quoted text must parse as an integer after
        // trimming, or it is an argument error.
        if (arg instanceof NumberExpr) {
            return ((NumberExpr) arg).getValue().intValue();
        }
        if (arg instanceof StringExpr) {
            try {
                return Integer.parseInt(((StringExpr) arg).toMdx().trim());
            } catch (NumberFormatException e) {
                throw argError(name);
            }
        }
        throw argError(name);
    }

    /** 反引号括起的名称，保留反引号（属性节点自己剥离） */
    private static String asQuoted(String name, IExpress arg) {
        // Both `m` and 'm' come out as `m`.
        if (isPlainMember(arg)) {
            return "`" + ((SingleMemberExpr) arg).getMemNumber() + "`";
        }
        if (arg instanceof StringExpr) {
            return "`" + ((StringExpr) arg).toMdx() + "`";
        }
        throw argError(name);
    }

    /** 引号内的文字 */
    private static String asText(IExpress arg) {
        // The only helper that accepts null; it returns null so that an optional argument stays
        // absent.
        if (arg == null) {
            return null;
        }
        if (arg instanceof StringExpr) {
            return ((StringExpr) arg).toMdx();
        }
        if (arg instanceof DateExpr) {
            // Drops the first and last character of the date's string form.
            String text = arg.toString();
            return text.substring(1, text.length() - 1);
        }
        if (isPlainMember(arg)) {
            return ((SingleMemberExpr) arg).getMemNumber();
        }
        // Other nodes fall back to toString instead of raising an error.
        return arg.toString();
    }

    private static boolean isPlainMember(IExpress arg) {
        // Exact class test: subclasses of SingleMemberExpr are not plain members, unlike the
        // instanceof test in asSingle.
        return arg != null && arg.getClass() == SingleMemberExpr.class;
    }

    /** 单个成员参数：`成员` 或返回单个成员的函数 */
    private static SingleMemberExpr asSingle(String name, IExpress arg, String dimNumber) {
        // instanceof also admits subclasses, such as functions that return a single member.
        if (arg instanceof SingleMemberExpr) {
            SingleMemberExpr member = (SingleMemberExpr) arg;
            // A dimension already on the member wins; only a missing one is filled in, and the
            // argument node is changed in place.
            if (member.getDimNumber() == null) {
                member.setDimNumber(dimNumber);
            }
            return member;
        }
        throw argError(name);
    }

    /** 成员集合参数：RangeMemberSetFun、SimpleMemberSetFun（成员取自所在函数的设置）、`成员` 或集合函数 */
    private static SetFun asSet(String name, IExpress arg, String dimNumber, String ownerFunKey) {
        if (arg instanceof WordExpr) {
            // The placeholder words match case-sensitively, and each match creates a new set node
            // bound to the dimension and owner key. Other words fall through to the error.
            String word = ((WordExpr) arg).getWord();
            if ("RangeMemberSetFun".equals(word)) {
                RangeMemberSetFun set = new RangeMemberSetFun();
                set.setDimNumber(dimNumber);
                set.setOwnerFunKey(ownerFunKey);
                return set;
            }
            if ("SimpleMemberSetFun".equals(word)) {
                SimpleMemberSetFun set = new SimpleMemberSetFun();
                set.setDimNumber(dimNumber);
                set.setOwnerFunKey(ownerFunKey);
                return set;
            }
        }
        // An existing set node keeps its own dimension if it has one.
        if (arg instanceof SetFun) {
            SetFun set = (SetFun) arg;
            if (set.getDimNumber() == null) {
                set.setDimNumber(dimNumber);
            }
            return set;
        }
        throw argError(name);
    }

    private static ParseException argError(String name) {
        return new ParseException(ResManager.loadResFormat("函数“%1”的参数不正确。", "Parse2RPN_2", "epm-eb-olap", name));
    }

    // ---------------------------------------------------------------- 词法

    /** (参数,参数,...)；空参数为 null */
    private List<IExpress> parseArgs() {
        // Consumes the '(' itself, so callers stop just before it.
        expect('(');
        List<IExpress> args = new ArrayList<>(4);
        skipWhite();
        // '()' gives an empty list, not a list holding one null.
        if (peek() == ')') {
            pos++;
            return args;
        }
        while (true) {
            skipWhite();
            char c = peek();
            // A ',' or ')' where an argument should start means an empty argument, stored as null:
            // '(a,)' gives [a, null].
            if (c == ',' || c == ')') {
                args.add(null);
            } else {
                args.add(parseCompare());
            }
            skipWhite();
            c = peek();
            // The separator is consumed before it is tested, so a bad character is reported from
            // pos-1, where it sits.
            pos++;
            if (c == ')') {
                return args;
            }
            if (c != ',') {
                ParseUtils.expected(formula.substring(Math.max(0, pos - 1)));
            }
        }
    }

    private boolean atEnd() {
        return pos >= formula.length();
    }

    /** 当前字符（全角符号按半角） */
    private char peek() {
        // Returns '\0' at the end of input; no branch treats it as a token, so the loops stop
        // there.
        return atEnd() ? '\0' : ParseUtils.toDBC(formula.charAt(pos));
    }

    private boolean lookingAt(String text) {
        // Returns false when the text would run past the end. Otherwise it compares character by
        // character through toDBC, so full-width forms of the operator match too.
        if (pos + text.length() > formula.length()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (ParseUtils.toDBC(formula.charAt(pos + i)) != text.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private void skipWhite() {
        // The whitespace test uses the half-width form from peek.
        while (!atEnd() && ParseUtils.isWhite(peek())) {
            pos++;
        }
    }

    private void expect(char c) {
        // Whitespace is skipped first, so '( a )' and '(a)' read alike. On a mismatch, the message
        // names the expected character and the rest of the text.
        skipWhite();
        if (peek() != c) {
            ParseUtils.expected(c + " : " + (atEnd() ? formula : formula.substring(pos)));
        }
        pos++;
    }

    private String readNumber() {
        int start = pos;
        // Takes digits and dots in any order and number; the text goes to NumberExpr as read.
        while (!atEnd() && (Character.isDigit(peek()) || peek() == '.')) {
            pos++;
        }
        StringBuilder number = new StringBuilder();
        // Built from the toDBC forms, so the number text is half-width, unlike readWord, which
        // returns the raw substring.
        for (int i = start; i < pos; i++) {
            number.append(ParseUtils.toDBC(formula.charAt(i)));
        }
        // A trailing % is kept in the text: '5%' gives "5%".
        if (peek() == '%') {
            pos++;
            number.append('%');
        }
        return number.toString();
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '#' || c == '!';
    }

    private String readWord() {
        int start = pos;
        while (!atEnd() && isWordChar(peek())) {
            pos++;
        }
        // Nothing readable here, as in '@(' with no name, is reported.
        if (start == pos) {
            ParseUtils.expected(formula.substring(pos));
        }
        // Raw substring: the characters keep their original width.
        return formula.substring(start, pos);
    }

    /** 引号内的文字，两个相同引号表示一个引号 */
    private String readQuoted(char quote) {
        // Skips the opening quote; pos then walks the raw text.
        pos++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (atEnd()) {
                ParseUtils.expected(quote + " : " + formula);
            }
            char c = formula.charAt(pos);
            // A closing quote is also recognized in its full-width form, while content characters
            // are kept raw.
            if (ParseUtils.toDBC(c) == quote) {
                // A doubled quote is an escaped quote: 'it''s' reads as it's.
                if (pos + 1 < formula.length() && ParseUtils.toDBC(formula.charAt(pos + 1)) == quote) {
                    sb.append(quote);
                    pos += 2;
                    continue;
                }
                pos++;
                return sb.toString();
            }
            sb.append(c);
            pos++;
        }
    }

    /** [文字] */
    private String readBracket() {
        // Whitespace before '[' is allowed, and the first ']' ends the text, so the text cannot
        // contain ']'.
        expect('[');
        int start = pos;
        while (!atEnd() && peek() != ']') {
            pos++;
        }
        if (atEnd()) {
            ParseUtils.expected("] : " + formula);
        }
        String text = formula.substring(start, pos);
        pos++;
        // Spaces inside the brackets are trimmed: '[ a ]' gives a.
        return text.trim();
    }
}
