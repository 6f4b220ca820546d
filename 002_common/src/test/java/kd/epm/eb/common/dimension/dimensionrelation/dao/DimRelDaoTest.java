/*
 * Exercises the dimension relation DAOs on a fixture model. Relations and their member rows are
 * created through the shared helpers, then queried by model, business model and id, paged, counted
 * and deleted, and the relation version is checked after each delete. The second test shows that
 * DimensionRelationUtils keeps the relation graph per thread: a deleted row stays visible until
 * DimRelationCache.removeThreadLocal drops the cached copy.
 */
package kd.epm.eb.common.dimension.dimensionrelation.dao;

import static kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtilsTest.memberRow;
import static kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtilsTest.relation;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationCache;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.testkit.ModelFixture;

class DimRelDaoTest {

    private final DimRelDao relDao = DimRelDao.getInstance();
    private final DimMemRelDao memDao = DimMemRelDao.getInstance();

    /**
     * Gathers each object's "id" into a set, so the assertions ignore the order of the result.
     */
    private static Set<Long> ids(DynamicObject[] objs) {
        return Arrays.stream(objs).map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    @Test
    void storesPagesAndDeletesRelations() {
        ModelFixture f = ModelFixture.create();
        long r1 = relation(f, "1", null, "Entity", "Account");
        long r2 = relation(f, "2", null, "Entity", "Version");
        // The third argument is the row sequence. Rows are inserted as 2, 1, 3 so the query at 48
        // can show that results follow the sequence and not the insert order.
        long row1 = memberRow(f, r1, 2, "Entity", "E0101", 10, "Account", "A0101", 10);
        long row2 = memberRow(f, r1, 1, "Entity", "E0102", 10, "Account", "A0102", 10);
        long row3 = memberRow(f, r1, 3, "Entity", "E01", 50, "Account", "A01", 10);
        memberRow(f, r2, 1, "Entity", "E0101", 10, "Version", "V01", 10);

        assertEquals(new HashSet<>(Arrays.asList(r1, r2)), new HashSet<>(relDao.getRelationIdByModel(f.modelId())));
        assertEquals(Collections.singletonList(r2), relDao.getRelationIdByBizModel(f.modelId(), f.busModelId()));
        // With business model 0 only the listed id comes back. With the fixture's business model
        // at 42, that model's relation r2 is added to the listed r1.
        assertEquals(Collections.singleton(r1), ids(relDao.getRelation(f.modelId(), 0L, Collections.singletonList(r1))));
        assertEquals(new HashSet<>(Arrays.asList(r1, r2)), ids(relDao.getRelation(f.modelId(), f.busModelId(), Collections.singletonList(r1))));
        // A null business model and a null id list return every relation of the model.
        assertEquals(new HashSet<>(Arrays.asList(r1, r2)), ids(relDao.getRelation(f.modelId(), null, null)));
        assertEquals(2, relDao.getRelationDimension(String.valueOf(r1)).size());
        // An existing relation id under another model id yields null.
        assertNull(relDao.getRelationById(f.modelId() + 1, r1));

        QFilter byRel = new QFilter("relationid", "=", r1);
        // Page arguments 0, 0 return all rows in sequence order: row2 (1), row1 (2), row3 (3).
        // Arguments 1, 1 at 49 return only the second of them.
        assertEquals(Arrays.asList(row2, row1, row3), memDao.getData(byRel, 0, 0).stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        assertEquals(Collections.singletonList(row1), memDao.getData(byRel, 1, 1).stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        assertEquals(3, memDao.getTotalCount(byRel));
        assertEquals(3, memDao.getMaxSeq(r1));
        // A relation with no rows reports a max sequence of 0.
        assertEquals(0, memDao.getMaxSeq(-5L));

        // Deleting member rows must change the relation's version.
        long version = relDao.getVersion(r1);
        memDao.deleteById(r1, Collections.singleton(row3));
        assertNotEquals(version, relDao.getVersion(r1));
        assertEquals(2, memDao.getTotalCount(byRel));
        // Deleting rows of an unknown relation throws instead of doing nothing.
        assertThrows(KDBizException.class, () -> memDao.deleteById(-7L, Collections.singleton(-8L)));

        // Deleting the relation also removes its member rows, and its version then reads 0.
        relDao.deleteRelation(r1);
        assertEquals(Collections.singletonList(r2), relDao.getRelationIdByModel(f.modelId()));
        assertEquals(0, memDao.getTotalCount(byRel));
        assertEquals(0L, relDao.getVersion(r1).longValue());
    }

    @Test
    void rebuildsCachedGraphWhenTheRelationChanges() {
        ModelFixture f = ModelFixture.create();
        long r = relation(f, "1", null, "Entity", "Account");
        memberRow(f, r, 1, "Entity", "E0101", 10, "Account", "A0101", 10);
        long extra = memberRow(f, r, 2, "Entity", "E0101", 10, "Account", "A0102", 10);
        List<Long> rels = Collections.singletonList(r);
        Map<String, Set<String>> relMap = DimensionRelationUtils.getRelationMap(f.modelId(), 0L, rels);
        Map<String, String> pre = Collections.singletonMap("Entity", "E0101");
        assertEquals(new HashSet<>(Arrays.asList("A0101", "A0102")),
                DimensionRelationUtils.getRelationMemNum(f.cache(), 0L, "Account", 0L, pre, relMap, rels));
        memDao.deleteById(r, Collections.singleton(extra));
        // The delete is not seen yet: the cached graph still yields both A0101 and A0102.
        assertEquals(2, DimensionRelationUtils.getRelationMemNum(f.cache(), 0L, "Account", 0L, pre, relMap, rels).size());
        DimRelationCache.removeThreadLocal();
        // With the thread's cache cleared, the graph is rebuilt from storage and only A0101 is
        // left.
        assertEquals(Collections.singleton("A0101"), DimensionRelationUtils.getRelationMemNum(f.cache(), 0L, "Account", 0L, pre, relMap, rels));
    }
}
