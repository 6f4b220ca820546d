/* Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.EntryGrid: the grid of an entry; its key is the
   entry's name and its items are the column controls. */
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class EntryGrid extends Container {

    public String getEntryKey() {
        return getKey();
    }
}
