/*
 * Serializable member range on one dimension, keyed by dimNum. It holds an integer range type, a
 * view ID used when members come from a view, and a list of member entries. Jackson converts
 * viewId through ViewIdSerializer and ViewIdDeserializer.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.analysereport.jsonutil.ViewIdDeserializer;
import kd.epm.eb.common.analysereport.jsonutil.ViewIdSerializer;

/**
 * 成员范围
 */
public class MemberRange implements Serializable {

    private String dimNum;

    private int rangeType;
    /**
     * 视图选择时 视图ID
     */
    @JsonSerialize(using = ViewIdSerializer.class)
    @JsonDeserialize(using = ViewIdDeserializer.class)
    private Long viewId;

    /**
     * 成员信息集合
     */
    private List<MemberInfo> memberInfoList;
    private static final long serialVersionUID = 1L;

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public List<MemberInfo> getMemberInfoList() {
        // The list is created on first read, so callers can add to it without a null check.
        // Setting it to null makes the next read create a fresh empty list.
        if (memberInfoList == null) {
            memberInfoList = new ArrayList<>(16);
        }
        return memberInfoList;
    }

    public void setMemberInfoList(List<MemberInfo> memberInfoList) {
        this.memberInfoList = memberInfoList;
    }
}
