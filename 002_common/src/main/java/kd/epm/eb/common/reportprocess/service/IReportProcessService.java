/*
 * Sets the operations for report process records: lookups by model, period, org, template, id or
 * request, creation from a request and a config, saving, updating and deleting, and status updates
 * one at a time or in bulk. It also declares a grouped entity map and a row count for filtered
 * report processes. ReportProcessServiceImpl.getInstance() is used as the implementation by
 * BgTaskProcessHelper.
 */
package kd.epm.eb.common.reportprocess.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessConfig;

public interface IReportProcessService {
    ReportProcess getReportProcess(Long modelId, Long templateId, Long orgId, Long periodId, Long dataTypeId, Long versionId);

    List<ReportProcess> getReportProcessList(Long modelId);

    List<ReportProcess> getReportProcessList(Long modelId, Boolean isAllColumn);

    List<ReportProcess> getReportProcessList(Long modelId, Long periodId, Long dataTypeId, Long versionId, Set<Long> orgIds, Set<Long> templateIds);

    List<ReportProcess> getReportProcessList(Set<Long> reportProcessIds);

    /**
     * Obtain the collection of report processes
     * @param modelId    模型id
     */
    List<ReportProcess> getReportProcessList(Long modelId, Long periodId);

    List<ReportProcess> getReportProcessList(Long modelId, Set<Long> orgIds);

    List<ReportProcess> getReportProcessList(Long modelId, Long schemeId, Set<Long> orgIdSet,
                                             Set<Long> templateIdSet, Long dataTypeId, Long versionId, Long periodId);

    List<ReportProcess> getReportProcessList(List<BaseRptProcessRequest> requestList);

    List<ReportProcess> getReportProcessListWithOtherMsg(List<BaseRptProcessRequest> requestList);

    /**
     * BgTaskProcessHelper looks up this map with keys from
     * ReportProcess.buildReportProcessCombination, so an implementation must key each entry in a
     * way that such a built key will match.
     */
    Map<ReportProcess, ReportProcess> convertReportProcessListToCombinationMap(List<ReportProcess> reportProcessList);

    List<ReportProcess> createReportProcessList(BaseRptProcessRequest request, ReportProcessConfig reportProcessConfig);

    void deleteReportProcess(Set<Long> reportProcessIds);

    /**
     * Rows are passed as plain Object arrays, so the value order in each array is set by the
     * implementation, not by this signature.
     */
    void saveReportProcess(List<Object[]> reportProcessList);

    void updateReportProcess(List<Object[]> reportProcessList);

    /**
     * Takes a single request; the list overload below covers several requests in one call.
     */
    void updateReportProcessStatus(UpdateRptProcessStatusRequest request);

    /**
     * 批量更新报表状态
     * @param requestList 请求参数
     */
    void updateReportProcessStatus(List<UpdateRptProcessStatusRequest> requestList);

    /**
     * Takes a QFilter and a status string on top of the id arguments. The result nests a String
     * key over a map from Long to a list of Long.
     */
    Map<String, Map<Long, List<Long>>> getReportProcessEntityMap(Long modelId, Long schemeId, Long sceneId,
                                                                 Long periodId, Set<Long> entityIds, Set<Long> templateIds, QFilter filter, String statue);


    /**
     * Takes the same id filters as the list queries and a QFilter for status, but returns only how
     * many rows match.
     */
    Integer getReportProcessListRowCount(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                         Set<Long> entityIds, Set<Long> templateIds, QFilter statueFilter);


}
