/*
 * Static helpers that return the current user's id and name from the current RequestContext.
 */
package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;

/**
 * 当前用户
 */
public class UserUtils {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private UserUtils() {
    }

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static String getUserName() {
        return RequestContext.get().getUserName();
    }
}
