/*
 * Runs the gathering engines for one organization, period and declare type, and turns every
 * failure into a KDBizException after logging its stack trace.
 */
package kd.taxc.rdesd.formplugin.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public class ApportionGatherHandle {
    private static final Log logger = LogFactory.getLog(ApportionGatherHandle.class);

    public static void calFzzStepTwoData(String orgId, String startdate, String enddate, String type){
        EngineModel engineModel = new EngineModel(orgId, startdate, enddate, type, null);
        List<EngineModel> engineModels = new ArrayList<>();
        engineModels.add(engineModel);
        try {
            ExpenseEngineUtils.execute(RequestContext.getOrCreate(), engineModels);
        } catch (Exception t){
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(t);
            logger.error("计算出现异常:" + exceptionStackTraceMessage);
            // ExpenseEngineUtils.execute throws TimeoutException when an engine runs past its
            // 15-minute wait; the user then gets a message asking for narrower gathering and
            // apportioning rules.
            if (t instanceof TimeoutException) {
                throw new KDBizException(ResManager.loadKDString("计算超时，请细化归集、分摊规则后再重试。","ApportionGatherHandle_0", "taxc-rdesd"));
            }
            if (t instanceof KDBizException) {
                throw (KDBizException)t;
            }
            // A KDBizException two causes deep, such as one wrapped inside the ExecutionException
            // from a future, is rethrown so that its own message reaches the user.
            if (t.getCause() != null && t.getCause().getCause() instanceof KDBizException) {
                throw (KDBizException)t.getCause().getCause();
            }
            // Any other failure keeps only its message; its stack trace was logged above.
            throw new KDBizException(t.getMessage());
        }
    }
}
