/* Stand-in for the Kingdee Cosmic platform class kd.bos.context.RequestContext: who is doing the current work
   (user, organisation, account, tenant, language, trace id, login ip). Kept per thread; set by whoever starts the
   work (a test, the example, a scheduled task runner); ThreadPools copies it into the worker threads. */
package kd.bos.context;

import java.io.Serializable;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /** A thread started by another one gets its own copy of the starter's context. */
    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext childValue(RequestContext parentValue) {
            return parentValue == null ? null : parentValue.copy();
        }
    };

    private String userId = "0";

    private String userName;

    private long orgId;

    private String accountId;

    private String tenantId;

    private Lang lang = Lang.zh_CN;

    private String traceId;

    private String loginIP;

    public RequestContext() {
    }

    /** The context of the current thread, made empty on first use when nobody set one. */
    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Sets the context of the current thread (null clears it). */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    /** A new context with the same values (used when work moves to another thread). */
    public static RequestContext copy(RequestContext src) {
        if (src == null) {
            return null;
        }
        return src.copy();
    }

    public RequestContext copy() {
        try {
            return (RequestContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The user id as a number; 0 when the user id is not numeric. */
    public long getCurrUserId() {
        if (userId == null || userId.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(userId.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public void setCurrUserId(long currUserId) {
        this.userId = String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    @Override
    public String toString() {
        return "RequestContext{userId=" + userId + ", userName=" + userName + ", orgId=" + orgId + ", accountId=" + accountId
                + ", tenantId=" + tenantId + ", lang=" + lang + ", traceId=" + traceId + "}";
    }
}
