/*
 * One table row, stored in TableModel.rows. It holds the member's number and name, its leaf flag,
 * level and parent, and three maps keyed by column number: the cell value, the cell type and the
 * change entry.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.Map;

/**
 * 表格的一行：vals 列编码到值，cts 列编码到单元格类型，chg 列编码到修改值（值@时间）
 */
public class TableRowModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String num;
    private String name;
    private boolean leaf;
    private int level;
    private String parent;
    /**
     * Column number to value; a column with no entry has no value for this row.
     */
    private Map<String, Object> vals;
    /**
     * Column number to cell type code, using the same keys as vals.
     */
    private Map<String, Integer> cts;
    /**
     * Per the class comment, a change entry reads value@time, the same form ValueDto.toString
     * produces.
     */
    private Map<String, Object> chg;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A getter named getLeaf rather than isLeaf, exposed for the boolean leaf flag.
     */
    public boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public Map<String, Object> getVals() {
        return vals;
    }

    public void setVals(Map<String, Object> vals) {
        this.vals = vals;
    }

    public Map<String, Integer> getCts() {
        return cts;
    }

    public void setCts(Map<String, Integer> cts) {
        this.cts = cts;
    }

    public Map<String, Object> getChg() {
        return chg;
    }

    public void setChg(Map<String, Object> chg) {
        this.chg = chg;
    }
}
