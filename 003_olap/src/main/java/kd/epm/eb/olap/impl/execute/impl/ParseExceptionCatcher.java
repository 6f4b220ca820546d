/*
 * Gathers the formula-check errors: each static method builds a localized message through
 * ResManager under the epm-eb-olap project and throws it as a ParseException, so none of them
 * returns normally. The private constructor keeps the class from being instantiated.
 */
package kd.epm.eb.olap.impl.execute.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 规则公式检查的错误信息
 */
public class ParseExceptionCatcher {

    private ParseExceptionCatcher() {
    }

    /** 关系函数只能用在范围函数中 */
    public static void throwRangeException() {
        throw new ParseException(ResManager.loadKDString(
                "关系函数只能用在SumRange、List、AVGRange、AVGRangeS、MaxRange、MinRange、IRR、NPV、Date函数中。",
                "ParseExceptionCatcher_0", "epm-eb-olap"));
    }

    /** 嵌套函数的维度不一致 */
    public static void throwException2(String parentDimNumber, String dimNumber) {
        // loadResFormat fills %1 with parentDimNumber and %2 with dimNumber, in argument order.
        throw new ParseException(ResManager.loadResFormat("父级“%1”与“%2”参数维度不一致。",
                "ParseExceptionCatcher_1", "epm-eb-olap", parentDimNumber, dimNumber));
    }

    /** 函数的维度已被其成员引用 */
    public static void throwException3() {
        throw new ParseException(ResManager.loadKDString("函数引用的维度不能同时在函数的成员中引用。",
                "ParseExceptionCatcher_2", "epm-eb-olap"));
    }

    /** 维度不在当前数据集中 */
    public static void throwException4() {
        throw new ParseException(ResManager.loadKDString("函数的维度无效或者不在当前数据集中。",
                "ParseExceptionCatcher_3", "epm-eb-olap"));
    }

    /** 表达式不是带维度（或属性）的函数 */
    public static void throwParseUtils1(String name) {
        throw new ParseException(ResManager.loadResFormat("不支持的表达式：%1。",
                "ParseExceptionCatcher_4", "epm-eb-olap", name));
    }

    /**
     * Raised when GetAttribute is used outside an Attribute function.
     */
    public static void throwGetAttributeNotInAttributeException() {
        throw new ParseException(ResManager.loadKDString("GetAttribute函数只能用在Attribute函数中。",
                "ParseExceptionCatcher_5", "epm-eb-olap"));
    }

    /**
     * %1 is parentAttribute and %2 is attribute; the message text names %2 first, but substitution
     * still follows argument order.
     */
    public static void throwGetAttributeNotEqualsAttributeException(String parentAttribute, String attribute) {
        throw new ParseException(ResManager.loadResFormat("GetAttribute函数的属性“%2”与Attribute函数的属性“%1”不一致。",
                "ParseExceptionCatcher_6", "epm-eb-olap", parentAttribute, attribute));
    }
}
