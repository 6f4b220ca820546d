/*
 * Reads a model record into a plain serializable object and carries its dimension list. The record
 * constructor reads optional properties only if the record's type declares them, checked through
 * has, so records loaded with fewer fields still work. The static checks classify a raw model
 * record by its reporttype through ApplicationTypeEnum, and the instance check does the same from
 * the stored reportType. Dimensions are looked up by id or by number with a linear scan that
 * returns the first match.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 体系（epm_model）的简单模型：基本信息和维度列表。
 */
public class BizModel implements Serializable, IBaseData {

    private static final long serialVersionUID = -6004387715893718562L;

    private Long id;
    private String name;
    private String number;
    private String cubeNumber;
    private String reportType;
    private Long dataSourceId;
    private List<Dimension> dimensions = new ArrayList<>(16);

    public BizModel() {
    }

    /**
     * 由体系对象生成：number 取 shownumber（有时），cube 编码取 number
     */
    public BizModel(DynamicObject obj) {
        this.id = obj.getLong("id");
        this.name = obj.getString("name");
        // Example: shownumber "M01" with number "C01" gives number "M01" and cubeNumber "C01". A
        // missing, null or empty shownumber gives "C01" for both fields.
        String showNumber = has(obj, "shownumber") ? obj.getString("shownumber") : null;
        this.number = showNumber == null || showNumber.isEmpty() ? obj.getString("number") : showNumber;
        this.cubeNumber = obj.getString("number");
        if (has(obj, "reporttype")) {
            this.reportType = obj.getString("reporttype");
        }
        if (has(obj, "datasource")) {
            // The datasource property value is turned into the id through IDUtils.toLong.
            this.dataSourceId = IDUtils.toLong(obj.get("datasource"));
        }
    }

    private static boolean has(DynamicObject obj, String prop) {
        // This checks that the property is declared on the record's type, not that it holds a
        // value, so a declared property that is null still counts as present.
        return obj.getDynamicObjectType().getProperties().containsKey(prop);
    }

    /**
     * 体系对象是否为 EB 应用的体系
     */
    public static boolean isEBByModel(DynamicObject model) {
        // A null model, or a type without a reporttype property, gives false instead of an
        // exception.
        if (model == null || !has(model, "reporttype")) {
            return false;
        }
        return ApplicationTypeEnum.isEB(ApplicationTypeEnum.getEnumByIndex(model.getString("reporttype")));
    }

    /**
     * 体系对象是否为新预算（BG）应用的体系
     */
    public static boolean isNewEBByModel(DynamicObject model) {
        if (model == null || !has(model, "reporttype")) {
            return false;
        }
        // The enum constant is compared by identity, so only the BG type matches, unlike the wider
        // isEB check above.
        return ApplicationTypeEnum.BG == ApplicationTypeEnum.getEnumByIndex(model.getString("reporttype"));
    }

    /** 体系的键：体系id */
    public Long getKey() {
        return id;
    }

    public boolean isEBByModel() {
        return ApplicationTypeEnum.isEB(ApplicationTypeEnum.getEnumByIndex(reportType));
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public Long getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    public void setDimension(List<Dimension> dimensions) {
        // A null argument is replaced by an empty list, so the getDimension loops never meet a
        // null list. A non-null list is used as given, not copied.
        this.dimensions = dimensions == null ? new ArrayList<>(0) : dimensions;
    }

    public Dimension getDimension(Long dimId) {
        for (Dimension dimension : dimensions) {
            // Dimensions with a null id are skipped, and a null dimId never matches, so the result
            // is then null.
            if (dimension.getId() != null && dimension.getId().equals(dimId)) {
                return dimension;
            }
        }
        return null;
    }

    public Dimension getDimension(String dimNumber) {
        for (Dimension dimension : dimensions) {
            // Dimensions with a null number are skipped, and a null dimNumber never matches.
            // Numbers are compared with exact, case-sensitive equality.
            if (dimension.getNumber() != null && dimension.getNumber().equals(dimNumber)) {
                return dimension;
            }
        }
        return null;
    }
}
