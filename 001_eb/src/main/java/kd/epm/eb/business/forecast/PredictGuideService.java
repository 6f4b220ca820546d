/*
 * Records per user, in eb_predict_guide, whether a guide row exists. isNeedGuide checks for a row
 * created by the current user, and save inserts one only when that check finds none, so a later
 * call by the same user adds no second row.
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
import kd.epm.eb.common.utils.UserUtils;

public class PredictGuideService {

	private static final Log log = LogFactory.getLog(PredictGuideService.class);

	private static final String ENTITY_NAME = "eb_predict_guide";

	/**
	 * The holder class is loaded on the first getInstance call, so the single instance is created
	 * then and only once.
	 */
	private static class InnerClass{
		private static final PredictGuideService instance = new PredictGuideService();
	}

	public static PredictGuideService getInstance(){
		return InnerClass.instance;
	}

	private PredictGuideService(){}

	/**
	 * Returns true when the current user already has a row, and false otherwise.
	 */
	public boolean isNeedGuide(){
		QFilter qFilter = new QFilter("creater", "=", UserUtils.getUserId());
		return QueryServiceHelper.exists(ENTITY_NAME, qFilter.toArray());
	}

	public void save(){
		if (isNeedGuide()) return;
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
		dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
		dynamicObject.set("creater", UserUtils.getUserId());
		dynamicObject.set("createdate", TimeServiceHelper.now());
		// A failed save marks the transaction for rollback, is logged, and reaches the caller as a
		// KDBizException carrying the same message.
		try (TXHandle tx = TX.required()) {
			try {
				SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
			} catch (Throwable ex) {
				tx.markRollback();
				log.error(ex.getMessage(), ex);
				throw new KDBizException(ex.getMessage());
			}
		}
	}

}
