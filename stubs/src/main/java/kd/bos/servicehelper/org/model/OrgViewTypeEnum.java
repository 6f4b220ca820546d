/* Stand-in for the Kingdee Cosmic platform enum kd.bos.servicehelper.org.model.OrgViewTypeEnum: organisation view types. */
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ADMINISTRATIVE("01");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
