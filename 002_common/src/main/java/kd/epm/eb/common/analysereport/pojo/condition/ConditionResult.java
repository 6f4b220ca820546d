package kd.epm.eb.common.analysereport.pojo.condition;

/**
 * Result of evaluating a judge condition: whether it holds and the text to show (difference, rate, ...).
 */
public class ConditionResult {

    private boolean succeed;
    private String result;

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "ConditionResult{succeed=" + succeed + ", result=" + result + '}';
    }
}
