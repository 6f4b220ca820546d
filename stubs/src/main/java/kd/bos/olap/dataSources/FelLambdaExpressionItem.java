/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.FelLambdaExpressionItem: one
   assignment of a ComputingCommandInfo: the left cell ("dim@member", the member of the main dimension) receives the
   value of the expression (Fel syntax: numbers, 'text', null, v('dim@member[,dim@member…]'), + - * /, comparisons,
   && || !, cond ? a : b). */
package kd.bos.olap.dataSources;

import java.io.Serializable;

public class FelLambdaExpressionItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String expressLeft;
    private String expression;

    public String getExpressLeft() {
        return expressLeft;
    }

    public void setExpressLeft(String expressLeft) {
        this.expressLeft = expressLeft;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
