/*
 * Holds the shared string keys for the warning report entity, its entry and sub-entry collections
 * and its data fields, plus the filter property and base-data id that ControlWarningRule uses to
 * spot a time-plan comparison.
 */
package kd.epm.eb.control.warning;

public class ControlWarningConstant {
    public static final String EB_WARNINGREPORT = "bgc_warningreport";

    public static final String ENTRY = "entryentity";
    public static final String ENTRY_VALUE = "subentryentity";
    public static final String ENTRY_USERDEFINED = "userdefineds";

    public static final String[] ENTRY_COLL_FIELDS = {ENTRY_VALUE, ENTRY_USERDEFINED};

    public static final String DATA_ITEM = "item";
    public static final String DATA_ITEM_NUMBER = "itemnumber";
    public static final String DATA_ITEM_NAME = "itemname";
    public static final String DATA_DIM_NAME = "dimname";
    public static final String DATA_NEED_UNIT = "need_unit";
    public static final String DATA_PERIOD_TOTAL = "total";
    public static final String WARNING_ID = "warningid";

    public static final String RATE_PROPERTY = "rate.time_plan";

    /**
     * Compared as a string with each base-data id of a rate.time_plan filter row; on a match,
     * setCondition writes the time-plan calculator number into that row's value.
     */
    public static final Long TIME_PLAN_ID = 1672626688300977152L;


}
