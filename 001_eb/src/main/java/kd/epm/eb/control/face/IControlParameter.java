/*
 * Describes one control request as read-only views of the bill plus three nested parts: the
 * switches, the data information, and a result that the run fills in through its setters and
 * addCause.
 */
package kd.epm.eb.control.face;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.eums.ControlResultEnum;

/**
 * 一次预算控制请求：业务单据、操作、控制开关、数据信息与结果
 */
public interface IControlParameter {

    String getBizId();

    DynamicObject getBizObj();

    /**
     * 单据分录行的取值（含 sourceid、sourceamount）
     */
    List<Map<String, Object>> getBizObjMaps();

    String getEntityNumber();

    String getOperation();

    /**
     * Adjust-check is a request-level flag here; each control parameter also carries its own
     * adjust-check flags.
     */
    boolean isHasAdjustCheck();

    IControlManager getControlManager();

    IDataManager getDataManager();

    /**
     * The result is the only part with setters; the switches and the data information are
     * read-only.
     */
    IControlResult getResult();

    /**
     * 控制开关
     */
    interface IControlManager {
        /**
         * 是否计算余额（否则只记录）
         */
        boolean isCalcBalance();

        /**
         * 超预算时是否不允许通过
         */
        boolean isValidBalance();

        /**
         * 是否标准单据
         */
        boolean isStandard();

        /**
         * 是否重审占用
         */
        boolean isOccupation();

        /**
         * 是否退回预算（重审）
         */
        boolean isReturnBudget();

        /**
         * 是否删除分录
         */
        boolean isDelentry();
    }

    /**
     * 数据信息
     */
    interface IDataManager {
        BizModel getModel();

        /**
         * 源单：单据标识 -> 源单id
         */
        Map<String, HashSet<Long>> getSourceBizUnit();

        String getUpstreamId();
    }

    /**
     * 控制结果
     */
    interface IControlResult {
        /**
         * The outcome and code are set separately from the causes.
         */
        void setResult(ControlResultEnum result);

        ControlResultEnum getResult();

        void setCode(String code);

        String getCode();

        /**
         * Causes accumulate through addCause, and getCauses returns the collected list.
         */
        void addCause(IResultCause cause);

        List<IResultCause> getCauses();

        /**
         * 需回写到单据的预警字段：字段 -> 值
         */
        Map<String, String> getWarningResult();
    }
}
