/*
 * Tree node for expense items that adds a full code and a leaf flag. It also records the item's
 * data state before a temporary save, its state after it, and whether it is pending save or
 * delete. Two nested enums supply these states with localized names and numeric indexes.
 * getChildren narrows the inherited child set to this type.
 */
package kd.epm.eb.common.tree.model;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.tree.AbstractTreeNode;
import kd.epm.eb.common.tree.ITreeNode;

/**
 * 费用项目树
 */
public class ExpenseItemTree extends AbstractTreeNode {

	private static final long serialVersionUID = -6113930389907434484L;
	
	private String longnumber;					//完整编码
	
	private Boolean isleaf=true;											//是否为叶子
	
	private DataStatusEnum beforestatus = DataStatusEnum.NOTSAVED;		//暂存前数据状态
	
	private DataStatusEnum afterStatus;
	
	private SaveStatusEnum saveStatus;									//暂存后保存状态


	public ExpenseItemTree(Long id, String name, String longnumber) {
		super(id, name);
		this.longnumber = longnumber;
	}
	/**
	 * Only this constructor sets beforestatus; the others keep the NOTSAVED default.
	 */
	public ExpenseItemTree(Long id, String name, String longnumber, DataStatusEnum beforestatus) {
		super(id, name);
		this.longnumber = longnumber;
		this.beforestatus = beforestatus;
	}
	/**
	 * Leaves longnumber null until setLongnumber is called.
	 */
	public ExpenseItemTree(Long id, String name, ITreeNode parent) {
		super(id, name, parent);
	}
	public String getLongnumber() {
		return longnumber;
	}
	public void setLongnumber(String longnumber) {
		this.longnumber = longnumber;
	}
	public Boolean getIsleaf() {
		return isleaf;
	}
	public void setIsleaf(Boolean isleaf) {
		this.isleaf = isleaf;
	}
	public DataStatusEnum getBeforestatus() {
		return beforestatus;
	}
	public void setBeforestatus(DataStatusEnum beforestatus) {
		this.beforestatus = beforestatus;
	}
	public DataStatusEnum getAfterStatus() {
		return afterStatus;
	}
	public void setAfterStatus(DataStatusEnum afterStatus) {
		this.afterStatus = afterStatus;
	}
	public SaveStatusEnum getSaveStatus() {
		return saveStatus;
	}
	public void setSaveStatus(SaveStatusEnum saveStatus) {
		this.saveStatus = saveStatus;
	}

	/**
	 * The unchecked cast does not check the elements, so the typed view holds only if every added
	 * child is an ExpenseItemTree.
	 */
	@Override
	public Set<ExpenseItemTree> getChildren(){
		return (Set<ExpenseItemTree>) super.getChildren();
	}
	
	
	public enum DataStatusEnum{

		/**
		 * CURRENTSAVED and OTHERSAVED share index 1, so getIndex cannot tell them apart; compare
		 * the constants themselves.
		 */
		CURRENTSAVED(getCURRENTSAVED(),1), 			//当前已存
		OTHERSAVED(getOTHERSAVED(),1),				//其他已存
		NOTSAVED(getNOTSAVED(),2);						//未存
		
		private static MultiLangEnumBridge getCURRENTSAVED(){
			return new MultiLangEnumBridge( "当前已存","ExpenseItemTree_0", "epm-eb-common");
		}
		private static MultiLangEnumBridge getOTHERSAVED(){
			return new MultiLangEnumBridge( "其他已存","ExpenseItemTree_1", "epm-eb-common");
		}
		private static MultiLangEnumBridge getNOTSAVED(){
			return new MultiLangEnumBridge( "未存","ExpenseItemTree_2", "epm-eb-common");
		}

		private MultiLangEnumBridge name = null;
		private int index = 0;

		DataStatusEnum(final MultiLangEnumBridge name, final int index) {
			this.name = name;
			this.index = index;
		}

		/**
		 * Loads the text on every call. SaveStatusEnum's names, by contrast, are loaded once when
		 * that enum initializes.
		 */
		public String getName() {
			return this.name.loadKDString();
		}

		public int getIndex() {
			return this.index;
		}
		
	}
	
	
	public enum SaveStatusEnum{
		
		TOSAVE(getTOSAVE(),1),
		TODELETE(getTODELETE(),2);

		private static String getTODELETE() {
			return ResManager.loadKDString("待删", "ExpenseItemTree_4", "epm-eb-common");
		}

		private static String getTOSAVE() {
			return ResManager.loadKDString("待存", "ExpenseItemTree_3", "epm-eb-common");
		}
		
		private String name = null;
		private int index = 0;

		SaveStatusEnum(final String name, final int index) {
			this.name = name;
			this.index = index;
		}

		public String getName() {
			return this.name;
		}

		public int getIndex() {
			return this.index;
		}
		
	}

}
