/*
 * Holds a formula member key and the dimension members it refers to.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 公式中的成员：成员键和其引用的各维度成员
 */
public class FormulaMemberPojo implements Serializable {

    private static final long serialVersionUID = 2810452285467398213L;

    private String memberKey;
    private List<DimMemberPojo> refDimMembers = new ArrayList<>(4);

    public FormulaMemberPojo() {
    }

    public FormulaMemberPojo(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public List<DimMemberPojo> getRefDimMembers() {
        return refDimMembers;
    }

    public void setRefDimMembers(List<DimMemberPojo> refDimMembers) {
        // Null is replaced by an empty list, so `getRefDimMembers` never returns null.
        this.refDimMembers = refDimMembers == null ? new ArrayList<>(0) : refDimMembers;
    }
}
