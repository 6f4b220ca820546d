/*
 * A catalog tree node for templates, datasets and reports that adds a number, a long number and a
 * sequence to the id and name held by AbstractTreeNode, all settable after construction.
 */
package kd.epm.eb.common.tree.templatecatalog;

import kd.epm.eb.common.tree.AbstractTreeNode;

/**
 * 模板/数据集/报表分类目录树节点
 */
public class TemplateCataLogTree extends AbstractTreeNode {

    private static final long serialVersionUID = -1086412983312007745L;

    private String number;
    private String longnumber;
    private int seq;

    /**
     * Only id, name and number are set here; longnumber stays null and seq stays 0 until their
     * setters run.
     */
    public TemplateCataLogTree(Long id, String name, String number) {
        super(id, name);
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
