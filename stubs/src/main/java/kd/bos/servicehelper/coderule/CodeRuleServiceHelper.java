/* Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.coderule.CodeRuleServiceHelper: coding rules
   that number new objects. Rules are kept in memory per entity (set by a test or example with setCodeRule): a prefix
   and a serial number padded to a length. An entity without a rule gets null, as when the platform has no rule. */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleServiceHelper {

    private static final Map<String, CodeRule> RULES = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /** Registers (or replaces) the rule of an entity: numbers are prefix + serial padded to serialLength. */
    public static void setCodeRule(String entityId, String prefix, int serialLength, long firstSerial) {
        RULES.put(entityId, new CodeRule(prefix, serialLength, firstSerial));
    }

    public static void removeCodeRule(String entityId) {
        RULES.remove(entityId);
    }

    public static boolean hasRule(String entityId, DynamicObject dataEntity, String orgId) {
        return RULES.containsKey(entityId);
    }

    /** Takes the next number of the entity's rule (the serial moves on); null when the entity has no rule. */
    public static String getNumber(String entityId, DynamicObject dataEntity, String orgId) {
        CodeRule rule = RULES.get(entityId);
        return rule == null ? null : rule.take();
    }

    /** The number the next getNumber would give, without taking it; null when the entity has no rule. */
    public static String readNumber(String entityId, DynamicObject dataEntity, String orgId) {
        CodeRule rule = RULES.get(entityId);
        return rule == null ? null : rule.peek();
    }

    private static final class CodeRule {
        private final String prefix;
        private final int serialLength;
        private long next;

        CodeRule(String prefix, int serialLength, long firstSerial) {
            this.prefix = prefix == null ? "" : prefix;
            this.serialLength = serialLength;
            this.next = firstSerial;
        }

        synchronized String take() {
            String number = format(next);
            next++;
            return number;
        }

        synchronized String peek() {
            return format(next);
        }

        private String format(long serial) {
            StringBuilder s = new StringBuilder(String.valueOf(serial));
            while (s.length() < serialLength) {
                s.insert(0, '0');
            }
            return prefix + s;
        }
    }
}
