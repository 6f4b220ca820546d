package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;

/**
 * Format of a total-title area of a fixed report's float rows (kept with FloatRows).
 */
public class FixReportTotalTitleFormatDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String area; // 区域，例如 A1:C1
    private String format; // 区域格式（序列化的样式）

    public FixReportTotalTitleFormatDto() {
    }

    public FixReportTotalTitleFormatDto(String area, String format) {
        this.area = area;
        this.format = format;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
