/*
 * Makes sure audit indices exist before writing, remembering in a per-JVM concurrent set which
 * names it has already handled.
 */
package kd.epm.eb.common.elasticsearch;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 审计日志索引的检查与创建
 */
public class OlapDataLogEsUtils {

    /** 本节点已确认存在的索引 */
    private static final Set<String> CHECKED = ConcurrentHashMap.newKeySet();

    private OlapDataLogEsUtils() {
    }

    public static void checkAndCreateIndexs(String... indexes) {
        if (indexes == null) {
            return;
        }
        ElasticSearchService service = ElasticSearchService.getInstance();
        for (String index : indexes) {
            // Null entries and names already recorded skip both HTTP calls.
            if (index == null || CHECKED.contains(index)) {
                continue;
            }
            if (!service.existsIndex(index)) {
                service.createIndex(index);
            }
            // Recorded once handled, so later calls for this name on this node make no request.
            CHECKED.add(index);
        }
    }
}
