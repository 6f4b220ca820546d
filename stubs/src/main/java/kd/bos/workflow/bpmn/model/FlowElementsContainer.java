/* Stand-in for the Kingdee Cosmic platform interface kd.bos.workflow.bpmn.model.FlowElementsContainer: a model part
   that holds flow elements. */
package kd.bos.workflow.bpmn.model;

import java.util.Collection;

public interface FlowElementsContainer {

    void addFlowElement(FlowElement element);

    FlowElement getFlowElement(String id);

    Collection<FlowElement> getFlowElements();
}
