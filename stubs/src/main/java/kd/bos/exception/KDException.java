/* Stand-in for the Kingdee Cosmic platform class kd.bos.exception.KDException: the platform's unchecked exception
   carrying an ErrorCode; the message is the code's message with the arguments filled in. */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    private final Object[] args;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
        this.args = new Object[0];
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(formatMessage(errorCode, args));
        this.errorCode = errorCode;
        this.args = args;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(formatMessage(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    static String formatMessage(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return null;
        }
        String msg = errorCode.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        for (int i = args.length; i >= 1; i--) {
            msg = msg.replace("%" + i, String.valueOf(args[i - 1]));
        }
        if (msg.contains("%s")) {
            try {
                msg = String.format(msg, args);
            } catch (RuntimeException ignore) {
                // keep the text as it is when it is not a java format
            }
        }
        return msg;
    }
}
