/*
 * Collects shared string keys used to pass import and export parameters and cached state between
 * calls, plus the fixed row positions of the sheet header.
 */
package kd.epm.eb.business.billimpexp;

public class ImpExpConstants {
    public static final String MODELID = "modelId";
    public static final String BIZMODELID = "BIZMODELID";
    public static final String IMPORTCONTEXT_KEY = "AdjustBillImport_ImportContext";
    public static final String FILEURL = "file_url";
    public final static String   FILENAMES = "file_names";
    public static final String IMPORTHANDLERCLASSNAME = "IMPORTHANDLERCLASSNAME";
    public final static String DEFAUTSHEETNAME = "sheet1";
    public static final String IMPENTITYKEY = "IMPENTITYKEY";
    public final static String IMPPARAMSKEY = "IMPPARAMSKEY";

    public static final String EXPORTBILLIDS = "EXPORTBILLIDS";
    public static final String EXPORTBILLLISTKEY = "EXPORTBILLLISTKEY";
    public static final String DEFAULTBILLLISTKEY = "billlistap";

    /**
     * Zero-based row indexes: the head row, a message row, a column number row and a column name
     * row occupy indexes 0 through 3 in this order.
     */
    public static final int headRowIndex = 0;
    public static final int messageRowIndex = 1;
    public static final int columnNumRowIndex = 2;
    public static final int columnNameRowIndex = 3;

    public static final String IMPORTSUSS = "IMPORTSUSS";

    public static final String SPLITSIGN = "--|--";

    public static final String IMPORTCATEGORY = "importCategory";
    public static final String EXPORTCATEGORY = "exportCategory";
}
