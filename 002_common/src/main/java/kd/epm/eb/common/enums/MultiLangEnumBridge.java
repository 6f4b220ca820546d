/*
 * Holds the default Chinese text, the resource key and the resource project of an enum label, and
 * resolves the localized text only when loadKDString or toString runs, so enum constants embedding
 * it stay language-neutral. The no-argument constructor and setters let the bean be filled after
 * construction.
 */
package kd.epm.eb.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言桥接：保存中文描述、资源key和资源项目，使用时再按当前语言加载文本。
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 4093815721826093746L;

    private String description;
    private String resourceID;
    private String systemType;

    public MultiLangEnumBridge() {
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    /**
     * 按当前语言加载文本
     */
    public String loadKDString() {
        // Without a default text there is nothing to look up, so null is returned and ResManager
        // is not called.
        if (description == null) {
            return null;
        }
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    @Override
    public String toString() {
        // String concatenation of a bridge therefore shows the current language's text, and it can
        // be null when no description is set.
        return loadKDString();
    }
}
