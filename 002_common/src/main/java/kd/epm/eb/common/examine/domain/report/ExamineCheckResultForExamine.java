/*
 * ExamineCheckResultForExamine gathers the outcome of running one examine scheme: its number and
 * id, the scheme DTO, and the overall result enum. It also holds the scenario's shared members and
 * differing dimensions, plus a list of per-item results. Callers fill it through setters and
 * append items one at a time with addExamineCheckResultItem. Only the item list has a default
 * value; every other field stays null until it is set.
 */
package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

public class ExamineCheckResultForExamine implements Serializable {
    /**
     * 校验方案number
     */
    private String examineNumber;

    /**
     * 校验方案id
     */
    private Long examineId;

    /**
     * 校验方案
     */
    private ExamineDto examineDto;

    /**
     * 校验结果
     */
    private ExamineCheckResultEnum examineCheckResultEnum;
    /**
     * 校验场景中 相同成员信息
     */
    private Map<String,String> sameMembers;
    /**
     * 校验场景中 不同维度信息
     */
    private List<String> diffDimensions;

    /**
     * A string key mapped to a set of strings. It has no default, so readers must handle null
     * until setMemberKeyUsedDimMap has been called.
     */
    private Map<String, Set<String>> memberKeyUsedDimMap;

    /**
     * The list starts empty, with room for 16 items, so items can be appended without calling the
     * setter first.
     */
    private List<ExamineCheckResultItem> examineCheckResultItemList = new ArrayList<>(16);

    public Long getExamineId() {
        return examineId;
    }

    public void setExamineId(Long examineId) {
        this.examineId = examineId;
    }

    public String getExamineNumber() {
        return examineNumber;
    }

    public void setExamineNumber(String examineNumber) {
        this.examineNumber = examineNumber;
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    public void setExamineDto(ExamineDto examineDto) {
        this.examineDto = examineDto;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public Map<String, String> getSameMembers() {
        return sameMembers;
    }

    public void setSameMembers(Map<String, String> sameMembers) {
        this.sameMembers = sameMembers;
    }

    public List<String> getDiffDimensions() {
        return diffDimensions;
    }

    public void setDiffDimensions(List<String> diffDimensions) {
        this.diffDimensions = diffDimensions;
    }

    public Map<String, Set<String>> getMemberKeyUsedDimMap() {
        return memberKeyUsedDimMap;
    }

    public void setMemberKeyUsedDimMap(Map<String, Set<String>> memberKeyUsedDimMap) {
        this.memberKeyUsedDimMap = memberKeyUsedDimMap;
    }

    public List<ExamineCheckResultItem> getExamineCheckResultItemList() {
        return examineCheckResultItemList;
    }

    /**
     * Replaces the whole list. Passing null makes any later addExamineCheckResultItem call throw a
     * NullPointerException.
     */
    public void setExamineCheckResultItemList(List<ExamineCheckResultItem> examineCheckResultItemList) {
        this.examineCheckResultItemList = examineCheckResultItemList;
    }

    /**
     * Appends to whatever list is current, including one supplied by the setter, and adds
     * duplicates as separate entries.
     */
    public void addExamineCheckResultItem(ExamineCheckResultItem examineCheckResultItem){
        this.examineCheckResultItemList.add(examineCheckResultItem);
    }
}
