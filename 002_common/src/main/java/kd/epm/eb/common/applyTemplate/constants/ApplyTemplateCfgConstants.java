/*
 * Holds the string keys that the apply-template configuration page uses for its form, buttons,
 * tabs, entry entities, flex panels, page-cache slots and configuration sub-entities. The class
 * has only constants. Several keys are built from others by adding an underscore suffix, so
 * renaming a panel or entity key means updating every key derived from it.
 */
package kd.epm.eb.common.applyTemplate.constants;

public class ApplyTemplateCfgConstants {

	/**
	 * This is the form identifier that all the control keys below belong to.
	 */
	public static final String PAGE_KEY = "eb_applytemplatecfg";

	// 按钮
	public static final String BTN_SAVE = "btn_save";
	public static final String BTN_EXIT = "btn_exit";
	// 页签
	public static final String TAB_ROWCOLCFG = "tab_rowcolcfg";
    public static final String TAB_BUSINESSPLAN = "tab_businessplan";
	public static final String TAB_APPLYBILL = "tab_applybill";
	/**
	 * Tab keys and entry-entity keys come in pairs that share a suffix, for example tab_applybill
	 * with entryentity_apply. Keep each pair together when you add a new bill type.
	 */
	public static final String ENTRYENTITY_APPLY = "entryentity_apply";
	public static final String TAB_COLLECTBILL = "tab_collectbill";
	public static final String ENTRYENTITY_COLLECT = "entryentity_collect";
	public static final String TAB_APPROVEBILL = "tab_approvebill";
	public static final String ENTRYENTITY_APPROVE = "entryentity_approve";
	public static final String TAB_SPLITBILL = "tab_splitbill";
	public static final String ENTRYENTITY_SPLIT = "entryentity_split";

	/**
	 * These keys cover the audit-trail controls for leaf members, non-leaf members and split
	 * proportions, plus the label that shows the chosen value.
	 */
	public static final String LEAF_AUDITTRAIL = "leaf_audittrail";
	public static final String NON_LEAF_AUDITTRAIL = "non_leaf_audittrail";
	public static final String SPLIT_PROPORTION_AUDITTRAIL = "split_audittrail";
	public static final String LABEL_AUDITTRAIL_VALUE = "label_audittrail_value";
	/**
	 * This is the key under which the audit-trail member id of the current column is held.
	 */
	public static final String CURRENT_COL_AUDITTRAIL_MEM_ID = "audittrailid";

    //页签-业务计划表维度配置
    public static final String FLEXPANEL_STATISTICS = "flexpanel_statistics";
    /**
     * Each flex panel key here plus an underscore gives the matching checkbox prefix declared
     * below, for example flexpanel_init_dim becomes flexpanel_init_dim_.
     */
    public static final String FLEXPANEL_INIT_DIM = "flexpanel_init_dim";
    public static final String FLEXPANEL_BUSINESSPLAN = "flexpanel_businessplan";
    public static final String ENTRYENTITY_BUSINESSPLAN = "entryentity_businessplan";
    //页签-单据类型配置
    public static final String TAB_BILLTYPE = "tab_billtype";

	//按钮-添加行
	public static final String BTN_ADDROW = "btn_addrow";
	//按钮-删除行
	public static final String BTN_DELROW = "btn_delrow";
	//按钮-导入
	public static final String BTN_IMPORT = "btn_import";
	//按钮-导出
	public static final String BTN_EXPORT = "btn_export";
	//按钮-启用
	public static final String BTN_ENABLE = "btn_enable";
	//按钮-禁用
	public static final String BTN_DISABLE = "btn_disable";

	//列配置缓存key
	public static final String CACHE_COLUMN_LIST_KEY = "cache_column_list_key";
	//维度配置缓存key
	public static final String CACHE_DIM_CFG_KEY = "cache_dim_cfg_key";
    //数据初始化维度配置缓存key
    public static final String CACHE_DATA_INIT_DIM_CFG_KEY = "cache_data_init_dim_cfg_key";
	//列分组配置缓存key
	public static final String CACHE_COL_CFG_KEY = "cache_col_cfg_key";
	//表格配置缓存key
	public static final String CACHE_TABLE_CFG_KEY = "cache_table_cfg_key";

	// 配置子表实体
	public static final String EB_APPLYTEMPLATE_TABLECFG = "eb_applytemplate_tablecfg";
	/**
	 * These are the entity names of the dimension, column, import and data-initialization
	 * configuration records that sit under a template, alongside the table configuration entity.
	 */
	public static final String EB_APPLYTEMPLATE_DIMCFG = "eb_applytemplate_dimcfg";
	public static final String EB_APPLYTEMPLATE_COLCFG = "eb_applytemplate_colcfg";
	public static final String EB_APPTEMPLATE_CFGIMPORT = "eb_apptemplate_cfgimport";
    //数据初始化维度配置document
    public static final String EB_APPLYTEMPLATE_DATAICFG = "eb_applytemplate_dataicfg";


	// 业务计划表维度选择框key前缀
    public static final String BUSINESS_PANEL_DIM_CHECKBOX_PREFIX = "flexpanel_businessplan_";

	//统计项维度选择框key前缀
	public static final String STATISTICS_PANEL_DIM_CHECKBOX_PREFIX = "flexpanel_statistics_";

    //数据初始化维度选择框key前缀
    public static final String DATAINIT_PANEL_DIM_CHECKBOX_PREFIX = "flexpanel_init_dim_";

	/**
	 * This prefix plus a preset field key gives that field's column key in
	 * BussPlanEntryPresetFieldsEnum. For example, "status" becomes
	 * "entryentity_businessplan_status".
	 */
	public static final String BUSINESS_ENTRY_COL_PREFIX = "entryentity_businessplan_";

	public static final String AUDITTRAILPANEL = "audittrailpanel";
	/**
	 * AUDITPANEL and AUDITTRAILPANEL hold the same string, so a comparison against either one
	 * matches the same control.
	 */
	public static final String AUDITPANEL = "audittrailpanel";

	/**
	 * This key is separate from the audit-trail panel key and names the panel that belongs to the
	 * current column.
	 */
	public static final String CURRENTAUDITTRAILPANEL="currentaudittrailpanel";
}
