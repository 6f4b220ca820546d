/* Stand-in for the Kingdee Cosmic platform: the expression language of the algo DataSet (filter / addField), reduced to
   column names, literals ('text', numbers, null, true, false), + - * /, comparisons (= == != <> > >= < <=),
   "is [not] null", "[not] in (…)", and / or / not, and parentheses. */
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.Row;

public class RowExpression {

    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private final Node root;

    private interface Node {
        Object eval(Row row);
    }

    public RowExpression(String expr) {
        tokenize(expr);
        pos = 0;
        root = parseOr();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in expression: " + expr);
        }
    }

    public Object eval(Row row) {
        return root.eval(row);
    }

    public boolean test(Row row) {
        Object v = root.eval(row);
        return Boolean.TRUE.equals(ArrayRow.toBoolean(v));
    }

    private void tokenize(String s) {
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder("'");
                int j = i + 1;
                while (j < n) {
                    char d = s.charAt(j);
                    if (d == c) {
                        if (j + 1 < n && s.charAt(j + 1) == c) {
                            sb.append(c);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(d);
                    j++;
                }
                tokens.add(sb.toString());
                i = j + 1;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (i + 1 < n && ("!=".equals(s.substring(i, i + 2)) || "<>".equals(s.substring(i, i + 2))
                    || ">=".equals(s.substring(i, i + 2)) || "<=".equals(s.substring(i, i + 2))
                    || "==".equals(s.substring(i, i + 2)) || "&&".equals(s.substring(i, i + 2))
                    || "||".equals(s.substring(i, i + 2)))) {
                tokens.add(s.substring(i, i + 2));
                i += 2;
            } else {
                tokens.add(String.valueOf(c));
                i++;
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean peekWord(String w) {
        String t = peek();
        return t != null && t.equalsIgnoreCase(w);
    }

    private String take() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Unexpected end of expression");
        }
        return tokens.get(pos++);
    }

    private Node parseOr() {
        Node left = parseAnd();
        while (peekWord("or") || "||".equals(peek())) {
            take();
            final Node l = left;
            final Node r = parseAnd();
            left = row -> Boolean.TRUE.equals(ArrayRow.toBoolean(l.eval(row))) || Boolean.TRUE.equals(ArrayRow.toBoolean(r.eval(row)));
        }
        return left;
    }

    private Node parseAnd() {
        Node left = parseNot();
        while (peekWord("and") || "&&".equals(peek())) {
            take();
            final Node l = left;
            final Node r = parseNot();
            left = row -> Boolean.TRUE.equals(ArrayRow.toBoolean(l.eval(row))) && Boolean.TRUE.equals(ArrayRow.toBoolean(r.eval(row)));
        }
        return left;
    }

    private Node parseNot() {
        if (peekWord("not") || "!".equals(peek())) {
            take();
            final Node inner = parseNot();
            return row -> !Boolean.TRUE.equals(ArrayRow.toBoolean(inner.eval(row)));
        }
        return parseComparison();
    }

    private Node parseComparison() {
        final Node left = parseAdditive();
        String t = peek();
        if (t == null) {
            return left;
        }
        if (t.equalsIgnoreCase("is")) {
            take();
            boolean not = false;
            if (peekWord("not")) {
                take();
                not = true;
            }
            take(); // null
            final boolean negate = not;
            return row -> (left.eval(row) == null) != negate;
        }
        boolean notIn = false;
        if (t.equalsIgnoreCase("not") && pos + 1 < tokens.size() && tokens.get(pos + 1).equalsIgnoreCase("in")) {
            take();
            notIn = true;
            t = peek();
        }
        if (t.equalsIgnoreCase("in")) {
            take();
            take(); // (
            final List<Node> items = new ArrayList<>();
            while (!")".equals(peek())) {
                items.add(parseAdditive());
                if (",".equals(peek())) {
                    take();
                }
            }
            take();
            final boolean negate = notIn;
            return row -> {
                Object v = left.eval(row);
                for (Node item : items) {
                    if (compare(v, item.eval(row)) == 0) {
                        return !negate;
                    }
                }
                return negate;
            };
        }
        final String op = t;
        if ("=".equals(op) || "==".equals(op) || "!=".equals(op) || "<>".equals(op) || ">".equals(op) || ">=".equals(op)
                || "<".equals(op) || "<=".equals(op)) {
            take();
            final Node right = parseAdditive();
            return row -> {
                Object a = left.eval(row);
                Object b = right.eval(row);
                if (a == null || b == null) {
                    if ("!=".equals(op) || "<>".equals(op)) {
                        return a != b;
                    }
                    return ("=".equals(op) || "==".equals(op)) && a == b;
                }
                int c = compare(a, b);
                switch (op) {
                    case "=":
                    case "==":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    default:
                        return c <= 0;
                }
            };
        }
        return left;
    }

    private Node parseAdditive() {
        Node left = parseMultiplicative();
        while ("+".equals(peek()) || "-".equals(peek())) {
            final String op = take();
            final Node l = left;
            final Node r = parseMultiplicative();
            left = row -> arithmetic(op, l.eval(row), r.eval(row));
        }
        return left;
    }

    private Node parseMultiplicative() {
        Node left = parseUnary();
        while ("*".equals(peek()) || "/".equals(peek())) {
            final String op = take();
            final Node l = left;
            final Node r = parseUnary();
            left = row -> arithmetic(op, l.eval(row), r.eval(row));
        }
        return left;
    }

    private Node parseUnary() {
        if ("-".equals(peek())) {
            take();
            final Node inner = parseUnary();
            return row -> {
                BigDecimal v = ArrayRow.toBigDecimal(inner.eval(row));
                return v == null ? null : v.negate();
            };
        }
        return parsePrimary();
    }

    private Node parsePrimary() {
        String t = take();
        if ("(".equals(t)) {
            Node inner = parseOr();
            take();
            return inner;
        }
        if (t.startsWith("'")) {
            final String s = t.substring(1);
            return row -> s;
        }
        if (Character.isDigit(t.charAt(0))) {
            final BigDecimal d = new BigDecimal(t);
            return row -> d;
        }
        String lower = t.toLowerCase(Locale.ROOT);
        if ("null".equals(lower)) {
            return row -> null;
        }
        if ("true".equals(lower) || "false".equals(lower)) {
            final Boolean b = Boolean.valueOf(lower);
            return row -> b;
        }
        final String name = t;
        return row -> row.get(name);
    }

    static Object arithmetic(String op, Object a, Object b) {
        if ("+".equals(op) && (a instanceof String || b instanceof String)) {
            return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
        }
        BigDecimal x = ArrayRow.toBigDecimal(a);
        BigDecimal y = ArrayRow.toBigDecimal(b);
        if (x == null || y == null) {
            return null;
        }
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            default:
                return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
        }
    }

    /** Compares two values: numbers numerically, dates by time, the rest as text. Nulls sort first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return ArrayRow.toBigDecimal(a).compareTo(ArrayRow.toBigDecimal(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(Boolean.TRUE.equals(ArrayRow.toBoolean(a)), Boolean.TRUE.equals(ArrayRow.toBoolean(b)));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
