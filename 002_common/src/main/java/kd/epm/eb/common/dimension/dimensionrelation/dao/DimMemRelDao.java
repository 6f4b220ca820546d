/*
 * Stores and reads the member rows of a dimension relation in the "epm_dimmemberrelation" entity,
 * each linked to its parent relation by relationid. Reads return active rows for one relation,
 * filtered pages ordered by dseq, a row count and the highest dseq of a relation. Deletes either
 * drop all rows of a relation or drop chosen ids. Deleting by id also bumps the parent relation's
 * version through DimRelDao, inside one transaction.
 */
package kd.epm.eb.common.dimension.dimensionrelation.dao;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class DimMemRelDao {

    private static final Log log = LogFactory.getLog(DimMemRelDao.class);
    private static final String ENTITY_NAME = "epm_dimmemberrelation";
    private static final String SELECT_FIELD = "id,relationid,dimension1,dimension2,dimension3,dimension4,dimension5,dimension6,dimension1range,dimension2range,dimension3range,dimension4range,dimension5range,dimension6range,startperiod,endperiod,status,modifier,modifytime,dseq";

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class InnerClass {
        private static final DimMemRelDao instance = new DimMemRelDao();
    }

    public static DimMemRelDao getInstance() {
        return InnerClass.instance;
    }

    public DataSet queryDimMemRel(long relationId) {
        // Only rows with status "1" are returned; the caller gets an open DataSet and must close
        // it.
        QFilter qFilter = new QFilter("status", "=", "1");
        qFilter.and(new QFilter("relationid","=",relationId));
        return ORM.create().queryDataSet("DimMemRelDao", ENTITY_NAME, SELECT_FIELD, new QFilter[]{qFilter});
    }

    public DynamicObjectCollection getData(QFilter qFilter, int startRowIndex, int pageCount) {
        ORM orm = ORM.create();
        DataSet ds;
        // Paging is skipped only when both arguments are zero; any other pair is passed on as
        // start row and page size.
        if (startRowIndex == 0 && pageCount == 0) {
            ds = orm.queryDataSet("DimMemRelDao", ENTITY_NAME, SELECT_FIELD,
                    new QFilter[]{qFilter}, "dseq");
        } else {
            ds = orm.queryDataSet("DimMemRelDao", ENTITY_NAME, SELECT_FIELD,
                    new QFilter[]{qFilter}, "dseq", startRowIndex, pageCount);
        }
        // A null DataSet yields an empty collection rather than null.
        if(ds == null){
            return new DynamicObjectCollection();
        }
        // Rows are copied into a plain collection first, so the DataSet can be closed before
        // returning.
        DynamicObjectCollection rows = orm.toPlainDynamicObjectCollection(ds);
        ds.close();
        return rows;
    }

    public int getTotalCount(QFilter qFilter) {
        ORM orm = ORM.create();
        int count = 0;
        DataSet ds = orm.queryDataSet("DimMemRelDao", ENTITY_NAME, "count(1) as count", new QFilter[]{qFilter});
        if(ds == null){
            return count;
        }
        // The aggregate gives one row; if none comes back the count stays 0.
        while (ds.hasNext()) {
            count = ds.next().getInteger("count");
        }
        ds.close();
        return count;
    }

    public int getMaxSeq(Long relationId) {
        int maxSeq = 0;
        QFilter qFilter = new QFilter("relationid","=",relationId);
        ORM orm = ORM.create();
        // Rows of every status count here, unlike queryDimMemRel. For dseq values 1, 2 and 5 the
        // result is 5; with no rows the max is null and 0 is kept.
        DataSet ds = orm.queryDataSet(ENTITY_NAME, ENTITY_NAME, "max(dseq) as dseq", new QFilter[]{qFilter});
        if(ds == null){
            return maxSeq;
        }
        while (ds.hasNext()) {
            Row next = ds.next();
            if(next != null){
                Integer seq = next.getInteger("dseq");
                if(seq != null){
                    maxSeq = seq;
                }
            }
            // Only the first row of the aggregate is read.
            break;
        }
        ds.close();

        return maxSeq;
    }

    /**
     * Runs without its own transaction and leaves the parent version unchanged;
     * DimRelDao.deleteRelation calls it after removing the header.
     */
    public void deleteByRelation(long relationId){
        QFilter qFilter = new QFilter("relationid","=",relationId);
        DeleteServiceHelper.delete(ENTITY_NAME,new QFilter[] {qFilter});
    }


    public void deleteById(long relationId,Set<Long> ids) {

        // TX.required joins a running transaction or opens one, so the delete and the version bump
        // commit or roll back together.
        try(TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", ids)});
                DimRelDao.getInstance().updateVersion(relationId);
            } catch (Throwable e) {
                // Any failure marks the rollback, is logged and is rethrown as KDBizException
                // carrying only the message.
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
