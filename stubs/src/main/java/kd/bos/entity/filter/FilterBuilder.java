/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.filter.FilterBuilder: turns the rows of a filter grid
   (FilterCondition) into a QFilter. Each row becomes new QFilter(fieldName, compareType, value) (compare type ids are
   the operators, see CompareType; the values are the row's base data ids when it has any, else its values; "in"
   and "not in" take the list, the others the first value). Rows are joined by their logic ("0" and, "1" or, and
   binding tighter than or) and grouped by their brackets. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;

    private final FilterCondition filterCondition;

    private final boolean ignoreInvalidRows;

    private FilterResult filterResult;

    private List<QFilter> qFilters;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this(entityType, filterCondition, true);
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition, boolean ignoreInvalidRows) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
        this.ignoreInvalidRows = ignoreInvalidRows;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void buildFilter() {
        buildFilter(false);
    }

    /** Builds the filter; a row with an unknown compare type is skipped, or rejected when invalid rows are not ignored. */
    public void buildFilter(boolean ignoreDataPermission) {
        List<Token> tokens = new ArrayList<>();
        if (filterCondition != null && filterCondition.getFilterRow() != null) {
            for (SimpleFilterRow row : filterCondition.getFilterRow()) {
                Token t = toToken(row);
                if (t != null) {
                    tokens.add(t);
                }
            }
        }
        FilterResult result = new FilterResult();
        if (tokens.isEmpty()) {
            qFilters = new ArrayList<>();
        } else {
            Parser parser = new Parser(tokens);
            Node root = parser.parseOr();
            result.setQFilter(root.filter);
            result.setFilterGroup(new String[] {root.text});
            qFilters = new ArrayList<>(Collections.singletonList(root.filter));
        }
        this.filterResult = result;
    }

    /** The built filters (one combined filter, or none); null before buildFilter. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public FilterObject getFilterObject() {
        if (filterResult == null) {
            buildFilter(true);
        }
        return new FilterObject(filterResult);
    }

    private Token toToken(SimpleFilterRow row) {
        CompareType type = CompareType.get(row.getCompareType());
        if (type == null || row.getFieldName() == null || row.getFieldName().isEmpty()) {
            if (ignoreInvalidRows) {
                return null;
            }
            throw new KDBizException("invalid filter row: " + row.getFieldName() + " " + row.getCompareType());
        }
        List<Object> values = new ArrayList<>();
        boolean baseData = row.getBaseDataIds() != null && !row.getBaseDataIds().isEmpty();
        List<FilterValue> source = baseData ? row.getBaseDataIds() : row.getValue();
        if (source != null) {
            for (FilterValue v : source) {
                if (v != null && v.getValue() != null) {
                    values.add(baseData ? toId(v.getValue()) : v.getValue());
                }
            }
        }
        QFilter filter;
        String text;
        String field = row.getFieldName();
        String op = type.getId();
        if (type.getValueCount() == 0) {
            filter = new QFilter(field, op, null);
            text = field + " " + op;
        } else if (type.getValueCount() < 0) {
            filter = new QFilter(field, op, values);
            text = field + " " + op + " " + values;
        } else {
            Object v = values.isEmpty() ? null : values.get(0);
            if (v == null && !ignoreInvalidRows) {
                throw new KDBizException("filter row without value: " + field);
            }
            if (v == null) {
                return null;
            }
            filter = new QFilter(field, op, v);
            text = field + " " + op + " " + (v instanceof String ? "'" + v + "'" : String.valueOf(v));
        }
        Token t = new Token();
        t.left = count(row.getLeftBracket(), '(');
        t.right = count(row.getRightBracket(), ')');
        t.or = "1".equals(row.getLogic()) || "or".equalsIgnoreCase(row.getLogic());
        t.node = new Node(filter, text);
        return t;
    }

    private static Object toId(Object v) {
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.matches("-?\\d{1,18}")) {
                return Long.valueOf(s);
            }
        }
        return v;
    }

    private static int count(String s, char c) {
        int n = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == c) {
                    n++;
                }
            }
        }
        return n;
    }

    private static final class Token {
        int left;
        int right;
        boolean or;
        Node node;
    }

    private static final class Node {
        final QFilter filter;
        final String text;

        Node(QFilter filter, String text) {
            this.filter = filter;
            this.text = text;
        }
    }

    /** Recursive descent over the rows: brackets are counted per row, "or" binds looser than "and". */
    private static final class Parser {
        private final List<Token> tokens;
        private int pos;
        /** Brackets still open / still to close on the current token. */
        private int pendingLeft;
        private int pendingRight;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
            this.pendingLeft = tokens.get(0).left;
        }

        Node parseOr() {
            Node left = parseAnd();
            while (pendingRight == 0 && pos < tokens.size() && tokens.get(pos - 1).or) {
                Node right = parseAnd();
                left = new Node(left.filter.copy().or(right.filter), "(" + left.text + " or " + right.text + ")");
            }
            return left;
        }

        Node parseAnd() {
            Node left = parsePrimary();
            while (pendingRight == 0 && pos < tokens.size() && !tokens.get(pos - 1).or) {
                Node right = parsePrimary();
                left = new Node(left.filter.copy().and(right.filter), left.text + " and " + right.text);
            }
            return left;
        }

        Node parsePrimary() {
            if (pendingLeft > 0) {
                pendingLeft--;
                Node inner = parseOr();
                if (pendingRight > 0) {
                    pendingRight--;
                }
                return new Node(inner.filter, "(" + inner.text + ")");
            }
            Token t = tokens.get(pos++);
            pendingRight = t.right;
            if (pos < tokens.size()) {
                pendingLeft = tokens.get(pos).left;
            }
            return t.node;
        }
    }
}
