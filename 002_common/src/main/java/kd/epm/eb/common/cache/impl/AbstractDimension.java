/*
 * Loads one dimension's members from the database into a tree, once per instance, with a
 * class-wide lock around the load. `initData` picks the columns and filters from the dimension's
 * system number and from whether the model's report type counts as EB. It then turns each row into
 * a `Member`, sending analyze-view and offset-view members to a separate list that `addViewMember`
 * receives. The rest go to `buildMemberTree`, and only then is the instance marked initialised and
 * `afterInit` called. Subclasses supply `clearScheme`, which runs after an Account load.
 */
package kd.epm.eb.common.cache.impl;

import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.OffsetEntrySourceEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public abstract class AbstractDimension extends AbstractTree {

	private static final Log log = LogFactory.getLog(AbstractDimension.class);

	private static final long serialVersionUID = -5680999268783046322L;

	/**
	 * `initData` reads this model's number, id and report type, so it must be set before `init` is
	 * first called.
	 */
	private Model model = null;

	public void setModel(Model model) {
		this.model = model;
	}

	public Model getModel() {
		return this.model;
	}

	private boolean preset = false;

	public void setPreset(boolean preset) {
		this.preset = preset;
	}

	public boolean isPreset() {
		return preset;
	}

	private String shortNumber = null;

	public void setShortNumber(String shortNumber) {
		this.shortNumber = shortNumber;
	}

	public String getShortNumber() {
		return shortNumber;
	}

	private String fieldMapped = null;

	public void setFieldMapped(String fieldMapped) {
		this.fieldMapped = fieldMapped;
	}

	public String getFieldMapped() {
		return fieldMapped;
	}

	/**
	 * Entity name passed to `QueryServiceHelper.queryDataSet` as the source of member rows.
	 */
	private String memberModel = null;

	public void setMemberModel(String memberModel) {
		this.memberModel = memberModel;
	}

	public String getMemberModel() {
		return memberModel;
	}

	/**
	 * Being transient, this flag is left out of Java serialization of this object.
	 */
	private transient boolean treeModel = true;

	public void setTreeModel(boolean treeModel) {
		this.treeModel = treeModel;
	}

	public boolean isTreeModel() {
		return treeModel;
	}

	/**
	 * True only for the budget period dimension, whose rows are also fetched ordered by
	 * longnumber.
	 */
	public boolean isOrder() {
		return SysDimensionEnum.BudgetPeriod.getNumber().equals(getNumber());
	}

	/**
	 * The unlocked `isInit` check skips the lock once loaded; `initData` checks again inside the
	 * lock, so a thread that waited does not reload.
	 */
	@Override
	protected void init() {
		if (isInit()) {
			return;
		}
		// Locking on the class object means loads of every dimension instance, across all models,
		// run one at a time.
		synchronized (AbstractDimension.class) {
			initData();
		}
	}

	/**
	 * Each call either logs and returns because loading already happened, or queries, builds the
	 * tree and sets the init flag before calling `afterInit`.
	 */
	protected void initData() {
		LogStats stats = new LogStats("budget-model-init-log : ");
		stats.addInfo("begin buildMembers.");
		stats.addInfo("model number = " + getModel().getNumber());
		stats.addInfo("dimension number = " + getNumber());
		stats.addInfo("version = " + getVersion());

		if (isInit()) {
			stats.addInfo("initData is end.");

			log.info(stats.toString());

			return;
		}

		// Ordinary members feed the tree build; view members are added afterwards outside the
		// parent-child relationships.
		List<Member> members = new LinkedList<>();
		List<Member> viewMembers = new LinkedList<>();

		// One cache instance is fetched per load and reused for the repeated name, number, id and
		// flag values of every row.
		ObjectCache objCache = ObjectCache.get();

		boolean isOrgUnit = isOrgUnit();
		boolean isAccount = isAccount();
		boolean isDataType = isDataType();
		boolean isChangeType = isChangeType();
		boolean isBudgetPeriod = isBudgetPeriod();
		boolean isExchangeRateOrg = isExchangeRateOrg();
		boolean isMetric = isMetric();
		boolean isAuditTrail = isAuditTrail();
		boolean isUserDefined = isUserDefined();

		// Chooses between the two row-mapping loops below; EB and non-EB loads read different
		// columns.
		boolean isEb = ApplicationTypeEnum.isEB(ApplicationTypeEnum.getEnumByIndex(getModel().getReportType()));

		// 通用字段
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", getModel().getId()));
		builder.add(new QFilter("dimension", "=", getId()));

		// For the internal company dimension, only rows whose enable column is "1" are loaded.
		if (isInternalCompany()) {
			builder.add(new QFilter("enable", "=", "1"));
		}

		// Base columns read for every dimension; the branches below append dimension-specific
		// columns and must stay in step with the getters used in the loops.
		StringBuilder selectField = new StringBuilder(
				"id, name, number, longnumber, parent, aggoprt, level, dseq, creator, membersource, disable, enable");

		// 个性化字段
		if (isAccount) {
			selectField.append(", drcrdirect");

			if (isEb) {
				selectField.append(", datatype");

			} else {
				selectField.append(", dataset, simplename");
			}

		} else if (isMetric) {
			selectField.append(", datatype, isagg, use, storagenodetail");

		} else if (isDataType && !isEb) {
			selectField.append(", datestart");

		} else if (isChangeType && !isEb) {
			selectField.append(", isPeriodDistribution");

		} else if (isAuditTrail) {
			selectField.append(", use");

		} else if (isUserDefined) {
			selectField.append(", simplename");
		}

		// Only EB loads read a stored storagetype; non-EB members get the default storage type
		// instead.
		if (isEb) {
			selectField.append(", storagetype");

			// For the Entity dimension in EB, only rows with isexchangerate "0" are kept.
			if (isExchangeRateOrg) {
				builder.add(new QFilter("isexchangerate", "=", "0"));
			}

		} else if (isOrgUnit) {
			selectField.append(", simplename, offsetsource");
		}

		// Null order for every dimension except budget period, so periods arrive in longnumber
		// order.
		String orderBy = null;
		if (isBudgetPeriod) {
			orderBy = "longnumber";
		}

		// Try-with-resources closes the data set; if it is null, the lists stay empty and the
		// dimension is still marked initialised with an empty tree.
		try (DataSet ds = QueryServiceHelper.queryDataSet("loadMember", getMemberModel(), selectField.toString(),
				builder.toArrays(), orderBy)) {
			if (ds != null) {
				if (isEb) {
					for (Row obj : ds) {
						Member member = createMember();
						member.setId(obj.getLong("id"));
						member.setName(objCache.valueOf(obj.getString("name")));
						member.setNumber(objCache.valueOf(obj.getString("number")));
						member.setLongNumber(obj.getString("longnumber"));
						member.setParentId(objCache.valueOf(obj.getLong("parent")));
						member.setAggType(objCache.valueOf(obj.getString("aggoprt")));
						member.setStorageType(objCache.valueOf(obj.getString("storagetype")));
						member.setLevel(obj.getInteger("level"));
						member.setSeq(obj.getInteger("dseq"));
						member.setCreator(objCache.valueOf(obj.getLong("creator")));
						member.setSource(objCache.valueOf(obj.getString("membersource")));
						member.setDisable(obj.getBoolean("disable"));
						member.setEnable(obj.getBoolean("enable"));

						// Account reads direction and data type; the Entity dimension, which
						// `isExchangeRateOrg` matches, gets no extra fields in EB.
						if (isAccount) {
							member.setAccountDirection(obj.getString("drcrdirect"));
							member.setDatatype(obj.getString("datatype"));

						} else if (!isExchangeRateOrg) {
							if (isMetric) {
								member.setDatatype(obj.getString("datatype"));
								member.setHasAgg(obj.getBoolean("isagg"));
								member.setUse(obj.getString("use"));
								member.setNoLeafStorage(obj.getBoolean("storagenodetail"));

							} else if (isBudgetPeriod) {
								// Period data type is the member's level as text, e.g. level 3
								// gives "3".
								member.setDatatype(getPeriodType(member));

							} else if (isAuditTrail) {
								member.setAuditTrailUse(obj.getString("use"));
							}
						}

						members.add(member);
					}
				} else {
					for (Row obj : ds) {
						Member member = createMember();
						member.setId(obj.getLong("id"));
						member.setName(objCache.valueOf(obj.getString("name")));
						member.setNumber(objCache.valueOf(obj.getString("number")));
						member.setLongNumber(obj.getString("longnumber"));
						member.setParentId(objCache.valueOf(obj.getLong("parent")));
						member.setAggType(objCache.valueOf(obj.getString("aggoprt")));

						// 默认继承
						member.setStorageType(objCache.valueOf(StorageTypeEnum.DEFAULT.getOIndex()));

						member.setLevel(obj.getInteger("level"));
						member.setSeq(obj.getInteger("dseq"));
						member.setCreator(objCache.valueOf(obj.getLong("creator")));
						member.setSource(objCache.valueOf(obj.getString("membersource")));
						member.setDisable(obj.getBoolean("disable"));
						member.setEnable(obj.getBoolean("enable"));

						// In non-EB loads, data type and change type read no extra columns in this
						// chain, though their columns are selected.
						if (isMetric) {
							member.setDatatype(obj.getString("datatype"));
							member.setHasAgg(obj.getBoolean("isagg"));
							member.setUse(obj.getString("use"));
							member.setNoLeafStorage(obj.getBoolean("storagenodetail"));

						} else if (isAccount) {
							// The first Account member whose aggregation sign is subtract or skip
							// sets the dimension's has-aggregation flag; later rows cannot clear
							// it.
							if (!isHasAgg() && (AggOprtEnum.SUBSTRACT.getSign().equals(member.getAggType())
									|| AggOprtEnum.SKIP.getSign().equals(member.getAggType()))) {

								setHasAgg(true);
							}

							member.setAccountDirection(objCache.valueOf(obj.getString("drcrdirect")));
							member.setSimpleName(objCache.valueOf(obj.getString("simplename")));
							// Non-EB accounts also keep simple name and dataset id, which EB
							// accounts do not read.
							member.setDatasetId(objCache.valueOf(obj.getLong("dataset")));

						} else if (isBudgetPeriod) {
							member.setDatatype(getPeriodType(member));

						} else if (isChangeType) {
							if (!isHasAgg() && (AggOprtEnum.SUBSTRACT.getSign().equals(member.getAggType())
									|| AggOprtEnum.SKIP.getSign().equals(member.getAggType()))) {

								setHasAgg(true);
							}

							member.setHasPeriodDistribution(obj.getBoolean("isPeriodDistribution"));

						} else if (isAuditTrail) {
							member.setAuditTrailUse(obj.getString("use"));

						} else if (isExchangeRateOrg || isUserDefined) {
							member.setSimpleName(objCache.valueOf(obj.getString("simplename")));
						}

						// Members whose source is the analyze-view index are flagged and kept out
						// of the tree build.
						if (StringUtils.isNotEmpty(member.getSource())
								&& MemberSourceEnum.ANALYZE_VIEW.getIndex().equals(member.getSource())) {

							member.setAnalyzeMember(true);

							viewMembers.add(member);

						} else if (isOrgUnit() && OffsetEntrySourceEnum.VIEW_MEMBER.getIndex()
								.equals(obj.getString("offsetsource"))) {
							// Entity rows whose offsetsource equals the view-member index also
							// skip the tree but are not flagged as analyze members.
							viewMembers.add(member);

						} else {
							members.add(member);
						}
					}
				}
			}
		}

		// 构造成员关系
		buildMemberTree(members, stats);

		// 添加分析视图和口径成员，不参与成员关系构建
		addViewMember(viewMembers);

		// 清空科目方案
		if (isAccount) {
			// Runs after the tree and view members are in place.
			clearScheme();
		}

		// Counts only tree members; view members are not included.
		stats.addInfo("member size = " + members.size());
		stats.addInfo("end buildMembers.");

		log.info(stats.toString());

		// The flag is set only after the tree is complete, so a caller that finds it set sees
		// built members; `afterInit` runs after it.
		setInit(true);

		afterInit();
	}

	@Override
	protected void clear() {
		// Adds nothing beyond the superclass clear.
		super.clear();
	}

	/**
	 * 加载结束后清空科目方案
	 */
	protected abstract void clearScheme();

	// 共享成员不存名称引用
	@Override
	protected void addRefNumMember(Member member) {
		// Null and shared-storage members are not passed on for number registration, so only
		// non-shared members are registered by number.
		if (member == null || StorageTypeEnum.SHARE.getOIndex().equals(member.getStorageType())) {
			return;
		}
		super.addRefNumMember(member);
	}

	private boolean isOrgUnit() {
		return SysDimensionEnum.Entity.getNumber().equals(getNumber());
	}

	private boolean isInternalCompany() {
		return SysDimensionEnum.InternalCompany.getNumber().equals(getNumber());
	}

	private boolean isAccount() {
		return SysDimensionEnum.Account.getNumber().equals(getNumber());
	}

	private boolean isDataType() {
		return SysDimensionEnum.DataType.getNumber().equals(getNumber());
	}

	private boolean isChangeType() {
		return SysDimensionEnum.ChangeType.getNumber().equals(getNumber());
	}

	private boolean isBudgetPeriod() {
		return SysDimensionEnum.BudgetPeriod.getNumber().equals(getNumber());
	}

	/**
	 * Tests the Entity number, the same check as `isOrgUnit`, so the two flags are always equal.
	 */
	private boolean isExchangeRateOrg() {
		return SysDimensionEnum.Entity.getNumber().equals(getNumber());
	}

	private boolean isMetric() {
		return SysDimensionEnum.Metric.getNumber().equals(getNumber());
	}

	private boolean isAuditTrail() {
		return SysDimensionEnum.AuditTrail.getNumber().equals(getNumber());
	}

	private boolean isUserDefined() {
		// True for any number that `SysDimensionEnum.include` does not report as a system
		// dimension.
		return !SysDimensionEnum.include(getNumber(), true);
	}

	/**
	 * Returns null when the member or its number is null, otherwise the level as a string.
	 */
	private String getPeriodType(Member member) {
		if (member == null || member.getNumber() == null) {
			return null;
		}

		return String.valueOf(member.getLevel());
	}
}
