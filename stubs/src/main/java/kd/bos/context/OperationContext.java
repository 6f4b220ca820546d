/* Stand-in for the Kingdee Cosmic platform class kd.bos.context.OperationContext: the form operation being run
   (app, form, operation key and method), kept per thread; null when no operation was set. */
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = new InheritableThreadLocal<>();

    private String appId;

    private String formId;

    private String formName;

    private String opKey;

    private String opMethod;

    public OperationContext() {
    }

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public static void remove() {
        CURRENT.remove();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }
}
