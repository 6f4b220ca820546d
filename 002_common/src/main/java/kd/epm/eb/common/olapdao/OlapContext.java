/*
 * Keeps the analysis context and the save-data context of the current thread in two ThreadLocals,
 * so code further down a call can read them without receiving them as parameters.
 */
package kd.epm.eb.common.olapdao;

/**
 * 当前线程的多维数据上下文：分析沙箱上下文、保存数据上下文
 */
public class OlapContext {

    /**
     * Each thread sees only its own value. Code on another thread or pool task gets null unless it
     * sets its own. A pooled thread keeps a value until it is cleared.
     */
    private static final ThreadLocal<AnalysisContext> ANALYSIS_CONTEXT = new ThreadLocal<>();

    private static final ThreadLocal<SaveDataContext> SAVE_DATA_CONTEXT = new ThreadLocal<>();

    private OlapContext() {
    }

    public static AnalysisContext getAnalysisContext() {
        return ANALYSIS_CONTEXT.get();
    }

    public static void setAnalysisContext(AnalysisContext context) {
        // Passing null removes the entry, the same as clearAnalysisContext, instead of storing
        // null.
        if (context == null) {
            ANALYSIS_CONTEXT.remove();
        } else {
            ANALYSIS_CONTEXT.set(context);
        }
    }

    public static void clearAnalysisContext() {
        ANALYSIS_CONTEXT.remove();
    }

    public static SaveDataContext getSaveDataContext() {
        return SAVE_DATA_CONTEXT.get();
    }

    public static void setSaveDataContext(SaveDataContext context) {
        // Passing null removes the entry, the same as clearSaveDataContext.
        if (context == null) {
            SAVE_DATA_CONTEXT.remove();
        } else {
            SAVE_DATA_CONTEXT.set(context);
        }
    }

    public static void clearSaveDataContext() {
        SAVE_DATA_CONTEXT.remove();
    }
}
