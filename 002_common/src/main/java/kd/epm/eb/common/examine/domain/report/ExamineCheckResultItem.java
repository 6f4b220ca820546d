/*
 * ExamineCheckResultItem groups one main result row with its child rows and a showPanel string. It
 * keeps child rows in two separate lists: childRows of ExamineCheckResultRow, which is created on
 * first add, and newChildRows of ExamineCheckResultRowNew, which starts empty. The two lists are
 * filled independently, and nothing here keeps them in step.
 */
package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExamineCheckResultItem implements Serializable {

    /**
     * These two fields are package-private, so classes in this package can read and write them
     * without the accessors.
     */
    ExamineCheckResultRow mainRow;
    List<ExamineCheckResultRow> childRows;
    private List<String> itrMemberList;
    private List<ExamineCheckResultRowNew> newChildRows = new ArrayList<>(16);
    /**
     * 校验结果维度
     */
    private String showPanel;

    /**
     * setChildRows and setChildRow both simply replace the childRows list.
     */
    public void setChildRows(List<ExamineCheckResultRow> childRows) {
        this.childRows = childRows;
    }

    public String getShowPanel() {
        return showPanel;
    }

    public void setShowPanel(String showPanel) {
        this.showPanel = showPanel;
    }

    public ExamineCheckResultRow getMainRow() {
        return mainRow;
    }

    public void setMainRow(ExamineCheckResultRow mainRow) {
        this.mainRow = mainRow;
    }

    public List<String> getItrMemberList() {
        return itrMemberList;
    }

    public void setItrMemberList(List<String> itrMemberList) {
        this.itrMemberList = itrMemberList;
    }

    public List<ExamineCheckResultRow> getChildRows() {
        return childRows;
    }

    public void setChildRow(List<ExamineCheckResultRow> childRows) {
        this.childRows = childRows;
    }

    /**
     * Creates the list with room for 16 rows on first use, so a fresh item does not need
     * setChildRows beforehand. A null childRow is stored like any other row.
     */
    public void addChildRow(ExamineCheckResultRow childRow) {
        if (this.childRows == null) {
            this.childRows = new ArrayList<>(16);
        }
        this.childRows.add(childRow);
    }

    public List<ExamineCheckResultRowNew> getNewChildRows() {
        return newChildRows;
    }

    public void setNewChildRows(List<ExamineCheckResultRowNew> newChildRows) {
        this.newChildRows = newChildRows;
    }
}
