/* Stand-in for the Kingdee Cosmic platform class kd.bos.orm.util.ReflectionUtils: makes members reachable by
   reflection when they are not public. */
package kd.bos.orm.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

public class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static void makeAccessible(AccessibleObject member) {
        Member m = (Member) member;
        if (!Modifier.isPublic(m.getModifiers()) || !Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
            member.setAccessible(true);
        }
    }
}
