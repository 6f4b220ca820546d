/*
 * Searches the audit trail of OLAP data changes in Elasticsearch in two phases. The first phase
 * queries the business-event index by operate time, cube, users and operate type, keeping up to
 * 10,000 events. The second phase queries the data-change index for one page of documents whose
 * eventId is among those events, narrowed by time range and dimension members. Each data document
 * becomes an AuditLogBill, joined by eventId to its business event for trace, user, IP and operate
 * type. Its dimension member numbers are resolved to member objects loaded once per dimension.
 * AuditLogQueryParam carries the filters, and both phases read the same time range and sort
 * direction from it.
 */
package kd.epm.eb.business.olapdataaudit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.Page;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.elasticsearch.ESDateUtils;
import kd.epm.eb.common.elasticsearch.ElasticSearchService;
import kd.epm.eb.common.elasticsearch.OlapDataAuditESIndexStrategy;
import kd.epm.eb.common.elasticsearch.OlapDataBusinessEvent;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.jetbrains.annotations.NotNull;

public class OlapDataAuditLogSearchOP {

    private static final Log LOG = LogFactory.getLog(OlapDataAuditLogSearchOP.class);

    public static final String FIELD_FORMID = "formId";
    /**
     * Business-index field name that the transaction tag in the query parameters is matched
     * against.
     */
    public static final String FIELD_OperateType = "operateType";

    //common field
    private static final String DATA_INDEX_DATE_FIELD = "created";
    //member field
    private static final String NUMBER = "number";
    /**
     * Member field set to an empty string on placeholder members built for numbers that have no
     * loaded member.
     */
    private static final String NAME = "name";
    //business events one search returns (the default result window of an index): the data search pages within them
    private static final int BUSINESS_EVENT_COUNT = 10_000;

    /**
     * The page is treated as 1-based: the data search starts at (page - 1) * pageSize, so page 3
     * with pageSize 20 reads hits 40 to 59. The returned total is the data-hit count, not the
     * number of business events. Either phase finding nothing gives an empty page with total 0.
     */
    public static Page<AuditLogBill> search(long modelId, long datasetId, @NotNull AuditLogQueryParam queryParam,
            @NotNull Integer page, @NotNull Integer pageSize) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        long businessSearchTick = System.currentTimeMillis();
        LOG.info("queryParam:" + JsonUtils.getJsonString(queryParam));
        // Only the first BUSINESS_EVENT_COUNT events, in operate-time order, become the eventId
        // filter of the data search. Data changes of later events are therefore not found.
        SearchSourceBuilder businessSearchBuilder = buildAuditBusinessSearch(queryParam, BUSINESS_EVENT_COUNT);
        // The business phase gets a 3 second timeout; the data phase below gets 10 seconds.
        businessSearchBuilder.timeout(TimeValue.timeValueSeconds(3));
        // The index name is chosen from the model number, the index type and the query's start and
        // end time. The data phase below uses the same inputs with the olap type.
        String businessIndexName = OlapDataAuditESIndexStrategy.decideSearchIndexName(modelCache.getModelobj().getNumber(),
                OlapDataAuditESIndexStrategy.OlapDataAuditIndexType.business, queryParam.getStartTime(), queryParam.getEndTime());
        LOG.info("businessSearchBuilder:" + businessIndexName + " {}", "businessSearchBuilder:" + JsonUtils.getJsonString(businessSearchBuilder));
        SearchHits businessHits = doQuery(businessIndexName, businessSearchBuilder);
        LOG.info("audit_log_search_business cost time: " + (System.currentTimeMillis() - businessSearchTick)
                + ";businessSize:" + businessHits.getTotalHits());
        if (businessHits.getTotalHits() == 0) {
            return new Page<>(page, pageSize, 0);
        }
        // Keys are event ids in hit order. The key set becomes the terms filter of the data
        // search, and the values are looked up again when building bills.
        Map<String, OlapDataBusinessEvent> eventIdbusinessDocDict = convertBusinessHits(businessHits);

        long olapSearchTick = System.currentTimeMillis();
        SearchSourceBuilder olapSearchBuilder = buildAuditDataSearch(eventIdbusinessDocDict.keySet(), queryParam);
        // Paging is applied only to the data search; the business search always starts at 0.
        olapSearchBuilder.from((page - 1) * pageSize);
        olapSearchBuilder.size(pageSize);
        olapSearchBuilder.timeout(TimeValue.timeValueSeconds(10));
        String olapIndexName = OlapDataAuditESIndexStrategy.decideSearchIndexName(modelCache.getModelobj().getNumber(),
                OlapDataAuditESIndexStrategy.OlapDataAuditIndexType.olap, queryParam.getStartTime(), queryParam.getEndTime());
        SearchHits dataHits = doQuery(olapIndexName, olapSearchBuilder);
        LOG.info("audit_log_search_data cost time: " + (System.currentTimeMillis() - olapSearchTick));
        LOG.info("audit_log_search_data,allHits:" +  dataHits.getTotalHits());
        if (dataHits.getTotalHits() == 0) {
            return new Page<>(page, pageSize, 0);
        }
        long s = System.currentTimeMillis();
        List<Map<String, Object>> dataDocs = ElasticSearchService.getInstance()
                .convertHits(dataHits.getHits(), new TypeReference<Map<String, Object>>() {
                });
        // The model id is read back from the cache object so the conversion can fetch the same
        // model cache again.
        List<AuditLogBill> billList = convertAuditLogToBill(modelCache.getModelobj().getId(), datasetId, dataDocs, eventIdbusinessDocDict);
        LOG.info("audit_log_search_convert cost time:" + (System.currentTimeMillis() - s));
        // The total comes from the data hits, so callers can compute page counts from it.
        Page<AuditLogBill> pageResult = new Page<>(page, pageSize, dataHits.getTotalHits());
        pageResult.setRecords(billList);
        return pageResult;
    }

    /**
     * Maps each hit onto an OlapDataBusinessEvent, then indexes the events by event id.
     */
    private static Map<String, OlapDataBusinessEvent> convertBusinessHits(SearchHits businessHits) {
        List<OlapDataBusinessEvent> businessDocs = ElasticSearchService.getInstance()
                .convertHits(businessHits.getHits(), new TypeReference<OlapDataBusinessEvent>() {
                });
        return toMap(businessDocs);
    }

    private static Map<String, OlapDataBusinessEvent> toMap(List<OlapDataBusinessEvent> businessDocs) {
        // LinkedHashMap keeps the search's sort order. If an event id repeats, the later event
        // replaces the value but the key keeps its first position.
        Map<String, OlapDataBusinessEvent> eventIdbusinessDocDict = new LinkedHashMap<>(1000);
        // At most this many events are taken from the list; the rest are ignored.
        int maxCount = 100_000;
        for (OlapDataBusinessEvent event : businessDocs.subList(0, Math.min(businessDocs.size(), maxCount))) {
            eventIdbusinessDocDict.put(event.getEventId(), event);
        }
        LOG.info("audit_log_search_business all event ids: {}", String.join(",", eventIdbusinessDocDict.keySet()));
        return eventIdbusinessDocDict;
    }

    /**
     * Every search in this class goes through the shared ElasticSearchService instance.
     */
    private static SearchHits doQuery(String indexName, SearchSourceBuilder sourceBuilder) {
        return ElasticSearchService.getInstance().search(indexName, sourceBuilder);
    }

    /**
     * The time range on operateTime is a filter clause, and the optional conditions are must
     * clauses, all combined with AND. Start and end are formatted as UTC strings before being
     * sent.
     */
    private static SearchSourceBuilder buildAuditBusinessSearch(AuditLogQueryParam qp, int size) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("operateTime");
        rangeQueryBuilder.from(ESDateUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESDateUtils.formatUTCDateFormat(qp.getEndTime()));
        conditionBuilder.filter(rangeQueryBuilder);
        // A null cube number searches all cubes.
        if (Objects.nonNull(qp.getCubeNumber())) {
            conditionBuilder.must(QueryBuilders.termQuery("cubeNumber", qp.getCubeNumber()));
        }
        // A null user array leaves users unrestricted; otherwise any listed user id matches.
        if (Objects.nonNull(qp.getUserIds())) {
            conditionBuilder.must(QueryBuilders.termsQuery("userId", qp.getUserIds()));
        }
        // The transaction tag is a single value, matched against the operateType field.
        if (StringUtils.isNotEmpty(qp.getTransactionTag())) {
            conditionBuilder.must(QueryBuilders.termsQuery(FIELD_OperateType, qp.getTransactionTag()));
        }
        // Default is descending, so the newest events fill the 10,000-event window first.
        searchSourceBuilder.sort("operateTime", qp.isSortByTimeAsc ? SortOrder.ASC : SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);
        searchSourceBuilder.from(0);
        searchSourceBuilder.size(size);
        return searchSourceBuilder;
    }

    /**
     * The date field here is created rather than operateTime. Each dimMemberMap key is used
     * directly as a field name in the data document, with its set of member numbers as allowed
     * values. Each entry adds another AND condition.
     */
    private static SearchSourceBuilder buildAuditDataSearch(Set<String> filterEventIds, AuditLogQueryParam qp) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(DATA_INDEX_DATE_FIELD);
        rangeQueryBuilder.from(ESDateUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESDateUtils.formatUTCDateFormat(qp.getEndTime()));
        conditionBuilder.filter(rangeQueryBuilder);
        // An empty event id set adds no eventId condition, which would leave the search limited
        // only by time and members.
        if (!CollectionUtils.isEmpty(filterEventIds)) {
            conditionBuilder.must(QueryBuilders.termsQuery("eventId", filterEventIds));
        }
        Map<String, Set<String>> dimMemberMap = qp.getDimMemberMap();
        if (MapUtils.isNotEmpty(dimMemberMap)) {
            for (Map.Entry<String, Set<String>> entry : dimMemberMap.entrySet()) {
                conditionBuilder.must(QueryBuilders.termsQuery(entry.getKey(), entry.getValue()));
            }
        }
        // Sorts with the same direction flag as the business search, but on the data index date
        // field.
        searchSourceBuilder.sort(DATA_INDEX_DATE_FIELD, qp.isSortByTimeAsc ? SortOrder.ASC : SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);
        if (LOG.isDebugEnabled()) {
            LOG.debug("audit_log_query condition:" + conditionBuilder.toString());
        }
        return searchSourceBuilder;

    }

    /**
     * Member objects and users are loaded in batches before the per-document mapping, so each
     * document only does map lookups. The result keeps the data hits' sort order.
     */
    private static List<AuditLogBill> convertAuditLogToBill(long modelId, long datasetId, List<Map<String, Object>> dataDocs,
            Map<String, OlapDataBusinessEvent> eventIdBusinessDocDict) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, Map<String, DynamicObject>> dimMemberDojMap = convertNumToDoj(dataDocs, modelCache, datasetId);
        //user id to dynamic object
        Long[] userIds = eventIdBusinessDocDict.values().stream().map(OlapDataBusinessEvent::getUserId)
                .filter(StringUtils::isNotEmpty)
                .map(Long::parseLong)
                .distinct()
                .toArray(Long[]::new);
        Map<Object, DynamicObject> userCache = BusinessDataServiceHelper.loadFromCache(userIds, "bos_user");
        // The system property epm.auditlog.islog set to true logs every data document in full.
        boolean isShowAuditLogData = Boolean.parseBoolean(System.getProperty("epm.auditlog.islog", "false"));
        return dataDocs.stream().map(dataDoc -> {
            AuditLogBill logBill = new AuditLogBill();
            String eventId = (String) dataDoc.get("eventId");
            if (isShowAuditLogData) {
                LOG.info("audit_log_search_log: eventId:{} {}", eventId, JsonUtils.getJsonString(dataDoc));
            }
            logBill.setEventId(eventId);
            logBill.setDataDocId(dataDoc.get("_id"));
            // A missing business event leaves trace, user, IP and operate type unset on the bill;
            // the else branch only logs it.
            OlapDataBusinessEvent businessDoc = eventIdBusinessDocDict.get(eventId);
            if (Objects.nonNull(businessDoc)) {
                logBill.setTraceId(businessDoc.getTraceId());
                String userId = businessDoc.getUserId();
                if (StringUtils.isNotEmpty(userId)) {
                    // The user is looked up with a Long key, matching the ids passed to the
                    // loader.
                    logBill.setUserDy(userCache.get(Long.parseLong(userId)));
                }
                logBill.setIp(businessDoc.getIp());
                logBill.setOperateType(businessDoc.getOperateType());
                logBill.setTransactionType(businessDoc.getFormId());
                if (Objects.isNull(logBill.getUserDy())) {
                    LOG.info("audit_log_search_blank business: {}", JsonUtils.getJsonString(businessDoc));
                }
            } else {
                LOG.info("audit_log_search_without_business: eventID[{}], is involved into filter event ids: {}", eventId,
                        eventIdBusinessDocDict.containsKey(eventId));
            }
            // An unparsable date leaves the operate time null instead of failing the whole page.
            try {
                logBill.setOperateTime(ESDateUtils.parseUTCDate(dataDoc.get(DATA_INDEX_DATE_FIELD)));
            } catch (Exception e) {
                LOG.error("failed_to_parse_es_dat_formate: " + dataDoc.get(DATA_INDEX_DATE_FIELD), e);
                logBill.setOperateTime(null);
            }

            // Preset dimensions are keyed by their lower-cased number. Other dimensions get c1, c2
            // and so on in dimension-list order. For example, if only the 2nd and 5th dimensions
            // are not preset, they become c1 and c2.
            Map<String, DynamicObject> dimMemberToDojMap = Maps.newHashMapWithExpectedSize(dimensionList.size());
            logBill.setDimMemberToDojMap(dimMemberToDojMap);
            AtomicInteger atomicInteger = new AtomicInteger(0);
            for (Dimension dimension : dimensionList) {
                String dimNumber = dimension.getNumber();
                Map<String, DynamicObject> memberDojMap = dimMemberDojMap.get(dimNumber);
                // String.valueOf turns a missing field into the text null, which normally matches
                // no member and so falls through to the placeholder.
                String memberNumber = String.valueOf(dataDoc.get(dimNumber));
                //avoid member had deleted, cause doj was Null.
                DynamicObject memberDoj = memberDojMap.get(memberNumber);
                if (memberDoj == null) {
                    // A member number with no loaded object, such as a deleted member, gets a
                    // placeholder carrying that number. It stays null when nothing was loaded for
                    // the dimension.
                    memberDoj = getMockDoj(memberDojMap, memberNumber);
                }
                if (!dimension.isPreset()) {
                    int i = atomicInteger.incrementAndGet();
                    dimMemberToDojMap.put("c" + i, memberDoj);
                    continue;
                }
                dimMemberToDojMap.put(dimNumber.toLowerCase(), memberDoj);
            }

            // Null old or new values are shown as empty strings.
            logBill.setOldValue(Objects.isNull(dataDoc.get("oldValue")) ? "" : String.valueOf(dataDoc.get("oldValue")));
            logBill.setNewValue(Objects.isNull(dataDoc.get("newValue")) ? "" : String.valueOf(dataDoc.get("newValue")));
            // typeChange is passed through as stored in the document, without conversion.
            logBill.setTypeChange(dataDoc.get("typeChange"));
            return logBill;
        }).collect(Collectors.toList());
    }

    /**
     * Loads the members of each dimension referenced by the data documents,
     * keyed by dimension number and then by member number.
     */
    private static Map<String, Map<String, DynamicObject>> convertNumToDoj(List<Map<String, Object>> dataDocs, IModelCacheHelper modelCache,
            long datasetId) {

        // The dimension list is fetched again from the same cache and dataset, so its keys line up
        // with the lookups in convertAuditLogToBill.
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);

        Map<String, Map<String, DynamicObject>> dimMemberDojMap = Maps.newHashMapWithExpectedSize(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            // Collects the distinct raw values of this dimension's field across all documents.
            // Documents without the field are skipped.
            Set<String> memberNums = (Set) dataDocs.stream().filter((x) -> x.containsKey(dimNumber)).map(x -> x.get(dimNumber))
                    .collect(Collectors.toSet());

            if (memberNums.isEmpty()) {
                // An empty map rather than no entry, so later get calls on it return null instead
                // of failing.
                dimMemberDojMap.put(dimNumber, Collections.emptyMap());
                continue;
            }

            List<QFilter> memberFilters = new ArrayList<>(4);
            memberFilters.add(new QFilter("model", "=", modelCache.getModelobj().getId()));

            // The number filter is added only below 100 distinct numbers. With 150 distinct
            // numbers, every member of the dimension in this model is loaded instead.
            if (memberNums.size() < 100) {
                memberFilters.add(new QFilter(NUMBER, "in", memberNums));
            }

            memberFilters.add(new QFilter("dimension", "=", dimension.getId()));
            //core logic
            Map<String, DynamicObject> members = BusinessDataServiceHelper.loadFromCache(dimension.getMemberModel(), "id,number,name",
                            memberFilters.toArray(new QFilter[0]))
                    .values().stream()
                    .collect(Collectors.toMap(doj -> doj.getString(NUMBER), doj -> doj));
            dimMemberDojMap.put(dimNumber, members);
        }
        return dimMemberDojMap;
    }

    /**
     * Builds a new instance of the same type as the first loaded member, sets the given number and
     * an empty name, and returns it. Returns null when the dimension has no loaded members,
     * because no sample type is available.
     */
    private static DynamicObject getMockDoj(Map<String, DynamicObject> indexData, Object memberNumber) {
        if (indexData == null || indexData.isEmpty()) {
            //data from entity is null
            return null;
        }
        DynamicObject sample = indexData.values().iterator().next();
        DynamicObject newDy = (DynamicObject) sample.getDynamicObjectType().createInstance();
        newDy.set(NUMBER, memberNumber);
        newDy.set(NAME, "");
        return newDy;
    }

    /**
     * Carries the filters for search. The outer class reads isSortByTimeAsc directly as a field,
     * not through its getter.
     */
    public static class AuditLogQueryParam {

        private Long modelId;
        private String cubeNumber;
        /**
         * Null means all users; otherwise the values are sent as a terms condition on userId.
         */
        private long[] userIds;
        private Date startTime;
        private Date endTime;
        private String transactionTag;
        /**
         * Dimension field name to the allowed member numbers, each pair applied as an AND
         * condition on the data search.
         */
        private Map<String, Set<String>> dimMemberMap;

        public AuditLogQueryParam() {
        }

        public AuditLogQueryParam(Long modelId, String cubeNumber, Date startTime, Date endTime) {
            this.modelId = modelId;
            this.cubeNumber = cubeNumber;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * Defaults to false, so both searches return the newest entries first.
         */
        private boolean isSortByTimeAsc = false;

        public Long getModelId() {
            return modelId;
        }

        public void setModelId(Long modelId) {
            this.modelId = modelId;
        }

        public long[] getUserIds() {
            return userIds;
        }

        public void setUserIds(long[] userIds) {
            this.userIds = userIds;
        }

        public String getCubeNumber() {
            return cubeNumber;
        }

        public void setCubeNumber(String cubeNumber) {
            this.cubeNumber = cubeNumber;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }

        public String getTransactionTag() {
            return transactionTag;
        }

        public void setTransactionTag(String transactionTag) {
            this.transactionTag = transactionTag;
        }

        public Map<String, Set<String>> getDimMemberMap() {
            return dimMemberMap;
        }

        public void setDimMemberMap(Map<String, Set<String>> dimMemberMap) {
            this.dimMemberMap = dimMemberMap;
        }

        public boolean isSortByTimeAsc() {
            return isSortByTimeAsc;
        }

        public void setSortByTimeAsc(boolean sortByTimeAsc) {
            isSortByTimeAsc = sortByTimeAsc;
        }

        /**
         * EqualsBuilder compares the userIds arrays element by element and the map and dates with
         * their own equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            AuditLogQueryParam that = (AuditLogQueryParam) o;
            return new EqualsBuilder()
                    .append(isSortByTimeAsc, that.isSortByTimeAsc)
                    .append(modelId, that.modelId)
                    .append(cubeNumber, that.cubeNumber)
                    .append(userIds, that.userIds)
                    .append(startTime, that.startTime)
                    .append(endTime, that.endTime)
                    .append(transactionTag, that.transactionTag)
                    .append(dimMemberMap, that.dimMemberMap)
                    .isEquals();
        }

        /**
         * Uses the same fields as equals, with arrays hashed by content, so equal parameters hash
         * alike.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(modelId)
                    .append(cubeNumber)
                    .append(userIds)
                    .append(startTime)
                    .append(endTime)
                    .append(transactionTag)
                    .append(dimMemberMap)
                    .append(isSortByTimeAsc)
                    .toHashCode();
        }
    }
}
