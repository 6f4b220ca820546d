/*
 * Bean for one directed edge between two nodes named by strings; the two-argument constructor
 * takes source then target, and the empty one leaves both null for use with the setters.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 有向边：源节点 -> 目标节点
 */
public class EdgePojo implements Serializable {

    private static final long serialVersionUID = 2295508771642035914L;

    private String sourceString;
    private String targetString;

    public EdgePojo() {
    }

    public EdgePojo(String sourceString, String targetString) {
        this.sourceString = sourceString;
        this.targetString = targetString;
    }

    public String getSourceString() {
        return sourceString;
    }

    public void setSourceString(String sourceString) {
        this.sourceString = sourceString;
    }

    public String getTargetString() {
        return targetString;
    }

    public void setTargetString(String targetString) {
        this.targetString = targetString;
    }
}
