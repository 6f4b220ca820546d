/* Stand-in for the Kingdee Cosmic platform class kd.bos.workflow.bpmn.model.EndEvent: the end node of a process. */
package kd.bos.workflow.bpmn.model;

public class EndEvent extends FlowNode {
}
