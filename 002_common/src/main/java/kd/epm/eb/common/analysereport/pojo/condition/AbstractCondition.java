/*
 * Carries what joins a condition to its neighbours: a connecting sign, plus left and right bracket
 * counts that the two isHas methods turn into yes-or-no checks.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

import java.io.Serializable;

public class AbstractCondition implements Serializable{

	private static final long serialVersionUID = 1179687674668133376L;
	
	/**
	 * 条件相连标志
	 */
	private String connectSign;

	private int leftB = 0; // 是否有左括号
	private int rightB = 0;// 是否有右括号


	/**
	 * Any positive count means a bracket is present, so leftB of 2 gives true, while 0 or a
	 * negative value gives false.
	 */
	public boolean isHasLeftBracket() {
		return leftB > 0;
	}

	public boolean isHasRightBracket() {
		return rightB > 0;
	}
	
	public String getConnectSign() {
		return connectSign;
	}
	public void setConnectSign(String connectSign) {
		this.connectSign = connectSign;
	}
	public int getLeftB() {
		return leftB;
	}
	public void setLeftB(int leftB) {
		this.leftB = leftB;
	}
	public int getRightB() {
		return rightB;
	}
	public void setRightB(int rightB) {
		this.rightB = rightB;
	}

}
