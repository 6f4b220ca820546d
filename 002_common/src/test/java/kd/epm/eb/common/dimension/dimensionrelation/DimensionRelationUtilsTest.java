/*
 * Exercises DimensionRelationUtils over dimension relations. A relation (epm_dimensionrelation)
 * lists dimensions as ordered columns, and each member row (epm_dimmemberrelation) gives one
 * member and one range code per column. A fixture built once in @BeforeAll holds relation entAcc
 * between Entity and Account with two rows; tests that need other shapes build their own fixture.
 * The tests cover member lookups for a selection, checks over sets of relations (cycles, repeated
 * dimensions, mixed column kinds), the import template header, permission filters and
 * property-value names.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimMemRelDao;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.common.utils.excel.CellDropdown;

public class DimensionRelationUtilsTest {

    static ModelFixture f;
    static IModelCacheHelper cache;
    /**
     * Id of the Entity and Account relation that holds two member rows.
     */
    static long entAcc;

    /** props[i] != 0 makes column i property-controlled; scope "2" = business-model scoped. */
    public static long relation(ModelFixture f, String scope, long[] props, String... dims) {
        DynamicObject rel = obj("epm_dimensionrelation", "model", f.modelId(), "enable", "1", "version", 1L, "affectrange", scope);
        for (int i = 0; i < dims.length; i++) {
            DynamicObject row = rel.getDynamicObjectCollection("entryentity").addNew();
            // The column takes the loaded epm_dimension object, not just its id.
            row.set("dimension", BusinessDataServiceHelper.loadSingle(f.dimId(dims[i]), "epm_dimension"));
            // seq is 1-based and fixes the column order that the dimensionN fields of member rows
            // refer to.
            row.set("seq", i + 1);
            if (props != null && props[i] != 0) {
                // Makes the column property-controlled with an epm_memberproperty object built in
                // memory from the given id; it is never saved here.
                row.set("dimproperty", obj(null, "id", props[i], "name", "属性" + i));
            }
        }
        if ("2".equals(scope)) {
            // Only business-model scoped relations get a businessmodel entry; getRelationList with
            // a nonzero business model id matches on it.
            rel.getDynamicObjectCollection("businessmodel").addNew().set("fbasedataid_id", f.busModelId());
        }
        return save(rel);
    }

    /** dimension number, member number, range, ... per column */
    public static long memberRow(ModelFixture f, long relationId, int seq, Object... dmr) {
        DynamicObject row = obj("epm_dimmemberrelation", "relationid", relationId, "status", "1", "dseq", seq, "startperiod", 0L, "endperiod", 0L);
        for (int i = 0; i < dmr.length; i += 3) {
            // Triple index i maps to column i / 3 + 1, so i = 0 fills dimension1 and i = 3 fills
            // dimension2; the member id and the range code go into that column's two fields.
            row.set("dimension" + (i / 3 + 1), f.memberId((String) dmr[i], (String) dmr[i + 1]));
            row.set("dimension" + (i / 3 + 1) + "range", dmr[i + 2]);
        }
        return save(row);
    }

    static DynamicObject obj(String entity, Object... kv) {
        // A null entity defaults to epm_memberproperty, which is the type used for property
        // columns.
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity == null ? "epm_memberproperty" : entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static long save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        // The id is read after the save, which generates it.
        return o.getLong("id");
    }

    private static Map<String, String> sel(String... dimMem) {
        // Keeps the selection order.
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < dimMem.length; i += 2) {
            m.put(dimMem[i], dimMem[i + 1]);
        }
        return m;
    }

    private static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    @BeforeAll
    static void model() {
        f = ModelFixture.create();
        cache = f.cache();
        entAcc = relation(f, "1", null, "Entity", "Account");
        // Row 1 pairs E0101 with A01 using range codes 10 and 50; row 2 pairs E0102 with A0102,
        // both with 10.
        memberRow(f, entAcc, 1, "Entity", "E0101", 10, "Account", "A01", 50);
        memberRow(f, entAcc, 2, "Entity", "E0102", 10, "Account", "A0102", 10);
    }

    @Test
    void looksUpValidMembersUnderRelations() {
        // Business model 0 selects the relations scoped to the model only.
        List<Long> rels = DimensionRelationUtils.getRelationList(f.modelId(), 0L);
        assertEquals(Collections.singletonList(entAcc), rels);
        // Each dimension maps to the other dimensions of its relations, in both directions.
        Map<String, Set<String>> relMap = DimensionRelationUtils.getRelationMap(f.modelId(), 0L, rels);
        assertEquals(set("Account"), relMap.get("Entity"));
        assertEquals(set("Entity"), relMap.get("Account"));

        // Trace: row 1 gives E0101 the range 50 on A01, which yields A01, A0101 and A0102; row 2
        // gives E0102 only A0102 under range 10.
        assertEquals(set("A01", "A0101", "A0102"), DimensionRelationUtils.getRelationMemNum(cache, 0L, "Account", 0L, sel("Entity", "E0101"), relMap, rels));
        assertEquals(set("A0102"), DimensionRelationUtils.getRelationMemNum(cache, 0L, "Account", 0L, sel("Entity", "E0102"), relMap, rels));
        // In reverse, A0101 falls in row 1's A01 range, so only E0101 qualifies; Version is in no
        // relation and is ignored.
        assertEquals(Collections.singleton(f.memberId("Entity", "E0101")),
                DimensionRelationUtils.getRelationMemId(cache, 0L, "Entity", 0L, sel("Account", "A0101", "Version", "V01"), relMap, rels));
        // E01 itself appears in no row, and the lookup does not expand it to its children.
        assertTrue(DimensionRelationUtils.getRelationMemNum(cache, 0L, "Account", 0L, sel("Entity", "E01"), relMap, rels).isEmpty());
        // A null relation list gives an empty result.
        assertTrue(DimensionRelationUtils.getRelationMemNum(cache, 0L, "Account", 0L, sel("Entity", "E0101"), relMap, null).isEmpty());

        assertTrue(DimensionRelationUtils.isValidRelation(cache, 0L, 0L, sel("Entity", "E0101", "Account", "A0101"), relMap, rels));
        Map<String, String> wrong = sel("Entity", "E0102", "Account", "A0101");
        // E0102 is paired only with A0102, so the selection with A0101 fails.
        assertFalse(DimensionRelationUtils.isValidRelation(cache, 0L, 0L, wrong, relMap, rels));
        // With an empty list, or only the unknown id -1, no relation applies and any selection
        // passes.
        assertTrue(DimensionRelationUtils.isValidRelation(cache, 0L, 0L, wrong, relMap, Collections.emptyList()));
        assertTrue(DimensionRelationUtils.isValidRelation(cache, 0L, 0L, wrong, relMap, Collections.singletonList(-1L)));
    }

    @Test
    void findsCirclesRepeatsAndMixedColumnTypes() {
        ModelFixture m = ModelFixture.create();
        // r1 to r3 chain Entity to Account to Project and back to Entity, r4 repeats both of r1's
        // dimensions, and r5 makes Project a property column.
        long r1 = relation(m, "1", null, "Entity", "Account"), r2 = relation(m, "1", null, "Account", "Project");
        long r3 = relation(m, "1", null, "Project", "Entity"), r4 = relation(m, "1", null, "Entity", "Account", "Version");
        long r5 = relation(m, "1", new long[]{0, 77L}, "Version", "Project");
        // r1 and r2 form a chain that does not close.
        assertFalse(DimensionRelationUtils.isCircle(m.modelId(), 0L, Arrays.asList(r1, r2)));
        assertTrue(DimensionRelationUtils.isCircle(m.modelId(), 0L, Arrays.asList(r1, r2, r3)));
        // Relations that share only one dimension do not count as a repeat; r1 and r4 share two
        // and do.
        assertFalse(DimensionRelationUtils.isDimRepeat(m.modelId(), 0L, Arrays.asList(r1, r2, r3)));
        assertTrue(DimensionRelationUtils.isDimRepeat(m.modelId(), 0L, Arrays.asList(r1, r4)));
        assertFalse(DimensionRelationUtils.isDimPropertyNotSameType(m.modelId(), 0L, Arrays.asList(r1, r2, r4)));
        // Project is a member column in r2 but a property column in r5.
        assertTrue(DimensionRelationUtils.isDimPropertyNotSameType(m.modelId(), 0L, Arrays.asList(r2, r5)));
    }

    @Test
    void buildsImportTemplateHeader() {
        Pair<List<String[]>, List<CellDropdown>> head = DimensionRelationUtils.getHeadDataInfo(String.valueOf(entAcc));
        String[] row = head.getLeft().get(0);
        // Each dimension takes three columns, so Entity's code sits at index 0 and Account's range
        // at 5; the last three columns start with status and start period.
        assertEquals(9, row.length);
        assertEquals("*组织编码(Entity)", row[0]);
        assertEquals("*科目范围(AccountRange)", row[5]);
        assertEquals("状态(status)", row[6]);
        assertEquals("启用期间(startperiod)", row[7]);
        List<CellDropdown> drops = head.getRight();
        assertEquals(3, drops.size());
        // The first dropdown sits on Entity's range column and offers four choices; the last one
        // is the status choice.
        assertEquals(2, drops.get(0).getColIndex());
        assertEquals(4, drops.get(0).getValues().length);
        assertArrayEquals(new String[]{"启用", "禁用"}, drops.get(2).getValues());

        ModelFixture m = ModelFixture.create();
        // Scope 2 and a property column on Account.
        long byBiz = relation(m, "2", new long[]{0, 88L}, "Entity", "Account");
        String[] bizRow = DimensionRelationUtils.getHeadDataInfo(String.valueOf(byBiz)).getLeft().get(0);
        // Two columns fewer than the member-only header, and index 3 holds Account's property
        // code.
        assertEquals(7, bizRow.length);
        assertEquals("*科目-属性1编码(Account)", bizRow[3]);
        assertEquals(Collections.singletonList(byBiz), DimensionRelationUtils.getRelationList(m.modelId(), m.busModelId()));
        // A different business model id finds no relation.
        assertTrue(DimensionRelationUtils.getRelationList(m.modelId(), m.busModelId() + 1).isEmpty());
        // For this property-controlled relation the permission map is empty.
        assertTrue(DimensionRelationUtils.getDimPermMemIdMap(m.cache(), DimRelationCache.getDimRelation(m.modelId(), byBiz)).isEmpty());
    }

    @Test
    void appliesMemberPermissionsAndPropertyNames() {
        DimRelation rel = DimRelationCache.getDimRelation(f.modelId(), entAcc);
        Map<String, Set<Long>> perm = DimensionRelationUtils.getDimPermMemIdMap(cache, rel);
        assertEquals(set("Entity", "Account"), perm.keySet());
        // Entity maps to null; memberHasPerm below accepts any member when given a null set.
        assertNull(perm.get("Entity"));

        Set<Long> allowed = Collections.singleton(f.memberId("Entity", "E0102"));
        QFilter filter = new QFilter("relationid", "=", entAcc);
        // Restricting Entity to E0102 leaves only row 2, whose dimension2 holds A0102.
        DimensionRelationUtils.addFilterByPerm(filter, rel, Collections.singletonMap("Entity", allowed));
        DynamicObjectCollection rows = DimMemRelDao.getInstance().getData(filter, 0, 0);
        assertEquals(1, rows.size());
        assertEquals(f.memberId("Account", "A0102"), rows.get(0).getLong("dimension2"));
        // Two rows were saved with seq 1 and 2.
        assertEquals(2, DimensionRelationUtils.getMaxSeq(entAcc));

        // dimension1 is the Entity column, because Entity was given first.
        DimRelationEntry entity = rel.getDimMap().get("dimension1");
        assertTrue(DimensionRelationUtils.memberHasPerm(cache, allowed, entity, "E0102"));
        assertFalse(DimensionRelationUtils.memberHasPerm(cache, allowed, entity, "E0101"));
        assertTrue(DimensionRelationUtils.memberHasPerm(cache, null, entity, "E0101"));
        Set<String> merged = set("E0101");
        // Adds the ancestors of E0101 in the base view, E01 and the root Entity, to the set in
        // place.
        DimensionRelationUtils.mergeNotLeafMember(cache, f.baseViewId("Entity"), "Entity", merged);
        assertEquals(set("E0101", "E01", "Entity"), merged);

        ModelFixture m = ModelFixture.create();
        DimRelation propRel = DimRelationCache.getDimRelation(m.modelId(), relation(m, "1", new long[]{0, 55L}, "Entity", "Project"));
        DynamicObjectCollection docs = new DynamicObjectCollection();
        long[] values = new long[2];
        for (int i = 0; i < 2; i++) {
            // Each value row is saved with only a number and a name; its id goes into dimension2
            // of an unsaved document.
            values[i] = save(obj("eb_custompropertyvalue", "number", "PV" + i, "name", "值" + i));
            DynamicObject d = docs.addNew();
            d.set("dimension1", m.memberId("Entity", "E0101"));
            d.set("dimension2", values[i]);
        }
        // Keyed by property value id; each entry carries the value's number.
        Map<Long, PropertyInfo> info = DimensionRelationUtils.getPropertyInfoMap(docs, propRel);
        assertEquals(2, info.size());
        assertEquals("PV1", info.get(values[1]).getNumber());
    }
}
