/*
 * Holds the ids that tell which analysis target a write belongs to (a cube, or a canvas plus a
 * box) and a display order, and is Serializable so it can be passed along with the data. Each
 * partial constructor sets its unused ids to 0 and seq to 0. The no-arg constructor and the
 * setters can leave any field null. Code reading this class therefore has to treat both null and 0
 * as "not set".
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

public class AnalysisContext implements Serializable {
    private static final long serialVersionUID = -8439761963927319471L;

    // 表示对报表级别写入数据
    private Long analysisCubeId;
    // 表示对分析卡片标识
    private Long analysisCanvasId;
    // 表示对四性分析
    private Long analysisBoxId;
    // 四性分析展示顺序
    private Integer seq;

    /**
     * Leaves all four fields null, not 0 as the other constructors do, so a context built here and
     * filled through setters may still hold nulls.
     */
    public AnalysisContext() {

    }

    /**
     * Cube-level form: the canvas and box ids become 0 and seq becomes 0, so only the cube id
     * identifies the target.
     */
    public AnalysisContext(long analysisCubeId) {
        this.analysisCubeId = analysisCubeId;
        this.analysisCanvasId = 0L;
        this.analysisBoxId = 0L;
        this.seq = 0;
    }

    /**
     * Canvas and box form: the cube id is forced to 0, so this context never also points at a
     * cube.
     */
    public AnalysisContext(long analysisCanvasId, long analysisBoxId) {
        this.analysisCubeId = 0L;
        this.analysisCanvasId = analysisCanvasId;
        this.analysisBoxId = analysisBoxId;
        this.seq = 0;
    }

    public AnalysisContext(long analysisCubeId, long analysisCanvasId, long analysisBoxId, int seq) {
        this.analysisCubeId = analysisCubeId;
        this.analysisCanvasId = analysisCanvasId;
        this.analysisBoxId = analysisBoxId;
        this.seq = seq;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public void setAnalysisCubeId(Long analysisCubeId) {
        this.analysisCubeId = analysisCubeId;
    }

    public Long getAnalysisCanvasId() {
        return analysisCanvasId;
    }

    public void setAnalysisCanvasId(Long analysisCanvasId) {
        this.analysisCanvasId = analysisCanvasId;
    }

    public Long getAnalysisBoxId() {
        return analysisBoxId;
    }

    public void setAnalysisBoxId(Long analysisBoxId) {
        this.analysisBoxId = analysisBoxId;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
