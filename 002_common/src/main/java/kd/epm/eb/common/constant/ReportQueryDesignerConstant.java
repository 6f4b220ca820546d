/*
 * Holds the keys used by the report query designer: form names, custom action names, cache keys,
 * panel and control keys, and keys for moving dimensions between the row, column and page areas.
 * Being an interface, its fields are implicitly public static final, and any class that implements
 * it can use them without a qualifier. Several values repeat ones in ReportQueryConstant, such as
 * CACHE_TAB, BTN_OK, BTN_CANCEL and the report query process entity name, so they compare equal
 * across the two types.
 */
package kd.epm.eb.common.constant;

/**
 * 报表查询设计器相关常量
 *
 */
public interface ReportQueryDesignerConstant {
    /**
     *   报表查询设计器表单
     */
    public static final String EB_RPT_QUERY_DESIGNER = "eb_rptquerydesigner";
    /**
     * The list form key is the designer form key with a _list suffix.
     */
    public static final String EB_RPT_QUERY_DESIGNER_LIST = "eb_rptquerydesigner_list";

    //查询设置
    public static final String EB_QUERY_SETTING = "eb_querysetting";
    //报表查询过程
    public static final String EB_REPORT_QUERY_PROCESS = "eb_reportqueryprocess";
    //设计器维度
    public static final String DIM_DESIGNER = "dimdesigner";
    //关闭设计器
    public static final String CLOSE_DESIGNER = "close_designer";
    //打开设计器
    public static final String SHOW_DESIGNER = "show_designer";
    /**
     * 刷新报表
     **/
    public static final String DO_REFRESH_REPORT = "refreshReport";
    //打开浮动的设计器
    public static final String DO_OPEN_FLOAT_DESIGNER = "openFloatDesigner";
    //打开分享界面的浮动设计器
    public static final String DO_OPEN_FLOAT_DESIGNER_SHARE = "openFloatDesignerShare";
    //校验当前报表是否已存在此模型的检索方案
    public static final String DO_CHECK_EXIST_RPT_TAR_SCHEME ="checkExistRptTarScheme";
    //校验模板、模型、数据集是否被删除或者失效
    public static final String DO_CHECK_BEFORE_INTEREST ="checkBeforeInterst";
    //校验模板、模型、数据集是否被删除或者失效
    public static final String DO_CHECK_BEFORE_SAVE_INTEREST ="checkBeforeSaveInterest";
    //校验模板、模型、数据集是否被删除或者失效
    public static final String DO_CHECK_BEFORE_SHARE ="checkBeforeShare";
    //校验模板、模型、数据集是否被删除或者失效
    public static final String DO_CHECK_BEFORE_SETTING ="checkBeforeSetting";
    //打开设计器列表页面
    public static final String DO_OPEN_DESIGNER_LIST_PAGE = "openDesignerListPage";
    //装载报表
    public static final String DO_LOAD_REPORT = "loadReport";
    //装载固定的报表
    public static final String DO_LOAD_FIX_REPORT = "loadFixReport";
    //更新维度面板可见性
    public static final String DO_UPDATE_DIM_PANEL_VISIBLE = "updateDimPanelVisible";
    //数据集变更
    public static final String DO_DATASET_CHANGE ="datasetChange";


    public static final String CACHE_F7KEY_DIM_MAP ="cache_f7key_dim_map";

    public static final String CACHE_BIZMODLE_DIMS = "cache_BizModel_dims";

    public static final String 	CACHE_TAB = "cache_tab";
    //目标数据
    public static final String CACHE_TAR_="cache_tar_";
    //模板模型
    public static final String CACHE_TEMPLATE_MODEL = "TemplateModel";
    //BASE数据
    public static final String CACHE_VARBASE = "varbaseforeb";
    //查询设置
    public static final String CACHE_QUERY_SETTING = "querysetting";

    /**
     * Row part keys and column part keys are cached under two separate keys.
     */
    public static final String CACHE_ALL_ROW_PART_KEYS = "all_row_part_keys";

    public static final String CACHE_ALL_COL_PART_KEYS = "all_col_part_keys";

    public static final String CACHE_ALLDIMS = "cache_alldims";

    public static final String CACHE_PAGE_POOL = "pagePool";

    public static final String CACHE_CUR_NODE_ID="cur_node_id";

    public static final String CACHE_REPORTQUERY = "reportqueryid";

    public static final String CACHE_TREE_NODE = "cache_tree_node";

    public static final String CACHE_DESIGNER_NODE_ID = "cache_designer_node_id";

    public static final String CACHE_NEED_LOCK_DIM ="needLockDim";

    public static final String CACHE_NO_EXECUTE_SHOW_IN_DESIGNER ="isNoExecuteShowInDesigner";

    public static final String CACHE_FLOAT_DESIGNER_PAGE_ID ="floatDesignerPageId";




    /**
     * Each *_PARENT key is the matching panel key with a trailing 1: ROWPANEL_PARENT is
     * "rowdimpanel1" while ROWPANEL is "rowdimpanel", so the two are distinct control keys.
     */
    public static final String ROWPANEL_PARENT = "rowdimpanel1";

    public static final String COLPANEL_PARENT = "coldimpanel1";


    public static final String PAGEPANEL_PARENT = "pagedimpanel1";

    /**
     * ROWPANEL, COLPANEL and PAGEPANEL hold the same values as the row, column and page panel keys
     * in ReportQueryConstant.
     */
    public static final String ROWPANEL = "rowdimpanel";

    public static final String COLPANEL = "coldimpanel";

    public static final String PAGEPANEL = "pagedimpanel";

    public static final String DESIGENR_PANEL = "designer";

    public static final String BTN_QUERY_SETTING = "btn_querysetting";

    public static final String BTN_OK = "btn_ok";

    public static final String BTN_CANCEL ="btn_cancel";

    /**
     * The designer's own confirm and cancel keys carry a designer_ prefix and so differ from
     * BTN_OK and BTN_CANCEL above.
     */
    public static final String DESIGNER_OK = "designer_ok";

    public static final String DESIGNER_CANCEL = "designer_cancel";

    /**
     * BTN_FLOAT and BTN_SWITCH_LIST also take the designer_ prefix in their values despite their
     * BTN_ names.
     */
    public static final String BTN_FLOAT = "designer_float";

    public static final String BTN_SWITCH_LIST = "designer_switchlist";

    public static final String BTN_ADD_ROW_PART = "btn_addrowpart";
    public static final String BTN_ADD_COL_PART = "btn_addcolpart";

    public static final String DESIGNER_ROW_TAB = "rowtabap";

    public static final String DESIGNER_COL_TAB = "coltabap";

    /**
     * PRE_ROWPART and PRE_COLPART are the leading text of ROW_PART_KEY and COL_PART_KEY, so
     * "rowpartkey".startsWith(PRE_ROWPART) is true.
     */
    public static final String PRE_ROWPART = "rowpart";

    public static final String PRE_COLPART = "colpart";

    /**
     * Ends with an underscore, as does CACHE_TAR_, unlike the other keys here.
     */
    public static final String KEY_EBF7_ = "ebf7_";

    public static final String KEY_METRIGROUPFIELD = "metrigroupfield";

    /**
     * ROWPANEL_PREFIX "rowdim" is also the start of ROWPANEL "rowdimpanel", so a startsWith test
     * with the prefix matches the panel key as well; the column and page prefixes behave the same
     * way.
     */
    public static final String ROWPANEL_PREFIX = "rowdim";

    public static final String COLPANEL_PREFIX = "coldim";

    public static final String PAGEPANEL_PREFIX = "pagedim";

    public static final String METRICPANEL_PREFIX = "metricdim";

    public static final String ALL = "allPoint";

    public static final String SCHEME = "scheme";

    public static final String RECORD = "record";

    public static final String KEY_METRIC = "metric";

    /** 自定义F7控件前缀 */
    public static final String KEY_USERDEFINED_F7_PREFIX = "customize";

    /**
     * MODEL and DATASET hold the same values as ReportQueryConstant.MODEL and
     * ReportQueryConstant.RPT_QUERY_DATASET.
     */
    public static final String MODEL = "model";

    public static final String DATASET = "dataset";

    public static final String IS_MY_SHARE_NODE = "isMyShareNode";

    /**
     * QUERY_SETTING has the same value as CACHE_QUERY_SETTING, so the two constants are
     * interchangeable as strings.
     */
    public static final String QUERY_SETTING = "querysetting";
    public static final String ROW_ENTRYENTITY = "rowentryentity";
    public static final String COL_ENTRYENTITY = "colentryentity";
    /**
     * Each move value joins two area names with "to", such as "rowtocol" for ROW_TO_COL.
     */
    public static final String ROW_TO_PAGE = "rowtopage";
    public static final String ROW_TO_COL = "rowtocol";
    public static final String COL_TO_PAGE = "coltopage";
    public static final String COL_TO_ROW = "coltorow";

    public static final String ROW_PART_KEY = "rowpartkey";

    public static final String COL_PART_KEY = "colpartkey";

    /**drop是报表查询设计器特有的**/
    public static final String CUSTOM_DROP = "drop";

    /**
     * CUSTOM_CLOSE_TAB and CUSTOM_CLOSE_TABS differ only by a trailing s, so they are separate
     * action names.
     */
    public static final String CUSTOM_CLOSE_TAB ="closeTab";

    public static final String CUSTOM_CLOSE_TABS ="closeTabs";

    public static final String CHANGE_BY_DATASET ="changeByDataSet";

}
