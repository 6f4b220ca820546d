/*
 * Decides whether the jar that holds a given class is at least a minimum version. The package
 * implementation version of that class is read once per class name and cached. It is then compared
 * with the minimum segment by segment as numbers. A class that cannot be loaded, or whose package
 * carries no version, is cached as an empty string, and the check then returns the caller's
 * default.
 */
package kd.epm.eb.olap.service.pkgversioncheck;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 检查平台依赖包（按类所在jar的实现版本）是否达到最低版本
 */
public class PkgVersionCheckService {

    private static final Log log = LogFactory.getLog(PkgVersionCheckService.class);

    /** key:类名 value:jar实现版本（取不到时为空串） */
    private final Map<String, String> versionCache = new ConcurrentHashMap<>(4);

    private static class InnerClass {
        private static PkgVersionCheckService instance = new PkgVersionCheckService();
    }

    public static PkgVersionCheckService getInstance() {
        return InnerClass.instance;
    }

    private PkgVersionCheckService() {
    }

    /**
     * @param className    所在jar需要检查的类
     * @param minVersion   最低版本，如 2.7.2
     * @param defaultValue 类不存在或取不到版本时的返回值
     * @return jar版本 >= minVersion
     */
    public boolean checkPkgVersionOverOrDefault(String className, String minVersion, boolean defaultValue) {
        // Both results and misses ("") are cached for the life of the singleton, so each class
        // name is looked up at most once.
        String version = versionCache.computeIfAbsent(className, this::loadVersion);
        if (version.isEmpty()) {
            return defaultValue;
        }
        return compareVersion(version, minVersion) >= 0;
    }

    private String loadVersion(String className) {
        try {
            // initialize=false loads the class without running its static initializers.
            // LinkageError is caught along with ClassNotFoundException.
            Class<?> clazz = Class.forName(className, false, PkgVersionCheckService.class.getClassLoader());
            Package pkg = clazz.getPackage();
            String version = pkg == null ? null : pkg.getImplementationVersion();
            return version == null ? "" : version.trim();
        } catch (ClassNotFoundException | LinkageError e) {
            log.warn("PkgVersionCheckService: class not found " + className);
            return "";
        }
    }

    /** 逐段比较数字版本号，非数字部分忽略（2.7.2-SNAPSHOT 按 2.7.2） */
    static int compareVersion(String v1, String v2) {
        // Splits on dot, hyphen or underscore, and missing segments count as 0. Example:
        // 2.7.2-SNAPSHOT against 2.7.10 gives [2,7,2,SNAPSHOT] and [2,7,10]. At the third segment
        // 2 < 10, so the result is negative. SNAPSHOT reads as 0, so 2.7.2-SNAPSHOT equals 2.7.2.
        String[] a = v1.split("[.\\-_]");
        String[] b = v2.split("[.\\-_]");
        int len = Math.max(a.length, b.length);
        for (int i = 0; i < len; i++) {
            int x = i < a.length ? toInt(a[i]) : 0;
            int y = i < b.length ? toInt(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    /**
     * Only the leading digits count: "3rc1" gives 3 and "rc1" gives 0. A digit run beyond int
     * range makes Integer.parseInt throw NumberFormatException.
     */
    private static int toInt(String s) {
        StringBuilder digits = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (!Character.isDigit(c)) {
                break;
            }
            digits.append(c);
        }
        return digits.length() == 0 ? 0 : Integer.parseInt(digits.toString());
    }
}
