/* Stand-in for the Kingdee Cosmic platform class kd.bos.orm.query.QFilter: one condition "property cp value" plus the
   conditions joined to it by and/or (QFilterNest). Evaluation is left to right: a.and(b).or(c) is (a and b) or c; a
   nest's filter keeps its own nests, so nesting is a bracket. getNests(..) lists the direct nests. The in-memory ORM
   (kd.bos.orm.impl.OrmStore) evaluates the filters against the stored objects; of(String) parses a condition text
   such as "a.b = 'x' and (c in (1,2) or d like '%y%')". Serialized form: Java serialization in Base64. */
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private boolean expressValue;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? QCP.equals : cp.trim().toLowerCase();
        this.value = value;
        if ((QCP.is_null.equals(this.cp) || QCP.is_notnull.equals(this.cp)) && value == null) {
            this.value = QEmptyValue.value;
        }
    }

    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this(property, cp, value);
        this.expressValue = isExpressValue;
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        /** "and" or "or". */
        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return " " + op.toUpperCase() + " (" + filter + ")";
        }
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp == null ? null : cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The direct nests (each nest's filter carries its own nests). */
    public List<QFilterNest> getNests(boolean includeChild) {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value, expressValue);
        if (value instanceof Collection) {
            c.value = new ArrayList<Object>((Collection<?>) value);
        } else if (value instanceof Object[]) {
            c.value = ((Object[]) value).clone();
        }
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return c;
    }

    public String toSerializedString() {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(copy());  // the copy holds collection values as ArrayLists (key sets are not serializable)
            out.flush();
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("QFilter not serializable: " + this, e);
        }
    }

    public static QFilter fromSerializedString(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a serialized QFilter: " + s, e);
        }
    }

    /** Parses a condition text; "?" marks take the params in order. */
    public static QFilter of(String expr, Object... params) {
        if (expr == null || expr.trim().isEmpty()) {
            return null;
        }
        return new Parser(expr, params).parse();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp.toUpperCase());
        if (!(value instanceof QEmptyValue)) {
            sb.append(' ').append(valueText(value));
        }
        for (QFilterNest n : nests) {
            sb.append(n);
        }
        return sb.toString();
    }

    private static String valueText(Object v) {
        if (v instanceof Collection || v instanceof Object[]) {
            Collection<?> c = v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v);
            StringBuilder sb = new StringBuilder("(");
            for (Object o : c) {
                sb.append(sb.length() > 1 ? "," : "").append(valueText(o));
            }
            return sb.append(')').toString();
        }
        if (v instanceof String) {
            return "'" + ((String) v).replace("'", "''") + "'";
        }
        return String.valueOf(v);
    }

    /** Recursive-descent parser for of(String): or-terms of and-factors of comparisons or brackets. */
    private static final class Parser {
        private final String s;
        private final Object[] params;
        private int pos;
        private int paramIndex;

        Parser(String s, Object[] params) {
            this.s = s;
            this.params = params == null ? new Object[0] : params;
        }

        QFilter parse() {
            QFilter f = orExpr();
            skipWs();
            if (pos < s.length()) {
                throw new IllegalArgumentException("unexpected text at " + pos + " in filter: " + s);
            }
            return f;
        }

        private QFilter orExpr() {
            QFilter f = andExpr();
            while (keyword("or")) {
                f.or(andExpr());
            }
            return f;
        }

        private QFilter andExpr() {
            QFilter f = factor();
            while (keyword("and")) {
                f.and(factor());
            }
            return f;
        }

        private QFilter factor() {
            skipWs();
            if (peek() == '(') {
                pos++;
                QFilter inner = orExpr();
                expect(')');
                // evaluation is left to right, so a bracketed group as the first factor keeps its meaning
                return inner;
            }
            String prop = operand();
            skipWs();
            String op;
            if (keyword("is")) {
                op = keyword("not") ? QCP.is_notnull : QCP.is_null;
                if (!keyword("null")) {
                    throw new IllegalArgumentException("null expected in filter: " + s);
                }
                return new QFilter(prop, op, QEmptyValue.value);
            } else if (keyword("not")) {
                if (keyword("in")) {
                    return new QFilter(prop, QCP.not_in, list());
                }
                if (keyword("like")) {
                    return new QFilter(prop, QCP.not_like, value());
                }
                throw new IllegalArgumentException("in/like expected after not in filter: " + s);
            } else if (keyword("in")) {
                return new QFilter(prop, QCP.in, list());
            } else if (keyword("like")) {
                return new QFilter(prop, QCP.like, value());
            } else if (keyword("ftlike")) {
                return new QFilter(prop, QCP.ftlike, value());
            } else {
                op = symbol();
            }
            return new QFilter(prop, op, value());
        }

        private List<Object> list() {
            skipWs();
            expect('(');
            List<Object> list = new ArrayList<>();
            skipWs();
            if (peek() != ')') {
                do {
                    Object v = value();
                    if (v instanceof Collection) {
                        list.addAll((Collection<?>) v);
                    } else if (v instanceof Object[]) {
                        list.addAll(java.util.Arrays.asList((Object[]) v));
                    } else {
                        list.add(v);
                    }
                    skipWs();
                } while (peek() == ',' && pos++ >= 0);
            }
            expect(')');
            return list;
        }

        private Object value() {
            skipWs();
            char c = peek();
            if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (pos < s.length()) {
                    char ch = s.charAt(pos++);
                    if (ch == '\'') {
                        if (peek() == '\'') {
                            sb.append('\'');
                            pos++;
                        } else {
                            return sb.toString();
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                throw new IllegalArgumentException("unclosed text in filter: " + s);
            }
            if (c == '?') {
                pos++;
                return paramIndex < params.length ? params[paramIndex++] : null;
            }
            String word = operand();
            if (word.matches("-?\\d+")) {
                return word.length() < 19 ? (Object) Long.valueOf(word) : new BigDecimal(word);
            }
            if (word.matches("-?\\d*\\.\\d+")) {
                return new BigDecimal(word);
            }
            if ("null".equalsIgnoreCase(word)) {
                return null;
            }
            return word;
        }

        private String operand() {
            skipWs();
            int start = pos;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-' && pos == start) {
                    pos++;
                } else {
                    break;
                }
            }
            if (start == pos) {
                throw new IllegalArgumentException("name or value expected at " + pos + " in filter: " + s);
            }
            return s.substring(start, pos);
        }

        private String symbol() {
            skipWs();
            String[] ops = {"<>", "!=", ">=", "<=", "=", ">", "<"};
            for (String op : ops) {
                if (s.startsWith(op, pos)) {
                    pos += op.length();
                    return op;
                }
            }
            throw new IllegalArgumentException("operator expected at " + pos + " in filter: " + s);
        }

        private boolean keyword(String k) {
            skipWs();
            int end = pos + k.length();
            if (s.regionMatches(true, pos, k, 0, k.length())
                    && (end >= s.length() || !(Character.isLetterOrDigit(s.charAt(end)) || s.charAt(end) == '_'))) {
                pos = end;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            skipWs();
            if (peek() != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + pos + " in filter: " + s);
            }
            pos++;
        }

        private char peek() {
            return pos < s.length() ? s.charAt(pos) : '\0';
        }

        private void skipWs() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }
    }
}
