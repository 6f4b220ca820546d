/*
 * Scheduled job that runs the shared data integration flow in input mode, ignoring the request
 * context and passing on only the parameter map.
 */
package kd.epm.eb.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class DataIntegrationInTask extends AbstractTask implements DataIntegrationTaskBase {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        execute(map);
    }

	@Override
	public boolean isOutput() {
		return false;
	}
}
