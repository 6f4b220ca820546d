/*
 * Shared constants of the RPA mapping code: the separator and prefixes used in cell and block
 * keys, element names of the integration XML, and enums whose string codes stand for status,
 * effect state, mapping state, file type, log source and export type.
 */
package kd.epm.eb.business.rpa;

public interface RpaConstants {

    /**
     * Joins row and column into cache keys such as "7#3", which CellMappingService reads.
     */
    String STR_SPLIT = "#";
    /**
     * Prefixes of fixed-cell block keys (g_N) and float block keys (f_N_i).
     */
    String G_PRE = "g_";
    String F_PRE = "f_";

    /**
     * Element names of the base and sub tables inside each report element of the integration XML.
     */
    String JQ_BASE_TABLE = "basetable";
    String JQ_SUB_TABLE = "subtable";

    /**
     * 状态
     */
    enum Status {
        /**
         * 无效
         */
        DISABLE("0", false),
        /**
         * 有效
         */
        ENABLE("1", true);
        /**
         * Each status carries both a string code and a matching boolean, so callers can use either
         * form.
         */
        String value;
        boolean boolVal;

        Status(String value, boolean boolVal) {
            this.value = value;
            this.boolVal = boolVal;
        }

        public String getValue() {
            return this.value;
        }

        public boolean getBoolVal() {
            return this.boolVal;
        }
    }

    /**
     * 生效状态
     */
    enum EffectStatus {
        /**
         * 未生效
         */
        NONEFFECTIVE("0"),
        /**
         * 已生效
         */
        EFFECTIVE("1");

        String value;

        EffectStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * 页签映射状态
     */
    enum MappingStatus {
        /**
         * 未完成映射
         */
        NO_MAPPING("0"),
        /**
         * 已映射
         */
        MAPPING("1");

        String value;

        MappingStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    enum FileType {

        /**
         * .xls
         */
        XLS("1"),
        /**
         * .xlsx
         */
        XLSX("2");

        final String value;

        FileType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    enum RpaLogType {
        RPA,
        MANUAL
    }

    enum ExportType {
        /**
         * Excel
         */
        EXCEL("0"),
        /**
         * Zip
         */
        ZIP("1"),
        ;

        final String value;

        ExportType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
