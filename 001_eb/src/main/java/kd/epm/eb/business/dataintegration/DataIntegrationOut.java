/*
 * Extends DataIntegration with three plain string properties, each with a getter and a setter and
 * no validation: a main primary-key field name, an EAS model number and an EAS edit status.
 */
package kd.epm.eb.business.dataintegration;

import kd.epm.eb.business.dataintegration.entity.DataIntegration;

public class DataIntegrationOut extends DataIntegration {

    private String mainPkField;

    private String easModelNumber;

    private String easEditStatus;

    public String getMainPkField() {
        return mainPkField;
    }

    public void setMainPkField(String mainPkField) {
        this.mainPkField = mainPkField;
    }

    public String getEasModelNumber() {
        return easModelNumber;
    }

    public void setEasModelNumber(String easModelNumber) {
        this.easModelNumber = easModelNumber;
    }

    public String getEasEditStatus() {
        return easEditStatus;
    }

    public void setEasEditStatus(String easEditStatus) {
        this.easEditStatus = easEditStatus;
    }
}
