/*
 * Holds one cached snapshot of report variables tagged with a version string. The setters turn
 * null into an empty string or an empty map, so the getters never return null. The default map
 * from Collections.emptyMap is immutable, so callers replace it with setVariableDtoMap rather than
 * putting entries into it.
 */
package kd.epm.eb.common.dao.variable;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * 一个体系的报表变量缓存：版本号和 变量编码 -> 变量
 */
public class VariableCacheContext implements Serializable {

    private static final long serialVersionUID = -1284035125318411622L;

    private String versionId = "";

    private Map<String, VariableDto> variableDtoMap = Collections.emptyMap();

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId == null ? "" : versionId;
    }

    public Map<String, VariableDto> getVariableDtoMap() {
        return variableDtoMap;
    }

    public void setVariableDtoMap(Map<String, VariableDto> variableDtoMap) {
        this.variableDtoMap = variableDtoMap == null ? Collections.emptyMap() : variableDtoMap;
    }
}
