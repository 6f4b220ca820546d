/*
 * Builds an examine business object from a DTO and checks how it resolves scopes, formula
 * references, items and used dimensions against a model fixture. Resolving a variable condition
 * needs a value in the variable map passed to the constructor. Without one, the constructor still
 * succeeds and getScopes throws. The model cache is removed after the test.
 */
package kd.epm.eb.business.examinev2.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.testkit.ModelFixture;

class ExamineBoTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    private static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    /**
     * Builds a member condition from a number, a range code and a variable flag; the range "10"
     * used below is passed through uninterpreted.
     */
    private static MemberCondition cond(String number, String range, boolean variable) {
        MemberCondition c = new MemberCondition();
        c.setNumber(number);
        c.setRange(range);
        c.setVariable(variable);
        return c;
    }

    /** C1: scope = given members + variable members - removed members; references grouped per dataset and item */
    @Test
    void scopeAndReferences() {
        ModelFixture fx = ModelFixture.create();
        ExamineDto dto = new ExamineDto();
        dto.setModelId(fx.modelId());
        dto.setDatasetId(fx.datasetId());
        dto.setNumber("EX1");
        dto.setFormulaStr("[Account@A0101,Entity@E0101] = [Account@A0102] + [Account@A0101]");
        Map<String, Set<String>> scopes = new HashMap<>();
        // E0101 is also the number of a remove condition, so the expected Entity scope is E01 and
        // E0102.
        scopes.put("Entity", set("E01", "E0101", "E0102"));
        dto.setScopes(scopes);
        // Version has no given members; its scope comes only from variable VarV, which vars
        // resolves to V02.
        dto.setVarConditions(Collections.singletonMap("Version", Collections.singletonList(cond("VarV", "10", true))));
        dto.setRemoveConditions(Collections.singletonMap("Entity", Collections.singletonList(cond("E0101", "10", false))));
        Map<String, Map<String, String>> vars = Collections.singletonMap("Version", Collections.singletonMap("VarV", "V02"));

        ExamineBo bo = new ExamineBo(dto, fx.busModelId(), vars);
        assertEquals(set("E01", "E0102"), bo.getScopes().get("Entity"));
        assertEquals(set("V02"), bo.getScopes().get("Version"));
        // References are grouped by dataset id: Account A0101 and A0102 come from both sides of
        // the formula, and Entity E0101 from the left side.
        Map<String, Set<String>> refs = bo.getExprRefMembers().get(fx.datasetId());
        assertEquals(set("A0101", "A0102"), refs.get("Account"));
        assertEquals(set("E0101"), refs.get("Entity"));
        assertEquals(3, bo.getExamineItemList().size());
        // The list and the map of items both hold three, so no two items share a key.
        assertEquals(3, bo.getExamineItemMap().size());
        // BudgetPeriod is expected among the used dimensions, though the formula never names it.
        assertTrue(bo.getUsedDimNumbers().containsAll(set("Account", "Entity", "BudgetPeriod")));
        // Only the first member key's dimensions are compared with the used-dimension set.
        assertEquals(bo.getUsedDimNumbers(), bo.getMemberKeyUsedDimMap().values().iterator().next());

        // With no variable values the constructor succeeds; getScopes then throws, naming the
        // examine number and the unresolved variable.
        ExamineBo unset = new ExamineBo(dto, fx.busModelId(), Collections.<String, Map<String, String>>emptyMap());
        KDBizException e = assertThrows(KDBizException.class, unset::getScopes);
        assertTrue(e.getMessage().contains("EX1") && e.getMessage().contains("VarV"), e.getMessage());
    }
}
