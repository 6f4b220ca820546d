/*
 * Turns the multi-area layout of a spread template into float-range coordinates, groups mapped
 * cells by those ranges before saving them, and opens uploaded Excel attachments. getFloatArea
 * yields, for each area range string, its float ranges sorted by row offset. getOrderData then
 * walks each area cell by cell, looks each cell up in a cache keyed as row#col, and groups
 * consecutive cells into fixed (g_) or float (f_) blocks. saveMappingCell stores that result
 * through the DAO. Ranges are compared as [startRow, startCol, endRow, endCol] arrays built by
 * getAreaInt, and the workbook helpers pick a POI implementation from the file extension.
 */
package kd.epm.eb.business.rpa;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.epm.eb.business.rpa.dao.RpaIntegrationCellDao;
import kd.epm.eb.business.rpa.model.CellAreaMapping;
import kd.epm.eb.business.rpa.model.CellMapping;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CellMappingService {

    /**
     * 返回该格子所处的区域
     *
     * @param row 格子的行位置
     * @param col 格子的列位置
     * @return 1表示在浮动区域的首行，2表示在浮动区域内，3表示在区域内但不在浮动区域，4表示不在任何区域内
     */
    public static int isInFloatArea(int row, int col, List<Pair<Integer[], List<Integer[]>>> allAreaList) {
        // Pairs are checked in list order, and within a pair its float ranges come before the
        // pair's own bounds, so the first match wins; a cell inside an earlier pair's area but a
        // later pair's float range gets 3. Bounds are inclusive arrays [startRow, startCol,
        // endRow, endCol]. Example: float range [7,3,9,10] gives 1 for (7,5), 2 for (8,5), and 3
        // for (8,2) when the pair's area covers that cell.
        for (Pair<Integer[], List<Integer[]>> pair : allAreaList) {
            Integer[] areaInt = pair.getKey();
            List<Integer[]> floatAreaInts = pair.getValue();
            for (Integer[] floatArea : floatAreaInts) {
                if (floatArea[0] <= row && floatArea[1] <= col &&
                        floatArea[2] >= row && floatArea[3] >= col) {
                    if (floatArea[0] == row) {
                        // 浮动区域的首行
                        return 1;
                    }
                    return 2;
                }
            }
            if (areaInt[0] <= row && areaInt[1] <= col &&
                    areaInt[2] >= row && areaInt[3] >= col) {
                return 3;
            }
        }
        return 4;
    }

    /**
     * Returns, in manager order, each area's range string with its float ranges as cell-range
     * strings sorted by float row offset, or an empty list when the area has none; a template with
     * no area settings gives an empty map, and blank range strings are left out.
     */
    public static Map<String, List<String>> getFloatArea(IEbSpreadManager spreadManager, ITemplateModel templateModel) {
        Map<String, List<String>> areaMap = new LinkedHashMap<>(16);
        List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
        if (CollectionUtils.isEmpty(areaSettings)) {
            return areaMap;
        }
        List<MultiAreaManager> areaManagers = spreadManager.getMultiAreaManager();
        // Managers and template settings are paired by position, so both lists must be in the same
        // order and the settings list must be at least as long as the manager list.
        for (int i = 0; i < areaManagers.size(); i++) {
            MultiAreaManager areaManager = areaManagers.get(i);
            IMultiAreaSetting areaSetting = areaSettings.get(i);
            String areaRange = areaManager.getAreaRange().toString();
            if (StringUtils.isBlank(areaRange)) {
                continue;
            }
            Map<Integer, String> floatMap = new HashMap<>(16);
            List<Integer> floatIndexList = new ArrayList<>(16);
            String[] areaArr = areaRange.split(":");
            areaSetting.getAreaRange();
            Point startPoint = ExcelUtils.pos2Point(areaArr[0]);
            Point endPoint = ExcelUtils.pos2Point(areaArr[1]);
            // The start point is read as "col:row" offsets, which are added to the area's top-left
            // cell to reach the first data cell.
            String[] dataStartPoint = areaManager.getStartpoint().split(":");
            int dataStartRow = Integer.parseInt(dataStartPoint[1]) + startPoint.y;
            int dataStartCol = Integer.parseInt(dataStartPoint[0]) + startPoint.x;
            // Column-partition dimensions are counted against rows and row-partition dimensions
            // against columns; these counts are subtracted from positive float offsets below.
            int delRowSize = areaManager.getColpartitionDims().size();
            int delColSize = areaManager.getRowpartitionDims().size();
            if (CollectionUtils.isNotEmpty(areaSetting.getFloatInfos())) {
                for (MultiAreaSetting.FloatInfo floatInfo : areaSetting.getFloatInfos()) {
                    int floatRowOffset = floatInfo.getRow_offset();
                    // 浮动区域的结束行下标
                    int floatRowEnd = floatInfo.getRowEnd_offset();
                    int floatColOffset = floatInfo.getCol_offset();
                    // Worked example: area top-left y=2 and start point row 2 give dataStartRow 4;
                    // with 2 column-partition dimensions, row_offset 5 and rowEnd_offset 7 give
                    // rows 4+(5-2)=7 through 7+(7-5)=9. An offset of 0 starts the float on the
                    // first data row without the subtraction, and the float always runs to the
                    // area's last column.
                    int realRowStart = dataStartRow + (floatRowOffset > 0 ? floatRowOffset - delRowSize : 0);
                    int realRowEnd = realRowStart + (floatRowEnd - floatRowOffset);
                    int realColStart = dataStartCol + (floatColOffset > 0 ? floatColOffset - delColSize : 0);
                    int realColEnd = endPoint.x;
                    String floatStartPos = ExcelUtils.xy2Pos(realColStart, realRowStart);
                    String floatEndPos = ExcelUtils.xy2Pos(realColEnd, realRowEnd);
                    // Keyed by row offset so that, after the loop, the ranges can be put in row
                    // order.
                    floatMap.put(floatRowOffset, floatStartPos + ":" + floatEndPos);
                    floatIndexList.add(floatRowOffset);
                }
            }
            // An area with no float infos still gets an entry, which getOrderData relies on when
            // it looks up every area.
            List<String> floatRangeList = Collections.emptyList();
            if (floatIndexList.size() > 0) {
                floatRangeList = sortAreaRangeList(floatIndexList, floatMap);
            }
            areaMap.put(areaRange, floatRangeList);
        }
        return areaMap;
    }

    /**
     * 重新对区域进行排序
     */
    private static List<String> sortAreaRangeList(List<Integer> areaRangeList, Map<Integer, String> floatMap) {
        // Sorts the caller's offset list in place, then maps each offset to its range string, so
        // offsets [9, 3] yield the range for 3 and then the range for 9.
        Collections.sort(areaRangeList);
        List<String> newList = new LinkedList<>();
        for (Integer integer : areaRangeList) {
            newList.add(floatMap.get(integer));
        }
        return newList;
    }

    /**
     * Saves the grouped mapping as JSON along with a flag that is false when getOrderData found
     * nothing; in that case an empty map is serialized.
     */
    public static void saveMappingCell(JSONObject dataCacheMap, Long sheetId,
                                       Long rpaIntegrationId, IEbSpreadManager spreadManager,
                                       Map<String, List<String>> areaMap, String enumFieldConfig) {
        boolean hasMapping = false;
        Map<String, Object> mappingData = getOrderData(dataCacheMap, spreadManager, areaMap);
        if (MapUtils.isNotEmpty(mappingData)) {
            hasMapping = true;
        }
        RpaIntegrationCellDao.getInstance().save(rpaIntegrationId, sheetId,
                JSONObject.toJSONString(mappingData), hasMapping, enumFieldConfig);
    }

    /**
     * 获取区域内的所有数据
     */
    private static Map<String, Object> getOrderData(JSONObject dataCacheMap, IEbSpreadManager spreadManager,
                                                    Map<String, List<String>> areaMap) {
        // Returns empty when there are no areas or no cached cells. Otherwise it returns "data",
        // the CellAreaMapping blocks in the order first met, and "floatIndexMap", each float block
        // key with its global float index and range. areaMap must hold every area's range string
        // as getFloatArea builds it, or getAreaInt receives null.
        List<MultiAreaManager> areaManagers = spreadManager.getMultiAreaManager();
        if (CollectionUtils.isEmpty(areaManagers)) {
            return Collections.emptyMap();
        }
        if (MapUtils.isEmpty(dataCacheMap)) {
            return Collections.emptyMap();
        }
        // areaIndex keeps counting across areas so block keys stay unique for the whole sheet;
        // totalFloatArea is the number of float ranges in earlier areas, which makes float indexes
        // global.
        int areaIndex = 0;
        int totalFloatArea = 0;
        Map<String, List<CellMapping>> dataMap = new LinkedHashMap<>(16);
        Map<String, JSONObject> floatIndexMap = new LinkedHashMap<>(16);
        for (MultiAreaManager areaManager : areaManagers) {
            String areaRange = areaManager.getAreaRange().toString();
            List<String> floatArea = areaMap.get(areaRange);
            List<Integer[]> floatAreaInt = getAreaInt(floatArea);
            String[] areaArr = areaRange.split(":");
            Point startPoint = ExcelUtils.pos2Point(areaArr[0]);
            Point endPoint = ExcelUtils.pos2Point(areaArr[1]);
            // Reset for each area, so if the previous area ended outside a float, this area's
            // first fixed cells join that same g_ block.
            boolean inFloatFlag = false;
            // Scans row by row, left to right, so fixed cells to the left of a float's start
            // column on the same row split one float range into several blocks.
            for (int row = startPoint.y; row <= endPoint.y; row++) {
                for (int col = startPoint.x; col <= endPoint.x; col++) {
                    String ebCell = row + RpaConstants.STR_SPLIT + col;
                    CellMapping cellMapping = (CellMapping) dataCacheMap.getObject(ebCell, CellMapping.class);
                    if (cellMapping != null) {
                        Pair<Boolean, Integer> floatResult = inFloatArea(row, col, floatAreaInt);
                        boolean inFloat = floatResult.getLeft();
                        // A new block starts each time the scan moves between fixed and float
                        // cells. Trace: fixed, fixed, float, fixed gives g_0, g_0, f_1_0, g_2.
                        // Moving directly between two float ranges keeps areaIndex, and only the
                        // float index in the key changes.
                        if (inFloatFlag ^ inFloat) {
                            areaIndex++;
                        }
                        inFloatFlag = inFloat;
                        String dataKey;
                        if (!inFloat) {
                            dataKey = RpaConstants.G_PRE + areaIndex;
                        } else {
                            // 区域下标
                            Integer floatIndex = floatResult.getRight();
                            dataKey = RpaConstants.F_PRE + areaIndex + "_" + floatIndex;
                            // Only the first key seen records its info. The index counts ranges
                            // over all areas, so range 1 of an area that follows areas with 3
                            // ranges in total gets 4.
                            if (!floatIndexMap.containsKey(dataKey)) {
                                JSONObject floatInfo = new JSONObject();
                                floatInfo.fluentPut("index", totalFloatArea + floatIndex)
                                        .fluentPut("area", floatArea.get(floatIndex));
                                floatIndexMap.put(dataKey, floatInfo);
                            }
                        }
                        setOrderValue(dataMap, dataKey, cellMapping);
                    }
                }
            }
            totalFloatArea += floatArea.size();
        }
        // Each block key becomes one CellAreaMapping holding its cells in scan order.
        List<CellAreaMapping> caList = new ArrayList<>(dataMap.size());
        dataMap.forEach((k, v) -> caList.add(new CellAreaMapping(k, v)));

        Map<String, Object> mappingData = new HashMap<>(2);
        mappingData.put("data", caList);
        mappingData.put("floatIndexMap", floatIndexMap);

        return mappingData;
    }

    /**
     * Appends the cell to its block's list and creates the list on the block's first cell, so cell
     * order within a block follows the scan.
     */
    private static void setOrderValue(Map<String, List<CellMapping>> dataMap, String dataKey, CellMapping cellMapping) {
        List<CellMapping> dataList = dataMap.computeIfAbsent(dataKey, k -> new ArrayList<>(256));
        dataList.add(cellMapping);
    }

    /**
     * Returns true with the index of the first float range holding the cell, skipping null
     * entries; a cell outside every range gives false with an index of 0, which callers ignore.
     */
    private static Pair<Boolean, Integer> inFloatArea(int row, int col, List<Integer[]> floatAreaInt) {
        for (int i = 0; i < floatAreaInt.size(); i++) {
            Integer[] area = floatAreaInt.get(i);
            if (area == null) {
                continue;
            }
            if (area[0] <= row && area[2] >= row
                    && area[1] <= col && area[3] >= col) {
                return Pair.of(Boolean.TRUE, i);
            }
        }
        return Pair.of(Boolean.FALSE, 0);
    }

    /**
     * Converts each "start:end" range string into [startRow, startCol, endRow, endCol], taking
     * rows from the point's y and columns from its x; every string must contain a colon, and
     * output order matches input order, so indexes line up with the float range list.
     */
    public static List<Integer[]> getAreaInt(List<String> areas) {
        return areas.stream().map(area -> {
            String[] areaArr = area.split(":");
            Point startPoint = ExcelUtils.pos2Point(areaArr[0]);
            Point endPoint = ExcelUtils.pos2Point(areaArr[1]);
            return new Integer[]{startPoint.y, startPoint.x, endPoint.y, endPoint.x};
        }).collect(Collectors.toList());
    }

    /**
     * Only the text from the last dot on counts, compared without case, so "report.v2.XLSX" gives
     * XLSX; any other extension raises the attachment-read error.
     */
    public static RpaConstants.FileType getWorkbookType(String url) {
        String fileType = url.substring(url.lastIndexOf("."));
        if (".xls".equalsIgnoreCase(fileType)) {
            return RpaConstants.FileType.XLS;
        }
        if (".xlsx".equalsIgnoreCase(fileType)) {
            return RpaConstants.FileType.XLSX;
        }
        throw new KDBizException(ResManager.loadKDString("附件读取错误", "SheetMappingPlugin_9", "fi-bcm-formplugin"));
    }

    /**
     * type should come from getWorkbookType; a POI read failure and a type matching neither branch
     * both end in the same attachment-read error.
     */
    public static Workbook getWorkbook(String url, RpaConstants.FileType type) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        InputStream ins = fileService.getInputStream(url);
        Workbook wb = null;
        try {
            if (type == RpaConstants.FileType.XLS) {
                wb = new HSSFWorkbook(ins);
            } else if (type == RpaConstants.FileType.XLSX) {
                wb = new XSSFWorkbook(ins);
            }
        } catch (IOException e1) {
            throw new KDBizException(ResManager.loadKDString("附件读取错误", "SheetMappingPlugin_9", "fi-bcm-formplugin"));
        }
        if (wb == null) {
            throw new KDBizException(ResManager.loadKDString("附件读取错误", "SheetMappingPlugin_9", "fi-bcm-formplugin"));
        }
        return wb;
    }
}
