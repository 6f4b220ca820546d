/*
 * Reads and writes budget-control records in the eb_bgcontrolrecord entity. query selects the
 * records within one model that either belong to the given documents or refer to them, sorted by
 * createdate. toRecord rebuilds each row into a BgControlRecord, restoring members from the
 * members JSON and linking them to the model's dimensions. save goes the other way: it maps each
 * record onto a new dynamic object, flattens the members back to JSON and saves all of them in one
 * call.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.impl.model.BgControlRecord;

/**
 * 预算控制记录（eb_bgcontrolrecord）的读写。预算维度成员以 JSON（维度编码 -> {id,number,name}）保存在 members。
 */
public class BgControlRecordUtils {

    public static final String ENTITY = "eb_bgcontrolrecord";

    /**
     * Must name every column that toRecord reads from a row.
     */
    private static final String FIELDS = "id,bizid,refbizid,entitynumber,operation,bizmodel,amount,occtype,occperiod,isdel,onlycheck,"
            + "requestid,bgmemberjson,reqorgunit,reqaccount,createdate,members";

    private BgControlRecordUtils() {
    }

    /**
     * 查询单据（本身或作为核销的关联单据）的控制记录
     *
     * @param excludeDeleted 是否排除已删除的记录
     */
    public static List<BgControlRecord> query(Collection<String> bizIds, BizModel model, boolean excludeDeleted) {
        List<BgControlRecord> result = new ArrayList<>(16);
        if (bizIds == null || bizIds.isEmpty() || model == null) {
            return result;
        }
        // Matches a record either when it belongs to one of the documents or when its refbizid
        // points at one, so write-offs against these documents are returned too. The model filter
        // and, when requested, the isdel filter are further entries in the filter array.
        QFilter filter = new QFilter("bizid", QCP.in, bizIds).or(new QFilter("refbizid", QCP.in, bizIds));
        QFilter modelFilter = new QFilter("bizmodel", QCP.equals, model.getId());
        QFilter[] filters = excludeDeleted ? new QFilter[]{filter, modelFilter, new QFilter("isdel", QCP.equals, false)}
                : new QFilter[]{filter, modelFilter};
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, filters, "createdate");
        for (DynamicObject row : rows) {
            result.add(toRecord(row, model));
        }
        return result;
    }

    private static BgControlRecord toRecord(DynamicObject row, BizModel model) {
        BgControlRecord record = new BgControlRecord();
        record.setId(row.getLong("id"));
        record.setBizId(row.getString("bizid"));
        String ref = row.getString("refbizid");
        // An empty refbizid is turned into null, so a record with no referenced document always
        // has a null refBizId.
        record.setRefBizId(ref == null || ref.isEmpty() ? null : ref);
        record.setEntityNumber(row.getString("entitynumber"));
        record.setOperation(row.getString("operation"));
        record.setBizModel(model);
        record.setAmount(row.getBigDecimal("amount"));
        record.setOccType(row.getString("occtype"));
        record.setIsDel(row.getBoolean("isdel"));
        record.setOnlyCheck(row.getBoolean("onlycheck"));
        record.setRequestId(row.getString("requestid"));
        record.setBgMemberJson(row.getString("bgmemberjson"));
        record.setCreateDate(row.getDate("createdate"));
        String members = row.getString("members");
        if (members != null && !members.isEmpty()) {
            JSONObject json = JSON.parseObject(members);
            // Each entry maps a dimension number to an object with id, number and name. The
            // dimension is looked up by number in the model passed in.
            for (String dimNumber : json.keySet()) {
                JSONObject m = json.getJSONObject(dimNumber);
                Member member = new Member(m.getLong("id"), m.getString("name"), m.getString("number"));
                Dimension dim = model.getDimension(dimNumber);
                member.setDimension(dim);
                record.setMember(dimNumber, member);
            }
        }
        // Members are restored first so that memberOf can reuse the period member already in the
        // members map.
        record.setOccPeriod(memberOf(model, record, row.getString("occperiod"), true));
        record.setReqOrgUnit(memberOf(model, record, row.getString("reqorgunit"), false));
        record.setReqAccount(memberOf(model, record, row.getString("reqaccount"), false));
        return record;
    }

    private static Member memberOf(BizModel model, BgControlRecord record, String number, boolean period) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        // Builds a fallback member with id 0 and the number as both name and number. For example,
        // occperiod "P03" returns the record's existing period member if its number is also P03;
        // otherwise it returns the fallback with the period dimension attached.
        Member member = new Member(0L, number, number);
        if (period) {
            // EB models keep their period under "Period" and the others under "BudgetPeriod".
            String dim = model.isEBByModel() ? "Period" : "BudgetPeriod";
            Member same = record.getMember(dim);
            if (same != null && number.equals(same.getNumber())) {
                return same;
            }
            member.setDimension(model.getDimension(dim));
        }
        return member;
    }

    /**
     * 保存控制记录；已删除标记的记录按 id 更新
     */
    public static void save(Collection<BgControlRecord> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        List<DynamicObject> objs = new ArrayList<>(records.size());
        for (BgControlRecord record : records) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // The record's id is written onto the new object, so the saved row carries that same
            // id.
            obj.set("id", record.getId());
            obj.set("bizid", record.getBizId());
            obj.set("refbizid", record.getRefBizId());
            obj.set("entitynumber", record.getEntityNumber());
            obj.set("operation", record.getOperation());
            obj.set("bizmodel", record.getBizModel() == null ? null : record.getBizModel().getId());
            // A null amount is stored as zero, and a missing creation date as the current time.
            obj.set("amount", record.getAmount() == null ? BigDecimal.ZERO : record.getAmount());
            obj.set("occtype", record.getOccType());
            obj.set("occperiod", record.getOccPeriodNumber());
            obj.set("isdel", record.isDel());
            obj.set("onlycheck", record.isOnlyCheck());
            obj.set("requestid", record.getRequestId());
            obj.set("bgmemberjson", record.getBgMemberJson());
            // Only the number is stored for the requesting org unit and account; on read, memberOf
            // rebuilds each as a member with id 0 and no dimension.
            obj.set("reqorgunit", record.getReqOrgUnitOcc() == null ? null : record.getReqOrgUnitOcc().getNumber());
            obj.set("reqaccount", record.getReqAccountOcc() == null ? null : record.getReqAccountOcc().getNumber());
            obj.set("createdate", record.getCreateDate() == null ? new Date() : record.getCreateDate());
            Map<String, Object> members = new LinkedHashMap<>(16);
            record.getMembers().forEach((dim, m) -> {
                // Null members are left out of the JSON, so after a read they are absent from the
                // record.
                if (m != null) {
                    Map<String, Object> mm = new LinkedHashMap<>(4);
                    mm.put("id", m.getId());
                    mm.put("number", m.getNumber());
                    mm.put("name", m.getName());
                    members.put(dim, mm);
                }
            });
            obj.set("members", JSON.toJSONString(members));
            objs.add(obj);
        }
        // All records are saved together in a single call.
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
    }
}
