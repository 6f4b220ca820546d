/*
 * Builds the show parameters that open the budget apply bill forms and a conflict-row tip dialog.
 * openAuditForm loads the apply template given by the first id from the approval info's templates
 * iterator. It passes that template's model id to the three-argument getBgApplyTypeBillFormShow,
 * then adds approval-specific params and sets the form to open inside a container. Each shorter
 * overload fills the ids it lacks with null and delegates to the eight-argument version, which
 * chooses the form key and sets the common custom params. getClearDataTipFormShowParam is
 * independent and builds a modal form.
 */
package kd.epm.eb.business.applybill.util;

import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;

public class BgApplyBillHelper {

    /**
     * Eager singleton with no instance fields, so the shared instance can be used from any caller.
     */
    private static final BgApplyBillHelper instance = new BgApplyBillHelper();

    public static BgApplyBillHelper getInstance() {
        return instance;
    }

    /**
     * 打开申报审批单
     *
     * @param centralAppShowInfo 审批传参
     * @param billType           单据类型
     * @param showData           是否展示数据
     * @return 申报审批单表单参数
     */
    public BaseShowParameter openAuditForm(CentralAppShowInfo centralAppShowInfo, String billType, boolean showData) {
        // Guards the iterator().next() call below, which would otherwise fail on an empty
        // collection with a less descriptive error.
        if (centralAppShowInfo.getTemplates().isEmpty()) throw new KDBizException("template is empty");
        //申报单据的业务类型
        ApplyBillType billTypeEnum = ApplyBillType.getBillTypeByNumber(billType);
        // Only the first template returned by the iterator is used, even when several are present,
        // and its id must be a Long for this cast.
        Long templateId = (Long) centralAppShowInfo.getTemplates().iterator().next();
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle(templateId, "eb_applytemplate");
        // The template's dataset reference supplies the business model id that becomes
        // bizCtrlRangeId.
        DynamicObject dataset = tempObj.getDynamicObject("dataset");
        BaseShowParameter baseShowParameter = getBgApplyTypeBillFormShow(
                tempObj.getLong("model.id"), centralAppShowInfo.getCentralBillNo(), billTypeEnum);
        baseShowParameter.setCustomParam("bizCtrlRangeId", dataset.getLong("businessmodel.id"));
        // The whole approval info is passed as JSON so the opened form can rebuild it.
        baseShowParameter.setCustomParam("applyAuditParam", SerializationUtils.toJsonString(centralAppShowInfo));
        baseShowParameter.setCustomParam("showData", showData);
        // The key "billno" carries getBillNo, while the central bill number was already stored
        // under "billnumber" by the overload.
        baseShowParameter.setCustomParam("billno", centralAppShowInfo.getBillNo());
        // The form is embedded in the caller page's flexpanelap1 container instead of opening as
        // its own window.
        baseShowParameter.getOpenStyle().setTargetKey("flexpanelap1");
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // Runs after the overload has set the caption to the bill type's name, so this fixed
        // caption replaces it.
        baseShowParameter.setCaption(ResManager.loadKDString("申报审批单",
                "BgApplyBillPlugin_6", "epm-eb-formplugin"));
        return baseShowParameter;
    }

    /**
     * 跳转申报单据动态表单窗口
     *
     * @param modelId    预算模型id
     * @param billNumber 单据编号
     * @param billType   申报单据业务类型
     * @return 申报审批单动态表单
     */
    public BaseShowParameter getBgApplyTypeBillFormShow(Long modelId, String billNumber, ApplyBillType billType) {
        // Scheme, year, version, data type and org params are all stored as null.
        return getBgApplyTypeBillFormShow(null, null, null,
                null, null, modelId, billNumber, billType);
    }

    /**
     * 跳转申报单据动态表单窗口
     *
     * @param schemeId   预算方案id
     * @param modelId    预算模型id
     * @param billNumber 单据编号
     * @param billType   申报单据业务类型
     * @return 申报审批单动态表单
     */
    public BaseShowParameter getBgApplyTypeBillFormShow(Long schemeId, Long modelId, String billNumber, ApplyBillType billType) {
        // Only the scheme id is kept; year, version, data type and org are passed as null.
        return getBgApplyTypeBillFormShow(schemeId, null, null, null, null,
                modelId, billNumber, billType);
    }

    /**
     * 跳转申报单据动态表单窗口
     *
     * @param schemeId   预算方案id
     * @param orgId      预算组织id
     * @param modelId    预算模型id
     * @param billNumber 单据编号
     * @param billType   申报单据业务类型
     * @return 申报审批单动态表单
     */
    public BaseShowParameter getBgApplyTypeBillFormShow(Long schemeId, Long yearId, Long versionId, Long dataTypeId, Long orgId, Long modelId, String billNumber, ApplyBillType billType) {
        // Only SPLIT uses the split form; every other bill type shares eb_bgapplybill.
        String formKey = billType == ApplyBillType.SPLIT ? "eb_bgapplybill_split" : "eb_bgapplybill";
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formKey);
        baseShowParameter.setCustomParam("schemeId", schemeId);
        baseShowParameter.setCustomParam("versionId", versionId);
        baseShowParameter.setCustomParam("dataTypeId", dataTypeId);
        baseShowParameter.setCustomParam("yearId", yearId);
        baseShowParameter.setCustomParam("orgId", orgId);
        baseShowParameter.setCustomParam("modelId", modelId);
        baseShowParameter.setCustomParam("billnumber", billNumber);
        // The form config is read from the metadata cache with the same key as the form id, so the
        // config and form stay in step.
        FormConfig formConfig = FormMetadataCache.getFormConfig(formKey);
        baseShowParameter.setFormConfig(formConfig);
        baseShowParameter.setCustomParam("bill_type", billType.getNumber());
        baseShowParameter.setCaption(billType.getName());
        // Adds the bill type's own plugin to the form for this opening only.
        baseShowParameter.addCustPlugin(billType.getBillPlugin());
        return baseShowParameter;
    }

    /**
     * The caller's callback receives the close event of this modal, and the info rows go in as a
     * Base64-serialized string under "infos".
     */
    public FormShowParameter getClearDataTipFormShowParam(List<Map<String, String>> showInfos, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_conflictrowtip");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("infos", SerializationUtils.serializeToBase64(showInfos));
        return formShowParameter;
    }
}
