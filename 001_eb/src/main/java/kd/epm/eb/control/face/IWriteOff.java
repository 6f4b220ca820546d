package kd.epm.eb.control.face;

import java.util.List;

/**
 * 控制方案的核销设置：参与核销的单据
 */
public interface IWriteOff {

    /**
     * 核销的单据标识
     */
    List<String> getBills();
}
