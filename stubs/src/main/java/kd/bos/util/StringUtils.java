/* Stand-in for the Kingdee Cosmic platform class kd.bos.util.StringUtils: null-safe string checks, the same helpers as
   kd.bos.dataentity.utils.StringUtils. */
package kd.bos.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private StringUtils() {
    }
}
