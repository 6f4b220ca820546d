/*
 * An unchangeable label for a header group, naming a span of title columns by begin and end index.
 * The constructor does not check that begin is not after end.
 */
package kd.epm.eb.common.entity.impExp;

public class TitleGroup {
    /**
     * 分组名称
     */
    private String groupName;

    /**
     * 起止下标
     */
    private int beginIndex;
    private int endIndex;

    public TitleGroup(String groupName, int beginIndex, int endIndex) {
        this.groupName = groupName;
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getBeginIndex() {
        return beginIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
