package kd.epm.eb.common.ebcommon.common.util;

/**
 * 对象序列化与压缩（同 {@link kd.epm.eb.common.utils.ObjectSerialUtil}）
 */
public class ObjectSerialUtil extends kd.epm.eb.common.utils.ObjectSerialUtil {
}
