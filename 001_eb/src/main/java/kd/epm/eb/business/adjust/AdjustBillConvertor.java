/*
 * Converts an adjustment or redistribution bill into an AdjustBill, either from a saved bill
 * object or from a bill being edited in a form data model. Both public methods fill the header
 * through buildHead and then call buildDetail once for each output detail. buildDetail supplies
 * the dimension members, dataset id, custom dimensions and group key. The two paths differ only in
 * where the budget period and the amounts come from. Every field read goes through get, which
 * turns a missing property into null, and through toBasicData, which turns an object, number or
 * text into BasicData. The model cache, opened only when the header has a model, supplies the
 * dimensions scanned for custom dimension fields.
 */
package kd.epm.eb.business.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillDetail;
import kd.epm.eb.common.adjust.BasicData;
import kd.epm.eb.common.adjust.CustomDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 调整、调剂单对象（单据或编辑中的数据模型）转换为 AdjustBill
 * <p>
 * 单据头：billno, billstatus, billtype, model, bizmodel, datatype, changetype, year, version, currency, adjustreason, isaudit；
 * 分录 adjdetailentity：period, budgetperiod, entity, account, metric, adjustdata, submitvalue, finaldata，
 * 以及以维度编码小写命名的自定义维度字段（如 customdim1 或 product）。
 * 编辑中的数据模型另有列分录 budgetperiods {budgetperiod}，行分录第 c 列的调整数在字段 adjustdata + c 中。
 */
public class AdjustBillConvertor {

    /**
     * ENTRY is the row entry that both conversion paths read; COL_ENTRY is read only by the
     * data-model path, where the row at column index c holds that column's budget period.
     */
    public static final String ENTRY = "adjdetailentity";
    public static final String COL_ENTRY = "budgetperiods";

    /** 分录中已固定读取的维度 */
    private static final Set<String> FIXED_DIMS = new HashSet<>(16);

    static {
        FIXED_DIMS.add(SysDimensionEnum.Entity.getNumber());
        FIXED_DIMS.add(SysDimensionEnum.Account.getNumber());
        FIXED_DIMS.add(SysDimensionEnum.Period.getNumber());
        FIXED_DIMS.add(SysDimensionEnum.BudgetPeriod.getNumber());
        FIXED_DIMS.add(SysDimensionEnum.Metric.getNumber());
        FIXED_DIMS.add(SysDimensionEnum.Version.getNumber());
        FIXED_DIMS.add(SysDimensionEnum.DataType.getNumber());
        FIXED_DIMS.add(SysDimensionEnum.ChangeType.getNumber());
        FIXED_DIMS.add(SysDimensionEnum.Currency.getNumber());
        FIXED_DIMS.add(SysDimensionEnum.AuditTrail.getNumber());
    }

    private AdjustBillConvertor() {
    }

    /**
     * 单据对象转为 AdjustBill
     *
     * @param bill     单据
     * @param isActual 是否为实际数调整
     */
    public static AdjustBill dynamic2AdjustBill(DynamicObject bill, boolean isActual) {
        // One detail per stored entry, with row numbers counted from 0 in collection order;
        // adjustdata, submitvalue and finaldata are copied as they are, so a withdrawal can later
        // reverse the stored submit value.
        AdjustBill adjustBill = buildHead(bill);
        adjustBill.setActual(isActual);
        // Without a model on the header the cache stays null, and buildDetail then gives each
        // detail an empty custom dimension list.
        IModelCacheHelper modelCache = adjustBill.getModel() == null ? null
                : ModelCacheContext.getOrCreate(adjustBill.getModel().getId());
        List<AdjustBillDetail> details = new ArrayList<>(16);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        // A missing entry collection still leaves an empty detail list rather than null, which
        // saveOccupyData2Olap treats as nothing to write.
        if (entries != null) {
            int row = 0;
            for (DynamicObject entry : entries) {
                AdjustBillDetail detail = buildDetail(entry, row++, modelCache);
                detail.setBudgetPeriod(toBasicData(get(entry, "budgetperiod")));
                detail.setAdjustData(entry.getBigDecimal("adjustdata"));
                detail.setSubmitValue(entry.getBigDecimal("submitvalue"));
                detail.setFinalData(entry.getBigDecimal("finaldata"));
                details.add(detail);
            }
        }
        adjustBill.setDetailList(details);
        return adjustBill;
    }

    /**
     * 编辑中的数据模型转为 AdjustBill：每个已完成的行与每个期间列组成一个分录
     */
    public static AdjustBill dataModel2AdjustBill(IDataModel dataModel, Set<Integer> rows, Set<Integer> cols) {
        // Header and rows come from the model's current data entity, so unsaved edits are
        // included.
        DynamicObject bill = dataModel.getDataEntity(true);
        AdjustBill adjustBill = buildHead(bill);
        IModelCacheHelper modelCache = adjustBill.getModel() == null ? null
                : ModelCacheContext.getOrCreate(adjustBill.getModel().getId());
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        DynamicObjectCollection colEntries = (DynamicObjectCollection) dataModel.getValue(COL_ENTRY);
        List<AdjustBillDetail> details = new ArrayList<>(16);
        if (entries != null) {
            // Copying into TreeSets orders the output by ascending row, then ascending column,
            // whatever order the caller's sets have, and it drops duplicate indexes.
            for (Integer row : new TreeSet<>(rows)) {
                // Indexes outside the entry collection are skipped without error.
                if (row == null || row < 0 || row >= entries.size()) {
                    continue;
                }
                DynamicObject entry = entries.get(row);
                for (Integer col : new TreeSet<>(cols)) {
                    // With no column entry, no detail is produced for any row; out-of-range
                    // columns are skipped one by one.
                    if (colEntries == null || col == null || col < 0 || col >= colEntries.size()) {
                        continue;
                    }
                    // Each row and column pair gets its own detail, all carrying the same row
                    // number. Example: rows {2, 0} and cols {1}, with 3 entries and 2 columns,
                    // give the details (0, 1) and then (2, 1).
                    AdjustBillDetail detail = buildDetail(entry, row, modelCache);
                    detail.setBudgetPeriod(toBasicData(get(colEntries.get(col), "budgetperiod")));
                    // The amount for column c sits in field "adjustdata" + c; for example, column
                    // 1 reads adjustdata1. A value that is not a BigDecimal is parsed from its
                    // text, so non-numeric text throws NumberFormatException. Submit value and
                    // final data are not set on this path.
                    Object value = get(entry, "adjustdata" + col);
                    detail.setAdjustData(value instanceof BigDecimal ? (BigDecimal) value
                            : value == null ? null : new BigDecimal(value.toString()));
                    details.add(detail);
                }
            }
        }
        adjustBill.setDetailList(details);
        return adjustBill;
    }

    /**
     * A missing primary key becomes bill id 0, and a non-numeric one throws NumberFormatException.
     * An empty or missing bill type defaults to "1", which getParamCode treats as an adjustment.
     */
    private static AdjustBill buildHead(DynamicObject bill) {
        AdjustBill adjustBill = new AdjustBill();
        Object id = bill.getPkValue();
        adjustBill.setBillId(id == null ? 0L : Long.valueOf(id.toString()));
        adjustBill.setBillNumber(bill.getString("billno"));
        adjustBill.setBillStatus(bill.getString("billstatus"));
        String billType = bill.getString("billtype");
        adjustBill.setBillType(billType == null || billType.isEmpty() ? "1" : billType);
        adjustBill.setModel(toBasicData(get(bill, "model")));
        adjustBill.setBizModel(toBasicData(get(bill, "bizmodel")));
        adjustBill.setDataType(toBasicData(get(bill, "datatype")));
        adjustBill.setChangeType(toBasicData(get(bill, "changetype")));
        adjustBill.setYear(toBasicData(get(bill, "year")));
        adjustBill.setVersion(toBasicData(get(bill, "version")));
        adjustBill.setCurrency(toBasicData(get(bill, "currency")));
        Object reason = get(bill, "adjustreason");
        adjustBill.setAdjustReason(reason == null ? null : reason.toString());
        Object audit = get(bill, "isaudit");
        // Only a real Boolean.TRUE marks the bill as audited; the string "true" or the number 1
        // yields false.
        adjustBill.setAudit(Boolean.TRUE.equals(audit));
        return adjustBill;
    }

    /**
     * Builds the parts shared by both paths. The caller then sets the budget period and the
     * amounts.
     */
    private static AdjustBillDetail buildDetail(DynamicObject entry, int row, IModelCacheHelper modelCache) {
        AdjustBillDetail detail = new AdjustBillDetail();
        detail.setRow(row);
        detail.setPeriod(toBasicData(get(entry, "period")));
        detail.setEntity(toBasicData(get(entry, "entity")));
        BasicData account = toBasicData(get(entry, "account"));
        detail.setAccount(account);
        detail.setMetric(toBasicData(get(entry, "metric")));
        // The account is read again as a raw object to reach its dataset field. A dataset object
        // gives its id field, and any other value is parsed as a long. When the account is not an
        // object the dataset id stays unset, and getDatasetId in the occupy service then looks it
        // up through the account member.
        Object accountObj = get(entry, "account");
        if (accountObj instanceof DynamicObject) {
            Object dataset = get((DynamicObject) accountObj, "dataset");
            if (dataset instanceof DynamicObject) {
                detail.setDatasetId(((DynamicObject) dataset).getLong("id"));
            } else if (dataset != null) {
                detail.setDatasetId(Long.valueOf(dataset.toString()));
            }
        }
        List<CustomDim> customDims = new ArrayList<>(8);
        if (modelCache != null) {
            // Custom dimensions keep the model cache's dimension order. A dimension whose field is
            // absent or null is left out, so the list holds only the dimensions that have a
            // member.
            for (Dimension dimension : modelCache.getDimensionList()) {
                if (FIXED_DIMS.contains(dimension.getNumber())) {
                    continue;
                }
                // The field name is the dimension number in lower case; for example, dimension
                // "Product" is read from field "product".
                BasicData member = toBasicData(get(entry, dimension.getNumber().toLowerCase()));
                if (member == null) {
                    continue;
                }
                CustomDim customDim = new CustomDim();
                customDim.setDimension(new BasicData(dimension.getId(), dimension.getNumber(), dimension.getName()));
                customDim.setMember(member);
                customDims.add(customDim);
            }
        }
        detail.setCustomDimList(customDims);
        // Group key is entity|account|metric, followed by |dimension:member for each custom
        // dimension. Example: entity E01, account A1, no metric and Product P1 give
        // "E01|A1||Product:P1". A member built from a bare id has a null number, and StringBuilder
        // writes that as "null".
        StringBuilder groupNum = new StringBuilder();
        groupNum.append(number(detail.getEntity())).append('|').append(number(detail.getAccount())).append('|')
                .append(number(detail.getMetric()));
        customDims.forEach(c -> groupNum.append('|').append(c.getDimension().getNumber()).append(':')
                .append(c.getMember().getNumber()));
        detail.setGroupNum(groupNum.toString());
        return detail;
    }

    /**
     * A missing member contributes an empty segment to the group key.
     */
    private static String number(BasicData data) {
        return data == null ? "" : data.getNumber();
    }

    /**
     * 读取字段，字段不存在时为 null
     */
    private static Object get(DynamicObject obj, String prop) {
        // A null object, or any RuntimeException thrown by the property read, yields null, so the
        // converter works on bills that lack some of the listed fields.
        if (obj == null) {
            return null;
        }
        try {
            return obj.get(prop);
        } catch (RuntimeException e) {
            // 单据上没有该字段
            return null;
        }
    }

    /**
     * An object maps to its primary key (0 when absent) plus its number and name texts. A Number
     * maps to the id only, with null number and name. Any other value maps to id 0, with its text
     * as both number and name; for example, "E01" gives (0, "E01", "E01").
     */
    private static BasicData toBasicData(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Object pk = obj.getPkValue();
            Long id = pk == null ? 0L : Long.valueOf(pk.toString());
            return new BasicData(id, getText(obj, "number"), getText(obj, "name"));
        }
        if (value instanceof Number) {
            return new BasicData(((Number) value).longValue(), null, null);
        }
        return new BasicData(0L, value.toString(), value.toString());
    }

    /**
     * Reads a property as text; a missing property or a null value gives null.
     */
    private static String getText(DynamicObject obj, String prop) {
        Object value = get(obj, prop);
        return value == null ? null : value.toString();
    }
}
