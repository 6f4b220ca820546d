/*
 * Turns per-member selection ranges into a query filter over dimension members, reads view-member
 * and derived-view member ids straight from the database, and opens a modal multi-dimension member
 * picker. getMemberRangeFilter loads the view from cache to choose between matching view members
 * (memberid) or plain members (id). It then queries the ranged members for parent, long number and
 * leaf flag, and ORs one condition per range. The two query methods run plain SQL on the epm route
 * and return insertion-ordered sets. The picker method only packs custom parameters and hands them
 * to the form view.
 */
package kd.epm.eb.common.member.f7;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.jetbrains.annotations.NotNull;

public class MemberF7Utils {

	/**
	 * 根据成员选择范围生成过滤条件
	 *
	 * @param entityNumber 成员实体编码
	 * @param modelId      模型ID
	 * @param dimensionId  维度ID
	 * @param viewId       视图ID
	 * @param memberRanges 成员注册的选择范围
	 * @return 过滤条件，参数为空时返回null
	 */
	public static QFilter getMemberRangeFilter(String entityNumber, Long modelId, Long dimensionId, Long viewId, Map<Long, Set<Integer>> memberRanges) {
		// 参数为空时不生成过滤条件
		if (modelId == null || dimensionId == null || memberRanges == null || memberRanges.isEmpty()) {
			// With no model, dimension or ranges there is nothing to restrict, so null means "no
			// filter" rather than "match nothing".
			return null;
		}
		// 全部为【仅选择这一个】时，直接拼接 id in (x,y,z)
        // 仅选择成员本身的成员ID
        Set<Long> onlyIds = Sets.newHashSetWithExpectedSize(memberRanges.size());
        // A member counts as ONLY when its range set is empty or holds exactly the ONLY index; any
        // other set, e.g. {ONLY, ALL}, clears this flag.
        boolean isAllOnly = true;

		for (Map.Entry<Long, Set<Integer>> member : memberRanges.entrySet()) {
			Set<Integer> value = member.getValue();
			if (CollectionUtils.isEmpty(value) || (value.size() == 1 && value.contains(RangeEnum.ONLY.getIndex()))) {
				onlyIds.add(member.getKey());
			} else {
				isAllOnly = false;
			}
		}
		// The view decides which entity and field names the whole filter uses; a missing view
		// falls through to the plain member entity.
		DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview",
				"id,number,name,source,usage,version,baseview.id");
		String id = "id";
		String parentid = "parent.id";
		String  orderNumberField="";
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=",modelId);
		builder.add("dimension", "=",dimensionId);
		// A non-system view, unless the entity is the change-type member tree, switches the query
		// to eb_viewmember, where the member id is memberid and the parent is parent.memberid;
		// aliasing them to id and parent.id lets the loop below read both kinds of row the same
		// way.
		if (viewObj != null && !View.checkHasSysView(viewObj)
				&&(!SysDimensionEnum.ChangeType.getMemberTreemodel().equals(entityNumber))) {
			entityNumber = "eb_viewmember";
			builder.add("view", "=",viewId);
			builder.add("memberid", "in",memberRanges.keySet());
			orderNumberField="memberid as id,parent.memberid as parent.id,longnumber,isleaf";
			id = "memberid";
			parentid="parent.memberid";
		} else {
			builder.add("id", "in", memberRanges.keySet());
			orderNumberField="id,parent.id,longnumber,isleaf";
		}
		// When every member is ONLY, no hierarchy data is needed, so this returns before querying;
		// the ids are then not checked against model, dimension or view.
		if (onlyIds.size() == memberRanges.size()&&isAllOnly) {
			return new QFilter(id, "in", onlyIds);
		}

		// 需要参与运算的所有成员ID范围
		QFilter filter = null, _filter = null;
		
		// Rows for the ranged members, restricted by model, dimension and, for views, the view;
		// members not found here drop out of the result.
		DynamicObjectCollection dyns =
				QueryServiceHelper.query(entityNumber, orderNumberField,
						builder.toArray());
		if (dyns != null) {
			// onlyIds is rebuilt from the queried rows, so it keeps only ids that exist in the
			// queried entity.
			onlyIds.clear();
			for (DynamicObject _dyn : dyns) {
				// The lookup works for view members too, because memberid is aliased to id in the
				// selected fields.
				Set<Integer> rangeSet = memberRanges.get(_dyn.getLong("id"));
				if (CollectionUtils.isEmpty(rangeSet)) {
					onlyIds.add(_dyn.getLong("id"));
					continue;
				}
				for (Integer range : rangeSet) {
					_filter = null;
					RangeEnum rangEnum = RangeEnum.getRangeByVal(range);
					Long memberId = _dyn.getLong("id");
					if (rangEnum == RangeEnum.ONLY) {
						onlyIds.add(memberId);
					} else if (rangEnum == RangeEnum.DIRECTSUB_EXCLUDE || rangEnum == RangeEnum.DIRECTSUB) {
						// Direct children match on parent; DIRECTSUB also adds the member itself.
						_filter = new QFilter(parentid, "=", memberId);
						if (rangEnum == RangeEnum.DIRECTSUB) {
							_filter.or(id, "=", memberId);
						}
					} else if (rangEnum == RangeEnum.ALL_EXCLUDE || rangEnum == RangeEnum.ALL) {
						// Descendants match by long-number prefix: for longnumber A!B the pattern
						// A!B!% matches A!B!C and deeper but not A!B itself, so ALL adds the
						// member with a separate OR.
						_filter = new QFilter("longnumber", "like", _dyn.getString("longnumber") + "!%");
						if (rangEnum == RangeEnum.ALL) {
							_filter.or(id, "=", memberId);
						}
					} else if (rangEnum == RangeEnum.PEERS_EXCLUDE || rangEnum == RangeEnum.PEERS) {
						// Peers share the member's parent, which includes the member itself, so
						// PEERS_EXCLUDE removes it with an extra condition.
						_filter = new QFilter(parentid, "=", _dyn.getLong("parent.id"));
						if (rangEnum == RangeEnum.PEERS_EXCLUDE) {
							_filter.and(id, "!=", memberId);
						}
					} else if (rangEnum == RangeEnum.ALL_DETAIL || rangEnum == RangeEnum.ALL_DETAIL_INCLUDE) {
						_filter = new QFilter("longnumber", "like", _dyn.getString("longnumber") + "!%");
						_filter.and("isleaf", "=", "1");
						// ALL_DETAIL_INCLUDE always adds the member; ALL_DETAIL adds it only when
						// it is itself a leaf.
						if(rangEnum == RangeEnum.ALL_DETAIL_INCLUDE ||
						   (rangEnum == RangeEnum.ALL_DETAIL && _dyn.getBoolean("isleaf"))) {
							_filter.or(id, "=", memberId);
						}
					} else if (rangEnum == RangeEnum.ALL_NOTDETAIL) {
						_filter = new QFilter("longnumber", "like", _dyn.getString("longnumber") + "!%");
						_filter.and("isleaf", "=", "0");
					}
					// Each range condition is ORed into one growing filter; a range value not
					// handled above adds nothing.
					if (_filter != null) {
						if (filter == null) {
							filter = _filter;
						} else {
							filter.or(_filter);
						}
					}
				}
			}
			// ONLY members are added with a single in-condition, which becomes the whole filter if
			// nothing else matched. The result holds no model, dimension or view condition.
			if (!onlyIds.isEmpty()) {
				if (filter == null) {
					filter = new QFilter(id, "in", onlyIds);
				}else{
					filter.or(id, "in", onlyIds);				}
			}
		}
		// Also null when the query returns no rows or no row produced a condition.
		return filter;
		
		
	}

	/**
	 * 查询视图关联维度成员
	 * @param modelId
	 * @param viewId
	 * @return
	 */
	public static Set<Long> queryViewMemberId(@NotNull Long modelId, Long viewId) {
		// No view means no view members to look up, signalled by null instead of an empty set.
		if (IDUtils.isNull(viewId)) {
			return null;
		}
		SqlBuilder sql = new SqlBuilder();
		// Covers the view and any view whose parent is this view, keeps only member source '1',
		// and collects view-member row ids (fid), not dimension member ids.
		sql.append("select fid from t_eb_viewmember where fmodelid = ? and fviewid in (select fid from t_eb_dimensionview where fparentid = ? or fid = ?) " +
				"and fmembersource = '1'", modelId, viewId, viewId);
		Set<Long> viewMemberIds = Sets.newLinkedHashSetWithExpectedSize(1024);
		try (DataSet ds = DB.queryDataSet("queryViewMemberId", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					viewMemberIds.add(row.getLong("fid"));
				}
			}
		}
		return viewMemberIds;
	}

	/**
	 * 查询基础视图衍生的子视图关联维度成员ID
	 * @param modelId
	 * @param dimensionId
	 * @return
	 */
	public static Set<Long> queryBaseViewMemberId(@NotNull Long modelId, @NotNull Long dimensionId) {
		SqlBuilder sql = new SqlBuilder();
		// Step one finds every view whose base view is a source-'1' view of this model and
		// dimension.
		sql.append("select fid from t_eb_dimensionview where fbaseviewid in (select fid from t_eb_dimensionview where fmodelid = ? and fdimensionid = ? and fsource = '1')",
				modelId, dimensionId);
		Set<Long> viewIds = Sets.newLinkedHashSet();
		Set<Long> viewMemberIds = Sets.newLinkedHashSetWithExpectedSize(128);
		try (DataSet ds = DB.queryDataSet("queryViewMemberId", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				for (Row row : ds) {
					viewIds.add(row.getLong("fid"));
				}
			}
		}
		// Without derived views the second query is skipped and an empty set is returned.
		if (!viewIds.isEmpty()) {
			sql = new SqlBuilder();
			// Step two collects dimension member ids (fmemberid) of those views' source-'1'
			// members, so duplicates across views collapse.
			sql.append("select fid, fmemberid from t_eb_viewmember where fmodelid = ? and ", modelId).appendIn("fviewid", viewIds.toArray())
					.append(" and fmembersource = '1'");
			try (DataSet ds = DB.queryDataSet("queryViewMemberId", BgBaseConstant.epm, sql)) {
				if (ds != null) {
					for (Row row : ds) {
						viewMemberIds.add(row.getLong("fmemberid"));
					}
				}
			}
		}
		return viewMemberIds;
	}

	/**
	 * 批量选择多个维度的成员
	 *
	 * @param dimNums
	 * @param modelId
	 * @param bizModelId
	 * @param showVrMember
	 * @param formView
	 * @param formParam
	 * @param closeCallBack
	 */
	public static void openMultiDimMemberF7(List<String> dimNums, Long modelId,
	                                        Long bizModelId,
	                                        boolean showVrMember,
	                                        IFormView formView,
	                                        Map<String, Object> formParam,
	                                        CloseCallBack closeCallBack) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_batseldimgroupmemb");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);

		// The business model id is passed only when IDUtils.isNotEmptyLong accepts it.
		if (IDUtils.isNotEmptyLong(bizModelId))
			formShowParameter.setCustomParam("KEY_BUSMODEL_ID", bizModelId);

		formShowParameter.setCustomParam("mutildimf7_dimNums", dimNums);
		formShowParameter.setCustomParam("mutildimf7_showVr", showVrMember);

		// formParam is copied after the fixed keys, so an entry with the same name overrides them.
		if (formParam != null)
			formShowParameter.getCustomParams().putAll(formParam);

		if (closeCallBack != null)
			formShowParameter.setCloseCallBack(closeCallBack);

		formView.showForm(formShowParameter);
	}
}
