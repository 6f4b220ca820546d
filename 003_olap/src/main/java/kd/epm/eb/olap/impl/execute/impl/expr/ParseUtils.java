/*
 * Static helpers for the expression parser and checkers. They read the dimension and attribute
 * numbers off the function-node types that carry them, and build backtick-quoted MDX member paths
 * from "!"-separated long numbers. They also classify single characters while scanning, and assert
 * an expression's return type. Each type check asks the expression for its type against the given
 * CheckEnvironment and throws ParseException on a mismatch, so doCheck methods call them as guards
 * and inspect no return value.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AncestorFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ChildrenFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ListFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ParentFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RelativeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SiblingFun;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class ParseUtils {


    /**
     * Finds a function node's dimension by testing nine concrete function classes in turn and
     * calling that class's getDimNumber. AncestorFun.doCheck uses it to compare a nested
     * function's dimension with its enclosing function's. Any other expression type is passed to
     * ParseExceptionCatcher with its simple class name.
     */
    public static String getExpressDimNumber(IExpress iExpress){

        if(iExpress instanceof AttributeFun){
            return ((AttributeFun) iExpress).getDimNumber();
        }
        if(iExpress instanceof GetAttributeFun){
            return ((GetAttributeFun) iExpress).getDimNumber();
        }
        if(iExpress instanceof AncestorFun){
            return ((AncestorFun) iExpress).getDimNumber();
        }
        if(iExpress instanceof  ParentFun){
            return ((ParentFun) iExpress).getDimNumber();
        }
        if(iExpress instanceof ChildrenFun){
            return ((ChildrenFun) iExpress).getDimNumber();
        }
        if(iExpress instanceof  RelativeFun){
            return ((RelativeFun) iExpress).getDimNumber();
        }
        if(iExpress instanceof SiblingFun){
            return ((SiblingFun) iExpress).getDimNumber();
        }
        if(iExpress instanceof ListFun){
            return ((ListFun) iExpress).getDimNumber();
        }
        if(iExpress instanceof  DateFun){
            return ((DateFun) iExpress).getDimNumber();
        }

        // The null below is returned only if this catcher call comes back normally.
        ParseExceptionCatcher.throwParseUtils1(iExpress.getClass().getSimpleName());

        return null;
    }

    /**
     * Only the two attribute function types carry an attribute number; every other node goes to
     * the same catcher as the dimension lookup.
     */
    public static String getExpressAttributeNumber(IExpress iExpress){

        if(iExpress instanceof AttributeFun){
            return ((AttributeFun) iExpress).getAttribute();
        }
        if(iExpress instanceof  GetAttributeFun){
            return ((GetAttributeFun) iExpress).getAttribute();
        }

        ParseExceptionCatcher.throwParseUtils1(iExpress.getClass().getSimpleName());

        return null;
    }

    /**
     * Quotes the dimension and each "!"-separated segment in backticks and joins them with dots.
     * For example, dimension Entity and long number A!B!C give `Entity`.`A`.`B`.`C`. An empty long
     * number splits into one empty segment, giving `Entity`.``.
     */
    public static String genLongNumberMdx(String dimShortNumber, String longNumber) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("`").append(dimShortNumber).append("`");
        String[] split = longNumber.split("!");
        for (String number : split) {
            stringBuilder.append(".").append("`").append(number).append("`");
        }
        return stringBuilder.toString();
    }

    /**
     * Always throws, so a call ends the current parse path.
     */
    public static void expected(String errStr) {
        throw new ParseException(" cannot Parse, sorry : " + errStr);
    }


    /**
     * Delegates to the common-utils method of the same name.
     */
    public static char toDBC(char look) {
        return kd.epm.eb.common.utils.ParseUtils.toDBC(look);
    }

    /**
     * Comma counts as an operation, so a scanner using isOperation treats argument separators like
     * operators.
     */
    private static final char[] OPERATIONS = {'+', '-', '*', '/', '=', '<', '>', ','};
    private static final char TAB = ((char) '\t');
    private static final char ENTER = ((char) 13);
    private static final char LINE_FEED = '\n';
    private static final char WHITE = ((char) 32);

    public static boolean isOperation(char look) {
        for (char tmpChar : OPERATIONS) {
            if (tmpChar == look)
                return true;
        }
        return false;
    }

    /**
     * Only these four ASCII characters (space, tab, carriage return, line feed) count as white;
     * other Unicode spaces do not match.
     */
    public static boolean isWhite(char look) {
        return (look == WHITE) || (look == TAB) || (look == ENTER) || (look == LINE_FEED);
    }


    /**
     * Passes only when the expression reports Numeric for this environment; the AVGRange functions
     * apply it to their member argument.
     */
    public static void checkReturnIsNumber(IExpress left, CheckEnvironment env) {
        FunReturnType returnType = left.getReturnType(env);
        if(FunReturnType.Numeric==returnType){
            return;
        }
        throw new ParseException(ResManager.loadKDString("返回值必须为数值类型","RuleManagePlugin2_96","epm-eb-formplugin", new Object[0]));
    }


    public static void checkReturnIsDate(IExpress left, CheckEnvironment env) {
        FunReturnType returnType = left.getReturnType(env);
        if(FunReturnType.Date==returnType){
            return;
        }
        throw new ParseException(ResManager.loadKDString("返回值必须为日期类型",
                "RuleManagePlugin2_94","epm-eb-formplugin", new Object[0]));
    }

    /**
     * Accepts Word as well as Numeric, and otherwise throws the same numeric-type message as
     * checkReturnIsNumber.
     */
    public static void checkReturnIsNumberORNull(IExpress left, CheckEnvironment env) {
        FunReturnType returnType = left.getReturnType(env);
        if(FunReturnType.Numeric==returnType || FunReturnType.Word==returnType){
            return;
        }
        throw new ParseException(ResManager.loadKDString("返回值必须为数值类型","RuleManagePlugin2_96","epm-eb-formplugin", new Object[0]));
    }
}
