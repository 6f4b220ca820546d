/*
 * Parses an arithmetic formula of numbers, ["name"] variables, + - * / and parentheses into a tree
 * of Iexpression nodes. parse seeds an operator stack with the '#' sentinel and passes it, with an
 * empty operand stack, to toNBL. toNBL scans the text once and leaves the postfix sequence on the
 * operand stack, as Iexpression leaves and Character operators. toExpression then pops that stack
 * from the top to rebuild the tree. Any character the scanner does not recognise, spaces included,
 * and any misplaced token raise the same localised exception.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;

/**
 * 逆波兰表达式
 */
public class ExpressionParseHelper {

	/**
	 * Empty input leaves the operand stack empty, so the result is null rather than an exception.
	 */
	public static Iexpression parse(String exprStr) throws Exception {

		Stack<Character> operators = new Stack<Character>();
		operators.push('#');
		Stack<Object> operand = new Stack<Object>();
		toNBL(exprStr, operators, operand);
		Iexpression expression = toExpression(operand);
		return expression;
	}

	/**
	 * Pops from the top of the postfix stack, so an operator's right operand comes off before its
	 * left. For "1+2*3" the stack holds 1,2,3,'*','+': '+' pops, its right subtree is '*' over 2
	 * and 3, and its left is 1.
	 */
	private static Iexpression toExpression(Stack<Object> operand) {
		if (operand.isEmpty()) {
			return null;
		}
		Object item = operand.pop();
		Iexpression iexpression;
		if (item instanceof Character) {
			Iexpression rightExpr = toExpression(operand);
			Iexpression leftExpr = toExpression(operand);

			if (item.equals('+')) {
				iexpression = new AddingExpression(leftExpr, rightExpr);
			} else if (item.equals('-')) {
				iexpression = new SubExpresstion(leftExpr, rightExpr);
			} else if (item.equals('*')) {
				iexpression = new MultExpresstion(leftExpr, rightExpr);
			} else {
				iexpression = new DivExpression(leftExpr, rightExpr);
			}
			return iexpression;
		}
		return (Iexpression) item;
	}

	/**
	 * Shunting-yard scan. lastItem holds the previous token and drives the syntax checks: an
	 * operand or '(' may not follow an operand, and an operator or ')' must follow an operand or
	 * ')'. Returns the variable names in order of appearance, duplicates included.
	 */
	public static List<String> toNBL(final String exprStr, Stack<Character> operators, Stack<Object> operand)
			throws Exception {

		List<String> formulaItems = new ArrayList<>();
		char[] chars = exprStr.toCharArray();
		// Shared buffer reused by selectNumber and selectVar, each of which clears it first.
		StringBuffer sb = new StringBuffer();
		Object lastItem = null;

		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == '(') { // 1.遇到(直接入操作符栈
				if (lastItem instanceof Iexpression) {
					throw new Exception(ResManager.loadKDString("格式错误。", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
				}
				addItem(operators, operand, c);
				lastItem = c;
			}
			// 2.遇到+,-,*,/则与栈顶左括号比较,栈顶是左括号直接入栈
			else if (is4Opera(c)) {
				if (lastItem == null || !(lastItem instanceof Iexpression) && !lastItem.equals(')')) {
					throw new Exception(ResManager.loadKDString("格式错误。", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
				}

				addItem(operators, operand, c);
				lastItem = c;
			} else if (c == ')') { // 3.遇到)则找到栈中上一个(之前的所有操作符进入到操作数栈,并弹出(
				if (lastItem == null || !(lastItem instanceof Iexpression) && !lastItem.equals(')')) {
					throw new Exception(ResManager.loadKDString("格式错误。", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
				}

				addItem(operators, operand, c);
				lastItem = c;
			} else if (isNumber(i, chars)) { // 4.遇到数字转换成下一个操作数进入操作数栈
				if (lastItem instanceof Iexpression) {
					throw new Exception(ResManager.loadKDString("格式错误。", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
				}
				// selectNumber returns the index of the last consumed character, so the loop's i++
				// lands on the next token.
				i = selectNumber(sb, i, chars);
				NumberExpression numberExpression = new NumberExpression(new BigDecimal(sb.toString()));
				operand.add(numberExpression);
				lastItem = numberExpression;
			} else if (isVar(i, chars)) { // 5.遇到["变量"],转换成下一个操作数进入操作数栈
				i = selectVar(sb, i, chars);
				if (lastItem instanceof Iexpression) {
					throw new Exception(ResManager.loadKDString("格式错误。", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
				}

				formulaItems.add(sb.toString());
				VariateExpression variateExpression = new VariateExpression(sb.toString());
				operand.add(variateExpression);
				lastItem = variateExpression;
			} else {
				throw new Exception(ResManager.loadKDString("格式错误。", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
			}
		}

		// A trailing operator is rejected here; a leading one was already rejected because
		// lastItem was null.
		if (lastItem instanceof Character && is4Opera((Character) lastItem)) {
			throw new Exception(ResManager.loadKDString("格式错误。", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
		}

		// 6.遇到#说明表达式结束,将操作符栈顶元素依次进栈并弹出
		while (operators.size() > 1) {
			char op = operators.pop().charValue();
			if (is4Opera(op)) {
				operand.push(op);
			} else {
				throw new Exception(ResManager.loadKDString("格式错误。", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
			}
		}

		return formulaItems;
	}

	/**
	 * Pushes '(' as is. For ')' it moves operators to the operand stack until the matching '(';
	 * reaching the sentinel instead puts it back and throws. For an operator it first moves every
	 * stacked operator of equal or higher precedence, which gives left associativity: "8-3-2"
	 * becomes 8,3,'-',2,'-'.
	 */
	private static void addItem(Stack<Character> operators, Stack<Object> operand, Character item) throws Exception {
		if (item.charValue() == '(') { // 1.遇到(直接入操作符栈
			operators.push(item);
		} else if (item.charValue() == ')') { // 3.遇到)则找到栈中上一个(之前的所有操作符进入到操作数栈,并弹出(
			boolean find = false;
			while (true) {
				Character op = operators.pop();
				if (isEnd(op)) {
					operators.push(op);
					break;
				}
				if (op.charValue() == '(') {
					find = true;
					break;
				}
				operand.push(op);
			}
			if (!find)
				throw new Exception(ResManager.loadKDString("格式错误。", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
		} else {// 2.遇到+,-,*,/则与栈顶左括号比较,栈顶是左括号直接入栈
			while (true) {
				Character op = operators.pop();
				if (isEnd(op) || !comparePriority(op, item)) {
					operators.push(op);
					operators.push(item);
					break;
				}
				operand.push(op);
			}
		}
	}

	private static boolean isEnd(char c) {
		return c == '#';
	}

	/**
	 * True when the stacked c1 binds at least as tightly as the incoming c2: '*' or '/' against
	 * any operator, or '+'/'-' against '+'/'-'.
	 */
	private static boolean comparePriority(Character c1, Character c2) {
		boolean result = false;
		if ((c1.charValue() == '*' || c1.charValue() == '/') && is4Opera(c2)) {
			result = true;
		} else if ((c1.charValue() == '+' || c1.charValue() == '-') && (c2.charValue() == '+' || c2.charValue() == '-')) {
			result = true;
		}
		return result;
	}

	private static boolean is4Opera(char c) {

		return c == '+' || c == '-' || c == '*' || c == '/';
	}

	private static boolean isNumber(int index, char[] chars) {
		if ((chars[index] == '0' && (index + 1) < chars.length && chars[index + 1] == '.')
				|| (chars[index] >= '0' && chars[index] < ':')) { // >=0 <=9
			return true;
		}

		return false;

	}

	/**
	 * Consumes digits and dots from index, and a trailing dot fails. For "12.5+" starting at 0,
	 * the buffer holds "12.5" and 3 is returned.
	 */
	private static int selectNumber(StringBuffer sb, int index, char[] chars) throws Exception {
		sb.setLength(0);
		while (index < chars.length && ((chars[index] >= '0' && chars[index] < ':') || chars[index] == '.')) {
			sb.append(chars[index]);
			index++;
		}

		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '.') {
			throw new Exception(ResManager.loadKDString("格式错误。", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
		}

		index--;
		return index;
	}

	private static boolean isVar(int index, char[] chars) {
		// 当前位置是[，且下个位置是指定的字符开始位置"，那么就进行匹配
		if (chars[index] == '[' && (index + 1) < chars.length && chars[index + 1] == '"') {
			return true;
		}
		return false;
	}

	/**
	 * Copies the characters after the opening [" up to the first "] and returns the index of the
	 * closing ']'. For ["ab"] at 0, the buffer holds ab and 5 is returned.
	 */
	private static int selectVar(StringBuffer sb, int index, char[] chars) throws Exception {
		sb.setLength(0);
		boolean matchEnd = false;
		// 从当前位置的后两位开始匹配第一个"] 作为结束
		for(int i = index + 2;i < chars.length; i++) {
			if (chars[i]  == '\"' && (i + 1) < chars.length && chars[i + 1] == ']') {
				// 匹配到结尾之后停止
				matchEnd = true;
				// 更新index到结尾的位置
				index = i + 1;
				break;
			}
			sb.append(chars[i]);
		}
		if (!matchEnd) {
			throw new Exception(ResManager.loadKDString("格式错误。", "ExpressionParseHelper_1", "epm-eb-common", new Object[0]));
		}
		return index;
	}

}
