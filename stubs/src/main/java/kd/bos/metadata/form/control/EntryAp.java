/* Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.form.control.EntryAp: the layout item of an entry
   grid; its runtime control is an EntryGrid. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp {

    private int pageRow;

    private int orderAndFilter;

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public int getOrderAndFilter() {
        return orderAndFilter;
    }

    public void setOrderAndFilter(int orderAndFilter) {
        this.orderAndFilter = orderAndFilter;
    }

    @Override
    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        return grid;
    }
}
