/*
 * Computes a year-on-year growth ratio for a cell. getMetas runs first: it reads the budget period
 * of the data row named by the first parameter, applies the row's own lead if it has one, then
 * steps back by a per-type period count and registers the resulting period as a needed member. The
 * parsed row lead is kept in pCtp, which calc later uses to shift the current key the same way
 * before reading the current value, so calc depends on getMetas having run.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.util.PeriodUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;

public class YearOnYear extends AbstractLeadExpr {
	
	/**
	 * Lead parsed from the data row's own lead string inside getMetas; it stays null when the row
	 * has no lead or parsing yields null, and calc then reads the current key unshifted.
	 */
	private PeriodLeadUtils.PeriodLead pCtp = null;
	
	@Override
	public Map<String, String> getLeads() {
		return super.getLeads();
	}
	
	@Override
	public Map<String, Set<String>> getMetas() {
		// Built only once; later calls return the cached map even if params or data rows change.
		if (metas == null) {
			metas = Maps.newHashMap();
			if (!getParams().isEmpty()) {
				String dataRowKey = getParams().get(0);
				IDataRow dataRow = getDataRowMap().get(dataRowKey);
				if (dataRow != null) {
					String periodNumberValue = dataRow.getMetas().get(SysDimensionEnum.BudgetPeriod.getNumber());
					// A row-level period takes precedence; the shared common members are only a
					// fallback.
					if (periodNumberValue == null && getCommMemberMap() != null) {
						periodNumberValue = getCommMemberMap().get(SysDimensionEnum.BudgetPeriod.getNumber());
					}
					final String periodNumber = periodNumberValue;
					if (StringUtils.isNotEmpty(periodNumber)) {
						// The shifted number is cached per source period in the leads map, so this
						// lambda, and the pCtp assignment inside it, runs only on the first
						// request for that period.
						final String leadNumber = getLeads().computeIfAbsent(periodNumber, key -> {
							String shiftedNumber = periodNumber;
							if (StringUtils.isNotEmpty(dataRow.getLead())) {
								pCtp = PeriodLeadUtils.parse(dataRow.getLead());
								if (pCtp != null) {
									shiftedNumber = PeriodLeadUtils.get(shiftedNumber, pCtp);
								}
							}
							PeriodLeadUtils.PeriodLead ctpLead = PeriodLeadUtils.getCTPLead();
							BgPeriodHelper.PeriodType type = BgPeriodHelper.parse(shiftedNumber);
							if (type != null) {
								// shift back by the number of periods in one year for this period type
								switch (type.getType()) {
							        case 2:
							        	ctpLead.setLead(-2);
							            break;
		
							        case 3:
							        	ctpLead.setLead(-4);
							            break;
		
							        case 4:
							        	ctpLead.setLead(-12);
							            break;
		
							        case 8:
							        	// Uses the year of the already row-shifted period, so a
							        	// type-8 period in a leap year steps back 366 periods and
							        	// otherwise 365.
							        	if (PeriodUtils.isLeapYear(type.getYear())) {
							        		ctpLead.setLead(-366);
							        	} else {
							        		ctpLead.setLead(-365);
							        	}
							            break;
							            
							        default:
							            break;
	
							    }
							}
							shiftedNumber = PeriodLeadUtils.get(shiftedNumber, ctpLead);
							// Only a period that exists as a budget-period member in the model is
							// kept; otherwise null is returned and nothing is added to metas.
							if (getModelCacheHelper().getMember(SysDimensionEnum.BudgetPeriod.getNumber(), shiftedNumber) != null) {
								return shiftedNumber;
							}
							return null;
						});
						if (leadNumber != null) {
							Set<String> members = metas.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), k -> Sets.newHashSet());
							members.add(leadNumber);
						}
					}
				}
			}
		}
		return metas;
	}

    @Override
    public BigDecimal calc(MembersKey currKey, Map<MembersKey, IKDCell> membersKeys, Map<String, Integer> dimIndexMap) {
        if (currKey == null ||
                membersKeys == null || dimIndexMap == null) {
            return null;
        }
        BigDecimal currValue = null;
        IKDCell currCell;
        if (pCtp != null) {
        	// Applies the same row lead used in getMetas, so the current value comes from the
        	// shifted period.
        	currCell = membersKeys.get(leadPeriod(currKey, pCtp, dimIndexMap));
        } else {
        	currCell = membersKeys.get(currKey);
        }
        if (currCell != null && currCell.getValue().getDecimal() != null) {
        	currValue = currCell.getValue().getDecimal();
        }
        BigDecimal leadValue = super.calc(currKey, membersKeys, dimIndexMap);
        // A missing value or a zero base gives null instead of a BigDecimal division error.
        if (currValue == null || leadValue == null || leadValue.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        // Ratio (current - base) / base at 15 decimals, half-up: current 120 and base 100 give
        // 0.2.
        return currValue.subtract(leadValue).divide(leadValue, 15, RoundingMode.HALF_UP);
    }
}
