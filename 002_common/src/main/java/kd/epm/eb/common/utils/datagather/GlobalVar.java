/*
 * Holds data-gathering settings that can be overridden by JVM system properties. The split size is
 * read from the property on every call, so a change takes effect at once, and an unparsable value
 * falls back to 1000.
 */
package kd.epm.eb.common.utils.datagather;

import java.util.function.Supplier;

/**
 * 数据采集的全局设置（系统属性可覆盖）
 */
public class GlobalVar {

    /** 取数分批大小：系统属性 epm.eb.datagather.splitSize，默认 1000 */
    public static final Supplier<Integer> splitSize = () -> Integer.getInteger("epm.eb.datagather.splitSize", 1000);

    private GlobalVar() {
    }
}
