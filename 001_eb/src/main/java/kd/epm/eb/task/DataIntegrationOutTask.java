/*
 * Scheduled job that runs the shared data integration flow in output mode, so schemes are resolved
 * from the output scheme entity; the request context is ignored.
 */
package kd.epm.eb.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class DataIntegrationOutTask extends AbstractTask implements DataIntegrationTaskBase {

    private static final Log log = LogFactory.getLog(DataIntegrationOutTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        execute(map);
    }

	@Override
	public boolean isOutput() {
		return true;
	}
}
