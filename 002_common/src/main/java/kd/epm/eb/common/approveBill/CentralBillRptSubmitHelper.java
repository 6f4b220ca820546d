package kd.epm.eb.common.approveBill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Report processes of a central (归集) approval bill and their submit state.
 * A report of the bill is one of the bill's org × entry template, in the bill's period/datatype/version;
 * it counts as submitted when its own status is submitted or approved.
 */
public class CentralBillRptSubmitHelper {

    private static final Log log = LogFactory.getLog(CentralBillRptSubmitHelper.class);

    private static final String BILL_FIELDS = "id,modelid,eborgid,dim_period,dim_datatype,dim_version,entryentity.tempid as tempid";

    /**
     * Ids of the report processes of the bill that are not submitted (yet or again).
     */
    public static Set<Long> getNotSubmitRptProcessIds(Long billId) {
        Set<Long> result = new HashSet<>(16);
        if (IDUtils.isEmptyLong(billId)) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_approvebill", BILL_FIELDS,
                new QFilter[]{new QFilter("id", QCP.equals, billId)});
        if (rows == null || rows.isEmpty()) {
            return result;
        }
        DynamicObject head = rows.get(0);
        Set<Long> templateIds = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            long tempId = row.getLong("tempid");
            if (tempId != 0L) {
                templateIds.add(tempId);
            }
        }
        if (templateIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", QCP.equals, head.getLong("modelid"));
        filter.and("entity", QCP.equals, head.getLong("eborgid"));
        filter.and("period", QCP.equals, head.getLong("dim_period"));
        filter.and("datatype", QCP.equals, head.getLong("dim_datatype"));
        filter.and("version", QCP.equals, head.getLong("dim_version"));
        filter.and("template", QCP.in, templateIds);
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", "id,status", filter.toArray());
        for (DynamicObject process : processes) {
            String status = process.getString("status");
            if (!BgTaskStateEnum.UNDERWAY.getNumber().equals(status) && !BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                result.add(process.getLong("id"));
            }
        }
        log.info("getNotSubmitRptProcessIds bill:{} notSubmit:{}", billId, result.size());
        return result;
    }
}
