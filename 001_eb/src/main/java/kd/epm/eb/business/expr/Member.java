/*
 * An immutable dimension member of the expression engine, created by Coordy.getMember with its
 * dimension position and its index within that dimension.
 */
package kd.epm.eb.business.expr;

import java.util.Objects;

/**
 * 表达式引擎里的维度成员：维度、编码，以及在坐标系（Coordy）里的维度序号与成员序号
 */
public class Member {

    private final String dimNumber;
    private final String number;
    private final int dimIndex;
    private final int index;

    public Member(String dimNumber, String number, int dimIndex, int index) {
        this.dimNumber = dimNumber;
        this.number = number;
        this.dimIndex = dimIndex;
        this.index = index;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getNumber() {
        return number;
    }

    public int getDimIndex() {
        return dimIndex;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Member)) {
            return false;
        }
        Member member = (Member) o;
        // Equality uses the dimension code and the two indices but not the member number, which
        // Coordy already ties to the index within one dimension.
        return dimIndex == member.dimIndex && index == member.index && Objects.equals(dimNumber, member.dimNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimNumber, dimIndex, index);
    }

    @Override
    public String toString() {
        // Prints in formula form, for example Account@A001.
        return dimNumber + "@" + number;
    }
}
