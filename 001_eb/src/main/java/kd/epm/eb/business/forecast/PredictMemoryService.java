/*
 * Keeps a per-user list of prediction factors for each target dataset in eb_predict_memory. save
 * replaces the current user's rows for a target dataset with the given factors. queryMemory reads
 * them back, ordered by id, as PredFactor objects built by transModel. Model and dataset are
 * strings in PredFactor and longs in storage: IDUtils.toLong converts them on the way in and
 * Long.toString on the way out.
 */
package kd.epm.eb.business.forecast;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

public class PredictMemoryService {

	private static final Log log = LogFactory.getLog(PredictMemoryService.class);

	private static final String ENTITY_NAME = "eb_predict_memory";

	private static class InnerClass{
		private static final PredictMemoryService instance = new PredictMemoryService();
	}

	public static PredictMemoryService getInstance(){
		return InnerClass.instance;
	}

	private PredictMemoryService(){}

	public List<PredFactor> queryMemory(Long targetDatasetId){
		Long userId = UserUtils.getUserId();
		// Only rows of this target dataset created by the current user match, so other users' rows
		// are never returned.
		QFilter qFilter  = new QFilter("targetdataset", "=", targetDatasetId);
		qFilter.and("creater", "=", userId);
		DynamicObjectCollection targets = QueryServiceHelper.query(ENTITY_NAME,
				"name, dimhash, model, dataset, dimconf, dimview",
				qFilter.toArray(), "id");
		return targets.stream().map(this::transModel).collect(Collectors.toList());
	}

	public void save(Long targetDatasetId, List<PredFactor> factors){
		Long userId = UserUtils.getUserId();
		Date now = TimeServiceHelper.now();

		QFilter qFilter  = new QFilter("targetdataset", "=", targetDatasetId);
		qFilter.and("creater", "=", userId);
		// Each factor becomes a new row with a fresh global id and the same creation time, so a
		// replaced list keeps none of the old ids.
		List<DynamicObject> saveFactors = factors.stream().map(e -> {
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
			dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
			dynamicObject.set("dimhash", e.getHashId());
			dynamicObject.set("name", e.getName());
			dynamicObject.set("model", IDUtils.toLong(e.getModel()));
			dynamicObject.set("targetdataset", targetDatasetId);
			dynamicObject.set("dataset", IDUtils.toLong(e.getDataset()));
			dynamicObject.set("dimconf", e.getDimConf());
			dynamicObject.set("dimview", e.getDimView());

			dynamicObject.set("creater", userId);
			dynamicObject.set("createdate", now);
			return dynamicObject;
		}).collect(Collectors.toList());

		// The delete and the save share one transaction, so a failing save also marks the delete
		// for rollback. With an empty list the delete still runs.
		try (TXHandle tx = TX.required()) {
			try {
				// 先删除再添加
				DeleteServiceHelper.delete(ENTITY_NAME, qFilter.toArray());
				SaveServiceHelper.save(saveFactors.toArray(new DynamicObject[0]));
			} catch (Throwable ex) {
				tx.markRollback();
				log.error(ex.getMessage(), ex);
				throw new KDBizException(ex.getMessage());
			}
		}
	}

	/**
	 * targetdataset, creater and createdate are not copied back, so the returned PredFactor
	 * carries no owner or target.
	 */
	private PredFactor transModel(DynamicObject factor){
		PredFactor predFactor = new PredFactor();
		predFactor.setName(factor.getString("name"));
		predFactor.setModel(Long.toString(factor.getLong("model")));
		predFactor.setDataset(Long.toString(factor.getLong("dataset")));
		predFactor.setHashId(factor.getString("dimhash"));
		predFactor.setDimView(factor.getString("dimview"));
		predFactor.setDimConf(factor.getString("dimconf"));
		return predFactor;
	}

}
