/*
 * Helpers for the engine: quoting a dimension short number with backticks, and turning a member's
 * aggregation sign into a weight or a no-aggregate flag.
 */
package kd.epm.eb.olap.impl.utils;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AggOprtEnum;

/**
 * 算法引擎（MDX）相关的工具
 */
public class OlapUtils {

    private OlapUtils() {
    }

    /** MDX中维度名的写法：`短编码` */
    public static String handlerDimShortNum(String dimShortNumber) {
        return "`" + dimShortNumber + "`";
    }

    /** 成员汇总权重：加 1，减 -1，忽略 0 */
    public static Integer getWeight(Member member) {
        AggOprtEnum aggOprt = AggOprtEnum.getBySign(member.getAggType());
        // An unrecognised sign counts as addition, e.g. a sign with no enum match gives weight 1;
        // any known operator other than add or subtract gives 0.
        if (aggOprt == null || aggOprt == AggOprtEnum.ADD) {
            return 1;
        }
        return aggOprt == AggOprtEnum.SUBSTRACT ? -1 : 0;
    }

    /** 禁止汇总标记：成员不汇总（忽略汇总或不可汇总）为 1，否则 0 */
    public static Integer getAggregate(Member member) {
        if (AggOprtEnum.SKIP.getSign().equals(member.getAggType()) || !member.hasAgg()) {
            return 1;
        }
        return 0;
    }
}
