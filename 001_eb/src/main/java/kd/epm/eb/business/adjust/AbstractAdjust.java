/*
 * Shared base for budget adjustment bill handling. It gives subclasses helpers to choose the
 * final-value field name, reject bills without detail rows, reject entries with a negative or
 * missing final amount on submit, and look up bill statuses by id in one query. It also writes
 * each bill's occupied amounts to OLAP through the overall adjust-bill service. The helpers keep
 * no state of their own, so they can be called in any order.
 */
package kd.epm.eb.business.adjust;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 预算调整抽象类
 */
public abstract class AbstractAdjust {

    /**
     * 获取模型缓存处理器
     */
    protected IModelCacheHelper getModelCacheHelper(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId);
    }

    /**
     * 最终值字段
     *
     * @param submit 操作标识
     * @return 最终值字段名
     */
    protected String getValueField(boolean submit) {
        // The flag picks the field: true gives "adjustdata" and false gives "submitvalue".
        return submit ? "adjustdata" : "submitvalue";
    }

    /**
     * 校验数据
     *
     * @param dObjs 调整、调剂单据
     */
    protected void verify(DynamicObject[] dObjs, boolean issubmit) {
        // A null or empty array passes without any check.
        if (dObjs == null || dObjs.length == 0) {
            return;
        }
        for (DynamicObject dObj : dObjs) {
            String formType = "";
            DynamicObjectCollection detailEntities = dObj.getDynamicObjectCollection("adjdetailentity");
            long modelId = dObj.getLong("model.id");
            // formType is reset to empty on every pass, so it is always filled from billtype here.
            if (StringUtils.isEmpty(formType)) {
                formType = dObj.getString("billtype");
            }
            // The first bill whose adjdetailentity collection is null or empty aborts the whole
            // call, so bills after it are never checked.
            if (detailEntities == null || detailEntities.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("调整、调剂单分录不允许为空", "Adjust_Submit_4", "epm-eb-business", new Object[0]));
            }
        }
    }

    /**
     * 校验分录
     *
     * @param detailObj 分录
     */
    protected void verifyEntry(DynamicObject detailObj, boolean isSubmit) {
        if (detailObj == null) {
            return;
        }
        // The amount check runs only on submit. A null finaldata fails like a negative one, while
        // zero passes: -0.01 throws and 0.00 is accepted.
        if (isSubmit) {
            BigDecimal finalAmount = detailObj.getBigDecimal("finaldata");
            if (finalAmount == null || finalAmount.compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(ResManager.loadKDString("预算金额调整后不能小于0", "Adjust_Submit_1", "epm-eb-business", new Object[0]));
            }
        }
    }

    protected Map<Long, String> queryBillStatus(List<Object> billIds, String entityNumber) {
        // Empty input returns an immutable empty map, so callers must not add to the result.
        if (billIds == null || billIds.isEmpty() || StringUtils.isEmpty(entityNumber)) {
            return Collections.emptyMap();
        }
        Map<Long, String> billStatusMap = Maps.newHashMapWithExpectedSize(billIds.size());
        QFBuilder builder = new QFBuilder();
        // One query covers all ids. Ids with no matching row are absent from the map, and a
        // repeated id yields a single entry.
        builder.add(new QFilter("id", "in", billIds));
        try (final DataSet dataSet = QueryServiceHelper.queryDataSet("queryBillStatus", entityNumber, "id, billstatus", builder.toArrays(), null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    long id = row.getLong("id");
                    String billstatus = row.getString("billstatus");
                    billStatusMap.put(id, billstatus);
                }
            }
        }
        return billStatusMap;
    }

    /**
     * 将单据的占用数据写入OLAP
     */
    protected void submitByBgm(DynamicObject[] dyObjs, boolean isSubmit) {
        // The overall service handles every bill, whatever its own bill type.
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
        for (DynamicObject dObj : dyObjs) {
            // Bills are converted and saved one at a time, so if one fails, the earlier ones have
            // already been passed to the service.
            AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(dObj, false);
            adjustBillService.saveOccupyData2Olap(adjustBill, isSubmit);
        }
    }
}
