/*
 * Keeps an old-to-new key mapping that is applied when a formula is written back as text;
 * replaceKey gives the mapped key, or the same key when none is registered.
 */
package kd.epm.eb.olap.impl.execute.impl.visit;

import java.util.HashMap;
import java.util.Map;

/**
 * 公式写回的上下文：可把成员key、函数key替换为新的key（复制规则时使用）
 */
public class FormulaVisitContext {

    /** key:原key value:新key */
    private final Map<String, String> keyReplaceMap = new HashMap<>(8);

    public FormulaVisitContext() {
    }

    public void addKeyReplace(String oldKey, String newKey) {
        // A later call with the same old key overwrites the earlier mapping.
        keyReplaceMap.put(oldKey, newKey);
    }

    /** 替换后的key（没有替换时为原key） */
    public String replaceKey(String key) {
        String newKey = keyReplaceMap.get(key);
        return newKey == null ? key : newKey;
    }
}
