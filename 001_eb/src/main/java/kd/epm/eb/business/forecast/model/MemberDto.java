/*
 * Plain bean for one member in a dimension configuration. It holds the member's id, number, name
 * and scope, all as strings, and does no conversion or validation.
 */
package kd.epm.eb.business.forecast.model;

/**
 * 维度配置中的一个成员：编码、名称与范围（RangeEnum 的取值）
 */
public class MemberDto {

    private String id;

    private String number;

    private String name;

    /**
     * 范围，RangeEnum.getIndex() 的字符串
     */
    private String scope;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

}
