package kd.epm.eb.common.applyTemplate.entity;

import java.io.Serializable;

import kd.bos.context.RequestContext;

/**
 * Base of the apply-template configuration entities: the user who writes them (the current user unless set).
 */
public class BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;

    public Long getUserId() {
        if (userId == null) {
            RequestContext ctx = RequestContext.get();
            return ctx == null ? 0L : ctx.getCurrUserId();
        }
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
