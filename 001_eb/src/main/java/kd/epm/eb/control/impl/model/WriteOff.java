/*
 * Holds the bill form identifiers that take part in a control scheme's write-off. The constructor
 * copies the given list, treating null as empty, and getBills returns the live list.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.control.face.IWriteOff;

/**
 * 控制方案的核销设置：参与核销的单据（表单标识）
 */
public class WriteOff implements IWriteOff, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> bills = new ArrayList<>(4);

    public WriteOff() {
    }

    public WriteOff(List<String> bills) {
        if (bills != null) {
            this.bills.addAll(bills);
        }
    }

    @Override
    public List<String> getBills() {
        return bills;
    }
}
