/*
 * Runs the adjust-bill validation chain and reports failures through a shared set of failing bill
 * numbers and a list of error messages. The entry points build AdjustBill objects from a stored
 * bill, from the completed rows of a form's data model, or from bills loaded by id, and then all
 * hand them to validate. The single-bill entry points turn the first collected message into a
 * business exception. The batch entry point instead leaves messages in the caller's list and drops
 * failing entries from the caller's info list.
 */
package kd.epm.eb.business.adjust;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.eb.business.adjust.validator.AdjustBillValidatorImpl;
import kd.epm.eb.business.adjust.validator.IAdjustBillValidator;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.model.utils.ModelUtil;

public class AdjustBillValidator {

    /**
     * 单个单据校验
     */
    public static void singleValidate(DynamicObject adjustBillObj, String opType) {
        // The bill is wrapped in a one-element list so the batch routine also serves a single
        // bill; only the first collected message is raised.
        AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(adjustBillObj, false);
        List<AdjustBill> adjustBillList = new ArrayList<>(1);
        adjustBillList.add(adjustBill);
        Set<String> errorBillNos = new HashSet<String>(1);
        List<String> errorInfos = new ArrayList<String>(1);
        validate(adjustBillList, errorBillNos, errorInfos, opType);
        if (CollectionUtils.isNotEmpty(errorInfos)) {
            // 若存在校验不通过，抛出异常
            throw new KDBizException(errorInfos.get(0));
        }
    }

    /**
     * 按数据模型中已完成的行进行单个单据校验
     */
    public static void singleValidate(IDataModel dataModel, Set<Integer> completedRows, String opType) {
        DynamicObjectCollection entryRowEntities = (DynamicObjectCollection) dataModel.getValue("budgetperiods");
        // Every period row becomes a column index, so three rows in budgetperiods give {0, 1, 2};
        // the row selection comes from completedRows alone.
        Set<Integer> dateColumns = new HashSet<Integer>(entryRowEntities.size());
        for (int i = 0; i < entryRowEntities.size(); i++) {
            dateColumns.add(i);
        }
        // With no period rows or no completed rows there is nothing to convert, so the method
        // returns without validating or throwing.
        if (CollectionUtils.isEmpty(dateColumns) || CollectionUtils.isEmpty(completedRows)) {

            return;
        }
        AdjustBill adjustBill = AdjustBillConvertor.dataModel2AdjustBill(dataModel, completedRows, dateColumns);
        List<AdjustBill> adjustBillList = new ArrayList<>(1);
        adjustBillList.add(adjustBill);
        Set<String> errorBillNos = new HashSet<String>(1);
        List<String> errorInfos = new ArrayList<String>(1);
        validate(adjustBillList, errorBillNos, errorInfos, opType);
        if (CollectionUtils.isNotEmpty(errorInfos)) {
            // 若存在校验不通过，抛出异常
            throw new KDBizException(errorInfos.get(0));
        }
    }

    public static void batchValidate(List<DynamicInfoCollection.InfoObject> infoList, List<String> errorInfos) {
        if (infoList.isEmpty()) {

            return;
        }
        List<Long> passedBillIds = new ArrayList<>(infoList.size());
        for (DynamicInfoCollection.InfoObject in : infoList) {
            // billId is read as a String and parsed, so a non-numeric value raises
            // NumberFormatException before any bill is loaded.
            String billId = (String) in.getValueByPropName("billId");
            passedBillIds.add(Long.valueOf(billId));
        }
        DynamicObject[] passedBills = BusinessDataServiceHelper.load(passedBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("bgm_adjustbill"));
        List<AdjustBill> adjustBillList = new ArrayList<>(16);
        for (DynamicObject bill : passedBills) {
            AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(bill, false);
            adjustBillList.add(adjustBill);
        }
        Set<String> errorBillNos = new HashSet<String>(16);
        // Batch validation always passes "submit", so the on-order check runs for every bill that
        // clears the earlier checks.
        validate(adjustBillList, errorBillNos, errorInfos, "submit");
        // Entries are removed through the iterator, which avoids concurrent modification and
        // leaves only bills that passed in the caller's list.
        Iterator<DynamicInfoCollection.InfoObject> iterator = infoList.iterator();
        while (iterator.hasNext()) {
            DynamicInfoCollection.InfoObject info = iterator.next();
            String billNum = (String) info.getValueByPropName("billno");
            if (errorBillNos.contains(billNum)) {
                iterator.remove();
            }
        }

    }

    public static void validate(List<AdjustBill> adjustBillList, Set<String> errorBillNos, List<String> errorInfos, String opType) {
        // Model and bill type come from the first bill only, so the list must not be empty and
        // every bill is judged under that model's settings.
        Long modelId = adjustBillList.get(0).getModel().getId();
        String billType = adjustBillList.get(0).getBillType();
        Set<Long> selectBillIds = new HashSet<>(adjustBillList.size());
        // The selected-id set is filled only for two or more bills, so a single bill hands an
        // empty set to the on-order check.
        if (adjustBillList.size() > 1) {
            for (AdjustBill adjustBill : adjustBillList) {
                selectBillIds.add(adjustBill.getBillId());
            }
        }
        boolean allowSameDims = AdjustHelper.isAllowSameDim(modelId, billType);
        boolean allowOnOrderBill = AdjustHelper.isAllowOnOrderBill(modelId, billType);
        // The three settings are read once per call and shared by every bill in the loop.
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId,
                billType, ModelUtil.isEbOrBgModel(modelId));
        IAdjustBillValidator validator = AdjustBillValidatorImpl.getInstance();

        // The checks run in a fixed order for each bill. A failure at any step skips that bill's
        // remaining steps, and the loop moves on to the next bill.
        for (AdjustBill adjustBill : adjustBillList) {
            boolean validateRowDimSamePass = validator.validateRowDimSame(adjustBill,
                    errorBillNos, errorInfos, allowSameDims);
            if (!validateRowDimSamePass) {

                continue;
            }

            boolean validDimRulePass = validator.validateDimRule(adjustBill, errorBillNos, errorInfos, auditTrail);
            if (!validDimRulePass) {

                continue;
            }

            // 仅在提交操作时校验在途单据
            if ("submit".equals(opType)) {
                validator.validateOnOrderBill(adjustBill, errorBillNos, errorInfos, selectBillIds, allowOnOrderBill);
            }
        }

    }

}
