/*
 * Shared constants for execution analysis. Most are string keys under which query parameters,
 * paging position, expand state, panel ids and cached maps are stored and read back. The numeric
 * limits cap rows and cells; maxShowRow (10000) is also the default for
 * AnalyseQueryParameter.maxQueryData. maxShowEntry is 7,000,000 cells, which at 10000 rows allows
 * 700 columns. AMOUNT_RANGE ("amountRange") and AMOUNT_RANGE_LOW ("amountrange") differ only in
 * letter case, so they are distinct keys. canClickRows and NOT_REMOVE_PAGE_DIMS come from
 * Arrays.asList and are fixed-size, and FIX_ROWS comes from Collections.singletonList and is
 * immutable, so none of them can be added to at run time.
 */
package kd.epm.eb.common.execanalyse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 执行分析常量定义类
 */
public class ExecAnalyseConstant {

    /**
     * 特殊处理信息数据主键
     **/
    public static final String Special_Member_Map = "specialMemberMap";

    /**
     * 维度成员单元格换name数据主键
     **/
    public static final String Replace_Name_Map = "replaceNameMap";

    /**
     * 数据分录key,查询使用
     */
    public static final String ENTITY_KEY = "entryentity1";

    /**
     * 最大返回行数
     */
    public static final int maxShowRow = 10000;


    /**
     * 执行分析线程执行行数
     */
    public static final int threadExecute = 5000;

    /**
     * 最大显示数据量：最大行数 * 最大列数
     */
    public static final int maxShowEntry = 7000000;


    /**
     * 最大导出行数
     */
    public static final int maxExportRow = 500000;

    /**
     * 窗口显示最大行数
     */
    public static final int maxWindowRow = 1000;


    /**
     * 基础查询组成维度
     */
    public static final String BASE_QUERY_PARAM = "baseQueryParam";

    /**
     * 期间维:最大可选期间
     */
    public static final String MAX_MONTH_MAP = "maxMonthMap";

    /**
     * 初始查询组成维度
     */
    public static final String INIT_QUERY_PARAM = "initQueryParam";

    /**
     * 当前查询组成维度
     */
    public static final String CUR_QUERY_PARAM = "curQueryParam";

    /**
     * 发生额
     */
    public static final String AMOUNT_PERIODS = "amountPeriods";

    /**
     * 发生额范围
     */
    public static final String AMOUNT_RANGE = "amountRange";

    /**
     * 发生额范围：有满足条件数据的期间
     */
    public static final String AMOUNT_RANGE_LOW = "amountrange";

    /**
     * 需要合计
     */
    public static final String NEED_TOTAL = "needTotal";

    /**
     * 期间范围：有满足条件数据的期间
     */
    public static final String PERIOD_RANGE = "periodRange";
    /**
     * Both this value and PERIOD_AFTER begin with PERIOD_RANGE_PRE ("range_"), so any startsWith
     * test on that prefix also matches these two keys. PERIOD_RANGE ("periodRange") does not begin
     * with that prefix.
     */
    public static final String PERIOD_PRE = "range_pre";
    /**
     * Paired with PERIOD_PRE; the two values differ only after the shared "range_" prefix, "pre"
     * versus "after".
     */
    public static final String PERIOD_AFTER = "range_after";

    /**
     * 期间范围前缀
     */
    public static final String PERIOD_RANGE_PRE = "range_";

    /**
     * 行数据entry前缀
     */
    public static final String ENTITY_PREFIX = "entryentity_";

    /**
     * 模板一页签前缀
     */
    public static final String PANEL_PREFIX = "panel_";

    /**
     * 维度key维度号映射
     */
    public static final String DIM_KEY_MAP = "dimKeyMap";

    /**
     * 当前列KEY映射
     */
    public static final String COL_KEY_MAP = "curColKeyMap";

    /**
     * 判断是否是来自分析表
     */
    public static final String IS_LOAD_SCHEME = "loadScheme";

    /**
     * 界面页签
     */
    public static final String FILTER_AP_KEY = "reportfilterap";

    /**
     * 查询panel
     */
    public static final String QUERY_PANEL_KEY = "querypanel";

    /**
     * 合计panel
     */
    public static final String TOTAL_PANEL_KEY = "totalpanel";

    /**
     * 过滤器获取值来自于方案--过滤器使用标记
     */
    public static final String SCHEME_FILTER_TAG = "schemefilter_tag";

    /**
     * 有值来自于维度中文名字段后缀
     */
    public static final String PATH_SUFFIX = "_path";

    /**
     * 行维度父亲成员缓存
     */
    public static final String ROW_DIM_PROP_PRE = "rowdimprop_";

    /**
     * 本次切分修改的行成员
     */
    public static final String COL_MEMBER_CHANGE = "colMembers_change";

    /**
     * 当前所有列成员
     */
    public static final String COL_MEMBER = "colMembers";

    /**
     * 该列所有最小期间成员
     */
    public static final String MIN_PERIOD_MEMBER = "minPeriodMember";

    /**
     * 修改了合计状态
     */
    public static final String NEED_TOTAL_CHANGE = "needTotal_change";

    /**
     * 是否重置
     */
    public static final String IS_RESET = "isReset";

    /**
     * 按行切分查询标识
     */
    public static final String SPLIT_QUERY = "splitquery";

    /**
     * 校验维度权限
     */
    public static final String CHECK_DIM_PERM = "checkdimperm";

    /**
     * 基础权限
     */
    public static final String BASE_PERM_KEY = "#";


    /**
     * 支持点击指标:控制占用、控制执行、控制实际、预算占用
     */
    public static final List<AnalysePreColType> canClickRows = Arrays.asList(AnalysePreColType.CONTROL_OCCUPY,
            AnalysePreColType.CONTROL_EXECUTE,
            AnalysePreColType.CONTROL_ACTUAL,
            AnalysePreColType.BUD_OCCUPY);

    /**
     * 多维分析中固定不可筛选维度
     */
    public static final List<String> NOT_REMOVE_PAGE_DIMS = Arrays.asList(SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.ChangeType.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber());

    /**
     * 上一次展开维度
     */
    public static final String PRE_EXPAND_DIM = "preExpandDim";
    /**
     * 下一页起始行
     */
    public static final String NEXT_PAGE_START_ROW = "nextPageStartRow";
    /**
     * 页码
     */
    public static final String PAGE_INDEX = "pageIndex";
    /**
     * 当前展开
     */
    public static final String CUR_EXPAND_KEY = "curExpandKey";
    /**
     * 隐藏行KEY
     */
    public static final String EXPAND_KEYS = "expandKeys";

    /**
     * 显示路径KEY
     */
    public static final String PATH_PANEL = "pathpanel";

    /**
     * 被展开的节点行号集合
     *
     */
    public static final String EXPAND_ROWS = "expandRows";

    /**
     * 关联展开的节点行号集合
     */
    public static final String REL_EXPAND_ROWS = "relExpandRows";


    /**
     * 超过最大行限制，本次插入的最大数据行
     */
    public static final String INSERT_MAX_LIMIT_ROW = "insertMaxLimitRow";

    /**
     * 期间维成员名称
     */
    public static final String SPEC_LEVEL_COUNT = "spec_level_count";

    /**
     * 固定行成员
     */
    public static final List<String> FIX_ROWS = Collections.singletonList(SPEC_LEVEL_COUNT);

    /**
     * 展开方式
     */
    public static final String SHOW_LEVEL = "showlevel";

    /**
     * 基准行
     */
    public static final String BASE_ROW = "baseRow";

    /**
     * 计量比行
     */
    public static final String REL_ROW = "relRow";

    /**
     * 展开维度成员key
     */
    public static final String EXPAND_MEMBER = "expandMember";

    /**
     * 关联展开定位行
     */
    public static final String EXPAND_FOCUS_ROW = "expandFocusRow";

    /**
     * 无指标权限提示值 --xxx
     */
    public static final String NOT_PERM_CELL = "notPermCell";

}
