/*
 * Validates OLAP save and query requests before they reach the OLAP service, throwing a localized
 * KDBizException on the first failed rule. verifySave and verifyQuery check request-level ids and
 * data. verifyDimension checks each query's dimensions against the dataset's dimension set from
 * the model cache, and may change the request by storing a cache helper and adding dimensions to
 * queries. With the ignore-dataset property set, only a fixed default dimension list is enforced.
 */
package kd.epm.eb.olap;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.OlapConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

public abstract class AbstractOlapServiceCaller implements IOlapServiceCaller {

    protected void verifySave(IKDOlapRequest request) {
        if (request == null) {
            throw new KDBizException(ResManager.loadKDString("数据保存错误，请求不能为空", "AbstractOlapServiceCaller_0", "epm-eb-olap"));
        }
        // A cube id of null or 0 is rejected here, while verifyQuery uses IDUtils.isNull for the
        // same check.
        if (request.getCubeId() == null || request.getCubeId() == 0L) {
            throw new KDBizException(ResManager.loadKDString("数据保存错误，体系id不能为空", "AbstractOlapServiceCaller_1", "epm-eb-olap"));
        }
        // Rejects the request when the OLAP data is missing or when its own check() returns false.
        if (request.getOlapData() == null || !request.getOlapData().check()) {
            throw new KDBizException(ResManager.loadKDString("数据保存错误，用户不能为空或者0", "AbstractOlapServiceCaller_2", "epm-eb-olap"));
        }
    }

    protected void verifyQuery(IKDOlapRequest request) {
        if (request == null) {
            throw new KDBizException(ResManager.loadKDString("数据查询错误，请求不能为空", "AbstractOlapServiceCaller_3", "epm-eb-olap"));
        }

        if (IDUtils.isNull(request.getCubeId())) {
            throw new KDBizException(ResManager.loadKDString("数据查询错误，体系id不能为空", "AbstractOlapServiceCaller_4", "epm-eb-olap"));
        }
        // This assumes getOlapQuery() is non-null; only the request itself was null-checked above.
        if (IDUtils.isNull(request.getOlapQuery().getBusModelId())) {
            throw new KDBizException(ResManager.loadKDString("数据查询错误，业务模型id不能为空或者0，请检查业务模型或是否设置控制维度",  "AbstractOlapServiceCaller_5", "epm-eb-olap"));
        }

        // With the ignore-dataset property set, a query may have no dataset id, matching
        // verifyDimension, which then skips the dataset dimension map.
        boolean ignDataset = PropertyUtils.isIgnDataset(request.getProperties());
        if(!ignDataset) {
            if (IDUtils.isNull(request.getOlapQuery().getDatasetId())) {
                throw new KDBizException(ResManager.loadKDString("数据查询错误，数据集id不能为空或者0", "AbstractOlapServiceCaller_6", "epm-eb-olap"));
            }
        }
    }

    protected void verifyDimension(IKDOlapRequest request, boolean hasFloatQuery) {
        // A null request or query is passed through silently here, unlike verifyQuery, which
        // throws on a null request.
        if (request == null || request.getOlapQuery() == null) return;
        IModelCacheHelper cacheDatasetHelper = request.getOlapQuery().getModelCacheHelper();
        // The helper is resolved by model id and stored back on the query, so later callers that
        // read the same query reuse it.
        if (cacheDatasetHelper == null) {
            cacheDatasetHelper = ModelCacheContext.getOrCreate(request.getOlapQuery().getModelId());
            request.getOlapQuery().setModelCacheHelper(cacheDatasetHelper);
        }

        boolean ignDataset = PropertyUtils.isIgnDataset(request.getProperties());

        Map<String, Dimension> dimensionMap = null;
        if(!ignDataset) {
            dimensionMap = cacheDatasetHelper.getDimensionMap(request.getOlapQuery().getDatasetId());
        }

        for (IKDQuery query : request.getOlapQuery().getQueries()) {
            // A query with no fixed dimensions is allowed only in float mode, and only when it has
            // at least one float row or float column.
            if (query.getDimension() == null || query.getDimension().isEmpty()) {
                if(!hasFloatQuery) {
                    throw new KDBizException(ResManager.loadKDString("数据查询错误，数据查询的维度数据不能为空", "AbstractOlapServiceCaller_7", "epm-eb-olap"));
                }
                if (query.getFloatRows().isEmpty() && query.getFloatCols().isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("数据查询错误，数据查询的维度数据不能为空", "AbstractOlapServiceCaller_7", "epm-eb-olap"));
                }
            }

            for (kd.epm.eb.common.model.Dimension dimension : query.getDimension()) {
                if (dimension.getMembers().isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("数据查询错误，数据查询的维度成员数据不能为空", "AbstractOlapServiceCaller_8", "epm-eb-olap"));
                }
            }

            // Holds the dimension numbers the query already covers; dataset dimensions missing
            // from this set are handled below.
            Set<String> queryDims = query.getDimension().stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());

            if(hasFloatQuery) {
                if (!query.getFloatRows().isEmpty()) {
                    // Only the first float row is read to collect the dimension numbers it uses.
                    kd.epm.eb.common.model.Dimension[] dimensions = query.getFloatRows().get(0);
                    if(dimensions!=null) {
                        for (kd.epm.eb.common.model.Dimension _floatRow : dimensions) {
                            queryDims.add(_floatRow.getNumber());
                        }
                    }
                }
                if (!query.getFloatCols().isEmpty()) {
                    for (kd.epm.eb.common.model.Dimension _floatCol : query.getFloatCols()) {
                        queryDims.add(_floatCol.getNumber());
                    }
                }
            }

            // Dataset mode: every dataset dimension must appear in the query. For example, if the
            // dataset has Entity, Account and a user-defined dimension, and the query has only
            // Entity and Account, the user-defined dimension is appended with just its none
            // member. If Account were missing instead, the query fails.
            if (dimensionMap != null) {
                for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensionMap.values()) {
                    if (queryDims.contains(dimension.getNumber())) {
                        continue;
                    }
                    // Only user-defined dimensions and the internal-company dimension may be left
                    // out of the query and filled in automatically; any other missing dimension
                    // throws.
                    if (!BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                        if (!SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                            throw new KDBizException(ResManager.loadResFormat("数据查询错误，参数缺少 %1 维度(%2)", "AbstractOlapServiceCaller_9", "epm-eb-olap",
                                    dimension.getName(), dimension.getNumber()));
                        }
                    }
                    // a missing optional dimension is filled in with its "none" member
                    kd.epm.eb.common.model.Dimension _dimension = kd.epm.eb.common.model.Dimension.loadFormCache(dimension);
                    _dimension.add(Member.loadFormCache(dimension.getMember(dimension.getNoneNumber())));
                    // This adds to the query's own dimension list, so the caller sees the
                    // completed query after validation.
                    query.getDimension().add(_dimension);
                }
            } else {
                // Without a dataset map, each number in the fixed default dimension list must be
                // present in the query, and nothing is filled in.
                for (String dimNumber : OlapConstant.DEFAULT_EPM_FIX_DIMENSION) {
                    if (queryDims.contains(dimNumber)) {
                        continue;
                    }
                    throw new KDBizException(ResManager.loadResFormat("数据查询错误，参数缺少 %1 维度", "AbstractOlapServiceCaller_10", "epm-eb-olap", dimNumber));
                }
            }
        }
    }



}
