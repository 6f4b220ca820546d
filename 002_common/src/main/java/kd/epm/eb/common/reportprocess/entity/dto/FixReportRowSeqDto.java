/*
 * Holds the settings for numbering rows in a fixed report: which column gets the sequence number,
 * the starting value, the text placed before and after it, and whether total rows are numbered
 * too. It is a serializable bean with plain getters and setters.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;

public class FixReportRowSeqDto implements Serializable {

    private static final long serialVersionUID = -949797416299744711L;

    /**
     * Integer rather than int, so it stays null until set.
     */
    private Integer seqcol; // 设置序列号的列

    private Integer seqstart; // 序列号开始

    private String seqPrefix; // 序列号前

    private String seqSuffix; // 序列号后

    /**
     * Defaults to false until setTotalRowNeedSeq is called.
     */
    private boolean totalRowNeedSeq; // 合计行是否需要序号

    public Integer getSeqcol() {
        return seqcol;
    }

    public void setSeqcol(Integer seqcol) {
        this.seqcol = seqcol;
    }

    public Integer getSeqstart() {
        return seqstart;
    }

    public void setSeqstart(Integer seqstart) {
        this.seqstart = seqstart;
    }

    public String getSeqPrefix() {
        return seqPrefix;
    }

    public void setSeqPrefix(String seqPrefix) {
        this.seqPrefix = seqPrefix;
    }

    public String getSeqSuffix() {
        return seqSuffix;
    }

    public void setSeqSuffix(String seqSuffix) {
        this.seqSuffix = seqSuffix;
    }

    public boolean isTotalRowNeedSeq() {
        return totalRowNeedSeq;
    }

    public void setTotalRowNeedSeq(boolean totalRowNeedSeq) {
        this.totalRowNeedSeq = totalRowNeedSeq;
    }
}
