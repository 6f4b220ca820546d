/* Stand-in for the Kingdee Cosmic platform class kd.bos.orm.query.QEmptyValue: the marker value of a QFilter whose
   operator takes no value ("is null", "is not null"). */
package kd.bos.orm.query;

import java.io.Serializable;

public final class QEmptyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    private Object readResolve() {
        return value;
    }

    @Override
    public String toString() {
        return "";
    }
}
