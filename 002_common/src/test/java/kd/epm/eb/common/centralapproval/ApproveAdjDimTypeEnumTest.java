/*
 * Checks the static helpers of ApproveAdjDimTypeEnum. They turn an ApproveAdjMemberRangeDto into
 * display text and map dimension numbers to an adjustment type and its level choices. The range
 * objects are built in code, so no platform data is needed.
 */
package kd.epm.eb.common.centralapproval;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum.RangeTypeEnum;
import kd.epm.eb.common.centralapproval.entity.ApproveAdjMemberRangeDto;

class ApproveAdjDimTypeEnumTest {

    /**
     * The dimension name is fixed because it shows up as the prefix of the short form.
     */
    private static ApproveAdjMemberRangeDto range(RangeTypeEnum type, ApproveAdjDimTypeEnum dimType, String level) {
        ApproveAdjMemberRangeDto dto = new ApproveAdjMemberRangeDto();
        dto.setRangeType(type);
        dto.setDimType(dimType);
        dto.setDimMemLevel(level);
        dto.setDimName("科目");
        return dto;
    }

    private static Map<String, String> row(String key, String value) {
        Map<String, String> m = new HashMap<>();
        m.put(key, value);
        return m;
    }

    @Test
    void buildsDimensionRangeTextsForApprovalAdjustment() {
        // The boolean chooses between the text without the dimension name and the form prefixed
        // with it and an underscore.
        assertEquals("2级成员至明细成员", ApproveAdjDimTypeEnum.getDimMemberRange(range(RangeTypeEnum.RANGE_LEVEL, ApproveAdjDimTypeEnum.TYPE_ONE, "2"), false));
        assertEquals("科目_2级", ApproveAdjDimTypeEnum.getDimMemberRange(range(RangeTypeEnum.RANGE_LEVEL, ApproveAdjDimTypeEnum.TYPE_ONE, "2"), true));
        // Level -1 gives the detail-only text.
        assertEquals("科目_仅明细成员", ApproveAdjDimTypeEnum.getDimMemberRange(range(RangeTypeEnum.RANGE_LEVEL, ApproveAdjDimTypeEnum.TYPE_ONE, "-1"), true));
        // A non-numeric level gives an empty string rather than an exception.
        assertEquals("", ApproveAdjDimTypeEnum.getDimMemberRange(range(RangeTypeEnum.RANGE_LEVEL, ApproveAdjDimTypeEnum.TYPE_ONE, "x"), false));

        ApproveAdjMemberRangeDto org = range(RangeTypeEnum.RANGE_LEVEL, ApproveAdjDimTypeEnum.TYPE_TWO, "3");
        org.setOrgReferenceField("org");
        org.setBillTypeName("预算单");
        // The name is read from each row under the org reference field; the blank first row is
        // skipped, and only the next name appears in the text.
        org.setBudgetEntityBaseEntityData(Arrays.asList(row("org", ""), row("org", "华东公司"), row("org", "华南公司")));
        assertEquals("预算单：华东公司_" + ApproveAdjDimTypeEnum.TypeTwoLevelEnum.THREE.getDesc(), ApproveAdjDimTypeEnum.getDimMemberRange(org, false));

        ApproveAdjMemberRangeDto members = range(RangeTypeEnum.RANGE_MEMBER, ApproveAdjDimTypeEnum.TYPE_ONE, null);
        members.setMembers(Arrays.asList(row("name", "差旅费"), row("name", "办公费")));
        // With a member range, the member names are joined with semicolons in list order.
        assertEquals("差旅费;办公费", ApproveAdjDimTypeEnum.getDimMemberRange(members, false));
    }

    @Test
    void classifiesAdjustmentDimensionsAndLevels() {
        assertEquals(ApproveAdjDimTypeEnum.TYPE_TWO, ApproveAdjDimTypeEnum.getTypeByDimNumber("Entity"));
        assertEquals(ApproveAdjDimTypeEnum.TYPE_ONE, ApproveAdjDimTypeEnum.getTypeByDimNumber("Project"));
        // Version maps to no type, so the result is null.
        assertNull(ApproveAdjDimTypeEnum.getTypeByDimNumber("Version"));

        // Three levels go in and three entries come out, and one of them is the detail-only entry
        // keyed -1, so the map is not one entry per input level.
        Map<String, String> levels = ApproveAdjDimTypeEnum.getLevelsByDimNumber("Account", new LinkedHashSet<>(Arrays.asList(1, 2, 3)));
        assertEquals("2级", levels.get("2"));
        assertEquals("仅明细成员", levels.get("-1"));
        assertEquals(3, levels.size());
        // Entity gives four level choices even for an empty set, while DataType gives none.
        assertEquals(4, ApproveAdjDimTypeEnum.getLevelsByDimNumber("Entity", Collections.emptySet()).size());
        assertTrue(ApproveAdjDimTypeEnum.getLevelsByDimNumber("DataType", Collections.singleton(1)).isEmpty());
    }
}
