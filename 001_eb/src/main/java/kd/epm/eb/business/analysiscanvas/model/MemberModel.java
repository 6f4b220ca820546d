/*
 * A serializable bean for one chosen member: its number, display name and scope index.
 * ModelHelper.expandMembers passes num and scope to the model cache, which expands them into a
 * list of members.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * 卡片中选择的成员及范围（RangeEnum 的 index）
 */
public class MemberModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String num;
    private String name;
    private int scope;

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

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
