/*
 * Lists the three forms in which the content of a compressed file can be obtained.
 */
package kd.epm.eb.common.impexp;

/**
 * 获取压缩文件类型
 */
public enum ZipFileType {

    URL,

    /**
     * json字符串
     */
    JSON,

    WORKBOOK
}
