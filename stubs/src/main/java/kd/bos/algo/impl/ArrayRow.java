/* Stand-in for the Kingdee Cosmic platform: the row of an in-memory kd.bos.algo DataSet (values in an array). */
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ArrayRow implements Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    public ArrayRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Object get(int index) {
        return index < values.length ? values[index] : null;
    }

    @Override
    public Object get(String field) {
        return get(rowMeta.getFieldIndex(field, true));
    }

    @Override
    public String getString(int index) {
        return toStringValue(get(index));
    }

    @Override
    public String getString(String field) {
        return toStringValue(get(field));
    }

    @Override
    public Long getLong(int index) {
        Long v = toLong(get(index));
        return v == null ? 0L : v;
    }

    @Override
    public Long getLong(String field) {
        return getLong(rowMeta.getFieldIndex(field, true));
    }

    @Override
    public Integer getInteger(int index) {
        Long v = toLong(get(index));
        return v == null ? 0 : v.intValue();
    }

    @Override
    public Integer getInteger(String field) {
        return getInteger(rowMeta.getFieldIndex(field, true));
    }

    @Override
    public Boolean getBoolean(int index) {
        Boolean v = toBoolean(get(index));
        return v == null ? Boolean.FALSE : v;
    }

    @Override
    public Boolean getBoolean(String field) {
        return getBoolean(rowMeta.getFieldIndex(field, true));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return toBigDecimal(get(index));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return toBigDecimal(get(field));
    }

    @Override
    public Double getDouble(int index) {
        BigDecimal v = toBigDecimal(get(index));
        return v == null ? null : v.doubleValue();
    }

    @Override
    public Double getDouble(String field) {
        BigDecimal v = toBigDecimal(get(field));
        return v == null ? null : v.doubleValue();
    }

    @Override
    public Date getDate(int index) {
        return toDate(get(index));
    }

    @Override
    public Date getDate(String field) {
        return toDate(get(field));
    }

    @Override
    public Timestamp getTimestamp(int index) {
        Date d = toDate(get(index));
        return d == null ? null : (d instanceof Timestamp ? (Timestamp) d : new Timestamp(d.getTime()));
    }

    @Override
    public Timestamp getTimestamp(String field) {
        return getTimestamp(rowMeta.getFieldIndex(field, true));
    }

    @Override
    public Object[] getValues() {
        return values.clone();
    }

    static String toStringValue(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return new BigDecimal(s).longValue();
    }

    static Boolean toBoolean(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof java.time.OffsetDateTime) {
            return Date.from(((java.time.OffsetDateTime) v).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }
}
