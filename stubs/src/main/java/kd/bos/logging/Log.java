/* Stand-in for the Kingdee Cosmic platform interface kd.bos.logging.Log: the logger handed out by LogFactory. */
package kd.bos.logging;

public interface Log {

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void debug(String msg);

    void debug(String format, Object... args);

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void warn(Throwable t);

    void error(String msg);

    void error(String format, Object... args);

    void error(Throwable t);

    void error(String msg, Throwable t);
}
