/*
 * Singleton row converter that replaces a null value at position 0 with BigDecimal.ZERO in place
 * and returns the same array.
 */
package kd.epm.eb.common.olapdao.valueConverter;

import java.math.BigDecimal;

/**
 * 空值填 0：读取到的数值为空时按 0 处理
 */
public class FillDefaultValueConverter implements ValueConverter {

    private static final FillDefaultValueConverter INSTANCE = new FillDefaultValueConverter();

    public static FillDefaultValueConverter getInstance() {
        return INSTANCE;
    }

    private FillDefaultValueConverter() {
    }

    @Override
    public Object[] convert(Object[] values) {
        // A null or empty array, or a value that is already set, passes through unchanged; member
        // columns are not touched.
        if (values != null && values.length > 0 && values[0] == null) {
            values[0] = BigDecimal.ZERO;
        }
        return values;
    }
}
