/*
 * Holds, for one version, data type and audit trail combination, the set of locked entity-period
 * pairs. Each pair is stored as a single string, so a lock check is one hash lookup.
 */
package kd.epm.eb.common.bgmddatalock.v2;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 一个锁定方案在某个 版本+数据类型+审计线索 下锁定的 组织+期间 组合（叶子成员编码）。
 */
public class DetailCase implements Serializable {

    private static final long serialVersionUID = 3312874106731260971L;

    private final String version;
    private final String dataType;
    private final String auditTrail;
    private final Set<String> lockKeys = new HashSet<>(16);

    public DetailCase(String version, String dataType, String auditTrail) {
        this.version = version;
        this.dataType = dataType;
        this.auditTrail = auditTrail;
    }

    public static String key(String version, String dataType, String auditTrail) {
        // E.g. key("V1", "D1", "A1") gives "V1!D1!A1". The checker's map and getKey both rely on
        // this exact form.
        return version + '!' + dataType + '!' + auditTrail;
    }

    public String getKey() {
        return key(version, dataType, auditTrail);
    }

    public String getVersion() {
        return version;
    }

    public String getDataType() {
        return dataType;
    }

    public String getAuditTrail() {
        return auditTrail;
    }

    public void addLock(String entity, String period) {
        // Stored as entity + '!' + period. isLock builds the same string, so both arguments must
        // be the exact member numbers used when locking.
        lockKeys.add(entity + '!' + period);
    }

    public boolean isLock(String entity, String period) {
        return lockKeys.contains(entity + '!' + period);
    }

    /**
     * True when no pair was added, which is separate from whether the checker holds any case.
     */
    public boolean isEmpty() {
        return lockKeys.isEmpty();
    }
}
