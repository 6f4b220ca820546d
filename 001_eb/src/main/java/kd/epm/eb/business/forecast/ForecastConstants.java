/*
 * Constants shared by the forecast code: a run status enum whose values are the codes "0" to "4",
 * keys for unit settings, and keys naming prediction columns.
 */
package kd.epm.eb.business.forecast;

public interface ForecastConstants {
    enum Status{
        INIT("0"),
        DOING("1"),
        PREDICT("2"),
        SUCCESS("3"),
        FAIL("4");

        String value;
        Status(String value){
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }

    String DEFAULT_UNIT = "_Default_Unit";
    String DATA_UNIT = "dataunit";
    String UNIT_SETTING = "unitSetting";

    String PRED_COL_PREFIX = "A";

    String PRED_COL_INDEX =  "index";
    String PRED_FLIED_KEY = "fieldKey";
}
