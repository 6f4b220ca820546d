/*
 * Serializable holder for one link between a member and a custom-property value, carrying the row
 * id, the member id and the value id. All three are boxed Longs assigned as given, so any may be
 * null. The no-arg constructor leaves them null for setter-based filling.
 */
package kd.epm.eb.common.entity.property;

import java.io.Serializable;

/**
 * 成员与自定义属性值的关系（t_eb_memberpropertyvalue：fid 成员，fentryid 行，fpropertyvalueid 属性值）
 */
public class CustomPropRelation implements Serializable {

    private static final long serialVersionUID = 4651322040779143402L;

    private Long id;
    private Long memberId;
    private Long propValueId;

    public CustomPropRelation() {
    }

    public CustomPropRelation(Long id, Long memberId, Long propValueId) {
        this.id = id;
        this.memberId = memberId;
        this.propValueId = propValueId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Long getPropValueId() {
        return propValueId;
    }

    public void setPropValueId(Long propValueId) {
        this.propValueId = propValueId;
    }
}
