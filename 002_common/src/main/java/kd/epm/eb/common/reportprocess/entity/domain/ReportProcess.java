/*
 * Holds one row of table t_eb_reportprocess, identified for equality by its template, entity,
 * period, data type and version, and converts it to and from storage. Factory methods build
 * instances from query rows or dynamic objects. The static SQL builders pair with the instance
 * parameter getters, because each parameter array follows the column order of its matching key
 * constant. addOtherMessage fills display names for a whole list through batch lookups. The hash
 * code is cached in reportKey on first use, so the five key fields must be set before an instance
 * goes into a hash set or map.
 */
package kd.epm.eb.common.reportprocess.entity.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * Id and the other Long fields start at 0L rather than null, and the name lookups below treat 0 as
 * no reference.
 */
public class ReportProcess implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	private Long id = 0L;
	private Long modelId = 0L;
	private Long entityViewId = 0L;
	/**
	 * Starts as an empty string; isReadOnly compares it with the READONLY state number, and the
	 * delete and update SQL compare it with the literals '0', '7' and '9'.
	 */
	private String status = "";
	private Long periodId = 0L;
	private Long dataTypeId = 0L;
	private Long versionId = 0L;
	private Long entityId = 0L;
	private String entityNumber;
	private String entityName;
	private Long templateId = 0L;
	private String templateNumber;
	private String templateName;
	/**
	 * Only one half of the read-only answer, since isReadOnly also checks status.
	 */
	private boolean isReadOnly;
	private Long creater = 0L;
	private Date createDate;
	private Long modifier = 0L;
	private String modifierName;
	private Date modifyDate;
	private Long submitUser = 0L;
	/**
	 * Filled by addSubmitUserMessage from the user's name; stays null until that runs.
	 */
	private String submitUserName;
	private Date submitDate;
	private Long submitEntity = 0L;
	/**
	 * Filled by addSubmitEntityMessage from the entity member's name.
	 */
	private String submitEntityName;
	private Long approveBillId = 0L;
	/**
	 * Filled by addApproveBillMessage with the billno of the approve bill that approveBillId
	 * points to.
	 */
	private String billno;

	private ReportProcessQuote processQuote;

	public ReportProcessQuote getProcessQuote() {
		return processQuote;
	}

	public void setProcessQuote(ReportProcessQuote processQuote) {
		this.processQuote = processQuote;
	}

	public Long getEntityViewId() {
		return entityViewId;
	}

	public void setEntityViewId(Long entityViewId) {
		this.entityViewId = entityViewId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public Long getDataTypeId() {
		return dataTypeId;
	}

	public void setDataTypeId(Long dataTypeId) {
		this.dataTypeId = dataTypeId;
	}

	public Long getVersionId() {
		return versionId;
	}

	public void setVersionId(Long versionId) {
		this.versionId = versionId;
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getTemplateNumber() {
		return templateNumber;
	}

	public void setTemplateNumber(String templateNumber) {
		this.templateNumber = templateNumber;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	/**
	 * True when either the template flag is set or the status equals the READONLY state number. A
	 * template that is not read-only still yields true once status is that number.
	 */
	public boolean isReadOnly() {
		return isReadOnly || BgTaskStateEnum.READONLY.getNumber().equals(status);
	}

	public void setReadOnly(boolean readOnly) {
		isReadOnly = readOnly;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public Long getCreater() {
		return creater;
	}

	public void setCreater(Long creater) {
		this.creater = creater;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Long getModifier() {
		return modifier;
	}

	public void setModifier(Long modifier) {
		this.modifier = modifier;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	public Long getSubmitUser() {
		return submitUser;
	}

	public void setSubmitUser(Long submitUser) {
		this.submitUser = submitUser;
	}

	public String getSubmitUserName() {
		return submitUserName;
	}

	public void setSubmitUserName(String submitUserName) {
		this.submitUserName = submitUserName;
	}

	public Date getSubmitDate() {
		return submitDate;
	}

	public void setSubmitDate(Date submitDate) {
		this.submitDate = submitDate;
	}

	public Long getSubmitEntity() {
		return submitEntity;
	}

	public void setSubmitEntity(Long submitEntity) {
		this.submitEntity = submitEntity;
	}

	public String getSubmitEntityName() {
		return submitEntityName;
	}

	public void setSubmitEntityName(String submitEntityName) {
		this.submitEntityName = submitEntityName;
	}

	public Long getApproveBillId() {
		return approveBillId;
	}

	public void setApproveBillId(Long approveBillId) {
		this.approveBillId = approveBillId;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getModifierName() {
		return modifierName;
	}

	public void setModifierName(String modifierName) {
		this.modifierName = modifierName;
	}

	/**
	 * Leaves every Long field at 0L, status at "", and the names and dates null.
	 */
	public ReportProcess() {
	}

	/**
	 * Draws a new global id on each call, so two objects built from the same keys get different
	 * ids but are still equal under equals.
	 */
	public ReportProcess(Long modelId, Long entityViewId, Long templateId, Long entityId,
						 Long periodId, Long dataTypeId, Long versionId) {
		this.id = GlobalIdUtil.genGlobalLongId();
		this.modelId = modelId;
		this.entityViewId = entityViewId;
		this.templateId = templateId;
		this.entityId = entityId;
		this.periodId = periodId;
		this.dataTypeId = dataTypeId;
		this.versionId = versionId;
	}

	/**
	 * Keeps the caller's id, for rows that already exist.
	 */
	public ReportProcess(Long id, Long modelId, Long entityViewId, Long templateId, Long entityId,
						 Long periodId, Long dataTypeId, Long versionId) {
		this.id = id;
		this.modelId = modelId;
		this.entityViewId = entityViewId;
		this.templateId = templateId;
		this.entityId = entityId;
		this.periodId = periodId;
		this.dataTypeId = dataTypeId;
		this.versionId = versionId;
	}

	/**
	 * Does not set entityViewId, which stays 0L. The submit arguments come in the order entity,
	 * date, user, unlike the field order.
	 */
	public ReportProcess(Long id, Long modelId,
						 Long templateId, Long entityId, Long periodId, Long dataTypeId, Long versionId,
						 String status, Long creater, Date createDate, Long modifier, Date modifyDate,
						 Long submitEntity, Date submitDate, Long submituser, Long approveBillId) {
		this.id = id;
		this.modelId = modelId;
		this.templateId = templateId;
		this.entityId = entityId;
		this.periodId = periodId;
		this.dataTypeId = dataTypeId;
		this.versionId = versionId;
		this.status = status;
		this.creater = creater;
		this.createDate = createDate;
		this.modifier = modifier;
		this.modifyDate = modifyDate;
		this.submitEntity = submitEntity;
		this.submitDate = submitDate;
		this.submitUser = submituser;
		this.approveBillId = approveBillId;
	}

	/**
	 * Returns this same instance, not a copy, so changes made through the result change the
	 * original.
	 */
	public ReportProcess getReportProcessCombination() {
		return this;
	}

	/**
	 * Fills entityViewId with 0L and generates a fresh id, so the result suits key comparison
	 * through equals rather than a stored row.
	 */
	public static ReportProcess buildReportProcessCombination(Long modelId, Long templateId, Long entityId,
			Long periodId, Long dataTypeId, Long versionId) {
		return new ReportProcess(modelId, 0L, templateId, entityId, periodId, dataTypeId, versionId);
	}

	/**
	 * Expects period, data type and version joined by "#", as produced by getPdvStr. For example,
	 * "101#202#303" gives period 101, data type 202 and version 303. Fewer than three parts throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
	 */
	public static ReportProcess buildReportProcessCombination(Long modelId, Long templateId, Long entityId,
			String pdvStr) {
		String[] str = pdvStr.split("#");
		return buildReportProcessCombination(modelId, templateId, entityId, Long.valueOf(str[0]), Long.valueOf(str[1]),
				Long.valueOf(str[2]));
	}

	/**
	 * Reads dotted property paths such as "entity.id" and "template.name", so the object must come
	 * from a query that selected those joined properties. The V2 factory reads the flat keys
	 * instead.
	 */
	public static ReportProcess createProcessFromDataSetRow(DynamicObject dynamicObject) {
		Long fid = dynamicObject.getLong("id");
		Long fentity = dynamicObject.getLong("entity.id");
		Long fversion = dynamicObject.getLong("version.id");
		Long fdatatype = dynamicObject.getLong("datatype.id");
		Long fperiod = dynamicObject.getLong("period.id");
		Long ftemplate = dynamicObject.getLong("template.id");
		String fstatus = dynamicObject.getString("status");
		Long fmodel = dynamicObject.getLong("model.id");
		Long fcreater = dynamicObject.getLong("creater.id");
		Date fcreatedate = dynamicObject.getDate("createdate");
		Long fmodifier = dynamicObject.getLong("modifier.id");
		Date fmodifydate = dynamicObject.getDate("modifydate");
		Long fsubmituser = dynamicObject.getLong("submituser.id");
		Long submitEntity = dynamicObject.getLong("submitentity.id");
		Date submitdate = dynamicObject.getDate("submitdate");
		Long approvebill = dynamicObject.getLong("approvebill.id");
		ReportProcess reportProcess = new ReportProcess(fid, fmodel, ftemplate, fentity, fperiod, fdatatype, fversion,
				fstatus, fcreater, fcreatedate, fmodifier, fmodifydate, submitEntity, submitdate, fsubmituser, approvebill);
		// Unlike the other factories, this one also copies the entity and template numbers and
		// names for display.
		reportProcess.setEntityNumber(dynamicObject.getString("entity.number"));
		reportProcess.setEntityName(dynamicObject.getString("entity.name"));
		reportProcess.setTemplateNumber(dynamicObject.getString("template.number"));
		reportProcess.setTemplateName(dynamicObject.getString("template.name"));
		// Takes the read-only flag from the template, not from the process row.
		reportProcess.setReadOnly(dynamicObject.getBoolean("template.isReadOnly"));
		return reportProcess;
	}

	/**
	 * Runs three independent batch lookups, with at most one query each, and mutates the given
	 * list in place. It returns the same list, so callers can chain the call.
	 */
	public static List<ReportProcess> addOtherMessage(List<ReportProcess> reportProcessesList) {
		addSubmitUserMessage(reportProcessesList);
		addSubmitEntityMessage(reportProcessesList);
		addApproveBillMessage(reportProcessesList);
		return reportProcessesList;
	}

	/**
	 * Collects the distinct non-zero submit user ids, queries bos_user once with an "in" filter,
	 * and maps each id to a name.
	 */
	private static void addSubmitUserMessage(List<ReportProcess> reportProcessesList) {
		Set<Long> org = new HashSet<>(16);
		reportProcessesList.forEach(e->{
			if(null!=e.getSubmitUser() && 0L!=e.getSubmitUser()){
				org.add(e.getSubmitUser());
			}
		});
		// With no ids there is no query, and existing names are left untouched.
		if (org.isEmpty()){
			return;
		}
		QFilter qFilter = new QFilter("id","in",org);
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bos_user", "id,name", qFilter.toArray());
		Map<Long, String> map = new HashMap<>(16);
		dynamicObjectCollection.forEach(e->{
			map.put(e.getLong("id"),e.getString("name"));
		});
		// Overwrites the name on every element, so elements whose id is 0 or was not found get
		// null.
		reportProcessesList.forEach(e->{
			e.setSubmitUserName(map.get(e.getSubmitUser()));
		});
	}

	/**
	 * Same pattern as the user lookup, but against epm_entitymembertree for the submitting
	 * entity's name.
	 */
	private static void addSubmitEntityMessage(List<ReportProcess> reportProcessesList) {
		Set<Long> entity = new HashSet<>(16);
		reportProcessesList.forEach(e->{
			if(null!=e.getSubmitEntity() && 0L!=e.getSubmitEntity()){
				entity.add(e.getSubmitEntity());
			}
		});
		if (entity.isEmpty()){
			return;
		}
		QFilter qFilter = new QFilter("id","in",entity);
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("epm_entitymembertree", "id,name", qFilter.toArray());
		Map<Long, String> map = new HashMap<>(16);
		dynamicObjectCollection.forEach(e->{
			map.put(e.getLong("id"),e.getString("name"));
		});
		reportProcessesList.forEach(e->{
			e.setSubmitEntityName(map.get(e.getSubmitEntity()));
		});

	}
	/**
	 * Same pattern against eb_approvebill, copying billno instead of a name.
	 */
	private static void addApproveBillMessage(List<ReportProcess> reportProcessesList) {
		Set<Long> approveBillIds = new HashSet<>(16);
		reportProcessesList.forEach(e->{
			if(null!=e.getApproveBillId() && 0L!=e.getApproveBillId()){
				approveBillIds.add(e.getApproveBillId());
			}
		});
		if (approveBillIds.isEmpty()){
			return;
		}
		QFilter qFilter = new QFilter("id","in",approveBillIds);
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_approvebill", "id,billno", qFilter.toArray());
		Map<Long, String> map = new HashMap<>(16);
		dynamicObjectCollection.forEach(e->{
			map.put(e.getLong("id"),e.getString("billno"));
		});
		reportProcessesList.forEach(e->{
			e.setBillno(map.get(e.getApproveBillId()));
		});
	}

	/**
	 * Reads the physical column names listed in TABLE_FIELD_KEYS, so it fits rows selected through
	 * getSelectAllFieldSql. Every value except fid and fapprovebill passes through
	 * objectCache.valueOf before use.
	 */
	public static ReportProcess createProcessFromDataSetRow(Row next, ObjectCache objectCache) {
		Long fid = next.getLong("fid");
		Long fentity = objectCache.valueOf(next.getLong("fentity"));
		Long fversion = objectCache.valueOf(next.getLong("fversion"));
		Long fdatatype = objectCache.valueOf(next.getLong("fdatatype"));
		Long fperiod = objectCache.valueOf(next.getLong("fperiod"));
		Long ftemplate = objectCache.valueOf(next.getLong("ftemplate"));
		String fstatus = objectCache.valueOf(next.getString("fstatus"));
		Long fmodel = objectCache.valueOf(next.getLong("fmodel"));
		Long fcreater = objectCache.valueOf(next.getLong("fcreater"));
		Date fcreatedate = objectCache.valueOf(next.getDate("fcreatedate"));
		Long fmodifier = objectCache.valueOf(next.getLong("fmodifier"));
		Date fmodifydate = objectCache.valueOf(next.getDate("fmodifydate"));
		Long fsubmituser = objectCache.valueOf(next.getLong("fsubmituser"));
		Long submitEntity = objectCache.valueOf(next.getLong("fsubmitentity"));
		Date submitdate = objectCache.valueOf(next.getDate("fsubmitdate"));
		// Read straight from the row, without objectCache.valueOf.
		Long approvebill = next.getLong("fapprovebill");
		return new ReportProcess(fid, fmodel, ftemplate, fentity, fperiod, fdatatype, fversion, fstatus, fcreater,
				fcreatedate, fmodifier, fmodifydate, submitEntity, submitdate, fsubmituser, approvebill);
	}

	/**
	 * Emits one "?" per comma-separated key. INSERT_FIELD_KEYS splits into 14 parts, which gives
	 * 14 placeholders, matching the 14 values of getInsertParams.
	 */
	public static StringBuilder getInsertSql() {
		StringBuilder sqlBuilder = new StringBuilder();
		String tableName = "t_eb_reportprocess";
		sqlBuilder.append("insert into " + tableName);
		String fieldKeys = INSERT_FIELD_KEYS;
		sqlBuilder.append("(").append(fieldKeys).append(")");
		sqlBuilder.append("values(");
		List<String> placeHolder = new ArrayList<>(16);
		for (int i = 0; i < fieldKeys.split(",").length ; i++) {
			placeHolder.add("?");
		}
		sqlBuilder.append(String.join(",", placeHolder));
		sqlBuilder.append(")");
		return sqlBuilder;
	}
/** 更新时，排除任务状态为9的记录  */
	public static String getUpdateSql() {
		// Placeholder order matches getUpdateParams: seven set values, then fid. A row whose
		// status is 9 yields an update count of zero rather than an error.
		return "update t_eb_reportprocess set fstatus = ?, fsubmitentity = ?, fsubmitdate = ?, fsubmituser = ?, fmodifier = ?, fmodifydate = ?, fapprovebill = ? where fid = ? and fstatus != '9'";
	}

	/**
	 * Same construction over ADD_FIELD_KEYS, giving 16 placeholders to pair with getAddParams,
	 * which adds the modifier columns.
	 */
	public static StringBuilder getAddSql() {
		StringBuilder sqlBuilder = new StringBuilder();
		String tableName = "t_eb_reportprocess";
		sqlBuilder.append("insert into " + tableName);
		String fieldKeys = ADD_FIELD_KEYS;
		sqlBuilder.append("(").append(fieldKeys).append(")");
		sqlBuilder.append("values(");
		List<String> placeHolder = new ArrayList<>(16);
		for (int i = 0; i < fieldKeys.split(",").length; i++) {
			placeHolder.add("?");
		}
		sqlBuilder.append(String.join(",", placeHolder));
		sqlBuilder.append(")");
		return sqlBuilder;
	}

	public static SqlBuilder getDeleteSql(Set<Long> reportProcessIdSet) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Rows in any other status are kept even when their id is in the set.
		sqlBuilder.append("delete from t_eb_reportprocess where (fstatus = '7' or fstatus = '0'  or fstatus = '9') and "); // fstatus ='9'也删掉
		sqlBuilder.appendIn("fid", reportProcessIdSet.toArray());
		return sqlBuilder;
	}

	public static SqlBuilder getSelectAllFieldSql() {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// The trailing space lets callers append a where clause directly. The column order matches
		// the names read by the Row factory.
		sqlBuilder.append("select " + TABLE_FIELD_KEYS + " from t_eb_reportprocess ");
		return sqlBuilder;
	}

	/**
	 * The array length is taken from ADD_FIELD_KEYS, which has 16 keys, so indexes 0 to 15 must
	 * follow that column order. Adding a key there without adding a value leaves a trailing null.
	 */
	public Object[] getAddParams() {
		Object[] params = new Object[ADD_FIELD_KEYS.split(",").length];
		params[0] = this.id;
		params[1] = this.entityId;
		params[2] = this.versionId;
		params[3] = this.dataTypeId;
		params[4] = this.periodId;
		params[5] = this.templateId;
		params[6] = this.modelId;

		params[7] = this.modifier;
		params[8] = this.modifyDate;
		params[9] = this.creater;
		params[10] = this.createDate;
		params[11] = this.status;
		params[12] = this.submitEntity;
		params[13] = this.submitDate;
		params[14] = this.submitUser;
		params[15] = this.approveBillId;
		return params;
	}

	/**
	 * Puts id last because it binds the "where fid = ?" placeholder after the seven set values.
	 */
	public Object[] getUpdateParams() {
		Object[] params = new Object[8];
		params[0] = this.status;
		params[1] = this.submitEntity;
		params[2] = this.submitDate;
		params[3] = this.submitUser;
		params[4] = this.modifier;
		params[5] = this.modifyDate;
		params[6] = this.approveBillId;
		params[7] = this.id;
		return params;
	}

	/**
	 * The creator and create date come from the arguments rather than the fields. Modifier columns
	 * are not part of INSERT_FIELD_KEYS, so they are not written.
	 */
	public Object[] getInsertParams(Long creater, Date createDate) {
		Object[] params = new Object[14];
		params[0] = this.id;
		params[1] = this.entityId;
		params[2] = this.versionId;
		params[3] = this.dataTypeId;
		params[4] = this.periodId;
		params[5] = this.templateId;
		params[6] = this.modelId;

		params[7] = creater;
		params[8] = createDate;
		params[9] = this.status;
		params[10] = this.submitEntity;
		params[11] = this.submitDate;
		params[12] = this.submitUser;
		params[13] = this.approveBillId;
		return params;
	}

	/**
	 * Reads flat keys such as "entity", which return the referenced id directly. It does not fill
	 * entity or template names, or the read-only flag.
	 */
	public static ReportProcess createProcessFromDynamicObjectV2(DynamicObject dynamicObject) {
		Long fid = dynamicObject.getLong("id");
		Long fentity = dynamicObject.getLong("entity");
		Long fversion = dynamicObject.getLong("version");
		Long fdatatype = dynamicObject.getLong("datatype");
		Long fperiod = dynamicObject.getLong("period");
		Long ftemplate = dynamicObject.getLong("template");
		String fstatus = dynamicObject.getString("status");
		Long fmodel = dynamicObject.getLong("model");
		Long fcreater = dynamicObject.getLong("creater");
		Date fcreatedate = dynamicObject.getDate("createdate");
		Long fmodifier = dynamicObject.getLong("modifier");
		Date fmodifydate = dynamicObject.getDate("modifydate");
		Long fsubmituser = dynamicObject.getLong("submituser");
		Long submitEntity = dynamicObject.getLong("submitentity");
		Date submitdate = dynamicObject.getDate("submitdate");
		Long approvebill = dynamicObject.getLong("approvebill");
		return new ReportProcess(fid, fmodel, ftemplate, fentity, fperiod, fdatatype, fversion,
				fstatus, fcreater, fcreatedate, fmodifier, fmodifydate, submitEntity, submitdate, fsubmituser, approvebill);
	}

	/**
	 * Physical column order for getSelectAllFieldSql. It includes the modifier columns but not
	 * entityViewId.
	 */
	public static final String TABLE_FIELD_KEYS = "fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, "
			+ "fcreater, fcreatedate,fmodifier,fmodifydate,"
			+ "fsubmitentity, fsubmitdate, fsubmituser, fapprovebill";
	/**
	 * Fourteen columns, without the modifier pair. The order must stay aligned with
	 * getInsertParams.
	 */
	public static final String INSERT_FIELD_KEYS = "fid, fentity, fversion, fdatatype, fperiod, ftemplate, "
			+ "fmodel, "
			+ "fcreater, fcreatedate, fstatus, fsubmitentity, fsubmitdate, fsubmituser,fapprovebill";
	/**
	 * Sixteen columns, with the modifier pair placed after fmodel. The order must stay aligned
	 * with getAddParams.
	 */
	public static final String ADD_FIELD_KEYS = "fid, fentity, fversion, fdatatype, fperiod, ftemplate, "
			+ "fmodel,"
			+ "fmodifier, fmodifydate, fcreater, fcreatedate, fstatus, fsubmitentity, fsubmitdate, fsubmituser,fapprovebill";
	/**
	 * Lists the same 16 property names that createProcessFromDynamicObjectV2 reads.
	 */
	public static final String BASEDATA_FIELD_KEYS = "id,"
			+ "template, entity, version,datatype, period, status, model,"
			+ "submitdate, submituser,submitentity,"
			+ "creater, createdate,modifier,modifydate,approvebill";

	/**
	 * For period 101, data type 202 and version 303, the result is "101#202#303", which the String
	 * overload of buildReportProcessCombination parses back.
	 */
	public String getPdvStr() {
		return periodId + "#" + dataTypeId + "#" + versionId;
	}

	/**
	 * Caches the hash code. Null means it has not been computed yet, and setReportKey can preset
	 * or reset it.
	 */
	private Integer reportKey = null;

	public Integer getReportKey() {
		return reportKey;
	}

	public void setReportKey(Integer reportKey) {
		this.reportKey = reportKey;
	}

	@Override
	public int hashCode(){
		// Computed once, from the five fields that equals compares. Changing any of them
		// afterwards leaves the cached value stale unless setReportKey(null) is called.
		if(reportKey ==null){
			// Concatenates the values without separators. For example, template 5, entity 7,
			// period 1, data type 2 and version 3 give "57123". Template 1 with entity 23 produces
			// the same prefix as template 12 with entity 3, so such hashes collide, and equals
			// tells them apart.
			String reportProcessCombination = this.templateId + ""+this.entityId + this.periodId + this.dataTypeId+ this.versionId;
			reportKey =reportProcessCombination.hashCode();
		}
		return reportKey;
	}

	@Override
	public boolean equals(Object obj) {
		// Ignores id, modelId, status and all other fields, so two rows with different ids but the
		// same five keys count as equal and collapse in a set.
		if(obj instanceof ReportProcess) {
			ReportProcess reportProcess = (ReportProcess) obj;
			if(!Objects.equals(this.templateId, reportProcess.getTemplateId())) {
				return false;
			}
			if(!Objects.equals(this.entityId, reportProcess.getEntityId())) {
				return false;
			}
			if(!Objects.equals(this.periodId, reportProcess.getPeriodId())) {
				return false;
			}
			if(!Objects.equals(this.dataTypeId, reportProcess.getDataTypeId())) {
				return false;
			}
			if(!Objects.equals(this.versionId, reportProcess.getVersionId())) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public ReportProcess clone() throws CloneNotSupportedException {
		return (ReportProcess) super.clone();
	}
}
