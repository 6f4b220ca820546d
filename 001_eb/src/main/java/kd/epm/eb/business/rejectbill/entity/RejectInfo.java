/*
 * Holds the data for one rejection as plain mutable objects: two bill numbers, a node name and a
 * list of rows. Each row pairs a string-to-string map with a list of column entries, and each
 * entry keeps a column name with its value before and after adjustment. Getters hand out the live
 * collections and setters store the caller's collection by reference, so nothing is copied
 * anywhere.
 */
package kd.epm.eb.business.rejectbill.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RejectInfo {

    private String approveBillNo;
    private String rejectBillNo;
    private String rejectNodeName;

    /**
     * Starts empty, so getRowInfo returns a usable list unless setRowInfo was given null, and rows
     * can be appended straight to the returned list.
     */
    private List<RejectRowInfo> rowInfo = new ArrayList<>(16);

    public String getApproveBillNo() {
        return approveBillNo;
    }

    public void setApproveBillNo(String approveBillNo) {
        this.approveBillNo = approveBillNo;
    }

    public String getRejectBillNo() {
        return rejectBillNo;
    }

    public void setRejectBillNo(String rejectBillNo) {
        this.rejectBillNo = rejectBillNo;
    }

    public String getRejectNodeName() {
        return rejectNodeName;
    }

    public void setRejectNodeName(String rejectNodeName) {
        this.rejectNodeName = rejectNodeName;
    }

    public List<RejectRowInfo> getRowInfo() {
        return rowInfo;
    }

    /**
     * Keeps the caller's list itself, so later changes through either reference show up in both
     * places.
     */
    public void setRowInfo(List<RejectRowInfo> rowInfo) {
        this.rowInfo = rowInfo;
    }

    public static class RejectRowInfo{

        /**
         * Both collections start empty, so entries can be put or added through the getters without
         * calling a setter first.
         */
        private Map<String,String> rowInfo = new HashMap<>(16);

        private List<RejectInfoDetail> colInfos = new ArrayList<>(16);


        public Map<String, String> getRowInfo() {
            return rowInfo;
        }

        public void setRowInfo(Map<String, String> rowInfo) {
            this.rowInfo = rowInfo;
        }

        public List<RejectInfoDetail> getColInfos() {
            return colInfos;
        }

        public void setColInfos(List<RejectInfoDetail> colInfos) {
            this.colInfos = colInfos;
        }
    }

    /**
     * One column of a row, with the before and after values held as strings.
     */
    public static class RejectInfoDetail{

        private String colName;

        private String preAdjust;

        private String afterAdjust;


        public String getColName() {
            return colName;
        }

        public void setColName(String colName) {
            this.colName = colName;
        }

        public String getPreAdjust() {
            return preAdjust;
        }

        public void setPreAdjust(String preAdjust) {
            this.preAdjust = preAdjust;
        }

        public String getAfterAdjust() {
            return afterAdjust;
        }

        public void setAfterAdjust(String afterAdjust) {
            this.afterAdjust = afterAdjust;
        }
    }
}
