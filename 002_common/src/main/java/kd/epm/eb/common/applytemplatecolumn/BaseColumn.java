/*
 * Holds the settings of one column definition and is the common base for every column kind in the
 * JSON subtype table. Jackson writes a type name with each object and reads it back to rebuild the
 * matching subclass. The plain bean getters and setters carry all other fields. Subclasses such as
 * CalculateColumn and DateColumn override getType or getFieldtype to return fixed constants, so
 * for them the stored type fields do not decide the reported kind. Visibility comes from two
 * independent flags that isFinalVisible combines.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

/**
 * The type name written and read for each column is the one paired with its class below, so a
 * subclass missing from this list cannot be picked when reading JSON typed as BaseColumn.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "TextColumn", value = TextColumn.class),
        @JsonSubTypes.Type(name = "DimensionColumn", value = DimensionColumn.class),
        @JsonSubTypes.Type(name = "RelationDimensionColumn", value = RelationDimensionColumn.class),
        @JsonSubTypes.Type(name = "MeasureColumn", value = MeasureColumn.class),
        @JsonSubTypes.Type(name = "RelationValueColumn", value = RelationValueColumn.class),
        @JsonSubTypes.Type(name = "CalculateColumn", value = CalculateColumn.class),
        @JsonSubTypes.Type(name = "NumberColumn", value = NumberColumn.class),
        @JsonSubTypes.Type(name = "FixedValueColumn", value = FixedValueColumn.class),
        @JsonSubTypes.Type(name = "RowDimensionColumn", value = RowDimensionColumn.class),
        @JsonSubTypes.Type(name = "DimensionDataColumn", value = DimensionDataColumn.class),
        @JsonSubTypes.Type(name = "DateColumn", value = DateColumn.class),
        @JsonSubTypes.Type(name = "EnumColumn", value = EnumColumn.class),
})
public class BaseColumn implements Serializable {

    private static final long serialVersionUID = 7349864212263211939L;
    /**
     * 标题
     */
    private String title;
    /**
     * 标识
     */
    private String key;

    /**
     * 列宽度
     */
    private Integer width;

    // Width is a boxed Integer, so it stays null until set, whereas scale falls back to 2.
    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public boolean isBaseVisible() {
        return baseVisible;
    }

    public void setBaseVisible(boolean baseVisible) {
        this.baseVisible = baseVisible;
    }

    public boolean isCustomVisible() {
        return customVisible;
    }

    public void setCustomVisible(boolean customVisible) {
        this.customVisible = customVisible;
    }

    /**
     * 列样式
     */
    private ColumnStyle style;


    /**
     * 基础模板
     */
    private boolean baseVisible = Boolean.TRUE;

    /**
     * 自定义模板
     */
    private boolean customVisible = Boolean.TRUE;
    /**
     * 是否忽略保存数据库
     */
    private boolean ignoreDB = Boolean.FALSE;
    /**
     * 是否必录入
     */
    private boolean ismustinput;

    /**
     * 取值来源
     */
    private boolean ispullfrommodel;

    /**
     * 栏目类型
     */
    private ColumnEnum type;
    /*
     * 默认字段类型
     */
    private FieldTypeEnum fieldtype;

    private boolean FireUpdEvt;

    public ColumnStyle getStyle() {
        return style;
    }

    // True only when both template flags hold. Both start true, so turning off either one hides
    // the column; for example, baseVisible true and customVisible false gives false.
    public boolean isFinalVisible() {
        return baseVisible && customVisible;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }

    /**
     * 是否冻结列
     */
    private boolean freeze = Boolean.FALSE;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    private boolean enable = Boolean.TRUE;

    private String BaseEntityId;

    private String dbFieldname;


    /**
     * 是否双标题
     */
    private boolean isdoubletitle;

    /**
     * 组标题
     */
    private String grouptitle;
    /**
     * 目录或分组
     */
    private String category;

    // The FireUpdEvt accessors give the bean name fireUpdEvt, not the field's capitalized
    // spelling.
    public boolean isFireUpdEvt() {
        return FireUpdEvt;
    }

    // A field left out of incoming JSON keeps this initializer, so a column that never sets a
    // scale reports 2.
    private int scale = 2;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    // Sets only these four values; every other field keeps its initializer, so the new column is
    // enabled, visible in both templates, not frozen, has scale 2 and has an empty enum list.
    public BaseColumn(String title, String key, FieldTypeEnum fieldtype, String dbFieldname) {
        this.title = title;
        this.key = key;
        this.fieldtype = fieldtype;
        this.dbFieldname = dbFieldname;
    }

    // Jackson needs this no-argument constructor to create an instance before it calls the
    // setters.
    public BaseColumn() {
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    public boolean isIsdoubletitle() {
        return isdoubletitle;
    }

    public void setIsdoubletitle(boolean isdoubletitle) {
        this.isdoubletitle = isdoubletitle;
    }

    public String getGrouptitle() {
        return grouptitle;
    }

    public void setGrouptitle(final String grouptitle) {
        this.grouptitle = grouptitle;
    }

    // Returns the held list itself, so a caller that adds items changes this column; setEnumdata
    // can replace the list, including with null.
    public List<ComboItem> getEnumdata() {
        return enumdata;
    }

    public void setEnumdata(final List<ComboItem> enumdata) {
        this.enumdata = enumdata;
    }

    /**
     * 枚举项
     */
    private List<ComboItem> enumdata=new ArrayList<>();

    /**
     * PkId
     */
    private long pkid;
    /**
     * 序号
     */
    private int sort;

    // The getter is getPkId, whose bean name is pkId. Without this annotation the setter would
    // bind to pkid, and a value written out as pkId would not be read back.
    @JsonProperty("pkId")
    public void setPkid(long pkid) {
        this.pkid = pkid;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setIsmustinput(boolean ismustinput) {
        this.ismustinput = ismustinput;
    }

    public boolean getIspullfrommodel() {
        return ispullfrommodel;
    }

    public void setIspullfrommodel(boolean ispullfrommodel) {
        this.ispullfrommodel = ispullfrommodel;
    }

    public void setType(ColumnEnum type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    // Boxes the primitive field, so the result is never null.
    public Boolean getIsmustinput() {
        return ismustinput;
    }

    public String getTitle() {
        return title;
    }

    // Subclasses that override this return a fixed constant, so for them setType, including during
    // deserialization, does not change the result.
    public ColumnEnum getType() {
        return type;
    }

    public long getPkId() {
        return pkid;
    }

    public int getSort() {
        return sort;
    }

    public FieldTypeEnum getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(FieldTypeEnum fieldtype) {
        this.fieldtype = fieldtype;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        FireUpdEvt = fireUpdEvt;
    }

    public String getBaseEntityId() {
        return BaseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        BaseEntityId = baseEntityId;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public boolean isIgnoreDB() {
        return ignoreDB;
    }

    public void setIgnoreDB(boolean ignoreDB) {
        this.ignoreDB = ignoreDB;
    }

    /**
     * 业务规划模型表标识
     */
    public String getBizPlanTabKey() {
        // ColumnList.getBizTableConfig takes a key of the same name and matches it against each
        // table config's tab key.
        return bizPlanTabKey;
    }

    /**
     * 业务规划模型表标识
     *
     * @param bizPlanTabKey
     */
    public void setBizPlanTabKey(String bizPlanTabKey) {
        this.bizPlanTabKey = bizPlanTabKey;
    }

    /**
     * 业务规划模型表标识
     */
    private String bizPlanTabKey;
}
