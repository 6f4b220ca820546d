/*
 * Produces and validates codes for dimension members. getCodeNumber builds an unsaved member of
 * the dimension's member entity, filled with dimension, model, parent and creator, and passes it
 * to the code rule calls. It then either draws numbers until one is not taken by an existing
 * member of the same model and dimension, or only reads a number. doCheck tests a code against the
 * format checker and the reserved words and returns a localized rule message when the code fails.
 */
package kd.epm.eb.model.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class DimMemberNumberUtil {

	/**编码查重及生成***/
	public static String getCodeNumber(IModelCacheHelper modelCacheHelper, String dimnumber, DynamicObject parent, boolean onlyRead) {
								
		// Returns null when the model cache has no such dimension or the dimension has no member
		// entity, so callers must handle a null code.
		Dimension dimension = modelCacheHelper.getDimension(dimnumber);  //缓存
		if(dimension == null) {
			return null;
		}
		String entityId = dimension.getMemberModel();
		if(StringUtils.isEmpty(entityId)) {
			return null;
		}
		
		// An in-memory object that is not saved here; it is the data the code rule calls below
		// receive.
		DynamicObject memberDy = BusinessDataServiceHelper.newDynamicObject(entityId );
		DynamicObject dimensionDy = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
		dimensionDy.set("number", dimnumber);
		dimensionDy.set("name", dimension.getName());
		memberDy.set("dimension", dimensionDy);

		Model modelobj = modelCacheHelper.getModelobj();
		DynamicObject modelDy = BusinessDataServiceHelper.loadSingleFromCache(modelobj.getId(), "epm_model");
		memberDy.set("model", modelDy);
		// parent must not be null; it is reloaded from the cache by its primary key, and the
		// reloaded object replaces the argument.
		parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(),entityId);
		memberDy.set("parent", parent);
		
		DynamicObject creatorDy = BusinessDataServiceHelper.loadSingleFromCache(UserUtils.getUserId(), "bos_user");
		memberDy.set("creator", creatorDy);

		int count = 0;
		String number = null;
		List<QFilter> qFilters = new ArrayList<>(10);
		qFilters.add(new QFilter("model", "=", modelobj.getId()));
		qFilters.add(new QFilter("dimension", "=", dimension.getId()));
		// All members of this model and dimension are read once, and every candidate number is
		// compared against this one result.
		DynamicObjectCollection members = QueryServiceHelper.query(entityId, "id,number", qFilters.toArray(new QFilter[0]));
		if(!onlyRead) {
			// Draws numbers until one is free: if members hold a001 and the rule yields A001 and
			// then A002, A001 is rejected case-insensitively and A002 is returned. A null from the
			// rule ends the method with null, and after 10000 draws the loop exits with the last
			// number drawn.
			while (number == null || !checkNumberOnly(members, number)) { //检查数据库是否重复
				if (count < 10000) { // 最多循环 10000 次
					number = CodeRuleServiceHelper.getNumber(entityId, memberDy, null);
					if(number == null) {
						return number;
					}
				} else {
					break;
				}
				count++;
			}
		}else {
			/***仅查询****/
			number =CodeRuleServiceHelper.readNumber(entityId, memberDy, null);
		}
		return number;
	}

	/***检查编码在已有成员中是否唯一***/
	private static boolean checkNumberOnly(DynamicObjectCollection members, String newNumber) {
		// Case-insensitive linear scan; an empty collection means any code counts as free.
		for (DynamicObject dy : members) {
			if (newNumber.equalsIgnoreCase(dy.getString("number"))) {
				return false;
			}
		}
		return true;
	}

	/**检查编码合法性***/
	public static String doCheck(String newnumber) {

		// Returns null for a valid code, which must pass NumberCheckUtils.checkNumber and must not
		// equal other, all, none or null in any letter case.
		if (NumberCheckUtils.checkNumber(newnumber)
				&& !newnumber.equalsIgnoreCase("other")
				&& !newnumber.equalsIgnoreCase("all")
				&& !newnumber.equalsIgnoreCase("none")
				&& !newnumber.equalsIgnoreCase("null")
		) {
			return null;
		}
		// On failure the message starts with the offending code and a colon, followed by the
		// localized rule lines joined by CRLF.
		StringBuilder msgSb = new StringBuilder();
		msgSb.append(newnumber);
		msgSb.append(":");
		msgSb.append(ResManager.loadKDString("“编码”应遵守以下规则：", "DimensionMemberSaveValidator_1", "epm-eb-cube", new Object[0])).append("\r\n")
				.append(ResManager.loadKDString("1、只能使用半角字符；", "DimensionMemberSaveValidator_2", "epm-eb-cube", new Object[0])).append("\r\n")
				.append(ResManager.loadKDString("2、只能使用数字、字母、小数点、下划线和减号组成，并且只能由数字、字母开头；", "DimensionMemberSaveValidator_3", "epm-eb-cube", new Object[0])).append("\r\n")
				.append(ResManager.loadKDString("3、两个小数点之间必须由其他字符隔开；", "DimensionMemberSaveValidator_5", "epm-eb-cube", new Object[0])).append("\r\n")
				.append(ResManager.loadKDString("4、维度成员编码不能为保留字：'all', 'none', 'null', 'other'；", "DimensionMemberSaveValidator_8", "epm-eb-cube", new Object[0])).append("\r\n")
				.append(ResManager.loadKDString("注意：若通过编码规则生成编码，请检查编码规则配置。", "DimensionMemberSaveValidator_16", "epm-eb-cube", new Object[0]));
		return msgSb.toString();
	}
}
