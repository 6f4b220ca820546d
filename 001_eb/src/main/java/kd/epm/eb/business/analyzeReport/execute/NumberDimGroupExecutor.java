/*
 * Reads one numeric value from fetched OLAP cells for a fixed combination of dimension members,
 * built from a dimension-combination record together with its number format. Before fetching,
 * select registers the members that have fixed values for the group's dataset. During evaluation,
 * execute swaps parameter and function members for those in the context. It then takes the first
 * cell whose members include every resolved pair and returns that value with its format, digit and
 * unit settings. A dimension that ends up with no value is left out of the match, so it accepts
 * any member of that dimension.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupDataFormat;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;

import org.apache.commons.lang3.StringUtils;

/**
 * 数值型维度组（指标）：各维度一个成员（成员、页面参数或函数维成员），取对应单元格的值
 * <p>
 * 由 eb_dimcombinationentity 构造：dataset, unit, metricdatatype, dataformat, digit_number/digit_rate,
 * 分录 memberentry {dimension.number,
 * member.number, dimmembertype}。
 */
public class NumberDimGroupExecutor implements IDimGroupExecutor {

    /** 未设置精度时的小数位数 */
    private static final int DEFAULT_DIGIT = 2;

    private final Long id;
    private final Long datasetId;
    /** 维度编码 -> 成员编码（参数或函数维度为空，计算时取上下文中的成员） */
    private final Map<String, String> members = new LinkedHashMap<>(16);
    /** 维度编码 -> 成员类型 */
    private final Map<String, String> memberTypes = new LinkedHashMap<>(16);
    /**
     * Parsed from numeric text, else 0; a non-zero unit also sets the second DimGroupResult
     * argument to true.
     */
    private final int unit;
    /**
     * True when metricdatatype is "rate" in any letter case, or when dataformat equals the RATE
     * index.
     */
    private final boolean rate;
    private final int digit;

    public NumberDimGroupExecutor(DynamicObject dimGroup) {
        this.id = dimGroup.getLong("id");
        this.datasetId = dimGroup.getLong("dataset.id");
        String unitStr = dimGroup.getString("unit");
        // StringUtils.isNumeric rejects null, empty text, signs and decimal points, so "-1" or
        // "1.5" give unit 0.
        this.unit = StringUtils.isNumeric(unitStr) ? Integer.parseInt(unitStr) : 0;
        this.rate = "rate".equalsIgnoreCase(dimGroup.getString("metricdatatype"))
                || DataFormatTypeEnum.RATE.getIndex().equals(dimGroup.getString("dataformat"));
        DataFormatTypeEnum format = rate ? DataFormatTypeEnum.RATE : DataFormatTypeEnum.NUMBER;
        // The precision field read depends on the format, so a rate group takes its digits from
        // the rate field and ignores the number field.
        String digitStr = dimGroup.getString(format.getReferDigitKey());
        // Missing or non-numeric precision falls back to 2 decimal places.
        this.digit = StringUtils.isNumeric(digitStr) ? Integer.parseInt(digitStr) : DEFAULT_DIGIT;
        DynamicObjectCollection entries = dimGroup.getDynamicObjectCollection("memberentry");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                String dim = entry.getString("dimension.number");
                // Entries without a dimension number are skipped; a later entry for the same
                // dimension overwrites the earlier one.
                if (StringUtils.isEmpty(dim)) {
                    continue;
                }
                members.put(dim, entry.getString("member.number"));
                memberTypes.put(dim, entry.getString("dimmembertype"));
            }
        }
        // 科目、度量不在分录中，取表头字段
        putHeadMember(dimGroup, "account", SysDimensionEnum.Account.getNumber());
        // Header account and metric are added only when no entry already named that dimension, so
        // an entry takes priority over the header field.
        putHeadMember(dimGroup, "metric", SysDimensionEnum.Metric.getNumber());
    }

    private void putHeadMember(DynamicObject dimGroup, String field, String dim) {
        String number = dimGroup.getString(field + ".number");
        // An empty header value adds nothing.
        if (!members.containsKey(dim) && StringUtils.isNotEmpty(number)) {
            members.put(dim, number);
            memberTypes.put(dim, DimMemberTypeEnum.MEMBER.getIndex());
        }
    }

    public Long getId() {
        return id;
    }

    @Override
    public DimGroupResult execute(DimGroupExecContext context) {
        // The context's setters replace null maps with empty ones, so both maps here are non-null.
        Map<String, String> cellMembers = resolveMembers(context.getPageDimMembers(), context.getFunctionDimMembs());
        BigDecimal value = BigDecimal.ZERO;
        // The first matching cell wins, and extra dimensions on a cell are ignored. A cell with
        // members {Account: A1, Entity: E1, Period: P1} matches wanted {Account: A1, Entity: E1}.
        // If nothing matches, the value stays zero, just as it does for a matched cell with a null
        // value.
        for (BGCell cell : context.getOlapData()) {
            if (matches(cell.getMemberMap(), cellMembers)) {
                Object cellValue = cell.getValue();
                // The value's text must be a decimal number; "12.50" becomes 12.50 with its scale
                // kept.
                value = cellValue == null ? BigDecimal.ZERO : new BigDecimal(cellValue.toString());
                break;
            }
        }
        DimGroupDataFormat format = new DimGroupDataFormat(rate ? DataFormatTypeEnum.RATE : DataFormatTypeEnum.NUMBER,
                digit, unit);
        return new DimGroupResult(value, unit != 0, DimGroupTypeEnum.NUMBER, format);
    }

    @Override
    public void select(DatasetSelContext selContext) {
        // With empty page and function maps, parameter and function dimensions keep their
        // configured member number. Those with none configured are dropped, so the fetch is not
        // narrowed on them.
        resolveMembers(new LinkedHashMap<>(0), new LinkedHashMap<>(0))
                .forEach((dim, member) -> selContext.addMember(datasetId, dim, member));
    }

    private Map<String, String> resolveMembers(Map<String, String> pageDims, Map<String, String> functionDims) {
        Map<String, String> result = new LinkedHashMap<>(members.size());
        members.forEach((dim, member) -> {
            String type = memberTypes.get(dim);
            String value = member;
            // A parameter type takes the page member and a function type takes the function
            // member. Any other type, or a dimension missing from that map, keeps the stored
            // member.
            if (DimMemberTypeEnum.PARAM.getIndex().equals(type) && pageDims != null && pageDims.containsKey(dim)) {
                value = pageDims.get(dim);
            } else if (DimMemberTypeEnum.FUNCTION.getIndex().equals(type) && functionDims != null
                    && functionDims.containsKey(dim)) {
                value = functionDims.get(dim);
            }
            // Empty values are dropped; the result keeps the entry order of members.
            if (StringUtils.isNotEmpty(value)) {
                result.put(dim, value);
            }
        });
        return result;
    }

    private boolean matches(Map<String, String> cellMap, Map<String, String> wanted) {
        // A cell without a member map never matches.
        if (cellMap == null) {
            return false;
        }
        for (Map.Entry<String, String> entry : wanted.entrySet()) {
            // equals is called on the wanted value, which resolveMembers keeps non-empty, so a
            // dimension missing from the cell is a mismatch. An empty wanted map matches any cell
            // that has a map.
            if (!entry.getValue().equals(cellMap.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "NumberDimGroup{" + id + ", dataset=" + datasetId + ", members=" + members + "}";
    }
}
