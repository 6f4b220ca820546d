/*
 * Tests PeriodDistributionUtils on a type-7 fixture model. From a batch of selected cells, it
 * keeps those a period distribution can use and takes the top period among them. It then lists
 * that period's months. cell() fills every dimension with the fixture's first leaf, sets
 * BudgetPeriod to FY2026.Q1 and then applies overrides. The thrown message, the null results and
 * the sub-menu names are also pinned down.
 */
package kd.epm.eb.common.utils.PeriodDistribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.perioddistribution.domain.PeriodDisPageDomain;
import kd.epm.eb.common.perioddistribution.domain.PeriodDisPeriodInfo;
import kd.epm.eb.common.testkit.ModelFixture;

class PeriodDistributionUtilsTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /**
     * Any cell without a period override sits in FY2026.Q1.
     */
    private static Map<String, String> cell(ModelFixture f, String... dimMember) {
        Map<String, String> cell = new LinkedHashMap<>(f.firstLeaves());
        cell.put("BudgetPeriod", "FY2026.Q1");
        for (int i = 0; i < dimMember.length; i += 2) {
            cell.put(dimMember[i], dimMember[i + 1]);
        }
        return cell;
    }

    @Test
    void keepsValidCellsOfTheTopPeriodAndListsItsMonths() {
        ModelFixture f = ModelFixture.create("7");
        IModelCacheHelper cache = f.cache();
        // Seven cells, each differing from the default in at most one dimension; only one survives
        // the filtering below.
        List<Map<String, String>> cells = Arrays.asList(cell(f), cell(f, "BudgetPeriod", "FY2026.HF1"),
                cell(f, "BudgetPeriod", "FY2026.M01"), cell(f, "Metric", "Text"),
                cell(f, "ChangeType", "EBChanges"), cell(f, "DataType", "Actual"), cell(f, "Entity", "E01"));
        // Runs the relation check on the batch with 0L, an empty map and an empty list; the test
        // only requires it not to throw.
        PeriodDistributionUtils.checkDimRelation(cells, cache, f.busModelId(), 0L, new LinkedHashMap<>(),
                new ArrayList<>());

        // Only the HF1 cell is kept, with Metric Money. The page records where BudgetPeriod and
        // Metric sit in the dataset's dimension order and lists HF1's six months.
        PeriodDisPageDomain page = PeriodDistributionUtils.filterDetailMember(cells, f.datasetId(), cache);
        List<String> dims = Arrays.asList(cache.getDimensionNums(f.datasetId()));
        assertEquals(dims.indexOf("BudgetPeriod"), page.getPeriodIndex().intValue());
        assertEquals(dims.indexOf("Metric"), page.getMetricIndex().intValue());
        assertEquals("FY2026.HF1", page.getTopPeriodNumber());
        assertEquals(Arrays.asList("FY2026.M01", "FY2026.M02", "FY2026.M03", "FY2026.M04", "FY2026.M05", "FY2026.M06"),
                page.getPeriodInfos().stream().map(PeriodDisPeriodInfo::getNumber).collect(Collectors.toList()));
        // The sixth listed month has suffix 6.
        assertEquals(6, page.getPeriodInfos().get(5).getSuff());
        assertEquals(1, page.getCells().size());
        assertEquals("FY2026.HF1", page.getCells().get(0)[page.getPeriodIndex()]);
        assertEquals("Money", page.getCells().get(0)[page.getMetricIndex()]);

        // A month cell and a Text-metric cell leave nothing valid, so the call throws with the
        // message checked below.
        KDBizException none = assertThrows(KDBizException.class, () -> PeriodDistributionUtils.filterDetailMember(
                Arrays.asList(cell(f, "BudgetPeriod", "FY2026.M02"), cell(f, "Metric", "Text")), f.datasetId(), cache));
        assertEquals("框选的数据区域不存在有效成员，请重新框选区域。", none.getMessage());
        // Empty input or a null dataset id returns null instead of throwing.
        assertNull(PeriodDistributionUtils.filterDetailMember(Collections.emptyList(), f.datasetId(), cache));
        assertNull(PeriodDistributionUtils.filterDetailMember(cells, null, cache));
        // Exactly two sub-menus, average and rate, in that order.
        assertEquals(Arrays.asList("periodDistributionAverage", "periodDistributionRate"), PeriodDistributionUtils
                .getSubMenus().stream().map(m -> m.get("name")).collect(Collectors.toList()));
    }
}
