/*
 * Builds Excel (XLSX) import templates for linking budget data to business plans, fills them into
 * Apache POI workbooks, reads cell values back as text, and hands finished files to the client for
 * download. createImportTemplate and createImportTemplateNew turn the business-plan dimensions
 * into lists of cell maps with rowIndex, colIndex and value keys, plus optional tips.
 * createExportXssfWork or createExportXssfWorkNew then write those maps into sheets, with styles
 * and dropdown validation. downloadExcel passes the workbook through writeFile to the temporary
 * file cache and sends the returned URL to the form view. The small helpers for rows, cells and
 * values are shared by every writer here, so rows and cells are looked up before they are created.
 */
package kd.epm.eb.common.applyTemplate.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.StatusEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.DimRangeImportTemplate;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * excel助手 工具类
 */
public class ExcelHelper {

    /**
     * 创建XSSFWorkbook
     * @return
     */
    public static XSSFWorkbook createXssfWorkBook() {
        // Each call gives a new, empty XLSX workbook; sheets are added afterwards through
        // createXssfSheet.
        return new XSSFWorkbook();
    }

    /**
     * 创建XSSFSheet
     * @param xssfWorkbook
     * @return
     */
    public static XSSFSheet createXssfSheet(XSSFWorkbook xssfWorkbook){
        // POI gives the sheet the next free index and a default name, so the export methods rename
        // sheet 0 after the first call and sheet 1 after the second.
        return xssfWorkbook.createSheet();
    }

    /**
     * 创建行
     * @param xssfSheet
     * @param rowIndex
     * @return
     */
    public static XSSFRow createXssfRow(XSSFSheet xssfSheet, int rowIndex){
        // Looks the row up before creating it, so the header loops can write several cells into
        // one row and the cells written earlier stay in place.
        XSSFRow row = xssfSheet.getRow(rowIndex);
        if (row == null){
            row = xssfSheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * 创建列
     *
     * @param xssfRow
     * @param colIndex
     * @return
     */
    public static XSSFCell createXssfCell(XSSFRow xssfRow, int colIndex){
        // Same get-or-create rule as createXssfRow, applied to cells; an existing cell keeps its
        // style, which the title cell relies on.
        XSSFCell cell = xssfRow.getCell(colIndex);
        if (cell == null){
            cell = xssfRow.createCell(colIndex);
        }
        return cell;
    }

    /**
     * 设置单元格值
     * @param xssfSheet
     * @param cellStyle
     * @param rowIndex
     * @param colIndex
     * @param value
     */
    public static void setCellValue(XSSFSheet xssfSheet, XSSFCellStyle cellStyle, Integer rowIndex,
                             Integer colIndex, String value, Comment comment) {
        // Comment-aware variant used by the export methods; callers pass null when the cell
        // carries no tip.
        XSSFRow xssfRow = createXssfRow(xssfSheet, rowIndex);

        // Only the title cell at (0,0) triggers this. POI row heights are in twentieths of a
        // point, so 20 * 30 makes row 0 thirty points tall for the 20-point title font.
        if (rowIndex == 0 && colIndex == 0) {
            xssfRow.setHeight((short)(20 * 30));
        }

        XSSFCell xssfCell = createXssfCell(xssfRow, colIndex);
        // Values are always written as strings, including the numeric-looking row and column data.
        xssfCell.setCellValue(value);
        xssfCell.setCellComment(comment);
        // A null style leaves the cell's current style alone, so the title written with null keeps
        // the centered 20-point style the export methods put on row 0 beforehand.
        if (cellStyle != null) {
            xssfCell.setCellStyle(cellStyle);
        }
    }


    /**
     * 设置单元格值
     * @param xssfSheet
     * @param cellStyle
     * @param rowIndex
     * @param colIndex
     * @param value
     */
    public static void setCellValue(XSSFSheet xssfSheet, XSSFCellStyle cellStyle, Integer rowIndex,
                                    Integer colIndex, String value) {
        // Same as the overload above but never touches the cell comment.
        XSSFRow xssfRow = createXssfRow(xssfSheet, rowIndex);

        if (rowIndex == 0 && colIndex == 0) {
            xssfRow.setHeight((short)(20 * 30));
        }

        XSSFCell xssfCell = createXssfCell(xssfRow, colIndex);
        xssfCell.setCellValue(value);
        if (cellStyle != null) {
            xssfCell.setCellStyle(cellStyle);
        }
    }

    /**
     * 获取单元格值
     * @param xssfSheet
     * @param rowIndex
     * @param colIndex
     * @return
     */
    public static String getCellValue(XSSFSheet xssfSheet, Integer rowIndex, Integer colIndex) {
        // Reading goes through the create helpers, so asking for an absent cell adds an empty row
        // and cell to the sheet. A blank cell then reads as an empty string, while a numeric cell
        // makes POI throw instead of converting; convertCellValueToString handles mixed types.
        XSSFRow xssfRow = createXssfRow(xssfSheet, rowIndex);
        XSSFCell xssfCell = createXssfCell(xssfRow, colIndex);
        return xssfCell.getStringCellValue();
    }

    /**
     * 创建样式
     * @param xssfWorkbook
     * @return
     */
    public static XSSFCellStyle createCellStyle(XSSFWorkbook xssfWorkbook){
        return xssfWorkbook.createCellStyle();
    }

    /**
     * 写入文件
     * @param wb
     * @param fileName
     * @return
     * @throws IOException
     */
    public static String writeFile(XSSFWorkbook wb, String fileName) throws IOException {
        // Both streams are declared outside the try so the finally block can close whichever were
        // opened, even if write or saveAsUrl throws.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            // The serialized bytes are wrapped again as an input stream because the cache API
            // consumes a stream, not a byte array.
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            // ".xlsx" is appended here, so fileName is expected without an extension; for example
            // "template" is stored as "template.xlsx". The URL returned by the cache is the
            // method's result and is what downloadExcel sends to the client.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName+".xlsx", inStream,10000);
        } finally {
            if(outStream != null) outStream.close();
            if(inStream != null) inStream.close();
        }
    }

    /**
     * 把一个cell单元格值统一转化为字符串
     * @param cell
     * @return
     */
    public static String convertCellValueToString(Cell cell) {
        // A missing cell gives null, not an empty string, so callers must check for null before
        // trimming or comparing.
        if (null == cell) {
            return null;
        }
        String returnValue = null;
        CellType cellType = cell.getCellType();

        // Only STRING, NUMERIC and BOOLEAN cells produce text; any other type leaves returnValue
        // null.
        switch (cellType) {
            case STRING:
                // 字符串
                returnValue = cell.getStringCellValue();
                break;
            case NUMERIC:
                // 数字
                double numericCellValue = cell.getNumericCellValue();
                // Whole numbers are formatted without a fraction, so 42.0 becomes "42" rather than
                // the "42.0" Double.toString would give, which keeps codes typed as numbers in
                // Excel comparable to text codes. A value such as 3.25 falls through to
                // Double.toString and stays "3.25".
                boolean isInteger = isIntegerForDouble(numericCellValue);
                if (isInteger) {
                    DecimalFormat df = new DecimalFormat("0");// 格式化 number String
                    returnValue = df.format(numericCellValue);
                } else {
                    returnValue = Double.toString(numericCellValue);
                }
                break;
            case BOOLEAN:
                // 布尔类型
                boolean booleanCellValue = cell.getBooleanCellValue();
                returnValue = Boolean.toString(booleanCellValue);
                break;
            case FORMULA:
                // 公式：读取但不返回
                cell.getCellFormula();
                break;
            default:
                break;
        }

        return returnValue;
    }

    /**
     * 判断一个单元格的double类型是不是整型
     * @param num
     * @return
     */
    public static boolean isIntegerForDouble(Double num) {
        // The fractional part num - floor(num) lies in [0, 1), so only values at most 1e-10 above
        // a whole number count as integers. For example 7.00000000001 counts, while 6.9999999999
        // gives about 0.9999 and does not. A null argument fails when it is unboxed.
        double eqs = 0.0000000001;
        return (num - Math.floor(num)) < eqs;
    }

    /**
     * 创建要导出的excel
     *
     * @param dimCfgList
     * @param relationshipCorrespondence
     * @param hcolumnkeyMap
     * @return
     */
    public static DimRangeImportTemplate createImportTemplateNew(List<ApplyTemplateDimCfgEntity> dimCfgList,HashMap<String,List<BizTableConfig>> relationshipCorrespondence,HashMap<String,String> hcolumnkeyMap) {
        // Only dimension configs whose use type equals BUSINESS_PLAN get columns; every other
        // config is skipped.
        List<Long> dimIds = new ArrayList<Long>(16);
        for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgList) {
            String useType = applyTemplateDimCfgEntity.getUsetype();
            if (!StringUtils.equals(useType, DimUseTypeEnum.BUSINESS_PLAN.getValue())) {
                continue;
            }
            dimIds.add(applyTemplateDimCfgEntity.getDimid());
        }
        // The filtered ids are loaded as epm_dimension objects from the cache. Each loaded
        // dimension becomes a code column and a name column, in the order the returned map
        // iterates.
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(dimIds.toArray(), "epm_dimension");
        // i is the next free column; columns 0 and 1 are reserved for the main budget info and the
        // business plan code.
        int i = 2;
        List<Map<String, String>> headers = new ArrayList<>(16);
        String mustInHeaderTip =  ResManager.loadKDString("红色*必填","ExcelHelper_apply_01","epm-eb-common",new Object[0]);

        String mainBudgetInfo = ResManager.loadKDString("*主表预算信息","ExcelHelper_apply_07","epm-eb-common",new Object[0]);
        Map<String, String> mainBudgetCell = new HashMap<>(16);
        mainBudgetCell.put("colIndex", "0");
        mainBudgetCell.put("rowIndex", "2");
        mainBudgetCell.put("value",mainBudgetInfo);
        headers.add(mainBudgetCell);

        String businessPlanNum = ResManager.loadKDString("*业务计划表编码","ExcelHelper_apply_08","epm-eb-common",new Object[0]);
        // This text goes under the "tips" key, which createExportXssfWorkNew turns into a cell
        // comment on the business plan header.
        String  businessPlanCellTip = ResManager.loadKDString("关联多个业务计划表使用英文逗号分隔录入","ExcelHelper_apply_09","epm-eb-common",new Object[0]);

        Map<String, String> businessPlanCell = new HashMap<>(16);
        businessPlanCell.put("colIndex", "1");
        businessPlanCell.put("rowIndex", "2");
        businessPlanCell.put("value", businessPlanNum);
        businessPlanCell.put("tips",businessPlanCellTip);
        headers.add(businessPlanCell);

        for (Map.Entry<Object, DynamicObject> entry : dimensionMap.entrySet()) {
            // New builders are made on every pass because append changes them, and a builder
            // reused across dimensions would keep the previous dimension's text.
            StringBuilder numberPrefix = new StringBuilder(ResManager.loadKDString("*成员编码","ExcelHelper_apply_02","epm-eb-common",new Object[0]));
            StringBuilder numberPreTips = new StringBuilder(ResManager.loadKDString("关联多个维度成员使用英文逗号分隔录入","ExcelHelper_apply_10","epm-eb-common",new Object[0]));
            StringBuilder namePrefix = new StringBuilder(ResManager.loadKDString("成员名称","ExcelHelper_apply_03","epm-eb-common",new Object[0]));

            DynamicObject value = entry.getValue();
            String number = value.getString("number");
            Long id = value.getLong("id");
            // The header reads as the localized prefix followed by the dimension number in
            // parentheses, for example a number of DEPT gives prefix(DEPT).
            String headerNumber = numberPrefix.append("(").append(number).append(")").toString();

            Map<String, String> numberCell = new HashMap<>(16);
            // Besides position and display text, the raw number and id are stored. The export
            // methods shown read only rowIndex, colIndex, value and tips.
            numberCell.put("colIndex", i + "");
            numberCell.put("rowIndex", "2");
            numberCell.put("number", number);
            numberCell.put("id", id + "");
            numberCell.put("value", headerNumber);
            numberCell.put("tips",  numberPreTips.toString());

            // Every dimension adds a tip map for the same cell (row 1, column 0), so the hint is
            // written once per dimension, each time with the same text. With no dimensions, row 1
            // stays empty.
            Map<String, String> tipCell = new HashMap<>(16);
            tipCell.put("colIndex", "0");
            tipCell.put("rowIndex", "1");
            tipCell.put("value", mustInHeaderTip);
            // The name column sits right after the code column; for the first dimension the code
            // is at column 2 and the name at column 3.
            i++;

            String name = value.getString("name");
            String headerName = namePrefix.append("(").append(name).append(")").toString();

            Map<String, String> nameCell = new HashMap<>(16);
            nameCell.put("colIndex", i + "");
            nameCell.put("rowIndex", "2");
            nameCell.put("value", headerName);
            headers.add(numberCell);
            headers.add(nameCell);
            headers.add(tipCell);
            i++;
        }

        // After the loop, i points past the last name column and becomes the status column. With
        // two dimensions, codes and names fill columns 2 to 5 and status lands on column 6.
        String status = ResManager.loadKDString("*状态","ExcelHelper_apply_04","epm-eb-common",new Object[0]);
        Map<String, String> statusCell = new HashMap<>(16);
        statusCell.put("colIndex", i + "");
        statusCell.put("rowIndex", "2");
        statusCell.put("value", status);
        headers.add(statusCell);

        DimRangeImportTemplate dimRangeImportTemplate = new DimRangeImportTemplate();
        dimRangeImportTemplate.setFileName(ResManager.loadKDString("关联业务计划模板","ExcelHelper_apply_05","epm-eb-common",new Object[0]));
        dimRangeImportTemplate.setSheetName("sheet1");
        dimRangeImportTemplate.setTitle(ResManager.loadKDString("关联业务计划范围模板","ExcelHelper_apply_06","epm-eb-common",new Object[0]));
        dimRangeImportTemplate.setHeaderMapList(headers);
        // maxCol is the status column index; the export methods use it as the last column of the
        // title merge and as the column for the status dropdown.
        dimRangeImportTemplate.setMaxCol(i);


        //关系对应表
        List<Map<String, String>> relations = new ArrayList<>(16);

        // The relationship sheet puts its three column headings in row 1, below the title in row
        // 0.
        Map<String, String> mainBudgetCell1 = new HashMap<>(16);
        mainBudgetCell1.put("colIndex", "0");
        mainBudgetCell1.put("rowIndex", "1");
        mainBudgetCell1.put("value", ResManager.loadKDString("主表预算信息","ExcelHelper_apply_15","epm-eb-common",new Object[0]));
        relations.add(mainBudgetCell1);

        Map<String, String> businessPlanCell1 = new HashMap<>(16);
        businessPlanCell1.put("colIndex", "1");
        businessPlanCell1.put("rowIndex", "1");
        businessPlanCell1.put("value", ResManager.loadKDString("业务计划表编码","ExcelHelper_apply_13","epm-eb-common",new Object[0]));
        relations.add(businessPlanCell1);

        StringBuilder bizplanName = new StringBuilder(ResManager.loadKDString("业务计划表名称","ExcelHelper_apply_12","epm-eb-common",new Object[0]));
        Map<String, String> numberCell = new HashMap<>(16);
        numberCell.put("colIndex", "2");
        numberCell.put("rowIndex", "1");
        numberCell.put("value", bizplanName.toString());

        relations.add(numberCell);

        // Data rows of the relationship sheet start at row 2 and rise by one for each
        // BizTableConfig.
        int rowNum =2;
        for (Map.Entry<String, List<BizTableConfig>> entry : relationshipCorrespondence.entrySet()) {

            List<BizTableConfig> innerList = entry.getValue();
            for (BizTableConfig bizTableConfig : innerList) {

                Map<String, String> mainBudgetInfoCell = new HashMap<>(16);
                mainBudgetInfoCell.put("colIndex", "0");
                mainBudgetInfoCell.put("rowIndex", rowNum+"");
                // Column 0 shows the column label and key as label[key], the same format the main
                // budget dropdown in createExportXssfWorkNew offers. A key absent from
                // hcolumnkeyMap appears as "null[key]" through string concatenation.
                mainBudgetInfoCell.put("value", hcolumnkeyMap.get(entry.getKey())+"["+ entry.getKey()+"]");


                String tabNumber = bizTableConfig.getTabNumber();
                String tabName = bizTableConfig.getTabName();

                Map<String, String> bizPlanNumberCell = new HashMap<>(16);
                bizPlanNumberCell.put("colIndex", "1");
                bizPlanNumberCell.put("rowIndex",rowNum+"");
                bizPlanNumberCell.put("value", tabNumber);

                Map<String, String> bizPlanNameCell = new HashMap<>(16);
                bizPlanNameCell.put("colIndex", "2");
                bizPlanNameCell.put("rowIndex",rowNum+"");
                bizPlanNameCell.put("value", tabName);

                relations.add(mainBudgetInfoCell);
                relations.add(bizPlanNumberCell);
                relations.add(bizPlanNameCell);
                // A key with several configs gets one row per config, repeating the same label in
                // column 0.
                rowNum++;
            }
        }

        DimRangeImportTemplate dimRangeImportTemplate1 = new DimRangeImportTemplate();
        dimRangeImportTemplate1.setFileName(ResManager.loadKDString("关系对应表","ExcelHelper_apply_11","epm-eb-common",new Object[0]));
        dimRangeImportTemplate1.setSheetName("sheet2");
        // The relationship sheet copies the main sheet's maxCol, so its row-0 styling loop in the
        // export methods spans as many columns as the main sheet.
        dimRangeImportTemplate1.setMaxCol(i);
        dimRangeImportTemplate1.setHeaderMapList(relations);
        dimRangeImportTemplate1.setTitle(ResManager.loadKDString("关系对应表","ExcelHelper_apply_11","epm-eb-common",new Object[0]));

        // Attaching the second template is what makes the export methods create a second sheet.
        dimRangeImportTemplate.setRelationshipSheet(dimRangeImportTemplate1);

        return dimRangeImportTemplate;

    }

    /**
     * 创建要导出的excel
     *
     * @param dimCfgList
     * @return
     */
    public static DimRangeImportTemplate createImportTemplate(List<ApplyTemplateDimCfgEntity> dimCfgList) {
        // Same dimension filtering and header layout as createImportTemplateNew, but without tips
        // or a relationship sheet.
        List<Long> dimIds = new ArrayList<>(16);
        for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgList) {
            String useType = applyTemplateDimCfgEntity.getUsetype();
            if (!StringUtils.equals(useType, DimUseTypeEnum.BUSINESS_PLAN.getValue())) {
                continue;
            }
            dimIds.add(applyTemplateDimCfgEntity.getDimid());
        }
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(dimIds.toArray(), "epm_dimension");
        // Columns 0 and 1 are fixed, so dimension columns start at 2 here as well.
        int i = 2;
        List<Map<String, String>> headers = new ArrayList<>(16);
        String mustInHeaderTip =  ResManager.loadKDString("红色*必填","ExcelHelper_apply_01","epm-eb-common",new Object[0]);

        StringBuilder mainBudgetInfo = new StringBuilder(ResManager.loadKDString("*主表预算信息","ExcelHelper_apply_07","epm-eb-common",new Object[0]));
        Map<String, String> mainBudgetCell = new HashMap<>(16);
        mainBudgetCell.put("colIndex", "0");
        mainBudgetCell.put("rowIndex", "2");
        mainBudgetCell.put("value", mainBudgetInfo.toString());
        headers.add(mainBudgetCell);

        StringBuilder businessPlanNum = new StringBuilder(ResManager.loadKDString("*业务计划表编码","ExcelHelper_apply_14","epm-eb-common",new Object[0]));
        Map<String, String> businessPlanCell = new HashMap<>(16);
        businessPlanCell.put("colIndex", "1");
        businessPlanCell.put("rowIndex", "2");
        businessPlanCell.put("value", businessPlanNum.toString());
        headers.add(businessPlanCell);

        for (Map.Entry<Object, DynamicObject> entry : dimensionMap.entrySet()) {
            // Fresh builders per dimension for the same reason as in createImportTemplateNew:
            // append changes them.
            StringBuilder numberPrefix = new StringBuilder(ResManager.loadKDString("*成员编码","ExcelHelper_apply_02","epm-eb-common",new Object[0]));
            StringBuilder namePrefix = new StringBuilder(ResManager.loadKDString("成员名称","ExcelHelper_apply_03","epm-eb-common",new Object[0]));

            DynamicObject value = entry.getValue();
            String number = value.getString("number");
            Long id = value.getLong("id");
            String headerNumber = numberPrefix.append("(").append(number).append(")").toString();

            Map<String, String> numberCell = new HashMap<>(16);
            numberCell.put("colIndex", i + "");
            numberCell.put("rowIndex", "2");
            numberCell.put("number", number);
            numberCell.put("id", id + "");
            numberCell.put("value", headerNumber);

            // Rewrites the single hint cell at row 1, column 0 once per dimension, as in
            // createImportTemplateNew.
            Map<String, String> tipCell = new HashMap<>(16);
            tipCell.put("colIndex", "0");
            tipCell.put("rowIndex", "1");
            tipCell.put("value", mustInHeaderTip);
            i++;

            String name = value.getString("name");
            String headerName = namePrefix.append("(").append(name).append(")").toString();

            Map<String, String> nameCell = new HashMap<>(16);
            nameCell.put("colIndex", i + "");
            nameCell.put("rowIndex", "2");
            nameCell.put("value", headerName);
            headers.add(numberCell);
            headers.add(nameCell);
            headers.add(tipCell);
            i++;
        }

        String status = ResManager.loadKDString("*状态","ExcelHelper_apply_04","epm-eb-common",new Object[0]);
        Map<String, String> statusCell = new HashMap<>(16);
        // With n dimensions the status column is 2 + 2n; for one dimension that is column 4.
        statusCell.put("colIndex", i + "");
        statusCell.put("rowIndex", "2");
        statusCell.put("value", status);
        headers.add(statusCell);


        DimRangeImportTemplate dimRangeImportTemplate = new DimRangeImportTemplate();
        dimRangeImportTemplate.setFileName(ResManager.loadKDString("关联业务计划模板","ExcelHelper_apply_05","epm-eb-common",new Object[0]));
        dimRangeImportTemplate.setSheetName("sheet1");
        dimRangeImportTemplate.setTitle(ResManager.loadKDString("关联业务计划范围模板","ExcelHelper_apply_06","epm-eb-common",new Object[0]));
        dimRangeImportTemplate.setHeaderMapList(headers);
        // No relationship sheet is set, so createExportXssfWork returns after building the first
        // sheet for this template.
        dimRangeImportTemplate.setMaxCol(i);

        return dimRangeImportTemplate;

    }

    /**
     * 创建excel 导出表 旧方法 没有描述
     * @param importTemplate
     * @return
     */
    public static XSSFWorkbook createExportXssfWork(DimRangeImportTemplate importTemplate) {

        // Builds the first sheet from the template, then a second one only when a relationship
        // sheet is attached.
        XSSFWorkbook xssfWorkBook = createXssfWorkBook();
        XSSFSheet xssfSheet = createXssfSheet(xssfWorkBook);
        xssfSheet.setDefaultColumnWidth(40);
        xssfWorkBook.setSheetName(0, importTemplate.getSheetName());

        // Row 0 is merged from column 0 through maxCol inclusive, so the title also spans the
        // status column; with maxCol 6 that is seven columns.
        CellRangeAddress cellAddresses = new CellRangeAddress(0, 0, 0, importTemplate.getMaxCol());

        xssfSheet.addMergedRegion(cellAddresses);
        XSSFCellStyle centerStyle = xssfWorkBook.createCellStyle();
        centerStyle.setAlignment(HorizontalAlignment.CENTER);
        XSSFFont font1 = xssfWorkBook.createFont();
        font1.setFontHeightInPoints((short) 20);

        centerStyle.setFont(font1);
        // Row-0 cells 0 to maxCol - 1 get the centered 20-point style before the title is written,
        // so the merged title shows centered and large.
        for (int i = 0; i < importTemplate.getMaxCol(); i++) {
            XSSFCell xssfCell = createXssfCell(createXssfRow(xssfSheet, 0), i);
            xssfCell.setCellStyle(centerStyle);
        }

        // A null style is passed so the title cell keeps centerStyle.
        ExcelHelper.setCellValue(xssfSheet, null, 0, 0, importTemplate.getTitle(), null);
        // The status dropdown covers zero-based rows 2 to 2000 in the status column, which
        // includes the header row 2.
        CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(2, 2000, importTemplate.getMaxCol(), importTemplate.getMaxCol());
        //下拉框
        StatusEnum[] values = StatusEnum.values();
        String[] desc = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            desc[i] =values[i].getDesc();
        }
        DataValidationHelper dataValidationHelper = xssfSheet.getDataValidationHelper();
        // The allowed entries are the StatusEnum descriptions in the enum's declared order.
        DataValidationConstraint constraint = dataValidationHelper.createExplicitListConstraint(desc);
        DataValidation validation = dataValidationHelper.createValidation(constraint, cellRangeAddressList);
        xssfSheet.addValidationData(validation);
        List<Map<String, String>> headerMapList = importTemplate.getHeaderMapList();
        // 设置表头
        if (CollectionUtils.isNotEmpty(headerMapList)) {
            for (Map<String, String> map : headerMapList) {
                String rowIndexStr = map.get("rowIndex");
                String colIndexStr = map.get("colIndex");
                String value = map.get("value");

                int rowIndex = Integer.parseInt(rowIndexStr);
                int colIndex = Integer.parseInt(colIndexStr);

                // Each header cell gets its own style object, so the red and grey settings of one
                // cell never carry over to another.
                XSSFCellStyle cellStyle = createCellStyle(xssfWorkBook);
                // Red marks the required cells: the hint row, columns 0 and 1, and the even
                // columns. Dimension code columns start at 2 and step by 2, so they are even, name
                // columns are odd, and the status column, at 2 + 2n, is even and red too.
                if(rowIndex == 1 || colIndex % 2  == 0|| colIndex <=1){
                    XSSFFont font = xssfWorkBook.createFont();
                    font.setColor(IndexedColors.RED.index);
                    cellStyle.setFont(font);
                }

                // Row 2 is the heading row, so its cells get a solid grey fill and centered text.
                if(rowIndex == 2){
                    cellStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    cellStyle.setAlignment(HorizontalAlignment.CENTER);
                }

                ExcelHelper.setCellValue(xssfSheet, cellStyle, rowIndex, colIndex,value, null);
            }
        }

        // 设置关系对应表表头
        DimRangeImportTemplate relationshipSheet = importTemplate.getRelationshipSheet();
        // Templates without a relationship sheet, such as those from createImportTemplate, end
        // with a single-sheet workbook.
        if (relationshipSheet == null) {
            return xssfWorkBook;
        }
        XSSFSheet relationshipxssfSheet = createXssfSheet(xssfWorkBook);
        relationshipxssfSheet.setDefaultColumnWidth(40);
        // Index 1 is the sheet created just above, since the first sheet took index 0.
        xssfWorkBook.setSheetName(1, relationshipSheet.getSheetName());

        // The relationship title is merged over a fixed three columns, matching its three data
        // columns.
        CellRangeAddress relationShipCellAddresses = new CellRangeAddress(0, 0, 0, 2);

        relationshipxssfSheet.addMergedRegion(relationShipCellAddresses);
        XSSFCellStyle relationShipCenterStyle = xssfWorkBook.createCellStyle();
        relationShipCenterStyle.setAlignment(HorizontalAlignment.CENTER);
        relationShipCenterStyle.setFont(font1);
        // Row-0 styling here uses the main template's maxCol, which the relationship template also
        // carries.
        for (int i = 0; i < importTemplate.getMaxCol(); i++) {
            XSSFCell xssfCell = createXssfCell(createXssfRow(relationshipxssfSheet, 0), i);
            xssfCell.setCellStyle(relationShipCenterStyle);
        }

        ExcelHelper.setCellValue(relationshipxssfSheet, null, 0, 0, relationshipSheet.getTitle(), null);

        xssfSheet.addValidationData(validation);
        List<Map<String, String>> valueMapList = relationshipSheet.getHeaderMapList();
        // 设置表头
        if (CollectionUtils.isNotEmpty(valueMapList)) {
            for (Map<String, String> map : valueMapList) {
                String rowIndexStr = map.get("rowIndex");
                String colIndexStr = map.get("colIndex");
                String value = map.get("value");

                int rowIndex = Integer.parseInt(rowIndexStr);
                int colIndex = Integer.parseInt(colIndexStr);

                // Only the row-1 headings are greyed; data rows from 2 on get a default style.
                XSSFCellStyle cellStyle = createCellStyle(xssfWorkBook);
                if(rowIndex == 1){
                    cellStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    cellStyle.setAlignment(HorizontalAlignment.CENTER);
                }

                ExcelHelper.setCellValue(relationshipxssfSheet, cellStyle, rowIndex, colIndex,value, null);
            }
        }

        return xssfWorkBook;
    }


    /**
     * 创建excel 导出表 新方法 含单元格批注提示
     * @param importTemplate
     * @param hcolumnkeyMap
     * @return
     */
    public static XSSFWorkbook createExportXssfWorkNew(DimRangeImportTemplate importTemplate, HashMap<String,String> hcolumnkeyMap) {

        // Same layout as createExportXssfWork, plus a main budget dropdown in column 0 and cell
        // comments taken from the "tips" entries. A second sheet is always built here.
        XSSFWorkbook xssfWorkBook = createXssfWorkBook();
        XSSFSheet xssfSheet = createXssfSheet(xssfWorkBook);
        xssfSheet.setDefaultColumnWidth(40);
        xssfWorkBook.setSheetName(0, importTemplate.getSheetName());

        CellRangeAddress cellAddresses = new CellRangeAddress(0, 0, 0, importTemplate.getMaxCol());

        xssfSheet.addMergedRegion(cellAddresses);
        XSSFCellStyle centerStyle = xssfWorkBook.createCellStyle();
        centerStyle.setAlignment(HorizontalAlignment.CENTER);
        XSSFFont font1 = xssfWorkBook.createFont();
        font1.setFontHeightInPoints((short) 20);

        centerStyle.setFont(font1);
        for (int i = 0; i < importTemplate.getMaxCol(); i++) {
            XSSFCell xssfCell = createXssfCell(createXssfRow(xssfSheet, 0), i);
            xssfCell.setCellStyle(centerStyle);
        }

        ExcelHelper.setCellValue(xssfSheet, null, 0, 0, importTemplate.getTitle(), null);
        CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(2, 2000, importTemplate.getMaxCol(), importTemplate.getMaxCol());
        //下拉框
        StatusEnum[] values = StatusEnum.values();
        String[] desc = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            desc[i] =values[i].getDesc();
        }
        DataValidationHelper dataValidationHelper = xssfSheet.getDataValidationHelper();
        DataValidationConstraint constraint = dataValidationHelper.createExplicitListConstraint(desc);
        DataValidation validation = dataValidationHelper.createValidation(constraint, cellRangeAddressList);


        // 创建主表预算信息下拉框
        CellRangeAddressList cellMainBudgetInfoList = new CellRangeAddressList(2, 2000,0,0 );

        // With an empty map no dropdown is added and column 0 accepts free text.
        if(hcolumnkeyMap.size() >0){

             String[] desc1 = new String[hcolumnkeyMap.size()];


           int size=0;
            for(Map.Entry<String,String> entry:hcolumnkeyMap.entrySet()){
                // Entries use the label[key] format that createImportTemplateNew writes into the
                // relationship sheet. HashMap iteration order is unspecified, so the dropdown
                // order can differ from the insertion order.
                desc1[size] = entry.getValue()+"["+entry.getKey()+"]";
                size++;
            }

            DataValidationConstraint cellMainBudgetInfoConstraint = dataValidationHelper.createExplicitListConstraint(desc1);
            DataValidation cellMainBudgetInfoValidation = dataValidationHelper.createValidation(cellMainBudgetInfoConstraint, cellMainBudgetInfoList);
            xssfSheet.addValidationData(cellMainBudgetInfoValidation);
        }



        // The status dropdown goes on after the column 0 dropdown; the two cover different
        // columns.
        xssfSheet.addValidationData(validation);




        List<Map<String, String>> headerMapList = importTemplate.getHeaderMapList();
        // 设置表头
        if (CollectionUtils.isNotEmpty(headerMapList)) {
            for (Map<String, String> map : headerMapList) {
                String rowIndexStr = map.get("rowIndex");
                String colIndexStr = map.get("colIndex");
                String value = map.get("value");
                String tips = map.get("tips");


                int rowIndex = Integer.parseInt(rowIndexStr);
                int colIndex = Integer.parseInt(colIndexStr);

                XSSFCellStyle cellStyle = createCellStyle(xssfWorkBook);
                if(rowIndex == 1 || colIndex % 2  == 0|| colIndex <=1){
                    XSSFFont font = xssfWorkBook.createFont();
                    font.setColor(IndexedColors.RED.index);
                    cellStyle.setFont(font);
                }

                if(rowIndex == 2){
                    cellStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    cellStyle.setAlignment(HorizontalAlignment.CENTER);
                }

                // Only headers with a non-empty tip get a comment; all others pass null to
                // setCellValue.
                Comment  comment = null;
                if (StringUtils.isNotEmpty(tips)){
                    CreationHelper creationHelper = xssfWorkBook.getCreationHelper();
                    // The drawing patriarch is what holds cell comments, so one is requested for
                    // every tipped header.
                    Drawing<?> drawing = xssfSheet.createDrawingPatriarch();
                    ClientAnchor anchor = creationHelper.createClientAnchor();
                    // MOVE_DONT_RESIZE lets the comment box move with its cell without stretching
                    // when columns are resized.
                    anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);
                    comment = drawing.createCellComment(anchor);
                    RichTextString commentText = creationHelper.createRichTextString(tips);
                    comment.setString(commentText);
                }

                ExcelHelper.setCellValue(xssfSheet, cellStyle, rowIndex, colIndex,value,comment);


            }
        }

        // 设置关系对应表表头
        DimRangeImportTemplate relationshipSheet = importTemplate.getRelationshipSheet();
        // The relationship sheet is read without a null check, so this method expects a template
        // built by createImportTemplateNew, which always attaches one.
        XSSFSheet relationshipxssfSheet = createXssfSheet(xssfWorkBook);
        relationshipxssfSheet.setDefaultColumnWidth(40);
        xssfWorkBook.setSheetName(1, relationshipSheet.getSheetName());

        CellRangeAddress relationShipCellAddresses = new CellRangeAddress(0, 0, 0, 2);

        relationshipxssfSheet.addMergedRegion(relationShipCellAddresses);
        XSSFCellStyle relationShipCenterStyle = xssfWorkBook.createCellStyle();
        relationShipCenterStyle.setAlignment(HorizontalAlignment.CENTER);
        relationShipCenterStyle.setFont(font1);
        for (int i = 0; i < importTemplate.getMaxCol(); i++) {
            XSSFCell xssfCell = createXssfCell(createXssfRow(relationshipxssfSheet, 0), i);
            xssfCell.setCellStyle(relationShipCenterStyle);
        }

        // 设置关系对应表  / 第一行  title
        ExcelHelper.setCellValue(relationshipxssfSheet, null, 0, 0, relationshipSheet.getTitle(), null);

        List<Map<String, String>> valueMapList = relationshipSheet.getHeaderMapList();
        // 设置关系对应表的表头
        if (CollectionUtils.isNotEmpty(valueMapList)) {
            for (Map<String, String> map : valueMapList) {
                String rowIndexStr = map.get("rowIndex");
                String colIndexStr = map.get("colIndex");
                String value = map.get("value");

                int rowIndex = Integer.parseInt(rowIndexStr);
                int colIndex = Integer.parseInt(colIndexStr);

                XSSFCellStyle cellStyle = createCellStyle(xssfWorkBook);
                // Row 1 holds the three headings and gets the grey heading style; data rows keep
                // the default.
                if(rowIndex == 1){
                    cellStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    cellStyle.setAlignment(HorizontalAlignment.CENTER);
                }

                ExcelHelper.setCellValue(relationshipxssfSheet, cellStyle, rowIndex, colIndex,value, null);
            }
        }

        return xssfWorkBook;
    }

    /**
     * 根据 workbook  文件名 文件下载
     * @param xssfWorkBook
     * @param fileName
     * @param formView
     * @throws IOException
     */
    public static void downloadExcel(XSSFWorkbook xssfWorkBook, String fileName, IFormView formView) throws IOException {
        // writeFile adds ".xlsx" to fileName and stores the bytes in the temporary file cache, and
        // any IOException is passed on to the caller.
        String url = writeFile(xssfWorkBook, fileName);
        // Only a non-empty URL starts a download; the client view proxy receives a "download"
        // action with that URL.
        if(StringUtils.isNotEmpty(url)){
            ((IClientViewProxy) formView.getService(IClientViewProxy.class)).addAction("download",url);
        }
    }

}
