/*
 * Constants shared by the analysis-canvas services: the two entity names, the operation kinds a
 * canvas request can carry, and the string codes stored in a box's type and status columns.
 */
package kd.epm.eb.business.analysiscanvas;

/**
 * 分析画布（沙盘）常量
 */
public interface AnalysisCanvasConstants {

    /** 画布卡片实体 */
    String ENTITY_BOX = "eb_analysiscanvasbox";
    /** 画布卡片数据实体 */
    String ENTITY_BOX_DATA = "eb_analysiscanvasboxdata";

    /**
     * 画布请求的操作类型
     */
    enum OptType {
        // 初始化查询
        INIT,
        // 展开（行展开、追加函数列）
        EXPAND,
        // 联动查询
        REL_QUERY,
        // 计算（修改数据后重算）
        CALC,
        // 刷新
        REFRESH;

        /**
         * Matches names case-insensitively; a null or unknown name falls back to INIT instead of
         * throwing.
         */
        public static OptType find(String name) {
            for (OptType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return INIT;
        }
    }

    /**
     * 视界类型：基线、沙盘
     */
    enum BoxType {
        /**
         * These strings are what the box service writes to the type column and filters on, so
         * changing one breaks existing rows.
         */
        BASE("0"),
        SANDBOX("1");

        private final String value;

        BoxType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 视界状态：激活、未激活
     */
    enum BoxStatus {
        /**
         * These strings are stored in the status column; updateActivatedBox sets one or the other
         * on every sandbox of a canvas.
         */
        ACTIVATED("1"),
        UNACTIVATED("0");

        private final String value;

        BoxStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
