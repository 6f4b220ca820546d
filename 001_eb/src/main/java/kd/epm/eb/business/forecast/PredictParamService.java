/*
 * Keeps one prediction parameter row per model in eb_predict_param. The row holds data type,
 * version, sample length, model and request type settings, and a show flag. save creates the row
 * for a model when none exists and otherwise overwrites it; query, loadSingle and isShow read it
 * back by model.
 */
package kd.epm.eb.business.forecast;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

public class PredictParamService {

	private static final Log log = LogFactory.getLog(PredictParamService.class);

	private static final String ENTITY_NAME = "eb_predict_param";

	private static class InnerClass{
		private static final PredictParamService instance = new PredictParamService();
	}

	public static PredictParamService getInstance(){
		return InnerClass.instance;
	}

	private PredictParamService(){}

	private final String selectFields = "model, datatype, version, samplelen, usemodel, reqtype, show";

	/**
	 * Returns only the fields in selectFields, or null when the model has no row.
	 */
	public DynamicObject query(Long modelId){
		QFilter qFilter = new QFilter("model", "=", modelId);
		return QueryServiceHelper.queryOne(ENTITY_NAME, selectFields, qFilter.toArray());
	}

	/**
	 * Uses the same filter and fields as query, but loads through BusinessDataServiceHelper
	 * instead of QueryServiceHelper.
	 */
	public DynamicObject loadSingle(Long modelId){
		QFilter qFilter = new QFilter("model", "=", modelId);
		return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, selectFields, qFilter.toArray());
	}

	/**
	 * A model without a row counts as not shown.
	 */
	public boolean isShow(Long modelId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		DynamicObject dyObj = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, selectFields, qFilter.toArray());
		if (dyObj == null) return false;
		return dyObj.getBoolean("show");
	}

	public Long save(Long modelId, Long dataTypeId, Long versionId, Integer sampleLen, String useModel, String reqType, Boolean showFlag){
		// Only the id is read here; the full row is loaded afterwards so that the update writes to
		// that existing record.
		QFilter qFilter = new QFilter("model", "=", modelId);
		DynamicObject param = QueryServiceHelper.queryOne(ENTITY_NAME,
				"id", qFilter.toArray());

		DynamicObject dynamicObject;
		// A missing row, or one whose id is null, gets a new global id. Either way, the given
		// values then replace every field.
		if (param == null || IDUtils.isNull(param.getLong("id"))){
			Long id = GlobalIdUtil.genGlobalLongId();
			dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
			dynamicObject.set("id", id);
		}else{
			dynamicObject = BusinessDataServiceHelper.loadSingle(param.getLong("id"), ENTITY_NAME);
		}
		dynamicObject.set("model", modelId);
		dynamicObject.set("datatype", dataTypeId);
		dynamicObject.set("version", versionId);
		dynamicObject.set("samplelen", sampleLen);
		dynamicObject.set("usemodel", useModel);
		dynamicObject.set("reqtype", reqType);
		dynamicObject.set("show", showFlag);
		dynamicObject.set("modifier", UserUtils.getUserId());
		dynamicObject.set("modifydate", TimeServiceHelper.now());

		try (TXHandle tx = TX.required()) {
			try {
				SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
			} catch (Throwable ex) {
				tx.markRollback();
				log.error(ex.getMessage(), ex);
				throw new KDBizException(ex.getMessage());
			}
		}

		// The id is read from the saved object, so the caller gets the new id on insert and the
		// existing id on update.
		return dynamicObject.getLong("id");
	}

}
