/*
 * Reads and changes dimension relation headers in "epm_dimensionrelation", whose entry rows list
 * the dimensions, views and properties of a relation. A version field serves as a change marker:
 * updateVersion replaces it with a fresh global id, and DimMemRelDao calls it after deleting
 * member rows. Lookups filter by model, by business model with the business-model scope, or by id.
 * deleteRelation removes a header and then its member rows through DimMemRelDao, under one
 * transaction, so the two DAOs call into each other.
 */
package kd.epm.eb.common.dimension.dimensionrelation.dao;

import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;

public class DimRelDao {
    private static final Log log = LogFactory.getLog(DimRelDao.class);

    private static final String ENTITY_NAME = "epm_dimensionrelation";
    /**
     * Besides header fields, this pulls entry columns with dimension number and name and property
     * name, so flat queries return one row per entry.
     */
    private static final String selectField = "id, affectrange, enable, version, businessmodel," +
            "entryentity, entryentity.dimension, entryentity.dimension.number, entryentity.dimension.name, " +
            "entryentity.dimview, entryentity.dimproperty, entryentity.dimproperty.name, entryentity.seq";



    /**
     * Same lazy holder idiom as DimMemRelDao: one instance, created on first use.
     */
    private static class InnerClass {
        private static final DimRelDao instance = new DimRelDao();
    }

    public static DimRelDao getInstance() {
        return DimRelDao.InnerClass.instance;
    }

    /**
     * Reads from the cache, not the database; a relation that is not found gives version 0.
     */
    public Long getVersion(long relationId) {
       long version = 0;
        QFilter qFilter = new QFilter("id", "=", relationId);
        DynamicObject dyObj = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME,
                "version", qFilter.toArray());

        if (dyObj != null) {
            version = dyObj.getLong("version");
        }

        return version;
    }

    public void updateVersion(long relationId){
        // The new version is a fresh global id, not an increment, so readers can only compare it
        // for equality with a stored value.
        Long versionId = DBServiceHelper.genGlobalLongId();
        log.info("update dimension relation ver, relationId:{} newVer:{}", relationId, versionId);
        // Only id and version are loaded, and that object is what gets saved.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id, version",
                new QFilter[]{new QFilter("id", "=", relationId)});
        dynamicObject.set("version", versionId);
        SaveServiceHelper.update(dynamicObject);
    }

    /**
     * The relation must match both the model and the id.
     */
    public DynamicObject getRelationById(Long modelId,Long relationId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("id","=",relationId));
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                selectField, qFilter.toArray());
    }
    public List<Long> getRelationIdByModel(Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObject[] dyObjs = BusinessDataServiceHelper.load(ENTITY_NAME,
                selectField, qFilter.toArray());
        // No match gives an immutable empty list.
        if (dyObjs.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.stream(dyObjs).map( dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
    }

    public List<Long> getRelationIdByBizModel(Long modelId,Long bizModelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Both conditions are chained onto the model filter: the multi-valued business model field
        // must hold bizModelId and affectrange must equal the business-model scope index.
        qFilter.and("businessmodel.fbasedataid_id","=",bizModelId).
                and(new QFilter("affectrange","=", DimRelationScope.BIZMODEL.getIndex()));
        DynamicObject[] dyObjs = BusinessDataServiceHelper.load(ENTITY_NAME,
                selectField, qFilter.toArray());
        if (dyObjs.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.stream(dyObjs).map( dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
    }

    public DynamicObjectCollection getRelationDimension(String relationId) {
        // relationId arrives as text; a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        QFilter[] qFilters = new QFilter("id", "=", Long.parseLong(relationId)).toArray();
        // QueryServiceHelper returns plain rows, one per entry, sorted by entry seq.
        return QueryServiceHelper.query(ENTITY_NAME, selectField,
                qFilters, "entryentity.seq");
    }

    public DynamicObject[] getRelation(Long modelId, Long bizModelId, List<Long> relationIds) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Only enabled relations of the model are loaded.
        qFilter.and(new QFilter("enable", "=", "1"));
        QFilter qFilter1 = null;
        if (relationIds != null && !relationIds.isEmpty()) {
            qFilter1 = new QFilter("id", "in", relationIds);
        }
        // A bizModelId of null or 0 means no business-model condition.
        if (bizModelId != null && bizModelId !=0) {
            QFilter qFilter2 = new QFilter("businessmodel.fbasedataid_id","=",bizModelId).
                    and(new QFilter("affectrange","=",DimRelationScope.BIZMODEL.getIndex()));
            if (qFilter1 == null) {
                qFilter1 = qFilter2;
            } else {
                // The result is model AND enabled AND (id in relationIds OR (business model and
                // scope)); for relationIds [7] and bizModelId 3 this loads relation 7 plus every
                // enabled business-model-scoped relation tied to 3.
                qFilter1.or(qFilter2);
            }
        }
        qFilter.and(qFilter1);
        return BusinessDataServiceHelper.load(ENTITY_NAME,
                selectField, qFilter.toArray());
    }

    public void deleteRelation(long relationId) {
        try(TXHandle tx = TX.required()) {
            try {
                int size = DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "=", relationId)});
                // Member rows are removed only when a header row was actually deleted.
                if (size > 0) {
                    DimMemRelDao.getInstance().deleteByRelation(relationId);
                }
            } catch (Throwable e) {
                // Rolling back undoes both the header delete and the member delete; the error is
                // logged and rethrown as KDBizException.
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
