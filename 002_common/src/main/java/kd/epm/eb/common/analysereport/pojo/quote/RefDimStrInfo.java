package kd.epm.eb.common.analysereport.pojo.quote;

/**
 * The referenced function and parameter dimensions as comma-joined numbers (fields reffunctiondimnums,
 * refparamdimnums).
 */
public class RefDimStrInfo {

    private final String refFunctionDims;
    private final String refParamDims;

    public RefDimStrInfo(String refFunctionDims, String refParamDims) {
        this.refFunctionDims = refFunctionDims;
        this.refParamDims = refParamDims;
    }

    public String getRefFunctionDims() {
        return refFunctionDims;
    }

    public String getRefParamDims() {
        return refParamDims;
    }
}
