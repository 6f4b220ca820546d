/*
 * Checks MemberPropCacheService, which builds a per-model MemberPropCache of custom properties,
 * their values and the links between members and values. Each test creates a fresh fixture model
 * and saves an eb_customproperty row on the Entity dimension, with values in
 * eb_custompropertyvalue. It then links members by inserting rows straight into
 * t_eb_memberpropertyvalue. After each test both the model cache and the property cache are
 * removed, so the next getOrCreate rebuilds from the database. The second test shows the order of
 * calls that makes newly inserted links visible: bump the dimension version, remove the cache,
 * then call getOrCreate again.
 */
package kd.epm.eb.common.cache.propertycache;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J3: member custom-property cache built from eb_customproperty, eb_custompropertyvalue and t_eb_memberpropertyvalue. */
class MemberPropCacheServiceTest {

    @AfterEach
    void clear() {
        ModelCacheContext.remove();
        // Both caches are cleared, so a later test on this thread rebuilds them from rows that
        // test saved itself.
        MemberPropCacheService.remove();
    }

    /**
     * kv alternates field name and value, so an odd length would index past the end on kv[i + 1].
     * The saved object is returned so callers can read the id generated on save.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static void relate(ModelFixture fx, String member, long valueId) {
        // Plain SQL on the link table: fid takes the member id, fentryid a newly generated global
        // id for the row, and fpropertyvalueid the value id.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_memberpropertyvalue (fid, fentryid, fpropertyvalueid) values (?, ?, ?)",
                fx.memberId("Entity", member), DB.genGlobalLongId(), valueId);
    }

    /**
     * A set, because the order of members returned by value lookups is not checked.
     */
    private static Set<String> numbers(List<Member> members) {
        return members.stream().map(Member::getNumber).collect(Collectors.toSet());
    }

    @Test
    void membersAndValuesOfEntityProperty() {
        ModelFixture fx = ModelFixture.create();
        long m = fx.modelId();
        long dim = fx.dimId("Entity");
        long prop = save("eb_customproperty", "model", m, "dimension", dim, "number", "Region", "name", "Region", "dseq", 1,
                "version", 1L).getLong("id");
        long north = save("eb_custompropertyvalue", "property", prop, "number", "North", "name", "N", "dseq", 1).getLong("id");
        long south = save("eb_custompropertyvalue", "property", prop, "number", "South", "name", "S", "dseq", 2).getLong("id");
        // North is linked to the two leaves under E01 and South to E01 itself; the assertions
        // below read these links in both directions.
        relate(fx, "E0101", north);
        relate(fx, "E0102", north);
        relate(fx, "E01", south);

        MemberPropCache cache = MemberPropCacheService.getOrCreate(m);
        assertEquals(new HashSet<>(Arrays.asList("E0101", "E0102")), cache.getRefMembers("Entity", "Region", "North"));
        assertEquals(Collections.singleton("E01"), cache.getRefMemberNums("Entity", south));
        assertEquals(new HashSet<>(Arrays.asList("E0101", "E0102")),
                MemberPropCache.getMembersByPropValues(cache, "Entity!Region!North"));
        assertEquals("North", cache.getPropertyValueByMemNumber("Entity", "Region", "E0102").getNumber());
        // The root member Entity has no link, so the lookup gives null.
        assertNull(cache.getPropertyValueByMemNumber("Entity", "Region", "Entity"));
        assertEquals("South", cache.getPropertyValue("Entity!Region!South").getNumber());
        assertEquals(south, cache.getPropertyValue("Entity", "Region", "South").getId().longValue());
        assertEquals(Collections.singletonList("Region"),
                cache.getPropertiesByDim(dim).stream().map(CustomProperty::getNumber).collect(Collectors.toList()));
        assertEquals(new HashSet<>(Arrays.asList("North", "South")), cache.getPropertyValuesByProp("Entity", prop).stream()
                .map(v -> v.getNumber()).collect(Collectors.toSet()));
        assertEquals(new HashSet<>(Arrays.asList("E0101", "E0102")), numbers(cache.getMembersByPropValues(dim, north)));
        assertEquals(Collections.singleton("E0101"),
                numbers(cache.getMembersByPropValues(dim, fx.entityViewId(), north)));
        // Three link rows were inserted, one per relate call, and all three appear for Entity.
        assertEquals(3, cache.getPropRelations("Entity").size());
        // A null value id gives an empty list rather than an exception.
        assertTrue(cache.getMembersByPropValues(dim, (Long) null).isEmpty());
        assertTrue(cache.getRefMembers("Account", "Region", "North").isEmpty());
        // A null dimension number gives null.
        assertNull(cache.getPropertyValueByMemNumber(null, "Region", "E01"));
    }

    @Test
    void newRelationsShowAfterVersionUpdate() throws InterruptedException {
        ModelFixture fx = ModelFixture.create();
        long m = fx.modelId();
        long prop = save("eb_customproperty", "model", m, "dimension", fx.dimId("Entity"), "number", "Size", "name",
                "Size", "dseq", 1, "version", 1L).getLong("id");
        long big = save("eb_custompropertyvalue", "property", prop, "number", "Big", "name", "B", "dseq", 1).getLong("id");
        relate(fx, "E0101", big);
        assertEquals(Collections.singleton("E0101"), MemberPropCacheService.getOrCreate(m).getRefMembers("Entity", "Size", "Big"));

        relate(fx, "E0102", big);
        // Waiting a few milliseconds makes the new version differ from the one the cache was built
        // under.
        Thread.sleep(5); // the dimension version is a millisecond time stamp
        MemberPropCacheService.updateVersion(m, fx.dimId("Entity"));
        // Drops the cached instance so the next getOrCreate reloads, now seeing both E0101 and
        // E0102.
        MemberPropCacheService.remove();
        assertEquals(new HashSet<>(Arrays.asList("E0101", "E0102")),
                MemberPropCacheService.getOrCreate(m).getRefMembers("Entity", "Size", "Big"));
    }

    @Test
    void valueOfAPropertyWhoseNumberStartsWithTheAskedOneIsNotReturned() {
        ModelFixture fx = ModelFixture.create();
        long m = fx.modelId();
        long prop = save("eb_customproperty", "model", m, "dimension", fx.dimId("Entity"), "number", "Size2", "name",
                "Size2", "dseq", 1, "version", 1L).getLong("id");
        relate(fx, "E0101", save("eb_custompropertyvalue", "property", prop, "number", "Large", "name", "L", "dseq", 1).getLong("id"));
        MemberPropCache cache = MemberPropCacheService.getOrCreate(m);
        assertEquals("Large", cache.getPropertyValueByMemNumber("Entity", "Size2", "E0101").getNumber());
        // Asking for property Size must not match Size2 by prefix, so numbers are compared
        // exactly.
        assertNull(cache.getPropertyValueByMemNumber("Entity", "Size", "E0101"));
    }
}
