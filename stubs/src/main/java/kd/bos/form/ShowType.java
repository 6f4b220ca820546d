/* Stand-in for the Kingdee Cosmic platform enum kd.bos.form.ShowType: how a form is opened. */
package kd.bos.form;

public enum ShowType {
    Default,
    Modal,
    NonModal,
    Floating,
    InContainer,
    InCurrentForm,
    NewWindow,
    NewTabPage,
    MainNewTabPage
}
