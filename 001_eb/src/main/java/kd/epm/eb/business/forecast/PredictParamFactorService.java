/*
 * Stores prediction factors in eb_predict_param_factor. Each factor is tied to a target and
 * describes a model, a dataset and a member selection per dimension. save writes a row and derives
 * its dimhash from that selection through calcDimHashId. checkSameDimHashId later uses that hash
 * to find another factor of the same target and dataset. Rows are read either raw as DynamicObject
 * or as PredFactor through transModel, and queryMemory returns the current user's highest-id
 * factor on a model.
 */
package kd.epm.eb.business.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.epm.eb.business.forecast.model.MemberDto;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class PredictParamFactorService {

	private static final Log log = LogFactory.getLog(PredictParamFactorService.class);

	private static final String ENTITY_NAME = "eb_predict_param_factor";

	private static class InnerClass{
		private static final PredictParamFactorService instance = new PredictParamFactorService();
	}

	public static PredictParamFactorService getInstance(){
		return InnerClass.instance;
	}

	private PredictParamFactorService(){}

	public DynamicObject query(Long targetId){
		QFilter qFilter = new QFilter("id", "=", targetId);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME,
				"id, name, target, dimhash, model, dataset, dimconf, dimview", qFilter.toArray());
		// A missing row becomes a KDBizException telling the user that the factor was deleted and
		// must be configured again.
		if (dynamicObject == null) {
			throw new KDBizException(ResManager.loadKDString("影响因素已被删除，请重新配置。", "PredictParamFactorService_1", "epm-eb-business", new Object[0]));
		}
		return dynamicObject;
	}

	/**
	 * Throws in the same way as query when the row is gone; otherwise converts the row with
	 * transModel.
	 */
	public PredFactor queryFactor(Long targetId){
		return transModel(query(targetId));
	}

	public DynamicObjectCollection queryByTarget(Long targetId){
		QFilter qFilter = new QFilter("target", "=", targetId);
		return QueryServiceHelper.query(ENTITY_NAME,
				"id, name, target, dimhash, model, dataset, dimconf, dimview", qFilter.toArray());
	}

	/**
	 * Returns a row, other than the one being edited, that has the same target, dataset and hash,
	 * or null when there is none. For a new factor with an empty id, every match counts.
	 */
	public DynamicObject checkSameDimHashId(Long id, Long targetId, Long datasetId, Long dimHashId){
		QFilter qFilter = new QFilter("target", "=", targetId);
		qFilter.and("dataset", "=", datasetId);
		qFilter.and("dimhash", "=", dimHashId);
		if (IDUtils.isNotEmptyLong(id)) {
			qFilter.and("id", "!=", id);
		}
		return QueryServiceHelper.queryOne(ENTITY_NAME,
				"id, name", qFilter.toArray());
	}

	/**
	 * Picks the factor on this model last modified by the current user that has the highest id, or
	 * null when the user modified none.
	 */
	public PredFactor queryMemory(Long modelId){
		QFilter qFilter  = new QFilter("model", "=", modelId);
		qFilter.and("modifier", "=", UserUtils.getUserId());
		DynamicObjectCollection targets = QueryServiceHelper.query(ENTITY_NAME,
				"id, name, target, dimhash, model, dataset, dimconf, dimview",
				qFilter.toArray(), "id desc", 1);
		return targets.size() == 0? null: transModel(targets.get(0));
	}

	/**
	 * Works like the one-argument form but is limited to one dataset.
	 */
	public PredFactor queryMemory(Long modelId, Long datasetId){
		QFilter qFilter  = new QFilter("model", "=", modelId);
		qFilter.and(new QFilter("dataset", "=", datasetId));
		qFilter.and("modifier", "=", UserUtils.getUserId());
		DynamicObjectCollection targets = QueryServiceHelper.query(ENTITY_NAME,
				"id, name, target, dimhash, model, dataset, dimconf, dimview",
				qFilter.toArray(), "id desc", 1);
		return targets.size() == 0? null: transModel(targets.get(0));
	}

	public List<PredFactor> queryFactor(Set<Long> targetIds){
		// A null or empty set returns an empty list without querying.
		if (CollectionUtils.isEmpty(targetIds)) return new ArrayList<>();
		QFilter qFilter = new QFilter("target", "in", targetIds);
		DynamicObjectCollection targets = QueryServiceHelper.query(ENTITY_NAME,
				"id, name, target, dimhash, model, dataset, dimconf, dimview",
				qFilter.toArray(), "id");
		return targets.stream().map(this::transModel).collect(Collectors.toList());
	}

	/**
	 * An empty id creates a row with a new global id; any other id loads the existing row and
	 * overwrites every field, including modifier and modify date. The id is returned in both
	 * cases.
	 */
	public Long save(Long id, Long targetId, String name, Long modelId, Long datasetId, String dimConf, String dimView){
		DynamicObject dynamicObject;
		if (IDUtils.isEmptyLong(id)){
			id = GlobalIdUtil.genGlobalLongId();
			dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
			dynamicObject.set("id", id);
		}else{
			dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
		}

		// The hash is recomputed from dimConf on each save, so the stored dimhash matches the
		// dimConf saved with it.
		Long dimHashId = calcDimHashId(modelId, datasetId, dimConf);

		dynamicObject.set("target", targetId);
		dynamicObject.set("dimhash", dimHashId);
		dynamicObject.set("name", name);
		dynamicObject.set("model", modelId);
		dynamicObject.set("dataset", datasetId);
		dynamicObject.set("dimconf", dimConf);
		dynamicObject.set("dimview", dimView);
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

		return id;
	}

	/**
	 * Unlike delete(List), this opens no transaction handle of its own and does no error wrapping,
	 * so failures reach the caller exactly as DeleteServiceHelper throws them.
	 */
	public void deleteByTarget(Long targetId){
		DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{
				new QFilter("target", "=", targetId)
		});
	}

	public void delete(List<Long> ids){
		try (TXHandle tx = TX.required()) {
			try {
				DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{
						new QFilter("id", "in", ids)
				});
			} catch (Throwable ex) {
				tx.markRollback();
				log.error(ex.getMessage(), ex);
				throw new KDBizException(ex.getMessage());
			}
		}
	}

	/**
	 * factorId comes from the row id as a string, and the model and dataset ids become decimal
	 * strings.
	 */
	private PredFactor transModel(DynamicObject factor){
		Long modelId = factor.getLong("model");
		Long datasetId = factor.getLong("dataset");
		String dimView = factor.getString("dimview");
		String dimConf = factor.getString("dimconf");

		PredFactor predFactor = new PredFactor();
		predFactor.setFactorId(factor.getString("id"));
		predFactor.setHashId(factor.getString("dimhash"));
		predFactor.setModel(modelId.toString());
		predFactor.setDataset(datasetId.toString());
		predFactor.setName(factor.getString("name"));
		predFactor.setDimView(dimView);
		predFactor.setDimConf(dimConf);
		return predFactor;
	}

	// Hash of the first member number of every non-period dimension, joined by "!"
	public Long calcDimHashId(Long modelId, Long datasetId, String dimConf){
		// dimConf is read as a JSON object keyed by dimension number, with each value an array of
		// members; only the first member of each dimension counts.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
		JSONObject dimMembers = JSON.parseObject(dimConf);
		// Dimensions are taken in the model cache's order for the dataset, so both the key and the
		// hash depend on that order. For example, dimensions D1 and D2 plus the budget period,
		// with first members M1 and M2, give the key "M1!M2". Empty member numbers are dropped
		// before joining.
		String key = dimensionList.stream().filter(e -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(e.getNumber()))
				.map(dim -> {
					List<MemberDto> members = JSONObject.parseArray(dimMembers.getString(dim.getNumber()), MemberDto.class);
					return members.get(0).getNumber();
				})
				.filter(StringUtils::isNotEmpty)
				.collect(Collectors.joining("!"));
		// padToLong keeps the first eight bytes of the SHA-256 digest as a little-endian long, so
		// different keys can still yield the same value.
		return Hashing.sha256()
				.hashString(key, StandardCharsets.UTF_8)
				.padToLong();
	}

}
