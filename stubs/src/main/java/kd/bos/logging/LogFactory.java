/* Stand-in for the Kingdee Cosmic platform class kd.bos.logging.LogFactory: hands out loggers that write to stderr,
   with SLF4J-style {} placeholders; a trailing Throwable argument prints its stack trace. */
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LogFactory {

    private static final Map<String, Log> LOGS = new ConcurrentHashMap<>();

    /** Lowest level written: DEBUG, INFO, WARN or ERROR (system property kd.log.level, default INFO). */
    private static volatile int minLevel = levelOf(System.getProperty("kd.log.level", "INFO"));

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz == null ? "root" : clazz.getName());
    }

    public static Log getLog(String name) {
        return LOGS.computeIfAbsent(name, StdErrLog::new);
    }

    public static void setLevel(String level) {
        minLevel = levelOf(level);
    }

    private static int levelOf(String level) {
        if (level == null) {
            return 1;
        }
        switch (level.toUpperCase()) {
            case "DEBUG":
                return 0;
            case "WARN":
                return 2;
            case "ERROR":
                return 3;
            case "OFF":
                return 4;
            default:
                return 1;
        }
    }

    /** Replaces each {} by the next argument; a Throwable left over after the placeholders is returned apart. */
    static String format(String format, Object[] args, Throwable[] thrown) {
        if (format == null) {
            format = "null";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        StringBuilder sb = new StringBuilder(format.length() + 32);
        int argIndex = 0;
        int i = 0;
        while (i < format.length()) {
            int p = format.indexOf("{}", i);
            if (p < 0 || argIndex >= args.length) {
                sb.append(format, i, format.length());
                break;
            }
            sb.append(format, i, p);
            sb.append(argToString(args[argIndex++]));
            i = p + 2;
        }
        if (argIndex < args.length && args[args.length - 1] instanceof Throwable) {
            thrown[0] = (Throwable) args[args.length - 1];
        }
        return sb.toString();
    }

    private static String argToString(Object arg) {
        if (arg instanceof Object[]) {
            return java.util.Arrays.deepToString((Object[]) arg);
        }
        return String.valueOf(arg);
    }

    private static final class StdErrLog implements Log {

        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private void write(int level, String label, String msg, Throwable t) {
            if (level < minLevel) {
                return;
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            synchronized (System.err) {
                System.err.println(time + " " + label + " [" + Thread.currentThread().getName() + "] " + name + " - " + msg);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }
        }

        private void writeFormat(int level, String label, String format, Object[] args) {
            if (level < minLevel) {
                return;
            }
            Throwable[] thrown = new Throwable[1];
            String msg = format(format, args, thrown);
            write(level, label, msg, thrown[0]);
        }

        @Override
        public boolean isDebugEnabled() {
            return minLevel <= 0;
        }

        @Override
        public boolean isInfoEnabled() {
            return minLevel <= 1;
        }

        @Override
        public void debug(String msg) {
            write(0, "DEBUG", msg, null);
        }

        @Override
        public void debug(String format, Object... args) {
            writeFormat(0, "DEBUG", format, args);
        }

        @Override
        public void info(String msg) {
            write(1, "INFO", msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            writeFormat(1, "INFO", format, args);
        }

        @Override
        public void warn(String msg) {
            write(2, "WARN", msg, null);
        }

        @Override
        public void warn(String format, Object... args) {
            writeFormat(2, "WARN", format, args);
        }

        @Override
        public void warn(Throwable t) {
            write(2, "WARN", t == null ? "null" : String.valueOf(t.getMessage()), t);
        }

        @Override
        public void error(String msg) {
            write(3, "ERROR", msg, null);
        }

        @Override
        public void error(String format, Object... args) {
            writeFormat(3, "ERROR", format, args);
        }

        @Override
        public void error(Throwable t) {
            write(3, "ERROR", t == null ? "null" : String.valueOf(t.getMessage()), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            write(3, "ERROR", msg, t);
        }
    }
}
