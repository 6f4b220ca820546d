/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") server: the Fel expressions of computing commands. Syntax: numbers,
   'text' or "text", null, true, false, v('dim@member[,dim@member…]') (the cell of the current context with those
   members put in), abs(x), max(a,b), min(a,b), round(x[,n]), + - * / (a null operand of + or - counts as 0 unless
   both are null; * and / give null on null or division by zero), == != <> > >= < <=, && || !, cond ? a : b, and
   parentheses. */
package kd.bos.olap.server;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.olap.dataSources.OlapServerRuntimeException;

/**
 * Builds the whole evaluation tree once, in the constructor. tokenize splits the text into tokens,
 * keeping quoted text behind a leading apostrophe. Recursive descent then runs from parseTernary
 * down to parsePrimary, one method per precedence level, and turns those tokens into nested
 * lambdas. Any token left over after parsing is an error. evaluate walks that tree and reaches
 * cells only through the resolver passed in, so one parsed expression can run against many
 * contexts. truth and number are the shared coercions: null is false and has no number, and text
 * that cannot be parsed as a number raises an error.
 */
public class FelExpression {

    /** Reads the cell named by the text of a v('…') reference in the current context. */
    public interface CellResolver extends Function<String, Object> {
    }

    private interface Node {
        Object eval(CellResolver resolver);
    }

    private final String text;
    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private final Node root;

    public FelExpression(String text) {
        this.text = text == null ? "null" : text;
        tokenize(this.text);
        root = parseTernary();
        if (pos < tokens.size()) {
            throw error("unexpected '" + tokens.get(pos) + "'");
        }
    }

    public Object evaluate(CellResolver resolver) {
        return root.eval(resolver);
    }

    private OlapServerRuntimeException error(String msg) {
        return new OlapServerRuntimeException("Expression error (" + msg + "): " + text);
    }

    private void tokenize(String s) {
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int j = s.indexOf(c, i + 1);
                if (j < 0) {
                    throw error("unclosed text");
                }
                tokens.add("'" + s.substring(i + 1, j));
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
                    j++;
                    if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) {
                        j++;
                    }
                    while (j < n && Character.isDigit(s.charAt(j))) {
                        j++;
                    }
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (i + 1 < n && "== != <> >= <= && ||".contains(s.substring(i, i + 2))
                    && s.substring(i, i + 2).trim().length() == 2) {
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

    private String take() {
        if (pos >= tokens.size()) {
            throw error("unexpected end");
        }
        return tokens.get(pos++);
    }

    private void expect(String t) {
        String got = take();
        if (!t.equals(got)) {
            throw error("expected '" + t + "' but found '" + got + "'");
        }
    }

    private Node parseTernary() {
        Node cond = parseOr();
        if ("?".equals(peek())) {
            take();
            Node a = parseTernary();
            expect(":");
            Node b = parseTernary();
            return r -> truth(cond.eval(r)) ? a.eval(r) : b.eval(r);
        }
        return cond;
    }

    private Node parseOr() {
        Node left = parseAnd();
        while ("||".equals(peek()) || "or".equalsIgnoreCase(String.valueOf(peek()))) {
            take();
            Node l = left;
            Node r = parseAnd();
            left = x -> truth(l.eval(x)) || truth(r.eval(x));
        }
        return left;
    }

    private Node parseAnd() {
        Node left = parseNot();
        while ("&&".equals(peek()) || "and".equalsIgnoreCase(String.valueOf(peek()))) {
            take();
            Node l = left;
            Node r = parseNot();
            left = x -> truth(l.eval(x)) && truth(r.eval(x));
        }
        return left;
    }

    private Node parseNot() {
        if ("!".equals(peek())) {
            take();
            Node inner = parseNot();
            return x -> !truth(inner.eval(x));
        }
        return parseComparison();
    }

    private Node parseComparison() {
        Node left = parseAdditive();
        String op = peek();
        if ("==".equals(op) || "=".equals(op) || "!=".equals(op) || "<>".equals(op) || ">".equals(op) || ">=".equals(op)
                || "<".equals(op) || "<=".equals(op)) {
            take();
            Node right = parseAdditive();
            return x -> compare(op, left.eval(x), right.eval(x));
        }
        return left;
    }

    private Node parseAdditive() {
        Node left = parseMultiplicative();
        while ("+".equals(peek()) || "-".equals(peek())) {
            String op = take();
            Node l = left;
            Node r = parseMultiplicative();
            left = x -> arithmetic(op, l.eval(x), r.eval(x));
        }
        return left;
    }

    private Node parseMultiplicative() {
        Node left = parseUnary();
        while ("*".equals(peek()) || "/".equals(peek()) || "%".equals(peek())) {
            String op = take();
            Node l = left;
            Node r = parseUnary();
            left = x -> arithmetic(op, l.eval(x), r.eval(x));
        }
        return left;
    }

    private Node parseUnary() {
        if ("-".equals(peek())) {
            take();
            Node inner = parseUnary();
            return x -> {
                BigDecimal v = number(inner.eval(x));
                return v == null ? null : v.negate();
            };
        }
        if ("+".equals(peek())) {
            take();
            return parseUnary();
        }
        return parsePrimary();
    }

    private Node parsePrimary() {
        String t = take();
        if ("(".equals(t)) {
            Node inner = parseTernary();
            expect(")");
            return inner;
        }
        if (t.startsWith("'")) {
            String s = t.substring(1);
            return x -> s;
        }
        if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') {
            BigDecimal d = new BigDecimal(t);
            return x -> d;
        }
        String lower = t.toLowerCase(Locale.ROOT);
        if ("null".equals(lower)) {
            return x -> null;
        }
        if ("true".equals(lower) || "false".equals(lower)) {
            Boolean b = Boolean.valueOf(lower);
            return x -> b;
        }
        if (!"(".equals(peek())) {
            throw error("unknown name '" + t + "'");
        }
        take();
        List<Node> args = new ArrayList<>();
        if (!")".equals(peek())) {
            args.add(parseTernary());
            while (",".equals(peek())) {
                take();
                args.add(parseTernary());
            }
        }
        expect(")");
        return function(lower, args);
    }

    private Node function(String name, List<Node> args) {
        switch (name) {
            case "v":
                if (args.size() != 1) {
                    throw error("v() takes one reference");
                }
                return x -> {
                    Object ref = args.get(0).eval(x);
                    return ref == null ? null : x.apply(ref.toString());
                };
            case "abs":
                return x -> {
                    BigDecimal v = number(args.get(0).eval(x));
                    return v == null ? null : v.abs();
                };
            case "max":
            case "min":
                return x -> {
                    BigDecimal best = null;
                    for (Node a : args) {
                        BigDecimal v = number(a.eval(x));
                        if (v != null && (best == null || ("max".equals(name) ? v.compareTo(best) > 0 : v.compareTo(best) < 0))) {
                            best = v;
                        }
                    }
                    return best;
                };
            case "round":
                return x -> {
                    BigDecimal v = number(args.get(0).eval(x));
                    int scale = args.size() > 1 ? number(args.get(1).eval(x)).intValue() : 0;
                    return v == null ? null : v.setScale(scale, RoundingMode.HALF_UP);
                };
            default:
                throw error("unknown function '" + name + "'");
        }
    }

    static boolean truth(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() != 0;
        }
        return !v.toString().isEmpty();
    }

    static BigDecimal number(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        try {
            return s.isEmpty() ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new OlapServerRuntimeException("Not a number: " + s);
        }
    }

    private static Object compare(String op, Object a, Object b) {
        int c;
        if (a == null || b == null) {
            boolean eq = a == b;
            if ("==".equals(op) || "=".equals(op)) {
                return eq;
            }
            if ("!=".equals(op) || "<>".equals(op)) {
                return !eq;
            }
            a = a == null && b instanceof String ? "" : a;
            b = b == null && a instanceof String ? "" : b;
            if (a == null) {
                a = BigDecimal.ZERO;
            }
            if (b == null) {
                b = BigDecimal.ZERO;
            }
        }
        if (a instanceof String && b instanceof String) {
            c = ((String) a).compareTo((String) b);
        } else {
            c = number(a).compareTo(number(b));
        }
        switch (op) {
            case "==":
            case "=":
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
    }

    private static Object arithmetic(String op, Object a, Object b) {
        if ("+".equals(op) && (a instanceof String || b instanceof String)) {
            return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if ("+".equals(op) || "-".equals(op)) {
            if (x == null && y == null) {
                return null;
            }
            x = x == null ? BigDecimal.ZERO : x;
            y = y == null ? BigDecimal.ZERO : y;
            return "+".equals(op) ? x.add(y) : x.subtract(y);
        }
        if (x == null || y == null) {
            return null;
        }
        if ("*".equals(op)) {
            return x.multiply(y);
        }
        if (y.signum() == 0) {
            return null;
        }
        if ("%".equals(op)) {
            return x.remainder(y);
        }
        return x.divide(y, MathContext.DECIMAL128);
    }
}
