/*
 * Turns a stored centralized-control bill into a ContralBO: doj2dao copies the DynamicObject's
 * fields and its orgrange rows into a ContralDao, and dao2bo validates and restructures that DAO
 * using the model cache. dao2bo first rejects an empty cell list, then checkSelf compares every
 * pair of cells for overlapping members, and finally the cells are folded into disjoint groups of
 * entity members, each carrying the dimension-member sets that apply to it. getAllDetailMember is
 * the shared step that expands a range string into detail member numbers; each call returns a new
 * set, which callers then narrow in place.
 */
package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class CentraliTransUtils {


    /**
     * 将数据对象转换为业务实体对象
     *
     * @param modelCache 模型缓存辅助类
     * @param contralDao 主数据对象
     * @return
     */
    public static ContralBO dao2bo(IModelCacheHelper modelCache, ContralDao contralDao) {
        // The account range is parsed into member tokens and stored as is, without detail
        // expansion.
        String accounts = contralDao.getAccounts();
        Set<String> members = CentralizedUtils.mbgRangeString(accounts);

        ContralBO currentBo = new ContralBO();
        currentBo.setControlAccounts(members);
        // 管控维度
        Dimension dimension = modelCache.getDimension(contralDao.getDimensionId());
        currentBo.setControlDimension(new kd.epm.eb.common.model.Dimension(dimension.getId(), dimension.getName(), dimension.getNumber()));

        List<ContralCellDao> cells = contralDao.getCells();
        // A missing or empty cell list is rejected before any member expansion happens.
        if (cells == null || cells.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请输入管控范围单据体数据。", "CentralizedServiceImpl_2", "epm-eb-common"));
        }
        // Collects the dimension-member sets of cells with no entity range; they are kept apart
        // from the entity grouping.
        List<Set<String>> empty = new ArrayList<>();
        // k-控制单元，v-被控制单元
        ArrayList<Pair<Set<String>, List<Set<String>>>> controls = new ArrayList<>();
        HashSet<String> result = new HashSet<>();
        // Runs before grouping, so cells whose entity sets overlap are already known to have
        // disjoint dimension members.
        checkSelf(modelCache, dimension.getNumber(), cells);
        for (int i = 0; i < cells.size(); i++) {
            ContralCellDao cellDao = cells.get(i);
            Set<String> entityMember = getAllDetailMember(modelCache, "Entity", cellDao.getEntityRange());
            Set<String> allDetailMember = getAllDetailMember(modelCache, dimension.getNumber(), cellDao.getDimensionrange());
            // Only a blank entity range string counts as empty here; a range that merely expands
            // to nothing falls through to the grouping.
            if (entityMember.isEmpty() && StringUtils.isEmpty(cellDao.getEntityRange())) {
                empty.add(allDetailMember);
                continue;
            }
            // The first cell with entities seeds the list as a single group.
            if (controls.isEmpty()) {
                ArrayList<Set<String>> es = new ArrayList<>(16);
                es.add(allDetailMember);
                controls.add(new Pair<>(entityMember, es));
                continue;
            }
            // Each existing group is split against this cell's remaining entities. Example: with
            // group ({A,B},[D1]) and a new cell with entities {B,C} and set D2, the loop yields
            // ({A},[D1]) and ({B},[D1,D2]), leaving {C}, which then becomes ({C},[D2]).
            ArrayList<Pair<Set<String>, List<Set<String>>>> newcontrol = new ArrayList<>();
            for (int j = 0; j < controls.size(); j++) {
                Pair<Set<String>, List<Set<String>>> pair = controls.get(j);
                // The key is copied so the stored pair is not altered when only part of it
                // overlaps.
                Set<String> key = new HashSet<>(pair.getKey());
                result.clear();
                result.addAll(entityMember);
                result.retainAll(key);
                if (!result.isEmpty()) {
                    List<Set<String>> value = pair.getValue();
                    entityMember.removeAll(result);
                    key.removeAll(result);
                    // The group is fully covered, so its value list is extended in place and the
                    // pair is reused.
                    if (key.isEmpty()) {
                        value.add(allDetailMember);
                        newcontrol.add(pair);
                    } else {
                        newcontrol.add(new Pair<>(key, value));
                        // The overlap gets its own copy of the value list, so appending this
                        // cell's set does not reach the remainder group, which keeps the original
                        // list.
                        HashSet<String> strings = new HashSet<>(result);
                        ArrayList<Set<String>> newvalue = new ArrayList<>(value);
                        newvalue.add(allDetailMember);
                        newcontrol.add(new Pair<>(strings, newvalue));
                    }
                } else {
                    newcontrol.add(pair);
                }
                // Once this cell's entities are used up, the untouched remaining groups are
                // carried over and the scan stops.
                if (entityMember.isEmpty()) {
                    newcontrol.addAll(controls.subList(j + 1, controls.size()));
                    break;
                }
            }
            // Entities not found in any group form a new group holding only this cell's set.
            if (!entityMember.isEmpty()) {
                ArrayList<Set<String>> es = new ArrayList<>(16);
                es.add(allDetailMember);
                newcontrol.add(new Pair<>(entityMember, es));
            }
            controls = newcontrol;
        }
        currentBo.setEmptyControl(empty);
        currentBo.setControlMembers(controls);
        return currentBo;
    }


    public static Set<String> getAllDetailMember(IModelCacheHelper modelCache, String dimNumber, String dimensionrange) {
        // A null or empty range yields an empty mutable set, since callers apply retainAll and
        // removeAll to results.
        if (dimensionrange == null || StringUtils.isEmpty(dimensionrange)) {
            return new HashSet<>(0);
        }
        Set<String> dimNumbers = new HashSet<>(200);
        Set<String> dimMembers = CentralizedUtils.mbgRangeString(dimensionrange);
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        // Tokens starting with pro are property-value references; the rest are member numbers.
        Set<String> proMembers = dimMembers.stream().filter(k -> k.startsWith("pro")).collect(Collectors.toSet());
        Set<String> members = dimMembers.stream().filter(k -> !k.startsWith("pro")).collect(Collectors.toSet());
        members.forEach(number -> {
            List<Member> memberList = modelCache.getMember(dimNumber, number,
                    RangeEnum.ALL_DETAIL.getIndex());
            // A number with no detail members found in the cache is kept as is.
            if (memberList != null && memberList.size() >= 1) {
                for (Member member : memberList) {
                    dimNumbers.add(member.getNumber());
                }
            } else {
                dimNumbers.add(number);
            }
        });
        proMembers.forEach(proMember -> {
            // The id after '=' selects a property value, whose members are always looked up in the
            // Entity dimension whatever dimNumber is; a token without '=' throws.
            Long propvalueId = IDUtils.toLong(proMember.split("=")[1]);
            dimNumbers.addAll(propCache.getMembersByPropValues(modelCache.getDimension("Entity").getId(), propvalueId)
                    .stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
        });
        return dimNumbers;
    }



    /**
     * A null entity gives null; otherwise each orgrange row becomes one ContralCellDao in the
     * cells list.
     */
    public static ContralDao doj2dao(DynamicObject entity) {
        if (entity == null) {
            return null;
        }
        ContralDao contralDao = new ContralDao();
        contralDao.setId(entity.getLong("id"));
        contralDao.setNumber(entity.getString("number"));
        contralDao.setDescription(entity.getLocaleString("description"));
        contralDao.setModelId(entity.getLong("model.id"));
        contralDao.setDimensionId(entity.getLong("dimension.id"));
        contralDao.setBussmodelId(entity.getLong("bussmodel.id"));
        contralDao.setAccounts(entity.getString("account"));
        contralDao.setEnable(entity.getBoolean("status"));
        DynamicObjectCollection orgrange = entity.getDynamicObjectCollection("orgrange");
        ArrayList<ContralCellDao> cells = new ArrayList<>();
        contralDao.setCells(cells);
        for(DynamicObject dynamicObject: orgrange){
            ContralCellDao cellDao = new ContralCellDao();
            cellDao.setTargetEntity(dynamicObject.getLong("entity.id"));
            cellDao.setDimensionrange(dynamicObject.getString("dimensionrange"));
            cellDao.setEntityRange(dynamicObject.getString("entityrange"));
            cells.add(cellDao);
        }
        return contralDao;
    }

    /**
     * 校验各控制单元的归口范围两两之间不重叠，重叠时抛出异常
     *
     * @param modelCache
     * @param dimNumber
     * @param cells
     */
    private static void checkSelf(IModelCacheHelper modelCache, String dimNumber, List<ContralCellDao> cells) {
        for (int i = 0; i < cells.size(); i++) {
            for (int j = i + 1; j < cells.size(); j++) {
                ContralCellDao c1 = cells.get(i);
                ContralCellDao c2 = cells.get(j);
                Set<String> entityMember1 = getAllDetailMember(modelCache, SysDimensionEnum.Entity.getNumber(), c1.getEntityRange());
                Set<String> entityMember2 = getAllDetailMember(modelCache, SysDimensionEnum.Entity.getNumber(), c2.getEntityRange());
                entityMember1.retainAll(entityMember2);
                // When Entity is itself the control dimension, entity overlap is not required and
                // any shared dimension member counts as a conflict.
                if (!entityMember1.isEmpty() || SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                    Set<String> allDetailMember1 = getAllDetailMember(modelCache, dimNumber, c1.getDimensionrange());
                    Set<String> allDetailMember2 = getAllDetailMember(modelCache, dimNumber, c2.getDimensionrange());
                    allDetailMember1.retainAll(allDetailMember2);
                    if (!allDetailMember1.isEmpty()) {
                        String errMsg = null;
                        if (!SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                            String showDim = dimNumber + "、" + SysDimensionEnum.Entity.getNumber();
                            errMsg = ResManager.loadResFormat("当前归口方案与自身归口范围相同，控制维度为：%1，相同范围成员为%2、%3，请仔细检查，重新设置。", "CentralizedServiceImpl_7", "epm-eb-common", showDim, allDetailMember1.toString(), entityMember1.toString());
                        } else {
                            errMsg = ResManager.loadResFormat("当前归口方案与自身归口范围相同，控制维度为：%1，相同范围成员为%2，请仔细检查，重新设置。", "CentralizedServiceImpl_4", "epm-eb-common", dimNumber, allDetailMember1.toString());
                        }
                        throw new KDBizException(errMsg);
                    }
                }
            }

        }
    }


}
