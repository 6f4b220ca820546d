/*
 * Round-trips analysis export parameters through toMapValues and the map constructor, the form the
 * test name ties to a background export. The test checks which query and export fields survive the
 * trip, which come back null or false, and what defaults apply when keys are missing or hold other
 * text.
 */
package kd.epm.eb.common.execanalyse;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.applybill.MemberShowType;

class AnalyseExportParameterTest {

    /**
     * Sets most query fields and the export flags so the round trip can be compared field by
     * field.
     */
    private static AnalyseExportParameter exportParam() {
        AnalyseQueryParameter q = new AnalyseQueryParameter(11L, 22L, new HashSet<>(Arrays.asList("FY2026.M01", "FY2026.M02")),
                Collections.singletonMap("FY2026", "FY2026.M02"), Arrays.asList("Entity", "Account"), 3, true);
        q.setSchemeId(33L);
        q.setBizModelId(44L);
        Map<String, List<String>> queryParam = new HashMap<>();
        queryParam.put("Entity", Arrays.asList("E01", "E02"));
        q.setQueryParam(queryParam);
        Map<String, String> colKeys = new LinkedHashMap<>();
        colKeys.put("col1", "Budget");
        colKeys.put("col2", "Actual");
        q.setColKeys(colKeys);
        q.setColKeyList(Arrays.asList("col1", "col2"));
        q.setNeedSplit(false);
        AnalyseColTypeGroup group = new AnalyseColTypeGroup();
        group.addDataCol("col1");
        group.addFormulaCol("col2");
        q.setAnalyseColTypeGroup(group);
        SchemeColSetting col = new SchemeColSetting();
        col.setColKey("col1");
        col.setSeq(2);
        q.setColSettings(new ArrayList<>(Collections.singletonList(col)));

        SchemeDimension dims = new SchemeDimension();
        dims.setRowDims(Arrays.asList("Entity", "Account"));
        AnalyseExportParameter p = new AnalyseExportParameter(q, dims, Collections.singletonMap("start", "FY2026.M01"), MemberShowType.NAME_NUMBER, "方案一");
        p.setSelExport(true);
        p.setSelExportData(new ArrayList<>(Collections.singletonList(new Object[]{"E01", 5})));
        p.setShowTotal(true);
        return p;
    }

    @Test
    void carriesQueryAndExportParametersThroughABackgroundExport() {
        Map<String, Object> values = exportParam().toMapValues();
        // A copy of the map is passed, so the edits at 431 to 433 do not reach this object.
        AnalyseExportParameter back = new AnalyseExportParameter(new HashMap<>(values));

        AnalyseQueryParameter q = back.getQueryParameter();
        assertEquals(11L, q.getModelId().longValue());
        assertEquals(22L, q.getDatasetId().longValue());
        assertEquals(33L, q.getSchemeId().longValue());
        assertEquals(new HashSet<>(Arrays.asList("FY2026.M01", "FY2026.M02")), q.getAmountPeriods());
        assertEquals("FY2026.M02", q.getMaxMonthMap().get("FY2026"));
        assertEquals(Arrays.asList("E01", "E02"), q.getQueryParam().get("Entity"));
        assertEquals("Actual", q.getColKeys().get("col2"));
        assertEquals(Arrays.asList("col1", "col2"), q.getColKeyList());
        assertFalse(q.isNeedSplit());
        // Only the formula columns are checked; col2 was added as one.
        assertEquals(Collections.singletonList("col2"), q.getAnalyseColTypeGroup().getFormulaCols());
        assertEquals(2, q.getColSettings().get(0).getSeq());
        // The business model id 44, the row dimension keys and the show-empty flag do not come
        // back through the map.
        assertNull(q.getBizModelId());
        assertNull(q.getRowDimKeys());
        assertFalse(q.isShowEmpty());

        assertEquals("方案一", back.getSchemeName());
        assertEquals(MemberShowType.NAME_NUMBER, back.getShowType());
        assertEquals(Arrays.asList("Entity", "Account"), back.getSchemeDimension().getRowDims());
        assertEquals("FY2026.M01", back.getPeriodRange().get("start"));
        assertTrue(back.isSelExport() && back.isShowTotal());
        assertArrayEquals(new Object[]{"E01", 5}, back.getSelExportData().get(0));

        // Dropping needSplit and needShowTotal, and setting isSelExport to "no", checks the
        // defaults. needSplit comes back true, and the other two come back false.
        values.remove("needSplit");
        values.put("isSelExport", "no");
        values.remove("needShowTotal");
        AnalyseExportParameter defaults = new AnalyseExportParameter(values);
        assertTrue(defaults.getQueryParameter().isNeedSplit());
        assertFalse(defaults.isSelExport() || defaults.isShowTotal());
    }
}
