/*
 * Holds the settings for syncing one model's multidimensional database structure. Syncing
 * dynamic-calculation (roll-up) relations together with members is on by default, and dynamic
 * storage is off by default. The fixed serialVersionUID keeps serialized instances readable as
 * long as the fields stay the same.
 */
package kd.epm.eb.common.shrek.domain;

import java.io.Serializable;

/**
 * 多维数据库结构同步的配置
 */
public class ShrekConfig implements Serializable {

    private static final long serialVersionUID = 1740963128650223941L;

    /** 体系id */
    private Long modelId;
    /** 同步成员时是否同步动态计算（汇总关系） */
    private boolean syncDynamicCalc = true;
    /** 是否启用动态存储 */
    private boolean dynamicStore = false;

    public ShrekConfig() {
    }

    /**
     * Sets only the model id. The two flags keep their defaults: true for dynamic-calculation sync
     * and false for dynamic storage.
     */
    public ShrekConfig(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public boolean isSyncDynamicCalc() {
        return syncDynamicCalc;
    }

    public void setSyncDynamicCalc(boolean syncDynamicCalc) {
        this.syncDynamicCalc = syncDynamicCalc;
    }

    public boolean isDynamicStore() {
        return dynamicStore;
    }

    public void setDynamicStore(boolean dynamicStore) {
        this.dynamicStore = dynamicStore;
    }
}
