package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

class OlapManagerTest {

    private final OlapManager om = OlapManager.getInstance();

    /** The first leaf of every dimension, with "Dim=member" overrides. */
    static Map<String, String> at(ModelFixture f, String... pairs) {
        Map<String, String> m = new LinkedHashMap<>(f.firstLeaves());
        for (String p : pairs) {
            String[] kv = p.split("=");
            m.put(kv[0], kv[1]);
        }
        return m;
    }

    /** Every dimension on its first leaf, with "Dim=a,b" overrides. */
    static Map<String, Set<String>> range(ModelFixture f, String... pairs) {
        Map<String, Set<String>> m = new LinkedHashMap<>();
        f.firstLeaves().forEach((k, v) -> m.put(k, new LinkedHashSet<>(Collections.singleton(v))));
        for (String p : pairs) {
            String[] kv = p.split("=");
            m.put(kv[0], new LinkedHashSet<>(Arrays.asList(kv[1].split(","))));
        }
        return m;
    }

    static BGCell cell(Map<String, String> members, Object value) {
        return new BGCell(members, value);
    }

    static Map<Map<String, String>, Object> byMembers(List<BGCell> cells) {
        Map<Map<String, String>, Object> out = new HashMap<>();
        for (BGCell c : cells) {
            out.put(new HashMap<>(c.getMemberMap()), c.getValue());
        }
        return out;
    }

    static void assertNum(String expected, Object actual) {
        assertTrue(actual instanceof Number, "not a number: " + actual);
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())), "value " + actual);
    }

    static void accountsIn(ModelFixture f) {
        kd.bos.dataentity.entity.DynamicObject[] accs = kd.bos.servicehelper.BusinessDataServiceHelper.load(
                kd.epm.eb.common.enums.SysDimensionEnum.Account.getMemberTreemodel(), "id,dataset",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", f.modelId())});
        for (kd.bos.dataentity.entity.DynamicObject a : accs) {
            a.set("dataset", f.datasetId());
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(accs);
    }

    static kd.epm.eb.olap.impl.bizrule.entity.RuleDto rule(ModelFixture f, String number, String formula, String left, Object... keyAndAccount) {
        kd.epm.eb.olap.impl.bizrule.entity.RuleDto r = new kd.epm.eb.olap.impl.bizrule.entity.RuleDto();
        r.setNumber(number);
        r.setMainDimensionId(f.dimId("Account"));
        r.setDataSetId(f.datasetId());
        r.setFormulaString(formula);
        r.getLeftMembers().put("Account", new LinkedHashSet<>(Collections.singleton(left)));
        r.setFunctions(new ArrayList<>());
        List<kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto> items = new ArrayList<>();
        Map<String, Map<String, Set<String>>> page = new LinkedHashMap<>();
        Map<String, Set<String>> union = new HashMap<>();
        for (int i = 0; i < keyAndAccount.length; i += 2) {
            Map<String, Set<String>> ref = new HashMap<>();
            ref.put("Account", new LinkedHashSet<>(Collections.singleton((String) keyAndAccount[i + 1])));
            items.add(new kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto((String) keyAndAccount[i], 0, false, new ArrayList<>(), ref));
            r.getRightMembers().put((String) keyAndAccount[i], ref);
            page.put((String) keyAndAccount[i], ref);
            union.computeIfAbsent("Account", k -> new LinkedHashSet<>()).add((String) keyAndAccount[i + 1]);
        }
        r.setRuleRightItemDto(items);
        r.setRightPageMembers(page);
        r.setUnionPageRightMembers(union);
        r.setLeafFeature(kd.epm.eb.algo.olap.LeafFeature.LEAF);
        r.setNewLeafFeature(LeafFeature.LEAF);
        return r;
    }

    @Test
    void exploreCalc() {
        ModelFixture f = ModelFixture.create("7");
        accountsIn(f);
        om.saveList(new SaveRequest(f.modelId(), f.datasetId(), new ArrayList<>(Arrays.asList(
                cell(at(f), new BigDecimal("10")),
                cell(at(f, "Account=A0102"), new BigDecimal("20")),
                cell(at(f, "Account=A0102", "BudgetPeriod=FY2026.M02"), new BigDecimal("30"))))));
        kd.epm.eb.olap.service.request.AlgoCalcRequest req = new kd.epm.eb.olap.service.request.AlgoCalcRequest(f.modelId(), f.datasetId(),
                range(f, "Account=A0101,A0102", "BudgetPeriod=FY2026.M01,FY2026.M02"),
                new ArrayList<>(Collections.singletonList(rule(f, "R1", "MBR:[L]=MBR:[k1]*2", "A0101", "k1", "A0102"))));
        System.out.println("SINGLE " + om.singleCalc(req));
        req = new kd.epm.eb.olap.service.request.AlgoCalcRequest(f.modelId(), f.datasetId(),
                range(f, "Account=A0101,A0102", "BudgetPeriod=FY2026.M01,FY2026.M02"),
                new ArrayList<>(Collections.singletonList(rule(f, "R1", "MBR:[L]=MBR:[k1]*2", "A0101", "k1", "A0102"))));
        System.out.println("ALGO " + om.algoCalc(req));
    }

    @Test
    void explore() {
        ModelFixture f = ModelFixture.create();
        List<BGCell> saved = om.saveList(new SaveRequest(f.modelId(), f.datasetId(), new ArrayList<>(Arrays.asList(
                cell(at(f), new BigDecimal("10")),
                cell(at(f, "Account=A0102"), new BigDecimal("20")),
                cell(at(f, "Account=A01"), new BigDecimal("99"))))));
        System.out.println("SAVED " + saved);
        List<BGCell> read = om.queryList(new QueryRequest(f.modelId(), f.datasetId(), range(f, "Account=A0101,A0102,A01")));
        System.out.println("READ " + read);
        System.out.println("DISTINCT " + om.queryDistinctList(new QueryRequest(f.modelId(), f.datasetId(), range(f, "Account=A0101,A0102,A01"))));
        System.out.println("LEAF " + om.queryLeafList(new QueryRequest(f.modelId(), f.datasetId(), range(f, "Account=A0101,A0102,A01"))));
        System.out.println("EXIST " + om.existSandbox(f.modelId(), f.datasetId(), "sb1"));
        om.createSandbox(f.modelId(), f.datasetId(), "sb1");
        System.out.println("EXIST " + om.existSandbox(f.modelId(), f.datasetId(), "sb1"));
        om.dropSandbox(f.modelId(), f.datasetId(), "sb1");
        System.out.println("EXIST " + om.existSandbox(f.modelId(), f.datasetId(), "sb1"));
    }
}
