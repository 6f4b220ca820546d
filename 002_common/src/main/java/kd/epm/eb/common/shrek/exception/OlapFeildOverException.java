/*
 * Business exception carrying only a message, for text that is longer than the multidimensional
 * database can store.
 */
package kd.epm.eb.common.shrek.exception;

import kd.bos.exception.KDBizException;

/**
 * 写入多维数据库的文本超出存储长度
 */
public class OlapFeildOverException extends KDBizException {

    private static final long serialVersionUID = -5096217384468120334L;

    public OlapFeildOverException(String message) {
        super(message);
    }
}
