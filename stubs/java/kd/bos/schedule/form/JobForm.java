// Stand-in for the host platform: runs a job's task at once, then calls the view back with its task info.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo job = jobFormInfo.getJobInfo();
        // This stub runs the task at once in the calling thread; the platform schedules the job
        // and calls back later.
        AbstractTask task = (AbstractTask) Host.newInstance(job.getTaskClassname());
        Map<String, Object> params = JSON.parseObject(JSON.toJSONString(job.getParams()));
        task.execute(RequestContext.get(), params);
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setJobId(job.getId());
        taskInfo.setProgress(task.progressLog().isEmpty() ? 0 : task.progressLog().get(task.progressLog().size() - 1));
        taskInfo.setData(JSON.toJSONString(task.customData()));
        CloseCallBack callBack = jobFormInfo.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", JSON.toJSONString(taskInfo));
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
        }
    }
}
