/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.OlapException: unchecked engine error. */
package kd.epm.eb.algo.olap;

public class OlapException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OlapException(String message) {
        super(message);
    }

    public OlapException(String message, Throwable cause) {
        super(message, cause);
    }
}
