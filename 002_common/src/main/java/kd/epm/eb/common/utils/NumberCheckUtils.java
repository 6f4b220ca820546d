/*
 * Validates codes with a regex plus a separate check for "..", and returns either a boolean or a
 * localized message for the first rule broken.
 */
package kd.epm.eb.common.utils;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * 编码校验：字母、数字、下划线、点和短横线，以字母或数字开头，两个点之间须有其他字符，不超过 50 个字符
 */
public class NumberCheckUtils {

    /**
     * One leading letter or digit plus up to 49 more allowed characters caps the length at 50. For
     * example, "A-1.b" passes and "_A" fails.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9_.\\-]{0,49}$");

    private NumberCheckUtils() {
    }

    public static boolean checkNumber(String number) {
        // The regex alone allows consecutive dots, so they are rejected here.
        return number != null && NUMBER_PATTERN.matcher(number).matches() && !number.contains("..");
    }

    /** 不合法时返回错误信息，合法时返回 null */
    public static String checkNumberRule(String number) {
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码不能为空。", "NumberCheckUtils_0", "epm-eb-common");
        }
        if (!checkNumber(number)) {
            return ResManager.loadKDString("编码只能由字母、数字、下划线、点和短横线组成，且不超过50个字符。",
                    "NumberCheckUtils_1", "epm-eb-common");
        }
        return null;
    }
}
