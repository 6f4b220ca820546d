package kd.epm.eb.common.report.ruleexec.exception;

/**
 * Thrown inside a rule-case (rule scheme) execution task when the task was cancelled.
 */
public class RuleCaseExecCancelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuleCaseExecCancelException(String message) {
        super(message);
    }
}
