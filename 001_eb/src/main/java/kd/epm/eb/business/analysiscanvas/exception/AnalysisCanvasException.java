/*
 * Unchecked analysis-canvas exception that carries a numeric code along with its message.
 */
package kd.epm.eb.business.analysiscanvas.exception;

/**
 * 分析画布业务异常，code 返回给前端卡片
 */
public class AnalysisCanvasException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private Integer code;

    public AnalysisCanvasException(String message) {
        super(message);
        // The one-argument form always sets code 1.
        this.code = 1;
    }

    public AnalysisCanvasException(Integer code, String message) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
