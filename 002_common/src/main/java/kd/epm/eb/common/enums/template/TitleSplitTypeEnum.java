/*
 * Names the three ways a title can be cut, LEFT, RIGHT and NONE, each keyed by a lowercase type
 * string and carrying a multilingual description.
 */
package kd.epm.eb.common.enums.template;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @description none: 不截取
 **/
public enum TitleSplitTypeEnum {
    LEFT("left", getLeft()),
    RIGHT("right", getRight()),
    NONE("none", getNone());

    private String type;
    private MultiLangEnumBridge desc;

    TitleSplitTypeEnum(String type, MultiLangEnumBridge desc){
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc(){
        return desc.loadKDString();
    }

    /**
     * Unlike the other enums here, these labels name the epm-eb-spread resource project instead of
     * epm-eb-common.
     */
    private static MultiLangEnumBridge getLeft() {
        return new MultiLangEnumBridge("从左截取", "TitleSplitTypeEnum_1", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getRight() {
        return new MultiLangEnumBridge("从右截取", "TitleSplitTypeEnum_2", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getNone() {
        return new MultiLangEnumBridge("不截取", "TitleSplitTypeEnum_3", "epm-eb-spread");
    }
}
