/*
 * Holds the keys and column definitions for assigning templates to users, user groups and
 * organizations, shown from template, user and organization tabs. Paired lists name each tab's
 * columns by field key and by display label in the same order. Each label comes from a getter that
 * builds a MultiLangEnumBridge from a Chinese text, a resource key and the epm-eb-common project,
 * then returns loadKDString. Because the label lists are static fields, the getters run once for
 * them during class initialization, while direct getter calls evaluate each time.
 */
package kd.epm.eb.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public class TempUserPermConstant {

    //分配按钮
    public static final String SHOW_ENTITY = "entity_allocate";
    public static final String SELECT_SHOW_WAY = "select_showway";
    public static final String SHOW_WAY_CACHE = "showWay";
    public static final String QUERY_SHOW_WAY = "queryShowWay";

    // 树形展示
    public static final String TREE_TEMPLATE = "tree_template";
    public static final String MODEL = "model";

    public static final String MODEL_ID = "modelid";
    //取消分配
    public static final String BTN_ALLOCATE_CANCEL = "btn_allocate_cancel";
    // 取消分配事件
    public static final String ALLOCATE_CANCEL_KEY = "handleCancelAllocate";
    //分配
    public static final String BTN_ALLOCATE = "btn_allocate";
    // 选择用户组
    public static final String BTN_SELECT_USERGROUP = "btn_select_usergroup";
    // 选择用户
    public static final String BTN_SELECT_USER = "btn_select_user";
    // 移除用户_BTN
    public static final String BTN_REMOVE_USER = "btn_remove_user";
    // 选择组织
    public static final String BTN_SELECT_ENTITY = "btn_select_entity";
    // 移除组织_BTN
    public static final String BTN_REMOVE_ENTITY = "btn_remove_entity";
    // 用户_CONTAINER
    public static final String ENTITY_USER = "entity_user";
    // 组织_CONTAINER
    public static final String ENTITY_ENTITY = "entity_entity";
    // 工具栏
    public static final String TOOLBARAP = "toolbarap";
    // 上一个
    public static final String SEARCHBEFORE = "searchbefore";
    // 下一个
    public static final String SEARCHNEXT = "searchnext";
    /**
     * Same depth limit of 20 as ReportQueryConstant.MAXLEVEL, kept as a separate constant.
     */
    public static final int MAX_LEVEL = 20;

    public static final String TEMPLATECACHEIDS = "templatecacheids";
    public static final String CACHE_SELECTTEMPLATE_KEY = "selecttemplate_key";

    //树型模式下缓存map
    public static final String TREE_NODE_MAP_CACHE = "treeNodeMapCache";

    public static final String HIT_NODES = "hitNodes";

    public static final String SEARCH_RESULT = "search_result";

    public static final String SELECT_ENTITY = "select_entity";

    public static final String ADD_BASE_USER = "addBaseUser";

    public static final String ADD_BASE_USER_GROUP = "addBaseUserGroup";

    public static final String SEARCH_AP = "searchap";

    /**
     * Three operation names joined by commas with no spaces, unlike the select lists below, whose
     * names follow a comma and a space.
     */
    public static final String FIELD_ALL_LOCK = "new,edit,view";


    // 退出
    public static final String BTN_EXIST = "btn_exit";

    // 查询按钮
    // 查询_BTN
    public static final String BTN_QUERY = "btn_query";
    // 用户模板明细报表主体
    public static final String FORM_USER_PERM_REPORT = "eb_usertemplatereport";

    // 形态_行
    public static final String ROW_ENTITY_TYPE = "entitytype";

    // 选择组织_行
    public static final String ROW_SELECT_ENTITY = "selectentity";

    // 选择组织范围_行
    public static final String ROW_SELECT_ENTITY_RANGE = "selectentityrange";

    // 选择组织排除_行
    public static final String ROW_SELECT_ENTITY_EXCLUDE = "isexclude";

    //选择用户_行
    public static final String ROW_SELECT_USER = "selectuser";

    // 模板_FIELD
    public static final String TEMPLATE = "templateid";

    // 应用模板_FIELD
    public static final String APPLY_TEMPLATE = "applytemplate";

    // 用户字段
    public static final String USER_ID = "userid";
    // 组织字段
    public static final String ENTITY_ID = "entityid";
    //查询字段
    public static final String QUERY_SELECT_FIELD = "id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entity_exclude, entitytype";
    /**
     * QUERY_SELECT_FIELD above lists eleven fields as one literal, so renaming a field constant
     * such as TEMPLATE, USER_ID or ENTITY_RANGE does not change it; BASE_QUERY_SELECT_FIELD is a
     * three-field list in the same comma-and-space format.
     */
    public static final String BASE_QUERY_SELECT_FIELD = "id, name, number";
    // 模板类型
    public static final String TEMPLATE_TYPE = "templatetype";

    // 用户类型
    public static final String USER_TYPE = "usertype";

    // 组织类型
    public static final String ENTITY_TYPE = "entitytype";

    // 组织范围
    public static final String ENTITY_RANGE = "entity_range";

    // 排除组织
    public static final String ENTITY_EXCLUDE = "entity_exclude";

    // 组织类型
    public static final String ENTITY_TYPE_ = "entity_type";

    // 模板类型
    public static final String TEMP_TYPE = "temp_type";

    // 模板编码
    public static final String TEMP_NUMBER = "temp_number";

    // 模板名称
    public static final String TEMP_NAME = "temp_name";

    // 用户名称
    public static final String USER_NAME = "user_name";

    // 组织名称
    public static final String ENTITY = "entity";

    // 分配标记
    public static final String ALLOCATE_ID = "allocate_id";

    // 标记
    public static final String SIGN_KEY = "sign_key";

    // 模板
    public static final String TEMP_KEY = "template";
    // 模板分类(类型)
    public static final String TYPE = "type";
    // 用户分类
    public static final String FLAG = "flag";

    public static final String TEMPLATE_CATALOG = "templatecatalog";

    /***********************************模板用户分配下的三个页签变换分别展示列定义字段******************************************/
    // 模板
    public static final List<String> TEMPLATE_SHOW_COLS = Arrays.asList(TEMP_NUMBER, TEMP_NAME, TEMP_TYPE);
    /**
     * Labels for TEMPLATE_SHOW_COLS in matching order: index 0 pairs temp_number with
     * getTempNumber(), index 1 temp_name with getTempName(), index 2 temp_type with getTempType(),
     * so reordering one list without the other misaligns keys and labels. Arrays.asList gives a
     * fixed-size list: add and remove throw UnsupportedOperationException, while set changes the
     * shared static list.
     */
    public static final List<String> TEMPLATE_SHOW_COLS_NAMES = Arrays.asList(getTempNumber(), getTempName(), getTempType());
    // 用户
    public static final List<String> USER_SHOW_COLS = Collections.singletonList(USER_NAME);
    /**
     * Single label matching USER_SHOW_COLS; Collections.singletonList is immutable, so any change
     * to it throws.
     */
    public static final List<String> USER_SHOW_COLS_NAMES = Collections.singletonList(getUserName());
    // 组织
    public static final List<String> ENTITY_SHOW_COLS = Arrays.asList(ENTITY, ENTITY_RANGE, ENTITY_EXCLUDE);
    /**
     * Labels for ENTITY_SHOW_COLS in the same order: entity, entity_range and entity_exclude take
     * the labels from getEntity(), getEntityRange() and getEntityExclude().
     */
    public static final List<String> ENTITY_SHOW_COLS_NAMES = Arrays.asList(getEntity(), getEntityRange(), getEntityExclude());

    // 需要隐藏id列
    public static final List<String> HIDE_COLS = Collections.singletonList(ALLOCATE_ID);

    //字段主键
    public static final String FIELD_TEMPLATE = "templateid";
    /**
     * FIELD_TEMPLATE, FIELD_APPLY_TEMPLATE and FIELD_ENTITY repeat the values of TEMPLATE,
     * APPLY_TEMPLATE and ENTITY_ID above.
     */
    public static final String FIELD_APPLY_TEMPLATE = "applytemplate";
    public static final String FIELD_ENTITY = "entityid";

    /**
     * Each getter creates a new bridge on every call, so the label lists above keep the text
     * loaded at class initialization while later calls load it again; the resource keys run from
     * TempUserPermConstant_0 here to TempUserPermConstant_6 in getEntityExclude, one per getter.
     */
    public static String getTempNumber() {
        return new MultiLangEnumBridge("编码", "TempUserPermConstant_0", "epm-eb-common").loadKDString();
    }

    public static String getTempName() {
        return new MultiLangEnumBridge("模板", "TempUserPermConstant_1", "epm-eb-common").loadKDString();
    }

    public static String getTempType() {
        return new MultiLangEnumBridge("模板类型", "TempUserPermConstant_2", "epm-eb-common").loadKDString();
    }

    public static String getUserName() {
        return new MultiLangEnumBridge("用户组/用户", "TempUserPermConstant_3", "epm-eb-common").loadKDString();
    }

    public static String getEntity() {
        return new MultiLangEnumBridge("组织", "TempUserPermConstant_4", "epm-eb-common").loadKDString();
    }

    public static String getEntityRange() {
        return new MultiLangEnumBridge("组织范围", "TempUserPermConstant_5", "epm-eb-common").loadKDString();
    }

    /**
     * Supplies the label of the entity_exclude column through ENTITY_SHOW_COLS_NAMES.
     */
    public static String getEntityExclude() {
        return new MultiLangEnumBridge("移除", "TempUserPermConstant_6", "epm-eb-common").loadKDString();
    }

}
