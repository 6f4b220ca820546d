package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 公式节点共用的检查错误
 */
final class ParseUtilsHolder {

    private ParseUtilsHolder() {
    }

    static void throwEmptyMembers(String dimNumber) {
        throw new ParseException(ResManager.loadResFormat("函数中维度“%1”的成员范围不能为空。",
                "ParseUtilsHolder_0", "epm-eb-olap", dimNumber));
    }

    static void throwArgCount(String funName) {
        throw new ParseException(ResManager.loadResFormat("函数“%1”的参数个数不正确。",
                "ParseUtilsHolder_1", "epm-eb-olap", funName));
    }
}
