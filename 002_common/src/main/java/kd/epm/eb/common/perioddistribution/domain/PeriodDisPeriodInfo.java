package kd.epm.eb.common.perioddistribution.domain;

import java.io.Serializable;

/**
 * A leaf period of a period distribution: its number and its month suffix used for ordering.
 */
public class PeriodDisPeriodInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private int suff;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSuff() {
        return suff;
    }

    public void setSuff(int suff) {
        this.suff = suff;
    }
}
