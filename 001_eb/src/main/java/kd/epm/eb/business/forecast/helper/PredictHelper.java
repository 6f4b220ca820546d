/*
 * Static helpers for forecast requests and results. They hash a cell's dimension members into a
 * stable id and parse JSON into maps and dimension views. They convert data-unit codes to a
 * multiplier, a label or a digit count, and build per-metric unit maps with a default fallback.
 * They also convert between period numbers, timestamps and frequency codes, build future time
 * points and list the years a range covers. Each method stands alone and keeps no state.
 */
package kd.epm.eb.business.forecast.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PredictHelper {

    /**
     * 计算维度成员组合hash值，用作唯一标识
     *
     * @param dimensionList 维度列表
     * @param cellDimMap    单元格维度成员
     * @return 维度成员组合hash值
     */
    public static Long calcDimHashId(List<Dimension> dimensionList, Map<String, String> cellDimMap) {
        return genDimMemHash(dimensionList, cellDimMap).getLeft();
    }

    /**
     * 生成维度成员编码组合和哈希值
     *
     * @param dimensionList 维度列表
     * @param cellDimMap    单元格维度成员
     * @return 维度成员编码与哈希值对
     */
    public static Pair<Long, String> genDimMemHash(List<Dimension> dimensionList, Map<String, String> cellDimMap) {
        // Joins member numbers in dimensionList order, leaving out the budget period and skipping
        // dimensions with no or empty member, so one cell gets the same key in every period.
        // Changing the list order changes the key.
        String cellMembers = dimensionList
                .stream()
                .filter(dim -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(dim.getNumber()))
                .map(dim -> cellDimMap.get(dim.getNumber()))
                .filter(StringUtils::isNotEmpty).collect(Collectors.joining(","));
        // padToLong keeps only the first eight bytes of the SHA-256 digest, so different member
        // strings can map to one id.
        Long dimHashId = Hashing.sha256().hashString(cellMembers, StandardCharsets.UTF_8).padToLong();

        return Pair.of(dimHashId, cellMembers);
    }

    public static <E> Map<String, E> json2Map(String json) {
        JSONObject jsonObj = JSON.parseObject(json);
        // The value cast is unchecked. A repeated key keeps the later value, and Collectors.toMap
        // throws on a null value.
        return jsonObj.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, v -> (E) v.getValue(), (o1, o2) -> o2));
    }

    /**
     * 获取真实维度视图
     *
     * @param dimViewStr 维度视图json
     * @return 过滤掉无视图维度后的维度视图（key-维度编码, value-视图id）
     */
    public static Map<String, Long> getViewMap(String dimViewStr) {
        JSONObject dimView = JSON.parseObject(dimViewStr);

        return dimView.entrySet()
                .stream()
                .filter(k -> !View.NoViewDimNums.contains(k.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, v -> IDUtils.toLong(v.getValue())));
    }

    /**
     * 将数据单位转换为单位值
     *
     * @param unitStr 数据单位
     * @return 单位值
     */
    public static BigDecimal getDataUnit(String unitStr) {
        if (StringUtils.isBlank(unitStr)) {
            // A blank unit falls back to "0", so the lookup key becomes "unit0".
            unitStr = "0";
        }
        return MetricUtils.unitStr2BigDecimal("unit" + unitStr);
    }

    /**
     * 将时间编码转换为指标时间频率
     *
     * @param periodNumber 时间编码
     * @return 指标时间频率
     */
    public static String getFreq(String periodNumber) {
        BgPeriodHelper.PeriodType periodType = BgPeriodHelper.parse(periodNumber);
        if (periodType == null) {
            // An unparseable period number is treated as monthly.
            return "MS";
        }
        // Type 1 (year) gives AS, 2 (half-year) CBMS, 3 (quarter) QS, and any other type MS.
        switch (periodType.getType()) {
            case 1:
                // 年
                return "AS";
            case 2:
                // 半年
                return "CBMS";
            case 3:
                // 季度
                return "QS";
            default:
                // 月
                return "MS";
        }
    }

    /**
     * 将时间转换为官方编码
     *
     * @param predIndex   日历时间
     * @param reqPeriodType 时间类型
     * @return 时间编码
     */
    public static List<String> transTime2PeriodNumber(List<Long> predIndex, Integer reqPeriodType) {
        // One Calendar is reused across elements; this works only because the stream is
        // sequential.
        Calendar c = Calendar.getInstance();
        return predIndex.stream().map(v -> {
            c.setTimeInMillis(v);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1;
            int period = 0;

            BgPeriodHelper.PeriodType periodType;

            switch (reqPeriodType) {
                case 1:
                    // Year periods pass period 0, so only the year matters.
                    periodType = BgPeriodHelper.PeriodType.of(reqPeriodType, year, period);
                    break;
                case 2:
                    // July (month 7) gives half 2.
                    period = month <= 6 ? 1 : 2;
                    periodType = BgPeriodHelper.PeriodType.of(reqPeriodType, year, period);
                    break;

                case 3:
                    // August (month 8) gives quarter 3.
                    period = month <= 3 ? 1 : month <= 6 ? 2 : month <= 9 ? 3 : 4;
                    periodType = BgPeriodHelper.PeriodType.of(reqPeriodType, year, period);
                    break;

                default:
                    // Other types pass the 1-based month as the period.
                    periodType = BgPeriodHelper.PeriodType.of(reqPeriodType, year, month);
                    break;
            }
            return BgPeriodHelper.toPeriodNumber(periodType);
        }).collect(Collectors.toList());
    }

    /**
     * 根据起点时点、数量和周期频率建立时间列表
     *
     * @param startPoint 起点时点
     * @param length     数量
     * @param periodType 周期频率
     * @return 时间列表
     */
    public static List<Long> buildTimeList(Long startPoint, int length, Integer periodType) {

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startPoint);
        List<Long> timeList = new ArrayList<>(length);

        // Each step advances before adding, so startPoint itself is left out: monthly from Jan 15
        // with length 3 gives Feb 15, Mar 15, Apr 15.
        for (int i = 0; i < length; i++) {
            switch (periodType) {
                case 1:
                    c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 1);
                    break;
                case 2:
                    // A month past 11 rolls into the next year: November (MONTH 10) plus 3 becomes
                    // February of the next year.
                    c.set(Calendar.MONTH, c.get(Calendar.MONTH) + 6);
                    break;
                case 3:
                    c.set(Calendar.MONTH, c.get(Calendar.MONTH) + 3);
                    break;
                default:
                    c.set(Calendar.MONTH, c.get(Calendar.MONTH) + 1);
                    break;
            }
            timeList.add(c.getTimeInMillis());
        }

        return timeList;
    }

    /**
     * 数据单位字符串
     *
     * @param dataUnit 数据单位
     * @return 数据单位字符串
     */
    public static String getDataUnitStr(String dataUnit) {
        // Unlisted codes, including "1", give an empty label, so the value stays unscaled.
        switch (dataUnit) {
            case "1000":
                return ResManager.loadKDString("千", "ForecastService_2", "epm-eb-business");
            case "10000":
                return ResManager.loadKDString("万", "ForecastService_3", "epm-eb-business");
            case "1000000":
                return ResManager.loadKDString("百万", "ForecastService_4", "epm-eb-business");
            case "100000000":
                return ResManager.loadKDString("亿", "ForecastService_5", "epm-eb-business");
            case "1":
            default:
                return "";
        }
    }

    /**
     * 单位位数
     *
     * @param dataUnit 数据单位
     * @return 单位位数
     */
    public static int getDataUnitInt(String dataUnit) {
        // Returns the number of zeros in the unit: "10000" gives 4, and unlisted codes give 0.
        switch (dataUnit) {
            case "1000":
                return 3;
            case "10000":
                return 4;
            case "1000000":
                return 6;
            case "100000000":
                return 8;
            case "1":
            default:
                return 0;
        }
    }

    /**
     * json语句转为Map
     *
     * @param unitSettingObj json语句
     * @return key-指标编码, value-预测单位(key-是否默认单位, value-单位数值)
     */
    public static Map<String, Pair<Boolean, String>> getUnitSetting(JSONObject unitSettingObj) {
        return unitSettingObj.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, v -> {
                    // Only the first entry of each value object counts: its key is parsed as the
                    // default flag, where anything but "true" is false. {"M1":{"false":"10000"}}
                    // gives M1 mapped to (false, "10000").
                    JSONObject valueObj = (JSONObject) v.getValue();
                    Map.Entry<String, Object> valueEntry = valueObj.entrySet().iterator().next();
                    return Pair.of(Boolean.parseBoolean(valueEntry.getKey()), valueEntry.getValue().toString());
                }, (o1, o2) -> o2));
    }

    /**
     * 根据单位设置Map计算每个指标的单位
     *
     * @param unitSetting 单位文本
     * @param dataUnitStr 默认单位文本
     * @return key-指标编码, value-单位文本
     */
    public static Map<String, String> getDataUnitMap(Map<String, Pair<Boolean, String>> unitSetting, String dataUnitStr) {
        Map<String, String> unitMap = new HashMap<>(16);
        // 保存默认单位
        unitMap.put("_Default_Unit", dataUnitStr);

        if (MapUtils.isEmpty(unitSetting)) {
            return unitMap;
        }

        // Values mix two forms: default-unit metrics get dataUnitStr, others get a digit count, so
        // a (false, "10000") setting is stored as "4".
        unitMap.putAll(unitSetting.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        v -> {
                            // Pair: 是否默认单位, 单位文字
                            // 默认单位
                            if (v.getValue().getLeft()) {
                                return dataUnitStr;
                            }
                            // 指定单位, 设置为单位数
                            else {
                                return String.valueOf(getDataUnitInt(v.getValue().getRight()));
                            }
                        }, (o1, o2) -> o2)));
        return unitMap;
    }

    /**
     * 获取指标单位
     *
     * @param metric      指标编码
     * @param dataUnitMap key-指标编码, value-单位文本
     * @return 单位文本
     */
    public static String getMetricUnit(String metric, Map<String, String> dataUnitMap) {
        String unit = dataUnitMap.get(metric);
        if (unit == null) {
            // Metrics absent from the map use the stored default unit.
            unit = dataUnitMap.get("_Default_Unit");
        }
        return unit;
    }

    /**
     * 将时间编码转换为年数
     *
     * @param predStartNumber 开始时间编码
     * @param predEndNumber   结束时间编码
     * @return 年列表
     */
    public static List<Year> getYearList(String predStartNumber, String predEndNumber) {
        // 根据官方编码计算开始年和结束年
        Date startDate = BgPeriodHelper.periodNumberToDate(predStartNumber);
        Date endDate = BgPeriodHelper.periodNumberToDate(predEndNumber);
        // Dates are taken in the system default zone before the years are read.
        LocalDate startLocalDate = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate endLocalDate = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

        int startYear = startLocalDate.getYear();
        int endYear = endLocalDate.getYear();

        // Both ends count: a start in 2023 and an end in 2025 gives 2023, 2024 and 2025. An end
        // year one before the start gives an empty list; two or more before gives a negative
        // capacity, which ArrayList rejects.
        List<Year> yearList = new ArrayList<>(endYear - startYear + 1);

        for (int year = startYear; year <= endYear; year++) {
            yearList.add(Year.of(year));
        }

        return yearList;
    }

}
