/*
 * Holds the result of a batch permission save: a success flag that starts false, a nested error
 * map whose leaves are sets of messages, and a set of general error messages. Both collections
 * start empty, so the getters return non-null until a setter passes null.
 */
package kd.epm.eb.common.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DimPermBatchResponse {

    private boolean successSave;

    private  Map<String, Map<String, Map<String, Set<String>>>> errorMap = new HashMap<>(16);

    private Set<String> baseErrorMsg = new HashSet<>(16);

    public boolean isSuccessSave() {
        return successSave;
    }

    public void setSuccessSave(boolean successSave) {
        this.successSave = successSave;
    }

    public Map<String, Map<String, Map<String, Set<String>>>> getErrorMap() {
        return errorMap;
    }

    public void setErrorMap(Map<String, Map<String, Map<String, Set<String>>>> errorMap) {
        this.errorMap = errorMap;
    }

    public Set<String> getBaseErrorMsg() {
        return baseErrorMsg;
    }

    public void setBaseErrorMsg(Set<String> baseErrorMsg) {
        this.baseErrorMsg = baseErrorMsg;
    }
}
