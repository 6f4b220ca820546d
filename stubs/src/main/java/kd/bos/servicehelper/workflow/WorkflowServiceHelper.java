/* Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.workflow.WorkflowServiceHelper: the workflow
   engine. The next user-task nodes of each running business object (by business key) are kept in memory, set by a
   test or example with setNextUserTaskNodes; each map holds the node under "nextNode". */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.bpmn.model.FlowElement;

public final class WorkflowServiceHelper {

    private static final Map<String, List<FlowElement>> NEXT_NODES = new ConcurrentHashMap<>();

    private WorkflowServiceHelper() {
    }

    public static void setNextUserTaskNodes(String businessKey, List<? extends FlowElement> nodes) {
        NEXT_NODES.put(businessKey, new ArrayList<>(nodes));
    }

    public static void clear() {
        NEXT_NODES.clear();
    }

    public static List<Map<String, Object>> getNextUserTaskNodeByBusinessKey(String businessKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<FlowElement> nodes = businessKey == null ? null : NEXT_NODES.get(businessKey);
        if (nodes == null) {
            return result;
        }
        for (FlowElement node : nodes) {
            Map<String, Object> m = new HashMap<>();
            m.put("nextNode", node);
            m.put("nodeId", node.getId());
            m.put("nodeName", node.getName());
            result.add(m);
        }
        return result;
    }
}
