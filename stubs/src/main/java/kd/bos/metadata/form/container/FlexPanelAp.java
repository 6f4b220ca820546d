/* Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.form.container.FlexPanelAp: the layout item of a
   flex panel; its runtime control is a Container. */
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {

    @Override
    public Control buildRuntimeControl() {
        Container panel = new Container();
        panel.setKey(getKey());
        return panel;
    }
}
