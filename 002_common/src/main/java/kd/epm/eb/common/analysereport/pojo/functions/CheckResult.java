/*
 * Collects error texts from the step and condition checks; a result with no errors is a success.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

import java.util.ArrayList;
import java.util.List;

/**
 * Error texts collected while checking the steps of an analysis-report function.
 */
public class CheckResult {

    private final List<String> errorInfos = new ArrayList<>(4);

    public void addErrorInfo(String errorInfo) {
        errorInfos.add(errorInfo);
    }

    public List<String> getErrorInfos() {
        return errorInfos;
    }

    public boolean isSuccess() {
        return errorInfos.isEmpty();
    }

    public String getErrorMessage() {
        // Errors are joined with CRLF, giving one message per line.
        return String.join("\r\n", errorInfos);
    }
}
