/*
 * Immutable, serializable pair of an import template column's name and tip text. Both fields are
 * final and set only in the constructor.
 */
package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;

/**
 * 导入模板的列头：名称和提示
 */
public class Header implements Serializable {

    private static final long serialVersionUID = 1823460981153324077L;

    private final String name;
    private final String tips;

    public Header(String name, String tips) {
        this.name = name;
        this.tips = tips;
    }

    public String getName() {
        return name;
    }

    public String getTips() {
        return tips;
    }
}
