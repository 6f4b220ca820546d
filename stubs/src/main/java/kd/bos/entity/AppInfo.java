/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.AppInfo: an application (id, number, name, cloud). */
package kd.bos.entity;

public class AppInfo {

    private String id;

    private String number;

    private String name;

    private String cloudId;

    public AppInfo() {
    }

    public AppInfo(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }
}
