/* Stand-in for the Kingdee Cosmic platform class kd.bos.workflow.bpmn.model.FlowElement: a node or flow of a
   workflow model; holds what is set on it. */
package kd.bos.workflow.bpmn.model;

public class FlowElement {

    private String id;

    private String number;

    private String name;

    private FlowElementsContainer parentContainer;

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

    public FlowElementsContainer getParentContainer() {
        return parentContainer;
    }

    public void setParentContainer(FlowElementsContainer parentContainer) {
        this.parentContainer = parentContainer;
    }
}
