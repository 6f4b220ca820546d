/* Stand-in for the Kingdee Cosmic platform class kd.bos.schedule.executor.AbstractTask: base of scheduled tasks.
   The scheduler (here: whoever runs the task) calls execute(context, params); the progress and custom data that the
   task feeds back are recorded and can be read back with getProgressList/getProgress/getCustomData. */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private final List<Progress> progressList = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Object> customData = Collections.synchronizedMap(new HashMap<>());

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        progressList.add(new Progress(percent, desc, data));
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        if (data != null) {
            customData.putAll(data);
        }
    }

    public List<Progress> getProgressList() {
        return new ArrayList<>(progressList);
    }

    public int getProgress() {
        synchronized (progressList) {
            return progressList.isEmpty() ? 0 : progressList.get(progressList.size() - 1).getPercent();
        }
    }

    public Map<String, Object> getCustomData() {
        return new HashMap<>(customData);
    }

    /** One progress report fed back by the task. */
    public static final class Progress {
        private final int percent;
        private final String desc;
        private final Map<String, Object> data;

        public Progress(int percent, String desc, Map<String, Object> data) {
            this.percent = percent;
            this.desc = desc;
            this.data = data;
        }

        public int getPercent() {
            return percent;
        }

        public String getDesc() {
            return desc;
        }

        public Map<String, Object> getData() {
            return data;
        }
    }
}
