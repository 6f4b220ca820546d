/* Stand-in for the Kingdee Cosmic platform class kd.bos.workflow.bpmn.model.SequenceFlow: the flow between two nodes.
   connect() links it to the outgoing flows of the source and the incoming flows of the target. */
package kd.bos.workflow.bpmn.model;

public class SequenceFlow extends FlowElement {

    private FlowElement sourceFlowElement;

    private FlowElement targetFlowElement;

    public SequenceFlow() {
    }

    public SequenceFlow(FlowNode source, FlowNode target) {
        connect(source, target);
    }

    public final void connect(FlowNode source, FlowNode target) {
        this.sourceFlowElement = source;
        this.targetFlowElement = target;
        if (source != null) {
            source.getOutgoingFlows().add(this);
        }
        if (target != null) {
            target.getIncomingFlows().add(this);
        }
    }

    public FlowElement getSourceFlowElement() {
        return sourceFlowElement;
    }

    public void setSourceFlowElement(FlowElement sourceFlowElement) {
        this.sourceFlowElement = sourceFlowElement;
    }

    public FlowElement getTargetFlowElement() {
        return targetFlowElement;
    }

    public void setTargetFlowElement(FlowElement targetFlowElement) {
        this.targetFlowElement = targetFlowElement;
    }
}
