/*
 * Holds the string keys and small integer codes used by the report query screens: entity names,
 * control and panel keys, button and operation keys, page parameter names, cache keys and
 * left-tree node categories. Every member is a public static final compile-time constant, so its
 * value is inlined into calling classes at compile time, and a changed value only reaches classes
 * that are recompiled. Several entries share a value with another entry here or in
 * ReportQueryDesignerConstant, so code comparing such a key cannot tell which constant produced
 * it. The four check codes 1 to 4 are plain values, not bit flags: NUMBER_CHECK | NAME_CHECK gives
 * 3, which is the either-or code, while the code for checking both is 4.
 */
package kd.epm.eb.common.constant;

/**
 * 报表查询设计界面相关常量
 *
 */
public class ReportQueryConstant {

    /**
     * Same value as ReportQueryDesignerConstant.CACHE_TAB, so the two constants name one cache
     * entry for as long as their values stay equal.
     */
    public static final String CACHE_TAB = "cache_tab";//缓存选中的tab头

    // 报表查询过程
    public static final String ENTITYNAME_EB_REPORTQUERYPROCESS = "eb_reportqueryprocess";

    //模板实体
    public static final String ENTITYNAME_EB_TEMPLATEENTITY = "eb_templateentity";

    //报表查询
    public static final String ENTITYNAME_EB_REPORTQUERY = "eb_reportquery";

    //报表目录
    public static final String ENTITYNAME_EB_REPORTCATALOG = "eb_reportcatalog";

    //数据集目录
    public static final String ENTITYNAME_EB_DATASETCATALOG = "eb_datasetcatalog";

    //报表分享
    public static final String ENTITYNAME_EB_REPORTSHARE = "eb_reportshare";

    //模型
    public static final String ENTITYNAME_EPM_MODEL = "epm_model";

    //数据集
    public static final String ENTITYNAME_EB_DATASET = "eb_dataset";

    //分享
    public static final String ENTITYNAME_RPT_SHARE ="eb_reportshare";

    //查询方案
    public static final String ENTITY_NAME_RPT_SCHEME = "eb_reportscheme";
    // 表格参数
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Keys of the four tree expand and shrink actions, each covering either all nodes or only the
     * current one.
     */
    public static final String EXPAND_ALL = "expand_all";
    public static final String SHRINK_ALL = "shrink_all";
    public static final String EXPAND_CURRENT = "expand_current";
    public static final String SHRINK_CURRENT = "shrink_current";
    public static final String MODELSWITCH = "modelswitch";
    /**
     * Depth limit of 20; TempUserPermConstant.MAX_LEVEL has the same value but is a separate
     * constant, so changing one leaves the other at 20.
     */
    public static final int MAXLEVEL = 20;
    /**
     * Same value as ReportQueryDesignerConstant.CACHE_TEMPLATE_MODEL.
     */
    public static final String TEMPLATE_MODEL = "TemplateModel";
    public static final String BGTEMPLATE_INFO = "bgtemplate_info";

    //查询结果
    public static final String RPT_QUERY_NUMBER = "number";
    public static final String RPT_QUERY_LONGNUMBER = "longnumber";
    public static final String RPT_QUERY_NAME = "name";
    public static final String RPT_QUERY_DESC = "description";
    public static final String RPT_QUERY_REPORTCATALOG = "reportcatalog";
    public static final String RPT_QUERY_TEMPLATETYPE = "templatetype";
    public static final String RPT_QUERY_TEMPLATE = "template";
    /**
     * Holds "model", the same value as MODEL below, not "modelid" as PARAM_MODEL_ID does.
     */
    public static final String RPT_QUERY_MODELID = "model";
    public static final String RPT_QUERY_DATA = "data";//查询数据集合json
    public static final String RPT_QUERY_CREATOR = "creator";
    public static final String RPT_QUERY_CREATETIME = "createtime";
    public static final String RPT_QUERY_CREATEORG = "createorg";
    public static final String RPT_QUERY_MODIFIER = "modifier";
    public static final String RPT_QUERY_MODIFYTIME = "modifytime";

    /**
     * Same value as ReportQueryDesignerConstant.DATASET.
     */
    public static final String  RPT_QUERY_DATASET = "dataset";
    public static final String RPT_SOURCE = "sourceid";

    //控件名称
    public static final String TAB_REPORTTAB = "reporttab";
    public static final String TABAP = "tabap";

    public static final String TAB_RPTQUERY = "tab_rptquery";
    public static final String TAB_DIMSET = "tab_dimset";

    public static final String TAB_MYINTEREST = "tab_myinterest";
    public static final String TAB_MYREPORT = "tab_myreport";


    public static final String TREEVIEWAP = "treeviewap";
    public static final String PANEL_TREEOP = "panel_treeop";

    public static final String PANEL_TREEBTN = "panel_treebtn";
    public static final String PANEL_TREESEARCH = "panel_treesearch";
    public static final String PANEL_EB_PAGETITLEPANEL = "pagetitlepanel";
    /**
     * PANEL_EB_PAGEDIMPANEL, PANEL_EB_ROWDIMPANEL and PANEL_EB_COLDIMPANEL hold the same values as
     * PAGEPANEL, ROWPANEL and COLPANEL in ReportQueryDesignerConstant; PANEL_EB_ROWCOLDIMPANEL
     * carries an eb_ prefix that those three lack.
     */
    public static final String PANEL_EB_PAGEDIMPANEL = "pagedimpanel";
    public static final String PANEL_EB_ROWCOLDIMPANEL = "eb_rowcoldimpanel";
    public static final String PANEL_EB_ROWDIMPANEL = "rowdimpanel";
    public static final String PANEL_EB_COLDIMPANEL = "coldimpanel";
    public static final String PANEL_EB_DOPANEL = "eb_dopanel";
    public static final String PANEL_EB_OPPANEL = "eb_oppanel";
    public static final String PANEL_BILLLIST  = "billlistpanel";
    public static final String PANEL_REPORT = "reportpanel";
    public static final String PANEL_EB_ADVCONAP = "advconap";
    public static final String PANEL_EB_TEMPLATELIST = "templatelistpanelap";
    public static final String PANEL_EB_DATASETLIST = "accountpanel";

    public static final String PANEL_EB_DIMCONTENTPANEL = "eb_dimcontentpanel";

    public static final String PANEL_EB_MYINTEREST = "myinterestpanel";
    public static final String PANEL_EB_MYREPORTLIST = "myreportlistpanel";

    //模型对象树字段标识
    public static final String MODEL = "model";
    public static final String MODELLABEL = "modellabel";
    public static final String MODELLABELRPT = "modellabelrpt";

    //目录树字段标识
    public static final String REPORT = "report";
    //operate的值
    public static final String BTN_ADDNEW = "btn_addnew";
    public static final String BTN_DELETE = "btn_delete";
    public static final String BTN_MODIFY = "btn_modify";
    public static final String BTN_UP = "btn_up";
    public static final String BTN_DOWN = "btn_down";
    public static final String TB_MAIN ="tbmain";

    public static final String BTN_INTEREST = "btn_interest";
    public static final String BTN_UNINTEREST = "btn_uninterest";
    public static final String BTN_SAVEASINTEREST = "btn_saveasinterest";

    public static final String BTN_SHARE ="btn_share";
    public static final String BTN_SHARERECORD ="btn_sharerecord";

    public static final String BTN_BASEINFO ="btn_baseinfo";
    public static final String BTN_DATAUNIT ="btn_dataunit";
    public static final String BTN_EMPTYSHOWTYPE ="btn_emptyshowtype";
    /** 隐藏空行 */
    public static final String BTN_HIDEEMPTYROW ="btn_hideemptyrow";
    /** 隐藏空列 */
    public static final String BTN_HIDEEMPTYCOL ="btn_hideemptycol";
    /** 显示空行 */
    public static final String BTN_SHOWEMPTYROW ="btn_showemptyrow";
    /** 显示空列 */
    public static final String BTN_SHOWEMPTYCOL ="btn_showemptycol";
    /** 隐藏空行、列 */
    public static final String BTN_HIDEEMPTYALL ="btn_hideemptyall";
    /** 显示空行、列 */
    public static final String BTN_SHOWEMPTYALL ="btn_showemptyall";
    public static final String BTN_REFRESH ="btn_refresh";
    /**
     * BTN_OK and BTN_CANCEL hold the same values as the constants of the same names in
     * ReportQueryDesignerConstant.
     */
    public static final String BTN_OK ="btn_ok";
    public static final String BTN_CANCEL ="btn_cancel";

    public static final String BTN_SHOW ="btn_show";
    public static final String BTN_CLOSE ="btn_close";
    /**
     * BTN_EXIT and BTN_EXIT1 are distinct keys; TempUserPermConstant.BTN_EXIST holds the same
     * "btn_exit" value as BTN_EXIT.
     */
    public static final String BTN_EXIT ="btn_exit";
    public static final String BTN_EXIT1 ="btn_exit1";

    public static final String BTN_SCHEME_SAVE_AS ="btn_schemesaveas";
    public static final String SELECT_SCHEME = "selectscheme";

    public static final String ICON_UNLOCK = "unlockicon";
    public static final String ICON_LOCK = "lockicon";
    /**
     * The report-tree switch key differs from TREEPANELSWITCH only by its rpt suffix, so the two
     * are separate controls.
     */
    public static final String TREEPANELSWITCHRPT = "treepanelswitchrpt";
    public static final String TREEPANELSWITCH ="treepanelswitch";


    /**
     * 报表查询的key 报表ID 模型ID, tab页key, 用户, 报表查询ID, 报表查询的父ID
     */
    public static final String 	PARAM_RPT_ID = "rptid";

    /**
     * Holds "modelid", distinct from the "model" value used by RPT_QUERY_MODELID and MODEL.
     */
    public static final String 	PARAM_MODEL_ID = "modelid";

    public static final String 	PARAM_TAB_KEY = "tabkey";

    public static final String 	PARAM_REPORTQUERY_ID = "reportquery_id";

    public static final String 	PARAM_USER = "user";

    public static final String 	PARAM_PARENT = "parent";

    public static final String  PARAM_OPERATE = "operate";

    public static final String PARAM_TEMPLATE_ID = "templateid";
    /**
     * Shares the value "templatetype" with RPT_QUERY_TEMPLATETYPE.
     */
    public static final String PARAM_TEMPLATE_TYPE = "templatetype";

    //图片路径
    public static final String IMG_RIGHT_HOVER_URL ="/icons/pc/other/right_hover.png";
    /**
     * Both image paths start with a slash and lie in the same icons folder, differing only in the
     * file name.
     */
    public static final String IMG_LEFT_HOVER_URL ="/icons/pc/other/left_hover.png";
    /**
     * 缓存该用户模型下分享成功 的keys
     */
    public static final String KEY_SHARE ="share";
    /**
     * 缓存树根节点的key
     */
    public static final String KEY_ROOT ="root";
    /**
     * The default and public numbers differ only in their leading digits, so as strings "01_sys"
     * sorts before "02_sys".
     */
    public static final String KEY_DEFNUM ="01_sys";
    public static final String KEY_PUBLICNUM ="02_sys";

    /**
     * Operation values for editing and adding, alongside the save-as and share values below.
     */
    public static final String KEY_OPERATE_EDIT ="edit";
    public static final String KEY_OPERATE_ADD ="add";

    public static final String KEY_OPERATE_SAVEAS ="saveas";
    public static final String KEY_OPERATE_SHAREREAD ="shareread";//分享只读

    public static final String KEY_OPERATE_SHAREADD ="shareadd";//分享编辑

    public static final String KEY_OPERATE_SHARESTART ="sharestart";//来自分享目录数据起始
    public static final String KEY_OPERATE_PUBLICSTART ="publicstart";//来自公共目录起始


    //自定义浮点菜单
    public static final String KEY_FLOATMENUAP = "floatmenuap";

    public static final String KEY_FLOATMENUITEMAP = "floatmenuitemap";

    //自定义维度过滤
    public static final String CUSTOM_DIM_FIELTER = "customdimfielter";

    //选中树节点后给后台传递的信息: 数据源id 数据源类型 是否数据集 是否共享目录
    public static final String KEY_TAR_PK_ID = "tarPkId";

    public static final String TARGET_ID = "targetid";

    public static final int DEFSIZE =16;
    //标识是校验编码
    public static final int NUMBER_CHECK = 1;
    //标识是校验名称
    public static final int NAME_CHECK = 2;
    //标识是校验编码或名称，用于同一个右键分要校验编码或名称的场景
    public static final int NUMBER_OR_NAME_CHECK =3;
    //标识是校验编码及名称，用于同一个右键分要校验编码及名称的场景
    public static final int NUMBER_AND_NAME_CHECK =4;

    /*
     * 将数据单位、成员展示、隐藏空行、隐藏空列、度量展示进行缓存项的key
     */
    public static final String CACHE_DATA_UNIT = "cache_data_unit";
    /**
     * Cache keys for the view options each carry the cache_ prefix; hidden empty rows and hidden
     * empty columns use two different keys.
     */
    public static final String CACHE_MEMBER_SHOWTYPE = "cache_member_showtype";
    public static final String CACHE_HIDE_EMPTY_ROW = "cache_hide_empty_row";
    public static final String CACHE_HIDE_EMPTY_COL = "cache_hide_empty_col";
    public static final String CACHE_METRICDISPLAY = "cache_metricdisplay";

    /**
     * 维度面板可否可见, 左侧树面板会影响该值
     */
    public static final String CACHE_DIMCONTENT_VISIABLE = "cache_dimcontent_visiable";


    /**
     * 将左侧树面板的显示状态缓存
     * lockLeftTree 是否锁定左侧目录方案, true:锁定, false:固定
     *
     * LeftTree_visiable：左侧树界面显示与否
     */
    public static final String CACHE_LOCKLEFTTREE = "cache_lockLeftTree";
    /**
     * Unlike most cache keys here, this value keeps capital letters, as does CACHE_LOCKLEFTTREE,
     * so a lookup must use the same case.
     */
    public static final String CACHE_LEFTTREE_VISIABLE = "cache_LeftTree_visiable";

    /**
     * 左树节点的类型
     */
    public static final String CATEGORY_ROOT = "root";
    public static final String CATEGORY_INIT = "init-category";
    public static final String CATEGORY_FLODER = "floder";
    /**
     * CATEGORY_REPORT has the same value as REPORT, and CATEGORY_ROOT the same as KEY_ROOT, so a
     * node category and those keys compare equal.
     */
    public static final String CATEGORY_REPORT = "report";
    /**
     * The share and public report categories extend the report value with a suffix, so an equality
     * test against CATEGORY_REPORT does not match them, while
     * "report-share".startsWith(CATEGORY_REPORT) is true.
     */
    public static final String CATEGORY_REPORT_SHARE = "report-share";
    public static final String CATEGORY_REPORT_PUBLIC = "report-public";
    public static final String CATEGORY_SHARE="share-category";
    public static final String CATEGORY_DIM="dim-category";
    /**
     * Extends the CATEGORY_DIM value with a suffix in the same way, so a startsWith test on
     * CATEGORY_DIM also matches it.
     */
    public static final String CATEGORY_DIM_FLODER="dim-category-floder";


    /**
     * The value is upper-case and lacks the cache_ prefix that most other cache keys here use.
     */
    public static final String CACHE_MODEL = "KEY_MODEL_ID";

}
