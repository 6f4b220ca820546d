/*
 * Tests the check and reference-collection logic of the sort and show-layout steps of an order
 * function. It also provides public builders (field, layout, sort, row) that other tests pull in
 * by static import. check adds one message per problem to a CheckResult. selectQuote adds to a
 * VarQuoteInfo the dim-group ids and condition ids that a step references.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;

public class ShowLayoutTest {

    public static FieldLayout field(FieldTypeEnum type, String showField) {
        FieldLayout f = new FieldLayout();
        f.setFieldType(type.getValue());
        f.setShowField(showField);
        return f;
    }

    public static ShowLayout layout(int amount, FieldLayout... fields) {
        ShowLayout l = new ShowLayout();
        l.setShowAmount(amount);
        l.setFieldLayoutList(Arrays.asList(fields));
        return l;
    }

    /**
     * A JudgeCondition is attached only when rows are passed, so sort(way, accord) leaves the sort
     * condition unset.
     */
    public static SortWay sort(String way, Long accord, Condition... rows) {
        SortWay s = new SortWay();
        s.setSortWay(way);
        s.setSortAccord(accord);
        if (rows.length > 0) {
            JudgeCondition j = new JudgeCondition();
            j.setConditionList(Arrays.asList(rows));
            s.setSortCondition(j);
        }
        return s;
    }

    /**
     * Every row is built with the sign ">"; a caller that needs another sign sets it afterwards.
     */
    public static Condition row(Long left, Long right) {
        Condition c = new Condition();
        c.setLeftVal(left);
        c.setRightVal(right);
        c.setCompareSign(">");
        return c;
    }

    @Test
    void validatesOrderStepsAndCollectsReferences() {
        CheckResult ok = new CheckResult();
        // A text field with a null show field passes the check; only dim-group and condition
        // fields need a value.
        ShowLayout good = layout(5, field(FieldTypeEnum.DIMGROUP, "11"), field(FieldTypeEnum.CONDITION, "21"), field(FieldTypeEnum.TEXT, null));
        good.check(ok);
        sort("4", 12L, row(13L, 14L)).check(ok);
        assertTrue(ok.isSuccess(), ok.getErrorInfos().toString());

        VarQuoteInfo quote = new VarQuoteInfo();
        good.selectQuote(quote);
        // A right value of 0 is not collected. 11 is already present from the layout's dim-group
        // field, so the set ends as {11, 12, 13, 15}.
        sort("3", 12L, row(13L, 0L), row(11L, 15L)).selectQuote(quote);
        // Way "0" with no accord and no rows adds nothing.
        sort("0", null).selectQuote(quote);
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L, 13L, 15L)), quote.getRefDimGroupIds());
        assertEquals(Collections.singleton(21L), quote.getRefConditionIds());

        CheckResult bad = new CheckResult();
        layout(5, field(FieldTypeEnum.DIMGROUP, "11"), field(FieldTypeEnum.CONDITION, "")).check(bad);
        // An empty string counts as unfilled. The message names the row by its 1-based position,
        // so the second field is reported as row 2.
        assertEquals(Collections.singletonList("‘显示内容’第2行分录‘显示字段’未填"), bad.getErrorInfos());
    }

    @Test
    void reportsEachMissingPartOfASortOrLayout() {
        // Both 0 and 101 lie outside [1,100] and give only the range message; the null dim-group
        // field adds no second message.
        for (int amount : new int[]{0, 101}) {
            CheckResult r = new CheckResult();
            layout(amount, field(FieldTypeEnum.DIMGROUP, null)).check(r);
            assertEquals(Collections.singletonList("显示次序超出数值范围[1,100]"), r.getErrorInfos());
        }
        CheckResult r = new CheckResult();
        // An amount of 100 is accepted, as is an empty field list. A text field with an empty show
        // field also passes.
        layout(100).check(r);
        layout(1, field(FieldTypeEnum.TEXT, "")).check(r);
        assertTrue(r.isSuccess());

        CheckResult s = new CheckResult();
        // Way "1" needs a sort accord.
        sort("1", null).check(s);
        assertEquals(Collections.singletonList("排序依据字段未填"), s.getErrorInfos());
        CheckResult c = new CheckResult();
        // Way "3" needs condition rows even when an accord is given.
        sort("3", 12L).check(c);
        assertEquals(Collections.singletonList("条件判断升降序分录不能为空"), c.getErrorInfos());
        CheckResult none = new CheckResult();
        // Way "0" needs neither an accord nor rows.
        sort("0", null).check(none);
        assertTrue(none.isSuccess());
    }
}
