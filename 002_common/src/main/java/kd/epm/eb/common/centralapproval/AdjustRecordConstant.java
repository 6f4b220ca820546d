/*
 * Defines the fixed column keys of the approval adjustment record and their localized display
 * names. They are grouped as bill number, approval node, adjusting organization, approval-adjust
 * fields and reject-adjust fields. Further key lists sort fields by value kind: base data with
 * matching entity ids, dates, text and numbers. Each name is resolved through MultiLangEnumBridge
 * once, while the class initializes, and is then held as a fixed string.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Key and name lists are parallel by index, so both must change together. The same holds for
 * BASE_FIELD_KEYS and BASE_ENTITY_ID. For example, "rejectbillno" at index 3 maps to
 * "eb_bgapplybill", while "approver", "rejector" and "adjuster" map to "bos_user". The singleton
 * lists reject any change, and the Arrays.asList lists reject add and remove with
 * UnsupportedOperationException.
 */
public class AdjustRecordConstant {
    /**
     * 审批流程引入的单据字段key
     */
    public static final List<String> PRE_FILED_KEYS = Collections.singletonList("billno");

    /**
     * 审批流程引入的单据字段名称
     */
    public static final List<String> PRE_FILED_NAMES = Collections.singletonList(getBillNo());

    /**
     * 审批流程节点字段key
     */
    public static final List<String> APPROVE_NODE_NAME_KEYS = Collections.singletonList("nodename");

    /**
     * 审批流程节点字段名称
     */
    public static final List<String> APPROVE_NODE_NAMEs = Collections.singletonList(getNodeName());

    /**
     * 审批调整组织字段key
     */
    public static final List<String> APPROVE_PLAN_FILED_KEYS = Collections.singletonList("approve_adjustentity");

    /**
     * 审批调整组织字段名称
     */
    public static final List<String> APPROVE_PLAN_FILED_NAMES = Collections.singletonList(getApproveAdjustEntity());

    /**
     * 审批调整固定字段
     */
    public static final List<String> ADJUST_FIX_FIELD_KEYS = Arrays.asList("approver", "adminorg", "approvedate", "btn_showreject");

    /**
     * Index i names the key at index i of ADJUST_FIX_FIELD_KEYS. For example, index 1 pairs
     * "adminorg" with the department name.
     */
    public static final List<String> ADJUST_FIX_FIELD_NAMES = Arrays.asList(getApprover(), getAdminOrg(), getApproveDate(), getShowReject());

    /**
     * 驳回调整固定字段
     */
    public static final List<String> REJECT_FIX_FIELD_KEYS = Arrays.asList("rejector", "rejectdate", "rejectbillno", "adjuster", "adjustdate");

    /**
     * Must keep the same order as REJECT_FIX_FIELD_KEYS: rejector, reject date, reject bill
     * number, adjuster, adjust date.
     */
    public static final List<String> REJECT_FIX_FIELD_NAMES = Arrays.asList(getRejector(), getRejectDate(), getRejectBillNo(), getAdjuster(), getAdjustDate());

    /**
     * 基础字段
     */
    public static final List<String> BASE_FIELD_KEYS = Arrays.asList("approver", "adminorg", "rejector", "rejectbillno", "adjuster");
    /**
     * 基础数据字段对应实体ID
     */
    public static final List<String> BASE_ENTITY_ID = Arrays.asList("bos_user",
            "bos_adminorg", "bos_user", "eb_bgapplybill", "bos_user");

    /**
     * 日期类型字段
     */
    public static final List<String> DATE_FIELD_KEYS = Arrays.asList("approvedate", "rejectdate", "adjustdate");

    /**
     * 文本字段
     */
    public static final List<String> TEXT_FIELD_KEYS = Arrays.asList("btn_showreject", "suggestion_rej", "approve_adjustentity", "billno", "nodename");

    /**
     * 数值类型字段
     */
    public static final List<String> NUMBER_FIELD_KEYS = Arrays.asList("adjust_rej", "adjust_adjust");


    /**
     * Each of these helpers builds a bridge from a default Chinese text, a resource key and the
     * "epm-eb-common" project, then calls loadKDString for the display text. Every key must stay
     * unique within this class.
     */
    private static String getApproveAdjustEntity() {
        return new MultiLangEnumBridge("审批调整组织", "AdjustRecordConstant_1", "epm-eb-common").loadKDString();
    }

    private static String getApprover() {
        return new MultiLangEnumBridge("审批调整人", "AdjustRecordConstant_2", "epm-eb-common").loadKDString();
    }

    private static String getAdminOrg() {
        return new MultiLangEnumBridge("审批人主职部门", "AdjustRecordConstant_3", "epm-eb-common").loadKDString();
    }

    private static String getApproveDate() {
        return new MultiLangEnumBridge("审批时间", "AdjustRecordConstant_4", "epm-eb-common").loadKDString();
    }

    private static String getShowReject() {
        return new MultiLangEnumBridge("驳回调整记录", "AdjustRecordConstant_5", "epm-eb-common").loadKDString();
    }

    private static String getAdjustRej() {
        return new MultiLangEnumBridge("审定数（驳回）", "AdjustRecordConstant_6", "epm-eb-common").loadKDString();
    }

    private static String getSuggestionRej() {
        return new MultiLangEnumBridge("审批意见（驳回）", "AdjustRecordConstant_7", "epm-eb-common").loadKDString();
    }

    private static String getRejector() {
        return new MultiLangEnumBridge("驳回调整人", "AdjustRecordConstant_8", "epm-eb-common").loadKDString();
    }

    private static String getRejectDate() {
        return new MultiLangEnumBridge("驳回时间", "AdjustRecordConstant_9", "epm-eb-common").loadKDString();
    }

    private static String getRejectBillNo() {
        return new MultiLangEnumBridge("驳回调整单号", "AdjustRecordConstant_10", "epm-eb-common").loadKDString();
    }

    private static String getAdjustAdjust() {
        return new MultiLangEnumBridge("审定数（调整）", "AdjustRecordConstant_11", "epm-eb-common").loadKDString();
    }

    private static String getAdjuster() {
        return new MultiLangEnumBridge("调整人", "AdjustRecordConstant_12", "epm-eb-common").loadKDString();
    }

    private static String getAdjustDate() {
        return new MultiLangEnumBridge("调整时间", "AdjustRecordConstant_13", "epm-eb-common").loadKDString();
    }

    private static String getBillNo() {
        return new MultiLangEnumBridge("单据编号", "AdjustRecordConstant_14", "epm-eb-common").loadKDString();
    }

    private static String getNodeName() {
        return new MultiLangEnumBridge("审批流程节点", "AdjustRecordConstant_15", "epm-eb-common").loadKDString();
    }
}
