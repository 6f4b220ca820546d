/*
 * Mixin interface that form plugins implement to enforce operation and view permissions. An
 * implementer supplies the model id, the business app id and whether model-scoped checks apply.
 * The default methods resolve the real entity id from a view, look up a configured permission item
 * through EBPermissionUtils and ask PermissionServiceHelper whether the user holds it, throwing a
 * KDBizException on denial. checkViewPermPreOpen applies the same kind of check before a form
 * opens and cancels the open instead of throwing. The other default methods are hooks that
 * implementers override to change app resolution, entity ids and skip rules.
 */
package kd.epm.eb.common.permission;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public interface EBPermission {
	
	/**
	 * Interface fields are implicitly static and final, so this logger is shared by every
	 * implementer.
	 */
	Log loggerv = LogFactory.getLog(EBPermission.class);
	
	/**
	 * Parent forms from which an opened form skips the view check in checkViewPermPreOpen.
	 */
	List<String> rootForms = Arrays.asList(new String[]{"bgm_apphome","bgmd_apphome","eb_apphome","bd_apphome","bgc_apphome","bgrp_apphome","ide_formdesigner"});
	
	/**
	 * 判断是否从工作流苍穹流程进入，userTask
	 */
	List<String> wfApps = Arrays.asList(new String[] {"wf", "bpm", "wftask", "bec"});

	/**
	 * Model scope for permission checks; null or 0 means no model is selected.
	 */
	Long getModelId();

	default Long getUserId() {
		return UserUtils.getUserId();
	}

	/**
	 * 获取应用
	 */
	String getBizAppId();

	/**
	 * 是否检验体系权限
	 */
	boolean isCheckModel();

	/**
	 * Generic list and tree views report a shared container entity id, so the bill form id is used
	 * instead to find the entity whose permission items are configured.
	 */
	default void checkPermission(IFormView view, String permKey) {
		if (view == null) {
			throw new KDBizException("view is null.");
		} else {
			String source = view.getEntityId();
			if (view instanceof ListView && "bos_list".equals(source)) {
				source = ((ListView)view).getBillFormId();
				// The model list is checked against the permission items of epm_model.
				if (source.equals("eb_model_list")) {
					source = "epm_model";
				}
			} else if (view instanceof ListView && "bos_templatetreelist".equals(source)) {
				source = ((ListView)view).getBillFormId();
			} else if (view instanceof ListView && "bos_treelist".equals(source)) {
				source = ((ListView)view).getBillFormId();
			} else if (view instanceof ListView && "bos_usergroup_treelist".equals(source)) {
				source = ((ListView)view).getBillFormId();
			} else if (view instanceof ListView && "bgc_recipientmapboslist".equals(source)) {
				source = ((ListView)view).getBillFormId();
			} else if (view instanceof ListView && "eb_approvebill_newlist".equals(source)) {
				source = ((ListView)view).getBillFormId();
			}

			// A non-empty hook value overrides every entity id resolved above.
			String specialEntity = getBGRPSpecialEntity();
			if (StringUtils.isNotEmpty(specialEntity)){
				source = specialEntity;
			}
			checkPermission(source, permKey);
		}
	}

	default EBPermissionUtils getPermissionUtils(){
		return EBPermissionUtils.getInstance();
	};


	/**
	 * A configured item string is split on @ into entity number, permission item id and default
	 * description, and the description is localised under the key entity#permKey#itemId. A source
	 * with no configuration, an unknown permKey or fewer than three parts passes with no check at
	 * all.
	 */
	default void checkPermission(String source, String permKey) {
		Map<String, Map<String, String>> permItemsMap = getPermissionUtils().getPermItem().getPermItemsMap();
		Map<String, String> entityItems = permItemsMap.get(source);
		if (entityItems != null) {
			String permItem = entityItems.get(permKey);
			if (permItem != null) {
				String[] items = permItem.split("@");
				if (items.length >= 3) {
					String descKey = items[0] + "#" + permKey + "#" + items[1];
					String permItemDesc = ResManager.loadKDString(items[2], descKey, "epm-eb-common");
					doEBCheckPermission(items[0], items[1], permItemDesc);
				}
			}

		}
	}


	/**
	 * Same lookup as the two-argument form, but uses the given model, user and app instead of the
	 * implementer's getters.
	 */
	default void checkPermission(Long modelId, Long userId, String appId, String source, String permKey) {
		Map<String, Map<String, String>> permItemsMap = getPermissionUtils().getPermItem().getPermItemsMap();
		Map<String, String> entityItems = permItemsMap.get(source);
		if (entityItems != null) {
			String permItem = entityItems.get(permKey);
			if (permItem != null) {
				String[] items = permItem.split("@");
				if (items.length >= 3) {
					String descKey = items[0] + "#" + permKey + "#" + items[1];
					String permItemDesc = ResManager.loadKDString(items[2], descKey, "epm-eb-common");
					doEBCheckPermission(modelId, userId, appId, items[0], items[1], permItemDesc);
				}
			}

		}
	}


	default void doEBCheckPermission(String entityNumber, String permItemId, String permItemDesc) {
		doEBCheckPermission(getModelId(),getUserId(), getBizAppId(), entityNumber, permItemId, permItemDesc);
	}


	/**
	 * 获取模型类型
	 */
	default String getModelType(long dimObjId) {
		// Looks in epm_model first and falls back to bcm_model; a model absent from both throws.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "id,reporttype", new QFilter[]{new QFilter("id", "=", dimObjId)});
		if (dynamicObject == null) {
			dynamicObject = QueryServiceHelper.queryOne("bcm_model", "id,reporttype", new QFilter[]{new QFilter("id", "=", dimObjId)});
		}
		if (dynamicObject == null) {
			throw new KDBizException(ResManager.loadKDString("不存在相关体系", "EBPermission_4", "epm-eb-common"));
		}
		return dynamicObject.getString("reporttype");
	}

	default void doEBCheckPermission(Long modelId, Long userId, String appId, String entityNumber, String permItemId, String permItemDesc) {
		// With model checks on, a missing model is an error except for the data source edit
		// entity, which is checked without a model.
		if(isCheckModel()) {
			if (modelId == null || modelId == 0L) {
				if (!isDatasource(entityNumber)){
					throw new KDBizException(ResManager.loadKDString("请选择体系。", "EBPermission_0", "epm-eb-common"));
				}
			}
		}

		// Nulls are replaced so that unboxing into the long parameters of checkItemPermission
		// cannot fail.
		if (modelId == null) {
			modelId =  0L;
		}

		if (userId == null) {
			userId = 0L;
		}

		if (appId == null) {
			appId = "";
		}

		// An unknown or empty app id yields no AppInfo and is reported as lacking app rights.
		AppInfo app = AppMetadataCache.getAppInfo(appId);

		if( app == null) {
			throw new KDBizException(ResManager.loadResFormat("您没有'%1'的应用操作权限。", "EBPermission_2", "epm-eb-common",appId));
		}

		int is = checkItemPermission(userId, modelId, app.getId(), entityNumber, permItemId);

		// A result of 0 is treated as denied.
		if(is == 0) {
			if(isCheckModel()) {
				// 如果用户拥有所有权限，则不需要受分配角色的限制
				boolean hasRoot = ModelServiceHelper.isUserHasRootPermByModel(userId,modelId);
				if (hasRoot) {
					return;
				}
			}
			loggerv.error("EBPermission#doEBCheckPermission appId={},entityNumber={}", appId, entityNumber);
			// The message names the entity's display name when its metadata is found, and
			// otherwise only the item description.
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);
			if( met != null) {
				throw new KDBizException(ResManager.loadResFormat("您没有'%1'的'%2'操作权限。", "EBPermission_1", "epm-eb-common",met.getDisplayName(), permItemDesc));
			}else{
                throw new KDBizException(ResManager.loadResFormat("您没有'%1'的操作权限。", "EBPermission_5", "epm-eb-common",permItemDesc));
            }
		}
	}

	default boolean isDatasource(String entityNumber){
		return "bcm_datasourceedit".equals(entityNumber);
	}

	/**
	 * Scopes the check to the epm_model dimension with the model id only when model checks are on
	 * and the entity is not the data source edit form; otherwise it uses the DIM_NULL scope with
	 * id 0.
	 */
	default int checkItemPermission(long userId, long dimObjId, String appId, String entityNumber, String permItemId) {
		int re;
		if (isCheckModel()) {
			if (!isDatasource(entityNumber)){
				re = PermissionServiceHelper.checkPermission(userId, "epm_model",dimObjId, appId, entityNumber, permItemId);
			}else{
				re = PermissionServiceHelper.checkPermission(userId, "DIM_NULL" ,0l, appId, entityNumber, permItemId);
			}
		}else{
			re = PermissionServiceHelper.checkPermission(userId, "DIM_NULL", 0l, appId, entityNumber, permItemId);
		}
		return re;
	}

	default void checkViewPermPreOpen(PreOpenFormEventArgs e) {
		if(!needCheckViewPerm()) {
			return;
		}
        FormShowParameter fs = (FormShowParameter)e.getSource();
        String parentFormId = fs.getParentFormId();
		/**
		 * 如果是从根表单打开的,则不检查
		 */
		if(rootForms.contains(parentFormId)) {
			// 从【体系管理界面】、【预算管理界面】等界面打开预算应用列表，信息预填充，将跳过权限校验；
			return;
        }

		// Marks the parameter as allowed up front; this method then reports a denial by cancelling
		// the event with a message rather than by throwing.
		fs.setHasRight(true);
        String appId = fs.getAppId();
        // The model id is read from the custom parameter named by getModelCustomKey.
        Long modelId = ConvertUtils.toLong(fs.getCustomParam(getModelCustomKey()));

        // For workflow apps and the BGRP app, the app id is replaced by getRealAppId, and by
        // default a workflow entry returns here with no check. Other apps go through
        // getAppIdFromMsgCentral, which returns its input unchanged by default.
        if (wfApps.contains(appId) || ApplicationTypeEnum.BGRP.getAppnum().equals(appId)){
        	if (wfApps.contains(appId) && notCheckPermInWorkFlow()){
        		// 如果是工作流，如果在主表单界面过了权限，不再重复校验
        		return;
			}
        	appId = getRealAppId(modelId);
        }else{
			appId = getAppIdFromMsgCentral(appId, modelId);
		}

        if(StringUtils.isEmpty(appId)) {
			appId = getSpecAppId();
        }

        String formId = fs.getFormId();

        // A generic list form is checked as the bill it lists.
        if(formId.equals("bos_list")) {
        	ListShowParameter source = (ListShowParameter)e.getSource();
        	formId = source.getBillFormId();
        }

        Map<String, Map<String, String>> permItemsMap = EBPermissionUtils.getInstance().getPermItem().getPermItemsMap();

		Map<String, String> entityItems = permItemsMap.get(formId);
		// Forms with no configured permission items open without any check.
		if (entityItems == null)
			return;

        Long userId = getUserId();
        // The view check uses the same fixed permission item id for every form.
        int is = checkItemPermission(userId, modelId,
                AppMetadataCache.getAppInfo(appId).getId(),formId,"47150e89000000ac");
		if (is == 0) {
			// A user with root permission on the model bypasses the denial, and the
			// ignoreSpecialPermCheck hook then lets an implementer adjust the show parameter.
			if (isCheckModel() && ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
				ignoreSpecialPermCheck(fs);
				return;
			}
			
			loggerv.error("EBPermission#checkViewPermPreOpen appId={},formId={}", appId, formId);
			String permItemDesc = ResManager.loadKDString("查询", "EBPermission_6", "epm-eb-common");
			MainEntityType met = EntityMetadataCache.getDataEntityType(formId);
			String errMessage = null;
			if (met != null) {
				errMessage = ResManager.loadResFormat("您没有'%1'的'%2'操作权限。", "EBPermission_1", "epm-eb-common",met.getDisplayName(), permItemDesc);
			} else {
				errMessage = ResManager.loadResFormat("您没有'%1'的操作权限。", "EBPermission_5", "epm-eb-common",permItemDesc);
			}
			e.setCancel(true);
			e.setCancelMessage(errMessage);
		}
	}

	/**
	 * Hook that maps the incoming app id for non-workflow opens; the default keeps it unchanged.
	 */
	default String getAppIdFromMsgCentral(String appId, Long modelId){
		return appId;
	}

	/**
	 * Hook called only when the root-permission bypass applies; the default does nothing.
	 */
	default void ignoreSpecialPermCheck(FormShowParameter fs){

	}

	/**
	 * Hook giving the app id used for workflow and BGRP opens; it defaults to the BGM app number.
	 */
	default String getRealAppId(Long modelId){
        return ApplicationTypeEnum.BGM.getAppnum();
    }

	default String getModelCustomKey(){
        return "model";
    }

	/**
	 * Returning false skips checkViewPermPreOpen entirely.
	 */
	default Boolean needCheckViewPerm(){
		return true;
	}

	default String getSpecAppId(){
		return ApplicationTypeEnum.BGM.getAppnum();
	}

	/**
	 * 可以重写此方法，返回实体ID，用于BGRP工作流怎么走入口在处理的情况。
	 */
	default String getBGRPSpecialEntity(){
		return null;
	};

	/**
	 * Returning false makes workflow-app opens run the view check against the app id from
	 * getRealAppId.
	 */
	default boolean notCheckPermInWorkFlow(){return true;};


}
