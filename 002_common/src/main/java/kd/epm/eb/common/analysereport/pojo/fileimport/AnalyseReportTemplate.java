/*
 * Holds one imported analysis report template: its number, name, business model name and id,
 * description, status, template file location and a list of related variable entries. Callers
 * build it with either constructor. They then add variables one at a time through addRelVal, or
 * swap in a whole list through setRelValList.
 */
package kd.epm.eb.common.analysereport.pojo.fileimport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AnalyseReportTemplate implements Serializable {

    private String number;
    private String name;
    private String bizModel;
    private String bizModelName;
    private Long bizModelId;
    private String description;
    private String status;
    private String tempFileUrl;
    private String tempFileName;

    /**
     * Starts as an empty list so addRelVal works on a fresh object; the capacity of 10 only sizes
     * the initial array.
     */
    private List<AnalyseTemplateRelVal> relValList = new ArrayList<>(10);

    public AnalyseReportTemplate() {

    }

    /**
     * Leaves bizModelId, tempFileUrl and tempFileName null and the variable list empty, so these
     * must be set separately.
     */
    public AnalyseReportTemplate(String number, String name, String bizModel, String bizModelName, String description, String status) {
        this.number = number;
        this.name = name;
        this.bizModel = bizModel;
        this.bizModelName = bizModelName;
        this.description = description;
        this.status = status;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBizModel() {
        return bizModel;
    }

    public void setBizModel(String bizModel) {
        this.bizModel = bizModel;
    }

    public String getBizModelName() {
        return bizModelName;
    }

    public void setBizModelName(String bizModelName) {
        this.bizModelName = bizModelName;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTempFileUrl() {
        return tempFileUrl;
    }

    public void setTempFileUrl(String tempFileUrl) {
        this.tempFileUrl = tempFileUrl;
    }

    public String getTempFileName() {
        return tempFileName;
    }

    public void setTempFileName(String tempFileName) {
        this.tempFileName = tempFileName;
    }

    /**
     * Replaces the list reference itself, so a later addRelVal writes into the caller's list.
     * Passing null makes addRelVal throw NullPointerException.
     */
    public void setRelValList(List<AnalyseTemplateRelVal> relValList) {
        this.relValList = relValList;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it show up in this
     * template.
     */
    public List<AnalyseTemplateRelVal> getRelValList() {
        return relValList;
    }

    public void addRelVal(AnalyseTemplateRelVal relVal) {
        this.relValList.add(relVal);
    }
}
