/*
 * States of a data fetch run. Each carries a string code from "1" (preparing) to "4" (success),
 * which `getVal` returns.
 */
package kd.epm.eb.business.dataintegration.entity;

public enum IntegrationExecStatus {



    /**
     * 准备中
     */
    WAIT("1"),

    /**
     * 取数中
     */
    ING("2"),

    /**
     * 取数失败
     */
    FAIL("3"),

    /**
     *
     * 取数成功
     */
    SUSS("4");

    private final String val;


    IntegrationExecStatus(String val) {
        this.val = val;
    }


    public String getVal() {
        return val;
    }
}
