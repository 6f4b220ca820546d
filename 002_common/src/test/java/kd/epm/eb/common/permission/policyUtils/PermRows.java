/*
 * Builds PermSaveArgs for the permission save checks, resolving entity and account numbers to
 * member ids through the fixture. Each row becomes one pair of detail records keyed by its
 * position, and both records of the pair share the row's bits. The args carry the fixture's model,
 * business range and the dimension order Entity, Account.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.Arrays;

import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.testkit.ModelFixture;

/** Permission rows over Entity x Account for the two save checks: each row is {entity, account, perm bits}. */
final class PermRows {

    private PermRows() {
    }

    static PermSaveArgs args(ModelFixture f, PermGroupEnum group, Object[]... rows) {
        DimMembPermRecord record = new DimMembPermRecord();
        record.setPermGrop(group);
        int i = 0;
        for (Object[] row : rows) {
            // Bits arrive as an int, e.g. 1 | 8 = 9, and are narrowed to a byte, so only values
            // that fit a byte keep their value.
            byte perm = ((Number) row[2]).byteValue();
            record.getAllDetailRecords().put(i++, new DimMembPermDetailRecord[]{
                    new DimMembPermDetailRecord(f.memberId("Entity", (String) row[0]), true, perm),
                    new DimMembPermDetailRecord(f.memberId("Account", (String) row[1]), true, perm)});
        }
        PermSaveArgs args = new PermSaveArgs();
        args.setModelId(f.modelId());
        args.setBizCtrlRangeId(f.busModelId());
        args.setDimNums(Arrays.asList("Entity", "Account"));
        args.setToSavePermRecrod(record);
        return args;
    }
}
