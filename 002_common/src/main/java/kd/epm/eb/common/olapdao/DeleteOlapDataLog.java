/*
 * Writes info log lines recording which cells a delete removed, with the model number, the current
 * user id and the total cell count. The single shared instance keeps no state between calls.
 */
package kd.epm.eb.common.olapdao;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 删除多维数据的操作日志：记录谁在什么体系删除了哪些单元格。
 */
public class DeleteOlapDataLog {

    private static final Log log = LogFactory.getLog(DeleteOlapDataLog.class);

    /** 每行日志最多记录的单元格数 */
    private static final int CELLS_PER_LINE = 100;

    private static final DeleteOlapDataLog INSTANCE = new DeleteOlapDataLog();

    public static DeleteOlapDataLog getInstance() {
        return INSTANCE;
    }

    private DeleteOlapDataLog() {
    }

    public void log(IModelCacheHelper modelCache, List<BGCell> cells) {
        // A null or empty cell list writes nothing.
        if (cells == null || cells.isEmpty()) {
            return;
        }
        // A null cache or a null model object writes "model = null" instead of failing.
        String model = modelCache == null || modelCache.getModelobj() == null ? null : modelCache.getModelobj().getNumber();
        RequestContext ctx = RequestContext.get();
        // Without a request context on this thread, the user is logged as "null".
        String user = ctx == null ? null : String.valueOf(ctx.getCurrUserId());
        // Example: 250 cells give three lines holding 100, 100 and 50 cells, and each line repeats
        // the model, the user and total = 250. subList reads the chunks without copying.
        for (int from = 0; from < cells.size(); from += CELLS_PER_LINE) {
            List<BGCell> part = cells.subList(from, Math.min(from + CELLS_PER_LINE, cells.size()));
            StringBuilder sb = new StringBuilder("budget-delete-olap-data-log : model = ").append(model)
                    .append(", user = ").append(user).append(", total = ").append(cells.size()).append(", cells = ");
            for (BGCell cell : part) {
                sb.append(cell.getMemberMap()).append(';');
            }
            log.info(sb.toString());
        }
    }
}
