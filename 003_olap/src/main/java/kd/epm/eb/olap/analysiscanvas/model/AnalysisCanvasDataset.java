/*
 * Serializable value holder for one analysis cube record, linking a canvas, a box and a dataset to
 * a model and a sequence number; AnalysisCubeService fills it from a stored row.
 */
package kd.epm.eb.olap.analysiscanvas.model;

import java.io.Serializable;

/**
 * 画布视界在一个数据集上的分析立方体：数据集立方体上序号为 seq 的沙盒（ShrekOlapUtils.getSandboxName(seq)）
 */
public class AnalysisCanvasDataset implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the stored eb_analysiscube row.
     */
    private long analysisCubeId;
    private long canvasId;
    private long boxId;
    private long datasetId;
    private long modelId;
    /**
     * Sequence number from which AnalysisCubeService derives the sandbox name through
     * ShrekOlapUtils.getSandboxName.
     */
    private int seq;

    public long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public void setAnalysisCubeId(long analysisCubeId) {
        this.analysisCubeId = analysisCubeId;
    }

    public long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(long canvasId) {
        this.canvasId = canvasId;
    }

    public long getBoxId() {
        return boxId;
    }

    public void setBoxId(long boxId) {
        this.boxId = boxId;
    }

    public long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(long datasetId) {
        this.datasetId = datasetId;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public String toString() {
        // modelId is left out of the text that the creation log line prints.
        return "AnalysisCanvasDataset{cubeId=" + analysisCubeId + ", canvas=" + canvasId + ", box=" + boxId
                + ", dataset=" + datasetId + ", seq=" + seq + "}";
    }
}
