/*
 * Describes the two standard-dimension entry panels, main form and business plan form. Each
 * constant holds the control keys of its dynamic-column entry, the display entry and the formula
 * column, so page code can pick a panel by number and read the keys from it rather than spelling
 * them out. getAreaPanelEnumByNumber maps a panel number ("main" or "biz") to its constant.
 */
package kd.epm.eb.common.enums;

/**
 * 申请标准维度录入面板
 * 用于主表单、业务计划表单复用 页面
 */
public enum ApplyDimAreaPanelEnum {

    /**
     * Constructor arguments are in field order: number, label, column entry, its name and
     * columnkey controls, display entry, column category ("h" or "e") and formula column key.
     */
    MAIN("main",getMain(),"main_col_entry","main_col_name","main_col_columnkey","mainentryentity" ,"h","main_column_formula")
    ,BIZ("biz",getBiz(),"biz_col_entry","biz_col_name","biz_col_columnkey","bizentryentity" ,"e","biz_column_formula");

    private final String number; //表类型
    private final MultiLangEnumBridge name;  //表名
    private final String colEntry; //动态列所在的录入区域的entry名称
    private final String colEntryColumnName; //动态列录入区域的name控件名称
    private final String colEntryColumnKey; //动态列录入区域的columnkey控件名称
    private final String showEntryKey; //显示列所在的录入区域的录入区域名称
    private final String columnCategory; //录入列模型分类 h:预算日期，e:业务对象
    private final String formulaControlKey; //公式所在的列名称

    ApplyDimAreaPanelEnum(String number, MultiLangEnumBridge name, String colEntry, String colEntryColumnName, String colEntryColumnKey, String showEntryKey, String columnCategory, String formulaControlKey) {
        this.number = number;
        this.name = name;
        this.colEntry = colEntry;
        this.colEntryColumnName = colEntryColumnName;
        this.colEntryColumnKey = colEntryColumnKey;
        this.showEntryKey = showEntryKey;
        this.columnCategory = columnCategory;
        this.formulaControlKey = formulaControlKey;
    }

    private static MultiLangEnumBridge getMain() {
        return new MultiLangEnumBridge("主表单", "ApplyDimAreaPanelEnum_01", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBiz() {
        return new MultiLangEnumBridge("业务计划表单", "ApplyDimAreaPanelEnum_02", "epm-eb-common");
    }

    public MultiLangEnumBridge getName() {
        return this.name;
    }

    public String getNumber() {
        return this.number;
    }

    public String getColEntry() {
        return this.colEntry;
    }

    public String getColEntryColumnName() {
        return this.colEntryColumnName;
    }

    public String getShowEntryKey() {
        return this.showEntryKey;
    }

    public String getColumnCategory() {
        return this.columnCategory;
    }

    public String getColEntryColumnKey() {
        return this.colEntryColumnKey;
    }

    public String getFormulaControlKey() {
        return formulaControlKey;
    }

    /**
     * Exact, case-sensitive match on the number, e.g. "biz" gives BIZ; an unknown or null number
     * returns null, so callers must check the result.
     */
    public static ApplyDimAreaPanelEnum getAreaPanelEnumByNumber (String number){
        for(ApplyDimAreaPanelEnum value : values() ){
            if (value.number.equals(number)){
                return value;
            }
        }
        return null;
    }
}
