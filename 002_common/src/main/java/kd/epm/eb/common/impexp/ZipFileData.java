/*
 * An immutable record of one entry in a zip package. All three fields are final and are set only
 * in the constructor, so an instance never changes after it is built.
 */
package kd.epm.eb.common.impexp;

import java.io.Serializable;

/**
 * 压缩包中的一个文件：名称、类型、内容（JSON 文本或文件地址）
 */
public class ZipFileData implements Serializable {

    private static final long serialVersionUID = -5208347739902814017L;

    private final String name;
    private final ZipFileType type;
    /**
     * Whether this string is JSON text or a file address is told apart only by the entry's type.
     */
    private final String content;

    public ZipFileData(String name, ZipFileType type, String content) {
        this.name = name;
        this.type = type;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public ZipFileType getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
