/* Stand-in for the Kingdee Cosmic platform interface kd.bos.form.IFormView: an open page (form) with its show
   parameter, data model, page cache, controls and services. kd.bos.mvc.form.FormView is the plain implementation. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    /** The form id of the page's entity (for a list, the list form id). */
    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    /** Opens another form from this one (recorded; the opened parameters can be read back). */
    void showForm(FormShowParameter parameter);

    /** Shows or hides the controls with the keys. */
    void setVisible(Boolean visible, String... keys);

    <T> T getService(Class<T> serviceClass);

    <T extends Control> T getControl(String key);
}
