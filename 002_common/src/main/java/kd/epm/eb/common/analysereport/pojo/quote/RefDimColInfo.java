package kd.epm.eb.common.analysereport.pojo.quote;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Dimension numbers collected from referenced variables: dimensions given by a function and by a parameter.
 */
public class RefDimColInfo {

    private final Set<String> refFunctionDims = new LinkedHashSet<>(16);
    private final Set<String> refParamDims = new LinkedHashSet<>(16);

    public Set<String> getRefFunctionDims() {
        return refFunctionDims;
    }

    public Set<String> getRefParamDims() {
        return refParamDims;
    }
}
