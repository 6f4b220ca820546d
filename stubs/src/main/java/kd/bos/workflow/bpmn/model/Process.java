/* Stand-in for the Kingdee Cosmic platform class kd.bos.workflow.bpmn.model.Process: a workflow process with its
   elements and variables. Adding an element sets this process as its parent container. */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Process implements FlowElementsContainer {

    private String id;

    private String name;

    private final Map<String, FlowElement> flowElements = new LinkedHashMap<>();

    private List<Variable> variables = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void addFlowElement(FlowElement element) {
        flowElements.put(element.getId() == null ? String.valueOf(flowElements.size()) : element.getId(), element);
        element.setParentContainer(this);
    }

    @Override
    public FlowElement getFlowElement(String id) {
        return flowElements.get(id);
    }

    @Override
    public Collection<FlowElement> getFlowElements() {
        return flowElements.values();
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public void addVariable(Variable variable) {
        variables.add(variable);
    }
}
