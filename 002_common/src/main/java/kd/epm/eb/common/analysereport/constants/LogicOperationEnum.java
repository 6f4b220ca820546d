package kd.epm.eb.common.analysereport.constants;

/**
 * Operators of an indicator formula. The argument separator "," is not an operator: the parser
 * (AnalyseReportUtil.matchLeftParentheses) joins function arguments when the lookup gives null.
 */
public enum LogicOperationEnum {

    PLUS("+"),
    SUBTRACT("-"),
    MULTIPLY("*"),
    DIVIDE("/"),
    LEFTPARENTHESES("("),
    RIGHTPARENTHESES(")");

    private final String express;

    LogicOperationEnum(String express) {
        this.express = express;
    }

    public String getExpress() {
        return express;
    }

    /** The operator written as the text, or null. */
    public static LogicOperationEnum getLogicEnumByExpress(String express) {
        for (LogicOperationEnum value : values()) {
            if (value.express.equals(express)) {
                return value;
            }
        }
        return null;
    }

    /** true for the four arithmetic operators. */
    public static boolean isCalculateOperation(LogicOperationEnum operation) {
        return operation == PLUS || operation == SUBTRACT || operation == MULTIPLY || operation == DIVIDE;
    }

    @Override
    public String toString() {
        return express;
    }
}
