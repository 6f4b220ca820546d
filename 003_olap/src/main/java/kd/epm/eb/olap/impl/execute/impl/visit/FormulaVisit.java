/*
 * Turns a parsed formula tree of IExpress nodes back into formula text. The generic
 * visit(IExpress, ...) picks a typed overload by instanceof. Each overload writes its own function
 * name and recurses into its child expressions through appendChild, which calls the generic visit
 * again. Most function renderers write "name(" or "name[funKey](dimNumber,", append every child
 * followed by a comma, and then overwrite the final comma with ')'. The FormulaVisitContext is
 * passed down unchanged to every call, and only OtherFun receives it for its own rendering.
 */
package kd.epm.eb.olap.impl.execute.impl.visit;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AVGRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AVGRangeSFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbsFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AncestorFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeValueExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ChildrenFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.CurrentMemberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateDifFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IRRFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IsAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ListFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MaxFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MaxRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MinFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MinRangeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NPVFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ParentFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RangeMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RelativeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SiblingFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SimpleMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SingleMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.StringExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SumFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.YearValueFun;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;

/**
 * Holds no fields, so one instance can render any number of trees, and nested calls share nothing
 * except the context object passed to them.
 */
public class FormulaVisit {

    /**
     * Entry point for every node, including the children reached from appendChild. It returns the
     * result of the matching overload. When nothing matches, it returns a FormulaVisitResult built
     * with the no-argument constructor.
     */
    public FormulaVisitResult visit(IExpress express, FormulaVisitContext formulaVisitContext) {

        FormulaVisitResult formulaVisitResult = null;
        // A null node is accepted here and gives a default result, so callers such as DateDifFun
        // or AbsFun rendering can pass optional children without checking them first.
        if (express == null) {
            formulaVisitResult = new FormulaVisitResult();
        } else if (express instanceof AbsFun) {
            formulaVisitResult = visit((AbsFun) express, formulaVisitContext);
        } else if (express instanceof AttributeFun) {
            formulaVisitResult = visit((AttributeFun) express, formulaVisitContext);
        } else if (express instanceof GetAttributeFun) {
            formulaVisitResult = visit((GetAttributeFun) express, formulaVisitContext);
        } else if (express instanceof AttributeValueExpr) {
            formulaVisitResult = visit((AttributeValueExpr) express, formulaVisitContext);
        } else if (express instanceof AVGRangeFun) {
            formulaVisitResult = visit((AVGRangeFun) express, formulaVisitContext);
        } else if (express instanceof AVGRangeSFun) {
            formulaVisitResult = visit((AVGRangeSFun) express, formulaVisitContext);
        } else if (express instanceof BinaryExpr) {
            formulaVisitResult = visit((BinaryExpr) express, formulaVisitContext);
        } else if (express instanceof CurrentMemberFun) {
            formulaVisitResult = visit((CurrentMemberFun) express, formulaVisitContext);
        } else if (express instanceof DateExpr) {
            formulaVisitResult = visit((DateExpr) express, formulaVisitContext);
        } else if (express instanceof IfExpr) {
            formulaVisitResult = visit((IfExpr) express, formulaVisitContext);
        } else if (express instanceof IRRFun) {
            formulaVisitResult = visit((IRRFun) express, formulaVisitContext);
        } else if (express instanceof ListFun) {
            formulaVisitResult = visit((ListFun) express, formulaVisitContext);
        } else if (express instanceof MaxFun) {
            formulaVisitResult = visit((MaxFun) express, formulaVisitContext);
        } else if (express instanceof MaxRangeFun) {
            formulaVisitResult = visit((MaxRangeFun) express, formulaVisitContext);
        } else if (express instanceof MdxMemberExpr) {
            formulaVisitResult = visit((MdxMemberExpr) express, formulaVisitContext);
        } else if (express instanceof MinFun) {
            formulaVisitResult = visit((MinFun) express, formulaVisitContext);
        } else if (express instanceof MinRangeFun) {
            formulaVisitResult = visit((MinRangeFun) express, formulaVisitContext);
        } else if (express instanceof NPVFun) {
            formulaVisitResult = visit((NPVFun) express, formulaVisitContext);
        } else if (express instanceof NumberExpr) {
            formulaVisitResult = visit((NumberExpr) express, formulaVisitContext);
        } else if (express instanceof OtherFun) {
            formulaVisitResult = visit((OtherFun) express, formulaVisitContext);
        } else if (express instanceof AncestorFun) {
            formulaVisitResult = visit((AncestorFun) express, formulaVisitContext);
        } else if (express instanceof ParentFun) {
            formulaVisitResult = visit((ParentFun) express, formulaVisitContext);
        } else if (express instanceof RangeMemberSetFun) {
            formulaVisitResult = visit((RangeMemberSetFun) express, formulaVisitContext);
        } else if (express instanceof ChildrenFun) {
            formulaVisitResult = visit((ChildrenFun) express, formulaVisitContext);
        } else if (express instanceof RelativeFun) {
            formulaVisitResult = visit((RelativeFun) express, formulaVisitContext);
        } else if (express instanceof SiblingFun) {
            formulaVisitResult = visit((SiblingFun) express, formulaVisitContext);
        } else if (express instanceof SimpleMemberSetFun) {
            formulaVisitResult = visit((SimpleMemberSetFun) express, formulaVisitContext);
        } else if (express instanceof SingleMemberExpr) {
            formulaVisitResult = visit((SingleMemberExpr) express, formulaVisitContext);
        } else if (express instanceof StringExpr) {
            formulaVisitResult = visit((StringExpr) express, formulaVisitContext);
        } else if (express instanceof SumFun) {
            formulaVisitResult = visit((SumFun) express, formulaVisitContext);
        } else if (express instanceof WordExpr) {
            formulaVisitResult = visit((WordExpr) express, formulaVisitContext);
        } else if (express instanceof IsAttributeFun) {
            // Rendered inline without recursion: the attribute and its value are wrapped in
            // backticks as plain text. For example, funKey K, dimension D, attribute A and value V
            // give "@IsAttribute[K](D,`A`,`V`)".
            IsAttributeFun fun = (IsAttributeFun) express;
            formulaVisitResult = new FormulaVisitResult("@IsAttribute[" + fun.getFunKey() + "](" + fun.getDimNumber()
                    + ",`" + fun.getAttribute() + "`,`" + fun.getAttributeValue() + "`)");
        } else if (express instanceof DateDifFun) {
            DateDifFun fun = (DateDifFun) express;
            // The begin, end and date-type parts each go back through the generic visit, so a null
            // part still yields the text of a default result rather than throwing here.
            formulaVisitResult = new FormulaVisitResult("@DateDif(" + visit(fun.getBegin(), formulaVisitContext).getFormulaStr() + ","
                    + visit(fun.getEnd(), formulaVisitContext).getFormulaStr() + "," + visit(fun.getDateType(), formulaVisitContext).getFormulaStr() + ")");
        } else if (express instanceof YearValueFun) {
            YearValueFun fun = (YearValueFun) express;
            // The member expression is rendered bare, while the year offset, the specified period
            // and the rendered relation function are each wrapped in single quotes. The output
            // takes the form "@YearValue[K](<member>,'offset','period','<relation>')".
            formulaVisitResult = new FormulaVisitResult("@YearValue[" + fun.getFunctionKey() + "](" + visit(fun.getMemberExpr(), formulaVisitContext).getFormulaStr()
                    + ",'" + fun.getYearoffset() + "','" + fun.getSpecifiedperiod() + "','" + visit(fun.getRelationfun(), formulaVisitContext).getFormulaStr() + "')");
        } else if (express instanceof DateFun) {
            DateFun fun = (DateFun) express;
            // The type is appended as raw text, and only the value part is rendered recursively.
            formulaVisitResult = new FormulaVisitResult("@Date[" + fun.getFunKey() + "](" + fun.getType() + "," + visit(fun.getValue(), formulaVisitContext).getFormulaStr() + ")");
        }

        // Covers any IExpress subtype not listed above, so this method never returns null.
        if (formulaVisitResult == null) {
            formulaVisitResult = new FormulaVisitResult();
        }
        return formulaVisitResult;
    }

    public FormulaVisitResult visit(AbsFun express, FormulaVisitContext formulaVisitContext) {

        FormulaVisitResult formulaVisitResult = new FormulaVisitResult();

        formulaVisitResult.setFormulaStr("@ABS(");
        FormulaVisitResult childResult = visit(express.getExpress(), formulaVisitContext);
        formulaVisitResult.setFormulaStr(formulaVisitResult.getFormulaStr() + childResult.getFormulaStr() + ")");

        return formulaVisitResult;
    }

    public FormulaVisitResult visit(AttributeFun express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("@Attribute");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');

        // Each appendChild call writes its child and then a comma, even when the child is null. A
        // missing set expression therefore leaves an empty slot such as "(D,,`A`,...".
        appendChild(express.getSetExpr(), sb, formulaVisitContext);
        appendChild(new SingleMemberExpr(express.getAttribute()), sb, formulaVisitContext);
        appendChild(express.getAttributeValue(), sb, formulaVisitContext);


        // Turns the comma after the last child into the closing parenthesis. This relies on the
        // last appendChild having added a comma.
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(GetAttributeFun express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("@GetAttribute");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        appendChild(express.getMemberExpr(), sb, formulaVisitContext);
        appendChild(new SingleMemberExpr(express.getAttribute()), sb, formulaVisitContext);
        // Replaces the comma left by the attribute's appendChild call with ')'.
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Renders the attribute value as a backtick-quoted member by reusing the SingleMemberExpr
     * overload.
     */
    public FormulaVisitResult visit(AttributeValueExpr express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder();
        appendChild(new SingleMemberExpr(express.getAttributeValue()), sb, formulaVisitContext);
        // appendChild always adds a trailing comma here, so the length is cut by one to drop it.
        // For a value V the text goes from "`V`," to "`V`".
        sb.setLength(sb.length() - 1);
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(AVGRangeFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder();
        sb.append("@AVGRange(");
        for (IExpress elem : express.getArgs()) {
            appendChild(elem, sb, formulaVisitContext);
        }
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(AVGRangeSFun express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("@AVGRangeS(");
        for (IExpress elem : express.getArgs()) {
            appendChild(elem, sb, formulaVisitContext);
        }
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Logical And/Or operators are written in prefix form as "<oper>(left,right)". Every other
     * operator is written in infix form as "left<oper>right", with parentheses added around either
     * side when the expression asks for them.
     */
    public FormulaVisitResult visit(BinaryExpr express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        if (express.getOperType() instanceof AndOper || express.getOperType() instanceof OrOper) {
            sb.append(express.getOperType().getOper());
            sb.append('(');
            appendChild(express.getLeft(), sb, formulaVisitContext);
            // The right operand is the last argument, so no comma is added and ')' is appended
            // explicitly instead of overwriting a character.
            appendChild(express.getRight(), sb, formulaVisitContext, false);
            sb.append(')');
        } else {
            // isAddParenthesis decides for each operand whether it must be wrapped so the rebuilt
            // text keeps the tree's grouping. For example, a sum used as the left operand of a
            // product can come out as "(a+b)*c".
            boolean leftAddParenthesis = express.isAddParenthesis(express.getLeft());
            boolean rightAddParenthesis = express.isAddParenthesis(express.getRight());
            if (leftAddParenthesis) {
                sb.append('(');
                // In infix form no commas are wanted, so both operands are appended with addComma
                // set to false.
                appendChild(express.getLeft(), sb, formulaVisitContext, false);
                sb.append(')');
            } else {
                appendChild(express.getLeft(), sb, formulaVisitContext, false);
            }
            sb.append(express.getOperType().getOper());
            if (rightAddParenthesis) {
                sb.append('(');
                appendChild(express.getRight(), sb, formulaVisitContext, false);
                sb.append(')');
            } else {
                appendChild(express.getRight(), sb, formulaVisitContext, false);
            }
        }

        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(CurrentMemberFun express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("@CurrMBR[").append(express.getFunKey()).append(']').append('(');
        sb.append(express.getDimNumber()).append(')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Date literals are rendered by their own toString, so any change to that text changes the
     * formula text as well.
     */
    public FormulaVisitResult visit(DateExpr express, FormulaVisitContext formulaVisitContext) {

        return new FormulaVisitResult(express.toString());
    }

    /**
     * Writes "IF(cond,left,right)": the condition and the true branch get trailing commas, and the
     * false branch does not, followed by an explicit ')'.
     */
    public FormulaVisitResult visit(IfExpr express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("IF(");
        appendChild(express.getCondition(), sb, formulaVisitContext);
        appendChild(express.getLeft(), sb, formulaVisitContext);
        appendChild(express.getRight(), sb, formulaVisitContext, false);
        sb.append(')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(IRRFun express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("@IRR(");
        appendChild(express.getArg0(), sb, formulaVisitContext);
        appendChild(express.getArg1(), sb, formulaVisitContext);

        if (express.getArg2() != null) {
            appendChild(express.getArg2(), sb, formulaVisitContext);
        }
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(ListFun express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("@List");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        appendChild(express.getSetFun(), sb, formulaVisitContext, false);
        sb.append(')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Variadic like AVGRange: each argument plus a comma, then the final comma becomes ')'.
     */
    public FormulaVisitResult visit(MaxFun express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("@Max(");
        for (IExpress elem : express.getArgs()) {
            appendChild(elem, sb, formulaVisitContext);
        }
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Always writes exactly two argument slots. A null argument still adds its comma, so the slot
     * stays in position but empty.
     */
    public FormulaVisitResult visit(MaxRangeFun express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("@MaxRange(");
        appendChild(express.getArg0(), sb, formulaVisitContext);
        appendChild(express.getArg1(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Written as "MBR:[name]" with the member name as raw text. No children are rendered and no
     * quoting is applied to the name.
     */
    public FormulaVisitResult visit(MdxMemberExpr express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("MBR:[").append(express.getName()).append(']');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(MinFun express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("@Min(");
        for (IExpress elem : express.getArgs()) {
            appendChild(elem, sb, formulaVisitContext);
        }
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(MinRangeFun express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("@MinRange(");
        appendChild(express.getArg0(), sb, formulaVisitContext);
        appendChild(express.getArg1(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(NPVFun express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("@NPV(");
        appendChild(express.getArg0(), sb, formulaVisitContext);
        appendChild(express.getArg1(), sb, formulaVisitContext);
        appendChild(express.getArg2(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Numeric literals are rendered by their own toString.
     */
    public FormulaVisitResult visit(NumberExpr express, FormulaVisitContext formulaVisitContext) {

        return new FormulaVisitResult(express.toString());
    }

    /**
     * The node renders itself, and it is the only place where the context is used rather than just
     * passed along.
     */
    public FormulaVisitResult visit(OtherFun express, FormulaVisitContext formulaVisitContext) {

        return express.formulaVisit(formulaVisitContext);
    }

    public FormulaVisitResult visit(AncestorFun express, FormulaVisitContext formulaVisitContext) {
        StringBuilder sb = new StringBuilder();
        sb.append("@Ancestor");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        // appendChild already adds the separating comma
        appendChild(express.getMemberExpr(), sb, formulaVisitContext);
        sb.append(express.getLevel());
        sb.append(')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(ParentFun express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("@Parent");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        appendChild(express.getMemberExpr(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Returns fixed text that names the node type. Neither the bounds nor any other content of the
     * range is rendered.
     */
    public FormulaVisitResult visit(RangeMemberSetFun express, FormulaVisitContext formulaVisitContext) {
        return new FormulaVisitResult("RangeMemberSetFun");
    }

    public FormulaVisitResult visit(ChildrenFun express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("@Children");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        appendChild(express.getSetExpr(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(RelativeFun express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("@Relative");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        appendChild(express.getSetExpr(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(SiblingFun express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("@Sibling");
        sb.append('[');
        sb.append(express.getFunKey());
        sb.append(']');
        sb.append('(');
        sb.append(express.getDimNumber());
        sb.append(',');
        appendChild(express.getMemberExpr(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    /**
     * Like RangeMemberSetFun, this returns fixed text, and none of the set's members are rendered.
     */
    public FormulaVisitResult visit(SimpleMemberSetFun express, FormulaVisitContext formulaVisitContext) {
        return new FormulaVisitResult("SimpleMemberSetFun");
    }

    /**
     * Member numbers are wrapped in backticks. The attribute renderers above rely on this by
     * wrapping raw attribute values in a SingleMemberExpr.
     */
    public FormulaVisitResult visit(SingleMemberExpr express, FormulaVisitContext formulaVisitContext) {

        return new FormulaVisitResult("`" + express.getMemNumber() + "`");
    }

    /**
     * String literals are rendered through toShrekString with a null argument.
     */
    public FormulaVisitResult visit(StringExpr express, FormulaVisitContext formulaVisitContext) {
        return new FormulaVisitResult(express.toShrekString(null));
    }

    public FormulaVisitResult visit(SumFun express, FormulaVisitContext formulaVisitContext) {

        StringBuilder sb = new StringBuilder();
        sb.append("@SumRange(");
        appendChild(express.getMemberExpr(), sb, formulaVisitContext);
        appendChild(express.getSetExpr(), sb, formulaVisitContext);
        sb.setCharAt(sb.length() - 1, ')');
        return new FormulaVisitResult(sb.toString());
    }

    public FormulaVisitResult visit(WordExpr express, FormulaVisitContext formulaVisitContext) {

        return new FormulaVisitResult(express.toString());
    }

    /**
     * Shorthand for the common case in which another argument may follow, so a comma is added.
     */
    private void appendChild(IExpress arg, StringBuilder sb, FormulaVisitContext formulaVisitContext) {
        appendChild(arg, sb, formulaVisitContext, true);
    }

    /**
     * Shared by every renderer: it renders one child through the generic visit and optionally adds
     * a separator. Callers then either overwrite the last comma with ')' or pass false for the
     * final child and close the parenthesis themselves.
     */
    private void appendChild(IExpress arg, StringBuilder sb, FormulaVisitContext formulaVisitContext, boolean addComma) {
        // A null child writes nothing, but the comma below is still added when requested, which
        // keeps the positions of the remaining arguments.
        if (arg != null) {
            FormulaVisitResult childResult = visit(arg, formulaVisitContext);
            sb.append(childResult.getFormulaStr());
        }
        if (addComma) {
            sb.append(',');
        }
    }

}
