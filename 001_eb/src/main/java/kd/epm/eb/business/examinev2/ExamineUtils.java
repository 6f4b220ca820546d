/*
 * Parses check formula text into an expression tree, then walks the tree to resolve the members it
 * references. parse converts full-width characters to half-width and runs a recursive-descent
 * Parser that builds BinaryExpr, FunExpr, ConstExpr and MemberGroupExpr nodes; it fails unless the
 * whole text is consumed. fillExprRefMembers runs on the finished tree. For each member group,
 * fillGroup replaces variables, can check that members exist in the model cache, and picks the
 * dataset and return type. The result is then recorded in the caller's map and item list.
 */
package kd.epm.eb.business.examinev2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.ConstExpr;
import kd.epm.eb.business.expr.expr.FunExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.oper.Oper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.common.var.TemplateVarCommonUtil;

/**
 * 校验公式（勾稽关系）的解析与引用成员填充。
 * 语法：成员组 [维度@成员,维度@成员] 或 v('维度@成员,...')；数值、'文本'；+ - * /；
 * 比较 = == <> != < <= > >=；and / or；函数调用 NAME(参数,...)（AND、OR、IF、NOTNULL、absoluteCompare、relativeCompare）；括号。
 */
public class ExamineUtils {

    private ExamineUtils() {
    }

    public static IExpress parse(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("校验公式为空。", "ExamineUtils_1", "epm-eb-business"));
        }
        // Full-width brackets, commas, letters and digits are converted first, so they parse the
        // same as their ASCII forms.
        Parser parser = new Parser(toHalfWidth(formula));
        IExpress expr = parser.parseExpr(0);
        // Trailing spaces are allowed, but any other leftover text raises the position error; for
        // example, the ")" in "[a@b])" does.
        parser.skipWhite();
        if (!parser.end()) {
            throw parser.error();
        }
        return expr;
    }

    private static String toHalfWidth(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // U+3000 becomes a space, and U+FF01 to U+FF5E are shifted down by 0xFEE0 onto ASCII
            // 0x21 to 0x7E; for example, U+FF08 becomes "(".
            if (c == '\u3000') {
                sb.append(' ');
            } else if (c >= '\uFF01' && c <= '\uFF5E') {
                sb.append((char) (c - 0xFEE0));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 遍历表达式，登记每个成员组引用的数据集与成员，生成校验项（按成员键去重）
     *
     * @param exprRefMembers 数据集id -> 维度 -> 成员编码
     * @param examineItems   校验项
     */
    public static void fillExprRefMembers(IExpress expr, Map<Long, Map<String, Set<String>>> exprRefMembers,
                                          List<ExamineItem> examineItems, FillEnvironment env) {
        // Existing items seed the key set, so groups already in the list, for example from an
        // earlier formula, are not added twice.
        Set<String> keys = new HashSet<>(16);
        for (ExamineItem item : examineItems) {
            keys.add(item.getMemberKey());
        }
        fill(expr, exprRefMembers, examineItems, keys, env);
    }

    private static void fill(IExpress expr, Map<Long, Map<String, Set<String>>> exprRefMembers, List<ExamineItem> examineItems,
                             Set<String> keys, FillEnvironment env) {
        if (expr == null) {
            return;
        }
        if (expr instanceof MemberGroupExpr) {
            MemberGroupExpr group = (MemberGroupExpr) expr;
            // fillGroup must run first, because it sets the dataset id and the real members that
            // are read below.
            fillGroup(group, env);
            Long datasetId = group.getDatasetId();
            Map<String, Set<String>> dimMembers = exprRefMembers.computeIfAbsent(datasetId, k -> new HashMap<>(16));
            // Every referenced member is added to the map under its dataset and dimension, even
            // when an item for its key already exists.
            group.getRealMembers().forEach((dim, number) -> dimMembers.computeIfAbsent(dim, k -> new HashSet<>(16)).add(number));
            String memberKey = group.getMemberKey();
            // Set.add returns false for a key already seen, so only the first group with a given
            // key produces an ExamineItem.
            if (keys.add(memberKey)) {
                ExamineItem item = new ExamineItem();
                item.setDatasetId(datasetId);
                item.setMemberKey(memberKey);
                item.setMemberMap(new LinkedHashMap<>(group.getRealMembers()));
                examineItems.add(item);
            }
            // Member groups are leaves; recursion continues only into the children of other nodes.
            return;
        }
        for (IExpress child : expr.getChildren()) {
            fill(child, exprRefMembers, examineItems, keys, env);
        }
    }

    /**
     * 变量替换为实际成员、按科目确定数据集、按度量的数据类型确定返回类型
     */
    private static void fillGroup(MemberGroupExpr group, FillEnvironment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        Map<String, String> real = new LinkedHashMap<>(group.getMembers().size());
        for (Map.Entry<String, String> e : group.getMembers().entrySet()) {
            String dim = e.getKey();
            String number = e.getValue();
            // Variables are replaced only when the environment turns this on. The prepared
            // message, which names the formula number, the dimension and the variable, is passed
            // to the conversion.
            if (env.isResolveVar() && TemplateVarCommonUtil.checkIsVar(number, dim)) {
                String msg = ResManager.loadResFormat("勾稽关系[%1]使用到的%2维度变量%3没有设置值，请在方案中设置。", "ReportVar_8", "epm-eb-spread",
                        env.getExamineDto() == null ? "" : env.getExamineDto().getNumber(), dim, number);
                number = ReportVarUtil.transVarNumToRealNum(env.getModelId(), dim, number, env.getVarValues(), msg);
            }
            // Existence is checked on the number after any variable replacement, and only when
            // checking is on and a model cache is present.
            if (env.isCheckMember() && modelCache != null && modelCache.getMember(dim, number) == null) {
                throw new KDBizException(ResManager.loadResFormat("校验公式引用的成员不存在：%1@%2", "ExamineUtils_2", "epm-eb-business", dim, number));
            }
            real.put(dim, number);
        }
        group.setRealMembers(real);
        // The environment's dataset is the default, and an account member with a non-zero dataset
        // id overrides it; for example, a default of 100 and an account bound to dataset 200 give
        // 200.
        Long datasetId = env.getDatasetId();
        String account = real.get(SysDimensionEnum.Account.getNumber());
        if (account != null && modelCache != null) {
            Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), account);
            if (member != null && member.getDatasetId() != null && member.getDatasetId() != 0L) {
                datasetId = member.getDatasetId();
            }
        }
        group.setDatasetId(datasetId);
        String metric = real.get(SysDimensionEnum.Metric.getNumber());
        if (metric != null && modelCache != null) {
            Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metric);
            // A metric whose data type is not numeric makes the group return String; otherwise the
            // group's return type is left unchanged.
            if (member != null && member.getDatatype() != null && !MetricDataTypeEnum.isNumber(member.getDatatype())) {
                group.setReturnType(Type.String);
            }
        }
    }

    /**
     * 递归下降解析器
     */
    private static class Parser {
        /**
         * s holds the normalised formula and pos is the next unread index; every parse method
         * reads from pos and moves it past what it consumes.
         */
        private final String s;
        private int pos = 0;

        Parser(String s) {
            this.s = s;
        }

        boolean end() {
            return pos >= s.length();
        }

        void skipWhite() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        KDBizException error() {
            // The reported position is 1-based, that is, pos plus one.
            return new KDBizException(ResManager.loadResFormat("校验公式解析出错，位置%1：%2", "ExamineUtils_3", "epm-eb-business",
                    pos + 1, s));
        }

        /**
         * 读一个二元运算符，不前进；没有时为 null
         */
        String peekOper() {
            skipWhite();
            if (end()) {
                return null;
            }
            // Two-character operators are tried before their one-character prefixes, so "<=" is
            // not read as "<" followed by "=".
            String[] symbols = {"<=", ">=", "<>", "!=", "==", "=", "<", ">", "+", "-", "*", "/"};
            for (String sym : symbols) {
                if (s.startsWith(sym, pos)) {
                    return sym;
                }
            }
            // The words and and or match in any case, but only when the next character is not a
            // letter, a digit or "(". So "order" is not split, and "AND(" is left for
            // parsePrimary.
            for (String word : new String[]{"and", "or"}) {
                int endPos = pos + word.length();
                if (s.regionMatches(true, pos, word, 0, word.length())
                        && (endPos >= s.length() || !Character.isLetterOrDigit(s.charAt(endPos)))
                        && !(endPos < s.length() && s.charAt(endPos) == '(')) {
                    return word;
                }
            }
            return null;
        }

        /**
         * This is precedence climbing. An operator binds only if its priority is above
         * minPriority, and its right side is parsed at that priority, so operators of equal
         * priority group to the left. For "a-b-c", the right side of the first "-" is just b,
         * which gives (a-b) and then (a-b)-c.
         */
        IExpress parseExpr(int minPriority) {
            IExpress left = parseUnary();
            while (true) {
                String sym = peekOper();
                Oper oper = sym == null ? null : Oper.of(sym);
                if (oper == null || oper.getPriority() <= minPriority) {
                    return left;
                }
                // pos moves past the operator only after the priority check, so an operator that
                // ends this level stays in place for the caller.
                pos += sym.length();
                IExpress right = parseExpr(oper.getPriority());
                left = new BinaryExpr(left, oper, right);
            }
        }

        IExpress parseUnary() {
            skipWhite();
            if (end()) {
                throw error();
            }
            char c = s.charAt(pos);
            // A leading minus is rewritten as zero minus the operand, so "-5" becomes 0 - 5 and
            // "--5" nests the rewrite twice.
            if (c == '-') {
                pos++;
                IExpress operand = parseUnary();
                return new BinaryExpr(new ConstExpr(java.math.BigDecimal.ZERO), Oper.of("-"), operand);
            }
            return parsePrimary();
        }

        IExpress parsePrimary() {
            skipWhite();
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                IExpress inner = parseExpr(0);
                expect(')');
                return inner;
            }
            if (c == '[') {
                // The group ends at the first "]", so member text cannot contain "]".
                int close = s.indexOf(']', pos);
                if (close < 0) {
                    throw error();
                }
                String body = s.substring(pos + 1, close);
                pos = close + 1;
                return memberGroup(body);
            }
            if (c == '\'' || c == '"') {
                // Quoted text ends at the next matching quote and has no escape handling, so 'a"b'
                // yields a"b.
                int close = s.indexOf(c, pos + 1);
                if (close < 0) {
                    throw error();
                }
                String text = s.substring(pos + 1, close);
                pos = close + 1;
                return new ConstExpr(text);
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                // A trailing % divides the number by 100: "5%" becomes 0.05 through
                // movePointLeft(2).
                if (pos < s.length() && s.charAt(pos) == '%') {
                    pos++;
                    return new ConstExpr(new java.math.BigDecimal(s.substring(start, pos - 1)).movePointLeft(2));
                }
                return ConstExpr.number(s.substring(start, pos));
            }
            if (Character.isLetter(c) || c == '_') {
                int start = pos;
                while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) {
                    pos++;
                }
                String name = s.substring(start, pos);
                skipWhite();
                // A name followed by "(", with spaces allowed between them, is a function call;
                // otherwise only true and false are accepted as bare names.
                if (pos < s.length() && s.charAt(pos) == '(') {
                    pos++;
                    // v takes one quoted string that holds the member group, so v('Account@A001')
                    // parses the same as [Account@A001].
                    if ("v".equalsIgnoreCase(name)) {
                        skipWhite();
                        char q = s.charAt(pos);
                        int close = s.indexOf(q, pos + 1);
                        if ((q != '\'' && q != '"') || close < 0) {
                            throw error();
                        }
                        String body = s.substring(pos + 1, close);
                        pos = close + 1;
                        expect(')');
                        return memberGroup(body);
                    }
                    List<IExpress> args = new ArrayList<>(4);
                    skipWhite();
                    // An immediate ")" gives an empty argument list; otherwise the arguments are
                    // full expressions separated by commas.
                    if (pos < s.length() && s.charAt(pos) == ')') {
                        pos++;
                    } else {
                        while (true) {
                            args.add(parseExpr(0));
                            skipWhite();
                            if (pos < s.length() && s.charAt(pos) == ',') {
                                pos++;
                                continue;
                            }
                            expect(')');
                            break;
                        }
                    }
                    // IF, AND, OR and NOTNULL are upper-cased however they were typed; other
                    // function names keep their spelling.
                    return new FunExpr(name.equalsIgnoreCase("if") || name.equalsIgnoreCase("and") || name.equalsIgnoreCase("or")
                            || name.equalsIgnoreCase("notnull") ? name.toUpperCase() : name, args.toArray(new IExpress[0]));
                }
                if ("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name)) {
                    return new ConstExpr(Boolean.valueOf(name.toLowerCase()));
                }
            }
            throw error();
        }

        void expect(char c) {
            skipWhite();
            if (end() || s.charAt(pos) != c) {
                throw error();
            }
            pos++;
        }

        MemberGroupExpr memberGroup(String body) {
            Map<String, String> members = new LinkedHashMap<>(8);
            // Parts are split on commas or semicolons, and empty parts are skipped. Each part is
            // dimension@member, or dimension.member when there is no "@" or the "@" comes first.
            // For example, "Account@A001; Entity.E01" gives Account→A001 and Entity→E01.
            for (String part : body.split("[,;]")) {
                String p = part.trim();
                if (p.isEmpty()) {
                    continue;
                }
                int at = p.indexOf('@');
                if (at <= 0) {
                    at = p.indexOf('.');
                }
                // An empty dimension before the separator, or an empty member after it, is an
                // error; a repeated dimension keeps its last member.
                if (at <= 0 || at == p.length() - 1) {
                    throw error();
                }
                members.put(p.substring(0, at).trim(), p.substring(at + 1).trim());
            }
            // A group with no parts at all, such as "[]", is rejected.
            if (members.isEmpty()) {
                throw error();
            }
            return new MemberGroupExpr(members);
        }
    }
}
