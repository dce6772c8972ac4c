/*
 * Submits each gathering engine whose template type matches an engine model's declare type to a
 * shared thread pool, then blocks until those engines finish. Models are handled one at a time:
 * every matching engine for one model must finish before the next model's engines are submitted.
 */
package kd.taxc.rdesd.formplugin.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;

/**
 * @description: 引擎工具类
 */
public class ExpenseEngineUtils {
    /**
     * 执行任务队列
     */
    private static final List<Supplier<AbstractDataGatherEngine>> ENGINE_TASK_LIST = new ArrayList<>(2);

    static {
        // Each run creates its own engine instances, so runs at the same time never share their
        // context and model.
        ENGINE_TASK_LIST.add(YfDataGatherEngine::new);
        ENGINE_TASK_LIST.add(GxDataGatherEngine::new);
    }

    /**
     * 执行所有引擎
     *
     * @param context      请求上下文
     * @param engineModels 引擎参数
     */
    public static void execute(RequestContext context, List<EngineModel> engineModels) throws InterruptedException, ExecutionException, TimeoutException {
        // The future list is reused across models and cleared after each model's wait.
        List<Future<?>> futures = new ArrayList<>(ENGINE_TASK_LIST.size());
        for (EngineModel engineModel : engineModels) {
            String declareType = engineModel.getDeclareType();
            for (Supplier<AbstractDataGatherEngine> engine : ENGINE_TASK_LIST) {
                AbstractDataGatherEngine task = engine.get();
                // Matching ignores case, and a null declare type throws here. A new engine is
                // built from its supplier for every model, even when its type does not match.
                if (declareType.equalsIgnoreCase(task.getTemplateType())) {
                    task.setCtx(context);
                    task.setEngineModel(engineModel);
                    futures.add(ThreadPoolsService.getInstance().submitFutrue(task));
                }
            }

            // 同步等待引擎执行返回结果
            for (Future<?> future : futures) {
                // Each future gets up to 900 seconds. A timeout throws TimeoutException and a
                // failed engine throws ExecutionException; either one ends the loop without
                // waiting for the remaining futures.
                future.get(15 * 60L, TimeUnit.SECONDS);
            }
            futures.clear();
        }
    }
}
