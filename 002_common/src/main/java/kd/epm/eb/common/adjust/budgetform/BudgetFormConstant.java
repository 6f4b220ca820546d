package kd.epm.eb.common.adjust.budgetform;

/**
 * @description 预算表单常量
 */
public class BudgetFormConstant {

    /**
     * 标准调整插行
     */
    public static final String BGM_ADJUST_ADDROW = "bgm_adjust_addrow";

    /**
     * 报表方案下发任务标准调整
     */
    public static final String BGM_ADJUST_SCHEMATASK = "bgm_adjust_schematask";

    /**
     * 报表方案下发规则
     */
    public static final String BGM_PRTSCHEMA_RULE = "bgm_rptschema_rule";

    /**
     * 传入参数的json key 该组织视图下的适用方案
     */
    public static final String ASSIGNSCHEMA = "assignschema";

    /**
     * 传入参数的json key 该组织视图下的适用方案，json形式
     */
    public static final String ASSIGNSCHEMAJSON = "assignschemajson";
    /**
     * 传入参数的json key 来源id
     */
    public static final String SOURCE_ID = "sourceid";

    /**
     * 传入参数的json key 方案类型
     */
    public static final String SCHEMA_TYPE = "schematype";
    /**
     * 传入参数的json key 组织视图id
     */
    public static final String ORG_VIEW_ID = "orgviewid";
    /**
     * 传入参数的json key 期间id
     */
    public static final String PERIOD_ID = "periodid";
    /**
     * 传入参数的json key 数据类型id
     */
    public static final String DATATYPE_ID = "datatypeid";
    /**
     * 传入参数的json key 版本id
     */
    public static final String VERSION_ID = "versionid";
    /**
     * tab控件，分为组织、模板、报表，仅组织可用
     */
    public static final String LEFT_TAB = "lefttab";
    /**
     * tab控件标识，组织
     */
    public static final String ORGTAB = "orgtab";
    /**
     * 组织树
     */
    public static final String ORGTREE = "orgtree";
    /**
     * 模板树
     */
    public static final String TEMPLATETREE = "templatetree";
    /**
     * 方案下的报表组织列表
     */
    public static final String REPORT_LIST = "reportlist";
    /**
     * 添加按钮
     */
    public static final String BTN_ADD = "btn_add";
    /**
     * 移除按钮
     */
    public static final String BTN_REMOVE = "btn_remove";
    /**
     * 全部勾选按钮
     */
    public static final String BTN_SELECT_ALL = "select_all_temp";
    /**
     * 全部取消按钮
     */
    public static final String BTN_CLEAR_ALL = "clear_all_temp";
    /**
     * 全部展开按钮
     */
    public static final String BTN_EXPAND_ALL = "expand_all_temp";
    /**
     * 全部收起按钮
     */
    public static final String BTN_SHRINK_ALL = "shrink_all_temp";
    /**
     * 搜索框
     */
    public static final String SEARCHAP_TEMP = "searchap_temp";
    /**
     * 上一个位置按钮
     */
    public static final String PRE_TEMP = "pre_temp";
    /**
     * 下一个位置按钮
     */
    public static final String NEXT_TEMP = "next_temp";
    /**
     * 树形控件
     */
    public static final String TREEVIEW = "treeviewap";

    /**
     * 报表组织-已选列表
     */
    public static final String ENTRY_ENTITY = "entryentity";
    /**
     * 报表组织-可选列表
     */
    public static final String BILLLIST = "billlistap";

    /**
     * 回调 callback_schema_task
     */
    public static final String CALLBACK_SCHEMA_TASK = "callback_schema_task";

    /**
     * 回调 callback_budget_form_rule
     */
    public static final String CALLBACK_BUDGET_FORM_RULE = "callback_budget_form_rule";

    /**
     * 回调 callback_close_report
     * 弹窗关闭后刷新
     */
    public static final String CALLBACK_CLOSE_REPORT = "callback_close_report";

    /**
     * 缓存key-任务列表
     */
    public static final String SCHEMA_TASK_CACHE = "schemaTaskCache";
    /**
     * 缓存key-树形组织ids
     */
    public static final String ORG_IDS_CACHE = "orgIdsCache";
    /**
     * 缓存key-树形组织视图标识id
     */
    public static final String ORG_VIEW_ID_CACHE = "orgViewIdCache";
    /**
     * 缓存key-聚焦节点标识id
     */
    public static final String FOCUS_ID_CACHE = "focusIdCache";
    /**
     * 缓存key-预算表报表成员缓存
     */
    public static final String RPT_DIM_MEMBER_CACHE = "rptDimMemberCache";
    /**
     * 缓存key-报表组织视图id
     */
    public static final String RPT_ORG_VIEW_ID_CACHE = "rptOrgViewIdCache";
    /**
     * 缓存key-树节点选中的结果
     */
    public static final String SEARCH_RESULT_CACHE = "searchResultCache";
    /**
     * 缓存key-期间树节点
     */
    public static final String PERIOD_TREE_NODE_CACHE = "periodTreeNodeCache";
    /**
     * 参与规则的模板
     */
    public static final String RULE_TEMP_IDS_CACHE = "ruleTempIdsCache";

    /**
     * 查找模板
     */
    public static final String TEMP_SEARCH_RESULT_CACHE = "tempSearchResultCache";

    /**
     * 继续任务按钮
     */
    public static final String BTN_CONTINUE = "btn_continue";

    /**
     * 确定按钮
     */
    public static final String BTN_OK = "btnok";
    /**
     * 下达方式切换开关
     */
    public static final String SCHEMA_SWITCH = "schema_switch";

    /**
     * 关闭按钮
     */
    public static final String TIP_CLOSE = "vectorap_close";

    /**
     * 默认组织id
     */
    public static final String DEFAULT_ORG_ID = "defaultOrgId";
}
