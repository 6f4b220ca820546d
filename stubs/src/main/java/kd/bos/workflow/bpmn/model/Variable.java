/* Stand-in for the Kingdee Cosmic platform class kd.bos.workflow.bpmn.model.Variable: a process variable. */
package kd.bos.workflow.bpmn.model;

public class Variable {

    private String name;

    private String type;

    private Object defaultValue;

    public Variable() {
    }

    public Variable(String name, Object defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
