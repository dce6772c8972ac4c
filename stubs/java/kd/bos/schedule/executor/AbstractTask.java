// Stand-in for the host platform: a scheduled task; keeps its progress and custom data for the caller.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private final List<Integer> progressLog = new ArrayList<>();
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress) {
        progressLog.add(progress);
    }

    public void feedbackProgress(int progress, String description, Map<String, Object> data) {
        // description and data are dropped in this stub; the platform reports them with the
        // progress.
        progressLog.add(progress);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData = data;
    }

    /** Every progress the task reported, in order. */
    public List<Integer> progressLog() {
        return progressLog;
    }

    public Map<String, Object> customData() {
        return customData;
    }
}
