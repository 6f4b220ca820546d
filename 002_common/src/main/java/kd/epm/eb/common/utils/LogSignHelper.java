/*
 * Reads a comma-separated list of log flags from a parameter group and tells whether a given flag
 * is on. needLog queries the parameter again on every call.
 */
package kd.epm.eb.common.utils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.params.ParamServiceHelper;

/**
 * 日志开关：参数表 t_eb_param 中 fnumber 为分组、fvalue 为逗号分隔的标记
 */
public class LogSignHelper {

    private LogSignHelper() {
    }

    public static Set<String> getLogSignByGropNum(String group) {
        String value = ParamServiceHelper.queryParam(group, "");
        if (StringUtils.isBlank(value)) {
            return Collections.emptySet();
        }
        Set<String> signs = new LinkedHashSet<>();
        // Blank segments are skipped and whitespace is trimmed, so "a, ,b" yields {a, b}.
        for (String sign : value.split(",")) {
            if (!sign.trim().isEmpty()) {
                signs.add(sign.trim());
            }
        }
        return signs;
    }

    public static boolean needLog(String group, String sign) {
        return getLogSignByGropNum(group).contains(sign);
    }
}
