/* Stand-in for the Kingdee Cosmic platform class kd.bos.workflow.bpmn.model.FlowNode: a workflow node with its
   incoming and outgoing sequence flows. */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public class FlowNode extends FlowElement {

    private List<SequenceFlow> incomingFlows = new ArrayList<>();

    private List<SequenceFlow> outgoingFlows = new ArrayList<>();

    public List<SequenceFlow> getIncomingFlows() {
        return incomingFlows;
    }

    public void setIncomingFlows(List<SequenceFlow> incomingFlows) {
        this.incomingFlows = incomingFlows;
    }

    public List<SequenceFlow> getOutgoingFlows() {
        return outgoingFlows;
    }

    public void setOutgoingFlows(List<SequenceFlow> outgoingFlows) {
        this.outgoingFlows = outgoingFlows;
    }
}
