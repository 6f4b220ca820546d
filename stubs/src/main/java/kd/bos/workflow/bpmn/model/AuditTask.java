/* Stand-in for the Kingdee Cosmic platform class kd.bos.workflow.bpmn.model.AuditTask: an approval node. */
package kd.bos.workflow.bpmn.model;

public class AuditTask extends FlowNode {
}
