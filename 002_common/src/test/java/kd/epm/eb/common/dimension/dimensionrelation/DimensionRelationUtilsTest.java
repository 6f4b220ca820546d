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
    static long entAcc;

    /** A relation over the dimensions (entry seq 1..n); props[i] != 0 marks a property-controlled column. */
    public static long relation(ModelFixture f, String scope, long[] props, String... dims) {
        DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("epm_dimensionrelation");
        rel.set("model", f.modelId());
        rel.set("enable", "1");
        rel.set("version", 1L);
        rel.set("affectrange", scope);
        DynamicObjectCollection entries = rel.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < dims.length; i++) {
            DynamicObject row = entries.addNew();
            row.set("dimension", BusinessDataServiceHelper.loadSingle("epm_dimension", "id,number,name",
                    new QFilter("id", "=", f.dimId(dims[i])).toArray()));
            row.set("dimview", 0L);
            if (props != null && props[i] != 0) {
                DynamicObject prop = BusinessDataServiceHelper.newDynamicObject("epm_memberproperty");
                prop.set("id", props[i]);
                prop.set("name", "属性" + i);
                row.set("dimproperty", prop);
            }
            row.set("seq", i + 1);
        }
        if ("2".equals(scope)) {
            rel.getDynamicObjectCollection("businessmodel").addNew().set("fbasedataid_id", f.busModelId());
        }
        SaveServiceHelper.save(new DynamicObject[]{rel});
        return rel.getLong("id");
    }

    /** A member row: dimension number, member number, range, ... */
    public static long memberRow(ModelFixture f, long relationId, int seq, Object... dimMemRange) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epm_dimmemberrelation");
        row.set("relationid", relationId);
        for (int i = 0; i < dimMemRange.length; i += 3) {
            int col = i / 3 + 1;
            row.set("dimension" + col, f.memberId((String) dimMemRange[i], (String) dimMemRange[i + 1]));
            row.set("dimension" + col + "range", dimMemRange[i + 2]);
        }
        row.set("startperiod", 0L);
        row.set("endperiod", 0L);
        row.set("status", "1");
        row.set("dseq", seq);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row.getLong("id");
    }

    private static Map<String, String> sel(String... dimMem) {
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
        memberRow(f, entAcc, 1, "Entity", "E0101", 10, "Account", "A01", 50);
        memberRow(f, entAcc, 2, "Entity", "E0102", 10, "Account", "A0102", 10);
    }

    @Test
    void looksUpValidMembersUnderRelations() {
        List<Long> rels = DimensionRelationUtils.getRelationList(f.modelId(), 0L);
        assertEquals(Collections.singletonList(entAcc), rels);
        Map<String, Set<String>> relMap = DimensionRelationUtils.getRelationMap(f.modelId(), 0L, rels);
        assertEquals(set("Account"), relMap.get("Entity"));
        assertEquals(set("Entity"), relMap.get("Account"));

        assertEquals(set("A01", "A0101", "A0102"),
                DimensionRelationUtils.getRelationMemNum(cache, 0L, "Account", 0L, sel("Entity", "E0101"), relMap, rels));
        assertEquals(set("A0102"), DimensionRelationUtils.getRelationMemNum(cache, 0L, "Account", 0L, sel("Entity", "E0102"), relMap, rels));
        assertEquals(Collections.singleton(f.memberId("Entity", "E0101")),
                DimensionRelationUtils.getRelationMemId(cache, 0L, "Entity", 0L, sel("Account", "A0101", "Version", "V01"), relMap, rels));
        assertTrue(DimensionRelationUtils.getRelationMemNum(cache, 0L, "Account", 0L, sel("Entity", "E01"), relMap, rels).isEmpty());

        assertTrue(DimensionRelationUtils.isValidRelation(cache, 0L, 0L, sel("Entity", "E0101", "Account", "A0101"), relMap, rels));
        assertFalse(DimensionRelationUtils.isValidRelation(cache, 0L, 0L, sel("Entity", "E0102", "Account", "A0101"), relMap, rels));
        assertTrue(DimensionRelationUtils.isValidRelation(cache, 0L, 0L, sel("Entity", "E0102", "Account", "A0101"), relMap, Collections.emptyList()));
        assertTrue(DimensionRelationUtils.getRelationMemNum(cache, 0L, "Account", 0L, sel("Entity", "E0101"), relMap, null).isEmpty());
        assertTrue(DimensionRelationUtils.isValidRelation(cache, 0L, 0L, sel("Entity", "E0102", "Account", "A0101"), relMap,
                Collections.singletonList(-1L)));
    }

    @Test
    void findsCirclesRepeatsAndMixedColumnTypes() {
        ModelFixture m = ModelFixture.create();
        long r1 = relation(m, "1", null, "Entity", "Account");
        long r2 = relation(m, "1", null, "Account", "Project");
        long r3 = relation(m, "1", null, "Project", "Entity");
        long r4 = relation(m, "1", null, "Entity", "Account", "Version");
        long r5 = relation(m, "1", new long[]{0, 77L}, "Version", "Project");
        assertFalse(DimensionRelationUtils.isCircle(m.modelId(), 0L, Arrays.asList(r1, r2)));
        assertTrue(DimensionRelationUtils.isCircle(m.modelId(), 0L, Arrays.asList(r1, r2, r3)));
        assertFalse(DimensionRelationUtils.isDimRepeat(m.modelId(), 0L, Arrays.asList(r1, r2, r3)));
        assertTrue(DimensionRelationUtils.isDimRepeat(m.modelId(), 0L, Arrays.asList(r1, r4)));
        assertFalse(DimensionRelationUtils.isDimPropertyNotSameType(m.modelId(), 0L, Arrays.asList(r1, r2, r4)));
        assertTrue(DimensionRelationUtils.isDimPropertyNotSameType(m.modelId(), 0L, Arrays.asList(r2, r5)));
        assertFalse(DimensionRelationUtils.isDimPropertyNotSameType(m.modelId(), 0L, Collections.singletonList(r5)));
    }

    @Test
    void buildsImportTemplateHeader() {
        Pair<List<String[]>, List<CellDropdown>> head = DimensionRelationUtils.getHeadDataInfo(String.valueOf(entAcc));
        String[] row = head.getLeft().get(0);
        assertEquals(9, row.length);
        assertEquals("*Entity编码(Entity)", row[0].replace(cache.getDimension("Entity").getName(), "Entity"));
        assertTrue(row[5].endsWith("范围(AccountRange)"), row[5]);
        assertEquals("状态(status)", row[6]);
        assertEquals("启用期间(startperiod)", row[7]);
        List<CellDropdown> drops = head.getRight();
        assertEquals(3, drops.size());
        assertEquals(2, drops.get(0).getColIndex());
        assertEquals(4, drops.get(0).getValues().length);
        assertArrayEquals(new String[]{"启用", "禁用"}, drops.get(2).getValues());

        ModelFixture m = ModelFixture.create();
        long byBiz = relation(m, "2", new long[]{0, 88L}, "Entity", "Account");
        String[] bizRow = DimensionRelationUtils.getHeadDataInfo(String.valueOf(byBiz)).getLeft().get(0);
        assertEquals(7, bizRow.length);
        assertTrue(bizRow[3].contains("-属性1"), bizRow[3]);
        assertEquals(Collections.singletonList(byBiz), DimensionRelationUtils.getRelationList(m.modelId(), m.busModelId()));
        assertTrue(DimensionRelationUtils.getRelationList(m.modelId(), m.busModelId() + 1).isEmpty());
    }

    @Test
    void appliesMemberPermissionsAndPropertyNames() {
        DimRelation rel = DimRelationCache.getDimRelation(f.modelId(), entAcc);
        Map<String, Set<Long>> perm = DimensionRelationUtils.getDimPermMemIdMap(cache, rel);
        assertEquals(set("Entity", "Account"), perm.keySet());
        assertTrue(perm.get("Entity") == null && perm.get("Account") == null);

        Map<String, Set<Long>> only = Collections.singletonMap("Entity", Collections.singleton(f.memberId("Entity", "E0102")));
        QFilter filter = new QFilter("relationid", "=", entAcc);
        DimensionRelationUtils.addFilterByPerm(filter, rel, only);
        DynamicObjectCollection rows = DimMemRelDao.getInstance().getData(filter, 0, 0);
        assertEquals(1, rows.size());
        assertEquals(f.memberId("Account", "A0102"), rows.get(0).getLong("dimension2"));
        assertEquals(2, DimensionRelationUtils.getMaxSeq(entAcc));

        DimRelationEntry entity = rel.getDimMap().get("dimension1");
        Set<Long> allowed = only.get("Entity");
        assertTrue(DimensionRelationUtils.memberHasPerm(cache, allowed, entity, "E0102"));
        assertFalse(DimensionRelationUtils.memberHasPerm(cache, allowed, entity, "E0101"));
        assertTrue(DimensionRelationUtils.memberHasPerm(cache, null, entity, "E0101"));
        assertTrue(DimensionRelationUtils.memberHasPerm(cache, allowed, entity, "E404"));

        Set<String> merged = set("E0101");
        DimensionRelationUtils.mergeNotLeafMember(cache, f.baseViewId("Entity"), "Entity", merged);
        assertEquals(set("E0101", "E01", "Entity"), merged);

        long[] values = new long[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject v = BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
            v.set("number", "PV" + i);
            v.set("name", "值" + i);
            SaveServiceHelper.save(new DynamicObject[]{v});
            values[i] = v.getLong("id");
        }
        ModelFixture m = ModelFixture.create();
        DimRelation propRel = DimRelationCache.getDimRelation(m.modelId(), relation(m, "1", new long[]{0, 55L}, "Entity", "Project"));
        DynamicObjectCollection docs = new DynamicObjectCollection();
        for (long v : values) {
            DynamicObject d = docs.addNew();
            d.set("dimension1", m.memberId("Entity", "E0101"));
            d.set("dimension2", v);
        }
        Map<Long, PropertyInfo> info = DimensionRelationUtils.getPropertyInfoMap(docs, propRel);
        assertEquals(2, info.size());
        assertEquals("PV1", info.get(values[1]).getNumber());
        assertEquals("值0", info.get(values[0]).getName());
    }
}
