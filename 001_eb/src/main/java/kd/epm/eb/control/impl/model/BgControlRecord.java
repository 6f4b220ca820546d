/*
 * Builds and copies budget control records (occupation, execution, write-off) on top of
 * AbstractBgControlRecord. The first factory reads a control parameter and the model's dimensions.
 * It copies each dimension's budget-side member, the amount, the only-check flag and a member JSON
 * snapshot, then stamps a fresh global id and the current request trace id. The second factory
 * clones an existing record through getClone, replaces the id, create date and operation, and
 * clears the delete flag, so the copy can be kept as a separate record.
 */
package kd.epm.eb.control.impl.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IControlParam;

/**
 * 预算控制记录（预占、执行、核销），由控制参数生成，保存在 eb_bgcontrolrecord
 */
public class BgControlRecord extends AbstractBgControlRecord {

    private static final long serialVersionUID = 1L;

    /**
     * 占用类型：初始占用、重审占用、执行、核销、关闭占用
     */
    public enum OccupationType {
        /**
         * getNumber returns the fixed code given to each constant, so changing the order of the
         * constants does not change any code.
         */
        INITOCC("1"),
        REVOCC("2"),
        EXECUTE("3"),
        WOOCC("4"),
        CLSOCC("5");

        private final String number;

        OccupationType(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    /**
     * 由控制参数生成控制记录：预算维度成员、申请金额、单据与操作
     */
    public static BgControlRecord createFromControlParam(IControlParam param, String entityNumber, List<Dimension> dims, Date createDate,
                                                         String operation) {
        BgControlRecord record = new BgControlRecord();
        // A new global id is drawn on every call, so building twice from the same parameter yields
        // two records with different ids.
        record.setId(DBServiceHelper.genGlobalLongId());
        record.setBizId(param.getBizId());
        // refBizId is kept only for write-offs; for any other operation it stays null even if the
        // parameter carries one.
        record.setRefBizId(param.isWriteOffs() ? param.getRefBizId() : null);
        record.setEntityNumber(entityNumber);
        record.setOperation(operation);
        record.setBizModel(param.getBizModel());
        if (dims != null) {
            for (Dimension dim : dims) {
                // Asks for the budget-side member; dimensions with no member are left out of the
                // record rather than stored as null.
                Member member = param.getMember(true, dim.getNumber());
                if (member != null) {
                    // Sets the dimension on the parameter's own Member object when it has none, so
                    // the parameter sees this change too.
                    if (member.getDimension() == null) {
                        member.setDimension(dim);
                    }
                    record.setMember(dim.getNumber(), member);
                }
            }
        }
        record.setAmount(param.getAmount());
        record.setOnlyCheck(param.isOnlyCheck());
        record.setCreateDate(createDate);
        // A JSON already set on the parameter wins; otherwise it is rebuilt from the same
        // dimensions, with the same dimension-number keys as the member map.
        record.setBgMemberJson(param.getBgMemberJson() != null ? param.getBgMemberJson() : getBudgetMemberJson(param, dims));
        record.setReqOrgUnit(param.getOrgUnit(false));
        record.setReqAccount(param.getAccount(false));
        // Outside a request context no trace id is set and requestId keeps its default.
        if (RequestContext.get() != null) {
            record.setRequestId(RequestContext.get().getTraceId());
        }
        return record;
    }

    /**
     * 复制一条记录作为新记录（新 id）
     */
    public static BgControlRecord createFromControlParam(BgControlRecord source, Date createDate, String operation) {
        // The clone still carries the source id, which the next line replaces; members, amount,
        // occupation type and period are carried over unchanged.
        BgControlRecord record = source.getClone();
        record.setId(DBServiceHelper.genGlobalLongId());
        record.setCreateDate(createDate);
        record.setOperation(operation);
        record.setIsDel(false);
        return record;
    }

    /**
     * 预算维度成员的 JSON：维度编码 -> {id, number, name}
     */
    public static String getBudgetMemberJson(IControlParam param, List<Dimension> dims) {
        // LinkedHashMap keeps the JSON keys in the order of the dimension list; with null or empty
        // dims the result is the empty object "{}".
        Map<String, Object> json = new LinkedHashMap<>(16);
        if (dims != null) {
            for (Dimension dim : dims) {
                Member member = param.getMember(true, dim.getNumber());
                if (member != null) {
                    Map<String, Object> m = new LinkedHashMap<>(4);
                    m.put("id", member.getId());
                    m.put("number", member.getNumber());
                    m.put("name", member.getName());
                    json.put(dim.getNumber(), m);
                }
            }
        }
        return JSON.toJSONString(json);
    }

    /**
     * Excluded from fastjson serialization, because fastjson would otherwise read getClone as a
     * bean property named clone and write a copy of the record as a nested field.
     */
    @JSONField(serialize = false)
    public BgControlRecord getClone() {
        BgControlRecord clone = new BgControlRecord();
        clone.setId(getId());
        clone.setBizId(getBizId());
        clone.setRefBizId(getRefBizId());
        clone.setEntityNumber(getEntityNumber());
        clone.setOperation(getOperation());
        clone.setBizModel(getBizModel());
        // Copies the map entries only; the Member objects are shared between the source and the
        // clone.
        clone.getMembers().putAll(getMembers());
        clone.setAmount(getAmount());
        clone.setOccType(getOccType());
        clone.setOccPeriod(getOccPeriod());
        clone.setIsDel(isDel());
        clone.setOnlyCheck(isOnlyCheck());
        // Reads the getReqOrgUnitOcc and getReqAccountOcc getters and writes the values back
        // through the plain setters.
        clone.setReqOrgUnit(getReqOrgUnitOcc());
        clone.setReqAccount(getReqAccountOcc());
        clone.setRequestId(getRequestId());
        clone.setBgMemberJson(getBgMemberJson());
        clone.setCreateDate(getCreateDate());
        return clone;
    }

    @Override
    public String toString() {
        return "BgControlRecord{bizId=" + getBizId() + ", refBizId=" + getRefBizId() + ", occType=" + getOccType() + ", amount=" + getAmount()
                + ", key=" + getMemberKey() + "}";
    }
}
