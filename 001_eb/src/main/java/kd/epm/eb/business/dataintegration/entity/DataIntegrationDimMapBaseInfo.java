/*
 * Serializable bean carrying a scheme's integration type, scheme type, name and number to the
 * dimension mapping page; it only stores and returns these four values.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * 打开维度映射页面时传递的方案基础信息（JSON 往返）
 */
public class DataIntegrationDimMapBaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both enum fields stay null until set, and the setters accept any combination without
     * checking it.
     */
    private DataIntegrationType integrationType;

    private IntegrationSchemeType schemeType;

    private String name;

    private String number;

    public DataIntegrationType getIntegrationType() {
        return integrationType;
    }

    public void setIntegrationType(DataIntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    public IntegrationSchemeType getSchemeType() {
        return schemeType;
    }

    public void setSchemeType(IntegrationSchemeType schemeType) {
        this.schemeType = schemeType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
