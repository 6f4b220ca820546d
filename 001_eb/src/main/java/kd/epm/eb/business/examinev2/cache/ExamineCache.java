/*
 * Indexes the examine formulas (ExamineDto) of one model four ways: by id, by number, by each
 * dis-template id the formula lists and by each apply-template id it lists. An instance can only
 * come from init, which creates and sizes all four maps; the private constructor leaves them null.
 * Callers fill the cache with addExamine and then read it through the getters. The template
 * lookups return an empty set instead of null, while the id and number lookups return null for
 * unknown keys. The maps are plain HashMaps with no synchronization.
 */
package kd.epm.eb.business.examinev2.cache;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.examine.domain.ExamineDto;

/**
 * @Description 校验公式缓存器
 */
public class ExamineCache {
    /**
     * 模型id
     */
    protected final long modelId;

    /**
     * 校验公式ID和校验公式Map
     */
    private Map<Long, ExamineDto> examineDtoIdMap;

    /**
     * 校验公式编号和校验公式Map
     */
    private Map<String, ExamineDto> examineDtoNumMap;

    /**
     * 存储的按模板方案分类的业务规则，Map<分录id， Set<校验公式>>
     */
    private Map<Long, Set<ExamineDto>> tempDisExamineMap;

    /**
     * 存储的按填报表分类的业务规则，Map<填报表id， Set<校验公式>>
     */
    private Map<Long, Set<ExamineDto>> applyTempExamineMap;


    private ExamineCache(long modelId) {
        this.modelId = modelId;
    }

    /**
     * 初始化 ExamineCache
     *
     * @param modelId     modelId
     * @param examineSize 校验公式大小
     * @return ExamineCache
     */
    public static ExamineCache init(long modelId, int examineSize) {
        ExamineCache examineCache = new ExamineCache(modelId);

        // examineSize only pre-sizes the id and number maps, since each formula adds one entry to
        // each; the template maps start at an expected size of 16 because their key count is not
        // known here.
        examineCache.examineDtoIdMap = Maps.newHashMapWithExpectedSize(examineSize);
        examineCache.examineDtoNumMap = Maps.newHashMapWithExpectedSize(examineSize);
        examineCache.tempDisExamineMap = Maps.newHashMapWithExpectedSize(16);
        examineCache.applyTempExamineMap = Maps.newHashMapWithExpectedSize(16);

        return examineCache;
    }

    /**
     * 添加校验公式
     *
     * @param examineDto 校验公式
     */
    public void addExamine(ExamineDto examineDto) {
        List<Long> disTempIds = examineDto.getDisTempIds();
        // A formula with an id or number already present replaces the earlier entry in these maps,
        // but the earlier formula is not removed from any template set it was added to.
        examineDtoIdMap.put(examineDto.getId(), examineDto);
        examineDtoNumMap.put(examineDto.getNumber(), examineDto);
        if (disTempIds != null) {
            for (Long disTempId : disTempIds) {
                // A LinkedHashSet keeps formulas in the order they were added for each template
                // id, and adding the same object again leaves the set unchanged.
                Set<ExamineDto> examineDtos =
                        tempDisExamineMap.computeIfAbsent(disTempId, v -> Sets.newLinkedHashSet());
                examineDtos.add(examineDto);
            }
        }

        List<Long> applyTempIds = examineDto.getApplyTempIds();
        if (applyTempIds != null) {
            // The loop variable is named disTempId but holds apply-template ids.
            for (Long disTempId : applyTempIds) {
                Set<ExamineDto> examineDtos =
                        applyTempExamineMap.computeIfAbsent(disTempId, v -> Sets.newLinkedHashSet());
                examineDtos.add(examineDto);
            }
        }
    }


    /**
     * 通过来源分录ID获取业务规则
     *
     * @param templateId 分录ID
     * @return 业务规则 set
     */
    public Set<ExamineDto> getExamineByTempId(Long templateId) {
        // On a hit the internal set itself is returned, so a caller's changes alter the cache; on
        // a miss the immutable empty set is returned.
        Set<ExamineDto> examineDtos = tempDisExamineMap.get(templateId);
        if (examineDtos == null) {
            examineDtos = Collections.emptySet();
        }
        return examineDtos;
    }

    /**
     * 通过模板id获取使用此模板的校验公式
     *
     * @param templateId 模板ID
     * @return 业务规则 set
     */
    public Set<ExamineDto> getExamineByApplyTempId(Long templateId) {
        Set<ExamineDto> examineDtos = applyTempExamineMap.get(templateId);
        if (examineDtos == null) {
            examineDtos = Collections.emptySet();
        }
        return examineDtos;
    }

    /**
     * 通过校验公式编号获取校验公式
     *
     * @param examineNumber 校验公式编号
     * @return 校验公式
     */
    public ExamineDto getExamineByNumber(String examineNumber) {
        return examineDtoNumMap.get(examineNumber);
    }


    /**
     * 通过主键Id获取校验公式
     *
     * @param examineId 校验公式ID
     * @return 校验公式
     */
    public ExamineDto getExamineById(Long examineId) {
        return examineDtoIdMap.get(examineId);
    }
}
