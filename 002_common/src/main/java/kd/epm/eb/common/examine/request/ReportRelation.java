/*
 * Holds a row of dimension numbers and a list of member tuples, each tuple matching those numbers
 * position by position.
 */
package kd.epm.eb.common.examine.request;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import kd.bos.exception.KDBizException;

public class ReportRelation implements Serializable {
    private String[] dimNumbers;
    private List<String[]> memberRelationList = new LinkedList<>();

    public String[] getDimNumbers() {
        return dimNumbers;
    }

    public void setDimNumbers(String[] dimNumbers) {
        this.dimNumbers = dimNumbers;
    }

    public List<String[]> getMemberRelationList() {
        return memberRelationList;
    }

    public void setMemberRelationList(List<String[]> memberRelationList) {
        this.memberRelationList = memberRelationList;
    }

    /**
     * Throws KDBizException for a null tuple, for a call made before setDimNumbers, or for a tuple
     * whose length differs from dimNumbers, such as two dimensions and a three-element array.
     * setMemberRelationList skips this check.
     */
    public void addMemberRelation(String[] memberRelation){
        if(null == memberRelation || null == dimNumbers || memberRelation.length != dimNumbers.length){
            throw new KDBizException("can't add memberRelation,please check");
        }else {
            this.memberRelationList.add(memberRelation);
        }
    }
}
