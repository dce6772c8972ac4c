/*
 * Runs one data-gathering job as a Callable. A caller sets the request context and the engine
 * model and submits the instance to a thread pool; call then clears the organisation's data for
 * the period before the subclass engine fills it again. The subclass decides the template type,
 * how deletion works and what the run returns. getFutureList lets a caller wait for several
 * submitted jobs and surface a business exception raised in any of them.
 */
package kd.taxc.rdesd.formplugin.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * @description: 取数引擎基类，提交到线程池后先删除该组织本所属期的已有数据，再执行取数引擎
 */
public abstract class AbstractDataGatherEngine implements Callable<List<DynamicObject>> {

    private static final Log logger = LogFactory.getLog(AbstractDataGatherEngine.class);

    /**
     * 请求上下文
     */
    protected RequestContext ctx;

    /**
     * 引擎参数
     */
    private EngineModel engineModel;

    /**
     * 引擎对应的模板类型
     */
    public abstract String getTemplateType();

    /**
     * 删除该组织本所属期的已有数据
     */
    public abstract void deleteData(EngineModel model);

    /**
     * 执行取数引擎
     */
    public abstract List<DynamicObject> runEngine(EngineModel engineModel);

    public void setCtx(RequestContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Must be called before call; otherwise model is null and both abstract methods receive null.
     */
    public void setEngineModel(EngineModel engineModel) {
        this.engineModel = engineModel;
    }

    /**
     * 先删后取。引擎的异常包装一层后抛出，调用方在 future.get 得到的执行异常中按两层取出业务异常
     */
    @Override
    public List<DynamicObject> call() {
        // 进入时先取出本次的参数
        EngineModel model = this.engineModel;
        try {
            // Deleting first means the period ends up holding only what this run produces; if
            // deleteData throws, runEngine never starts.
            deleteData(model);
            return runEngine(model);
        } catch (Exception e) {
            logger.error("取数引擎执行失败:{}", e.getMessage());
            // Every exception, checked or not, is wrapped once with the original kept as cause, so
            // a Future.get caller sees ExecutionException, then this RuntimeException, then the
            // original.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 等待所有任务执行完成，任务中的业务异常原样抛出
     */
    protected List<Object> getFutureList(List<Future<Object>> futures) throws Exception {
        List<Object> results = new ArrayList<>(futures.size());
        // Results keep the order of the futures; each get blocks in turn, and the first failure
        // ends the loop without waiting on the remaining futures.
        for (Future<Object> future : futures) {
            try {
                results.add(future.get());
            } catch (ExecutionException e) {
                // Only a KDBizException that is the direct cause is rethrown as it is; any other
                // failure propagates as the ExecutionException itself.
                if (e.getCause() instanceof KDBizException) {
                    throw (KDBizException) e.getCause();
                }
                throw e;
            }
        }
        return results;
    }
}
