/*
 * Reads one data cell given by dimension-to-member pairs. calc pushes a child evaluator and sets
 * each pair as that child's current member; dimensions that are not listed keep the evaluator's
 * current member. It then reads the cell value and converts it to the configured return type. When
 * realMembers is set, it replaces the formula's members for evaluation, the key and printing. Any
 * non-null read clears the parent evaluator's all-null flag.
 */
package kd.epm.eb.business.expr.expr;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 成员组引用：[维度@成员,维度@成员...]，未给出的维度取求值上下文的当前成员；取到的值即该单元格的值
 */
public class MemberGroupExpr implements IExpress {

    /**
     * 维度编码 -> 成员编码（公式中的写法，可能是变量）
     */
    private final Map<String, String> members;

    /**
     * 填充后（变量替换为实际成员）的成员
     */
    private Map<String, String> realMembers;

    private Long datasetId;

    /**
     * Defaults to Number, so read values are converted to BigDecimal unless setReturnType changes
     * this.
     */
    private Type returnType = Type.Number;

    public MemberGroupExpr(Map<String, String> members) {
        // Copied, keeping the insertion order of the caller's map.
        this.members = new LinkedHashMap<>(members);
    }

    public Map<String, String> getMembers() {
        return members;
    }

    public Map<String, String> getRealMembers() {
        // Falls back to the formula's members until setRealMembers is given a non-null map.
        return realMembers == null ? members : realMembers;
    }

    public void setRealMembers(Map<String, String> realMembers) {
        // Passing null goes back to using the original members.
        this.realMembers = realMembers == null ? null : new LinkedHashMap<>(realMembers);
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setReturnType(Type returnType) {
        this.returnType = returnType;
    }

    /**
     * 按维度排序的成员键：dim@member,dim@member
     */
    public String getMemberKey() {
        StringBuilder sb = new StringBuilder();
        // TreeMap sorts by dimension code, so the key does not depend on input order. For example,
        // {Entity:E1, Account:A1} gives Account@A1,Entity@E1.
        for (Map.Entry<String, String> e : new TreeMap<>(getRealMembers()).entrySet()) {
            sb.append(sb.length() == 0 ? "" : ",").append(e.getKey()).append('@').append(e.getValue());
        }
        return sb.toString();
    }

    @Override
    public Object calc(Evaluator evaluator) {
        Evaluator child = evaluator.push();
        for (Map.Entry<String, String> e : getRealMembers().entrySet()) {
            child.setCurrentMember(e.getKey(), e.getValue());
        }
        Object value = child.getValue();
        if (value != null) {
            // The flag is cleared on the parent evaluator, not on the child used for the read.
            evaluator.setAllNull(false);
        }
        // Text that is not a number, such as "abc", becomes null instead of throwing. "12.5"
        // becomes 12.5.
        if (returnType == Type.Number && value != null && !(value instanceof BigDecimal)) {
            try {
                return new BigDecimal(value.toString());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (returnType == Type.String && value != null) {
            return value.toString();
        }
        // Null passes through unchanged for every return type.
        return value;
    }

    @Override
    public Type getReturnType() {
        return returnType;
    }

    @Override
    public String toString() {
        return "[" + getMemberKey() + "]";
    }
}
