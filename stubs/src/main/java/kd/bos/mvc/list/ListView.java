/* Stand-in for the Kingdee Cosmic platform class kd.bos.mvc.list.ListView: the view of a list page; its entity id is
   the list form (e.g. "bos_list") and getBillFormId the bill form listed. */
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {

    public ListView(ListShowParameter parameter, IDataModel model) {
        super(parameter, model);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }
}
