/*
 * Splits the argument list of a function-call string at top-level commas, tracking the nesting
 * depth of parentheses, square brackets and braces so that commas inside them are kept. parse
 * turns each argument into an expression through Parse2RPN, while parse2Strings returns the raw
 * argument texts. Both take everything between the first '(' and the last character, which is
 * expected to be the closing parenthesis.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.LinkedList;
import java.util.List;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;

public class FunctionExprProxy {
    /**
     * Returns an empty list when there is no '('. Each argument is parsed on its own, so a
     * malformed argument throws from Parse2RPN.
     */
    public static List<IExpress> parse(String functionStr) {
        int pSize = 0;
        int bkSize = 0;
        int brSize = 0;
        int index = 0;
        List<IExpress> params = new LinkedList<IExpress>();
        functionStr = functionStr.trim();
        int begin = functionStr.indexOf("(");
        if (begin == -1) {
            return params;
        }
        // Drops the final character, expected to be ')'; for f(a,(b,c)) this leaves a,(b,c).
        String function = functionStr.substring(begin + 1, functionStr.length() - 1);
        int in = function.length();
        for (int i = 0; i < in; ++i) {
            char _char = function.charAt(i);
            if ('(' == _char) {
                ++pSize;
            } else if ('[' == _char) {
                ++bkSize;
            } else if ('{' == _char) {
                ++brSize;
            } else if (')' == _char) {
                --pSize;
            } else if (']' == _char) {
                --bkSize;
            } else if ('}' == _char) {
                --brSize;
            }
            // A comma counts only when all three depths are zero; in a,(b,c) the comma inside the
            // parentheses is at depth 1 and is skipped.
            if (pSize == 0 && bkSize == 0 && brSize == 0 && ',' == _char) {
                String paramStr = function.substring(index, i);
                index = i + 1;
                Parse2RPN parse2RPN = new Parse2RPN(paramStr);
                parse2RPN.parse();
                params.add(parse2RPN.getExpr());
            }
            // The last character always closes the final argument, so f(a,b) yields two parameters
            // and a trailing comma yields an empty last argument. For f() the loop never runs, so
            // no parameters are returned.
            if (i == (function.length() - 1)) {
                String paramStr = function.substring(index, i + 1);
                Parse2RPN parse2RPN = new Parse2RPN(paramStr);
                parse2RPN.parse();
                params.add(parse2RPN.getExpr());
            }
        }
        return params;
    }
    
    /**
     * Same splitting as parse, but the argument substrings are returned unparsed and untrimmed, so
     * f(a, b) gives "a" and " b".
     */
    public static List<String> parse2Strings(String functionStr) {
        int pSize = 0;
        int bkSize = 0;
        int brSize = 0;
        int index = 0;
        List<String> params = new LinkedList<String>();
        functionStr = functionStr.trim();
        int begin = functionStr.indexOf("(");
        if (begin == -1) {
            return params;
        }
        String function = functionStr.substring(begin + 1, functionStr.length() - 1);
        int in = function.length();
        for (int i = 0; i < in; ++i) {
            char _char = function.charAt(i);
            if ('(' == _char) {
                ++pSize;
            } else if ('[' == _char) {
                ++bkSize;
            } else if ('{' == _char) {
                ++brSize;
            } else if (')' == _char) {
                --pSize;
            } else if (']' == _char) {
                --bkSize;
            } else if ('}' == _char) {
                --brSize;
            }
            
            if (pSize == 0 && bkSize == 0 && brSize == 0 && ',' == _char) {
                String paramStr = function.substring(index, i);
                index = i + 1;
                params.add(paramStr);
            }
            if(i == (function.length() - 1) ) {
                String paramStr = function.substring(index, i+1);
                params.add(paramStr);
            }
        }
        
        return params;
    }
}
