/*
 * Unchecked exception that carries only a message and adds no state of its own.
 */
package kd.epm.eb.control.warning;

public class ControlWarningException extends RuntimeException {
    private static final long serialVersionUID = 8040233548876984981L;

    public ControlWarningException(String message) {
        super(message);
    }
}
