/*
 * Turns source rows from a data integration callback into OLAP cells for a budget model. Callers
 * find the integration scheme from a trigger id. metricMapper then reads value fields from a row,
 * either one field for a single-metric scheme or one per metric mapping. metricSingleMapper
 * converts each text value according to the target metric's data type and stores it on a cell. The
 * service is a lazily created singleton, so its enum cache is shared by all callers.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.CallBackDataIntegrationStart;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DataIntegrationDataService {
	private static final Log log = LogFactory.getLog(DataIntegrationDataService.class);

	/**
	 * These patterns are tried in order when date text is parsed. The last one, which has a zone,
	 * is the pattern a trailing Z is rewritten to match.
	 */
	private static final String[] FORMATS = new String[]{"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM", "yyyy-MM-dd'T'HH:mm:ss.SSS Z"
	};

	/**
	 * Holder class: the instance is built the first time getInstance touches it, through class
	 * initialization.
	 */
	private static class InnerClass {
		private static DataIntegrationDataService instance = new DataIntegrationDataService();
	}

	public static DataIntegrationDataService getInstance() {
		return InnerClass.instance;
	}

	private DataIntegrationDataService() {
	}

	/**
	 * Maps each metric member id to its enum numbers and their names. It is filled on first use in
	 * metricSingleMapper and is not cleared anywhere in this class.
	 */
	Map<Long, Map<String, String>> metricEnumMap = new HashMap<>(16);

	public void handleInputData(Map<String, Object> callbackMap) {
		log.info("集成任务成功回调：" + JSON.toJSONString(callbackMap));

		CallBackDataIntegrationStart.getInstance(callbackMap).run();
	}

	public Long getDataIntegrationId(Long triggerId) {
		// A null or zero trigger id is rejected before any query. Otherwise only a scheme with
		// status 1 for that trigger is looked up, and finding none raises an error naming the id.
		if (triggerId == null || triggerId == 0) {
			throw new KDBizException(ResManager.loadResFormat("启动方案为空，不处理转换:%1", "DataIntegrationDataService_2", "epm-eb-business", triggerId));
		}
		QFBuilder qbDi = new QFBuilder();
		qbDi.add(new QFilter("triggerid", "=", triggerId));
		qbDi.add(new QFilter("status", "=", "1"));
		DynamicObject diCol = QueryServiceHelper.queryOne("eb_integration", "id", qbDi.toArrays());
		if (diCol == null) {
			throw new KDBizException(ResManager.loadResFormat("匹配不到对应的预算系统集成映射方案 %1", "DataIntegrationDataService_3", "epm-eb-business", triggerId));
		}
		return diCol.getLong("id");
	}

	/**
	 * Looks up a value from a comma-separated list of field names, trying each name in order with
	 * an f prefix added. For the name Amt it tries the keys fAmt, famt and FAMT. The first
	 * non-blank value wins, and if all are blank it returns an empty string, not null.
	 */
	private String getFieldValue(Map<String, String> row, String fieldStr) {
		String[] fieldArr = StringUtils.split(fieldStr, ",");
		for (String field : fieldArr) {
			field = ("f" + field);
			String value = row.get(field);
			if (StringUtils.isBlank(value)) {
				value = row.get(field.toLowerCase());
				value = StringUtils.isNotBlank(value) ? value : row.get(field.toUpperCase());
			}
			if (!StringUtils.isBlank(value)) {
				return value;
			}
		}
		return "";
	}


	public List<IKDCell> metricMapper(DataIntegration di, int metricPos, Map<String, String> row, String[] members, Dimension metricDim) {

		List<DataIntegrationMetricMap> metMapList = di.getMetMapList();
		List<IKDCell> cells = new ArrayList<>(10);

		//单度量
		if (DataIntegrationMetricType.SINGLE.getCode().equals(di.getSrcmetrictype())) {
			String valueField = di.getSrcsinglemetric();

			String value = getFieldValue(row, valueField);

			metricSingleMapper(cells, value, members, metricPos, metricDim);
			//多度量
		} else {
			List<IKDCell> metricCells = mutipleMetricConvert(metMapList, metricPos, metricDim, row, members);

			cells.addAll(metricCells);
		}

		return cells;
	}

	/**
	 * Appends one cell at the coordinates in members, with its value converted according to the
	 * data type of the metric member at metricIndex. A null value is rejected, but getFieldValue
	 * returns an empty string for missing fields, so those still reach the type conversion.
	 */
	public void metricSingleMapper(List<IKDCell> cells, Object value, String[] members, int metricIndex, Dimension metricDim) {
		if (value == null) {
			throw new KDBizException(ResManager.loadKDString("value值为空", "DataIntegrationDataService_10", "epm-eb-business"));
		}
		IKDCell cell = KDCell.of(members);
		Member metricMember = metricDim.getMember(members[metricIndex]);
		DataTypeEnum typeEnum = DataTypeEnum.getDataTypeEnumByIndex(metricMember.getDatatype());
		if (DataTypeEnum.DATETP == typeEnum) {
			// 日期类型
			try {
				Date date;
				if (value instanceof Date) {
					date = (Date) value;
				} else {
					String dataStr = value.toString();
					// 末尾的 Z 按 UTC 时区解析
					if (dataStr.endsWith("Z")) {
						dataStr = dataStr.replace("Z", " UTC");
					}
					// DateUtils.parseDate tries FORMATS in order and throws ParseException if none
					// fits. The cell then stores the number that convertToOADate returns.
					date = DateUtils.parseDate(dataStr, FORMATS);
				}
				cell.setValue(KDValue.valueOf(ConvertUtils.convertToOADate(date)));
			} catch (ParseException e) {
				throw new KDBizException(ResManager.loadResFormat("日期转换出错:%1", "DataIntegrationDataService_9", "epm-eb-business", value));
			}
		} else if (DataTypeEnum.TXT == typeEnum) {
			// 文本
			cell.setValue(KDValue.valueOf(value.toString()));
		} else if (DataTypeEnum.ENUMTP == typeEnum) {
			// 字符枚举
			Long metricMemberId = metricMember.getId();
			Map<String, String> enumMap = metricEnumMap.get(metricMemberId);
			// Enum entries are loaded from the metric member tree once per member id and then
			// cached. Collectors.toMap throws if two entries share an enum number.
			if (enumMap == null) {
				DynamicObject metricObj = BusinessDataServiceHelper
						.loadSingleFromCache((Object) metricMemberId, "epm_metricmembertree");
				DynamicObjectCollection enumentryentity = metricObj.getDynamicObjectCollection("enumentryentity");

				enumMap = (Map) enumentryentity.stream().collect(Collectors.toMap(o -> o.getString("enumnumber"), o -> o.getString("enumname")));
				metricEnumMap.put(metricMemberId, enumMap);
			}
			String strVal = value.toString();

			// A value is accepted either as an enum number or as an existing enum name. With the
			// entry 01 mapped to High, both 01 and High store High, while 03 raises the
			// out-of-range error.
			String enumname = enumMap.get(strVal);
			if (enumname != null) {
				cell.setValue(KDValue.valueOf(enumMap.get(strVal)));
			} else if (enumMap.containsValue(strVal)) {
				//已是枚举名称的数据直接使用
				cell.setValue(KDValue.valueOf(strVal));
			} else {
				throw new KDBizException(ResManager.loadResFormat("%1不在度量枚举范围内", "DataIntegrationDataService_11", "epm-eb-business", strVal));
			}
		} else {
			// 默认数值类型
			BigDecimal decimal;
			// Text such as 12.50 parses, while an empty string or abc throws
			// NumberFormatException, which is reported as a conversion error.
			try {
				if (value instanceof BigDecimal) {
					decimal = (BigDecimal) value;
				} else {
					decimal = new BigDecimal(value.toString());
				}
				cell.setValue(KDValue.valueOf(decimal));
			} catch (NumberFormatException e) {
				throw new KDBizException(ResManager.loadResFormat("数值转换出错:%1", "DataIntegrationDataService_8", "epm-eb-business", value));
			}
		}

		cells.add(cell);
	}


	/**
	 * 多度量转换
	 */
	private List<IKDCell> mutipleMetricConvert(List<DataIntegrationMetricMap> metMapList, int metricPos,
											   Dimension metricDim, Map<String, String> row, String[] members) {

		List<IKDCell> metricCells = new ArrayList<>(metMapList.size());

		for (DataIntegrationMetricMap metricMap : metMapList) {
			// Each mapping gets its own copy of members with the metric position overwritten by
			// that mapping's target. This leaves the caller's array untouched, and no two cells
			// share coordinates.
			String[] mems = ArrayUtils.clone(members);

			mems[metricPos] = metricMap.getMetrictarget();

			String valueField = metricMap.getMetricsource();

			String value = getFieldValue(row, valueField);

			metricSingleMapper(metricCells, value, mems, metricPos, metricDim);

		}
		return metricCells;
	}


	/**
	 * True when the cached model's report type equals the EB application index.
	 */
	public static boolean isEBModel(IModelCacheHelper modelCacheHelper) {
		String reportType = modelCacheHelper.getModelobj().getReportType();
		return ApplicationTypeEnum.EB.getIndex().equals(reportType);
	}

}
