/*
 * Holds the current member of each dimension of a Coordy during evaluation and asks the
 * IDataReader for the value at that position. push copies the member array into a child, so a
 * nested evaluation can change members without touching the parent. The child's allNull flag
 * starts fresh at true.
 */
package kd.epm.eb.business.expr;

import java.util.Arrays;

/**
 * 求值上下文：当前各维度成员、取数器，以及“引用的数据是否全为空”的标记。
 * push() 得到一个子上下文：成员可单独修改，全空标记不回传。
 */
public class Evaluator {

    private final Coordy coordy;

    private final IDataReader dataReader;

    private final Member[] currentMembers;

    /**
     * Starts as true and changes only through setAllNull.
     */
    private boolean allNull = true;

    public Evaluator(Coordy coordy, IDataReader dataReader) {
        this(coordy, dataReader, new Member[coordy.size()]);
    }

    private Evaluator(Coordy coordy, IDataReader dataReader, Member[] currentMembers) {
        this.coordy = coordy;
        this.dataReader = dataReader;
        this.currentMembers = currentMembers;
    }

    public Coordy getCoordy() {
        return coordy;
    }

    public IDataReader getDataReader() {
        return dataReader;
    }

    public Member[] getCurrentMembers() {
        return currentMembers;
    }

    public void setCurrentMember(Member member) {
        // The member goes into the slot of its dimension index; a null or out-of-range member is
        // ignored.
        if (member != null && member.getDimIndex() >= 0 && member.getDimIndex() < currentMembers.length) {
            currentMembers[member.getDimIndex()] = member;
        }
    }

    /**
     * 按维度编码与成员编码设置当前成员
     */
    public void setCurrentMember(String dimNumber, String memberNumber) {
        // An unknown member number is registered in the Coordy as a side effect; an unknown
        // dimension gives null, which is then ignored.
        setCurrentMember(coordy.getMember(dimNumber, memberNumber));
    }

    public boolean isAllNull() {
        return allNull;
    }

    public void setAllNull(boolean allNull) {
        this.allNull = allNull;
    }

    public Evaluator push() {
        return new Evaluator(coordy, dataReader, Arrays.copyOf(currentMembers, currentMembers.length));
    }

    /**
     * 当前成员组合的值
     */
    public Object getValue() {
        // Without a reader the value is null.
        return dataReader == null ? null : dataReader.getByEvaluator(this);
    }
}
