package kd.epm.eb.common.analysereport.constants;

/**
 * Functions of an indicator formula, written as @function[{"id":index,"name":express}](args).
 * The index is never numeric, so it cannot be taken for an indicator id.
 */
public enum FunOperationEnum {

    ABS("fun_abs", "ABS", 1),
    ROUND("fun_round", "ROUND", 2),
    MAX("fun_max", "MAX", 2),
    MIN("fun_min", "MIN", 2),
    AVG("fun_avg", "AVG", 2);

    private final String index;
    private final String express;
    private final int argSize;

    FunOperationEnum(String index, String express, int argSize) {
        this.index = index;
        this.express = express;
        this.argSize = argSize;
    }

    public String getIndex() {
        return index;
    }

    public String getExpress() {
        return express;
    }

    public int getArgSize() {
        return argSize;
    }

    /** The function with this index, or null. */
    public static FunOperationEnum getFunctionEnumByIndex(String index) {
        for (FunOperationEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return express;
    }
}
