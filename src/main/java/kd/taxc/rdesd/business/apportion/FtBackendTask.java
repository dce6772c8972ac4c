/*
 * Runs the cost apportionment for one tax organization and period as a scheduled background task.
 * It reads the organization id, the period bounds and the declaration purpose from the task
 * parameters, chooses the jjkc or the high-tech apportionment business, and calls
 * generateCostApportion. Progress is reported at 0, 1, 99 and 100. The outcome always goes back to
 * the caller as custom data with a success flag.
 */
package kd.taxc.rdesd.business.apportion;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 费用分摊后台任务（申报第四步调整时触发）：按申报项目用途执行费用分摊，生成分摊汇总
 * <p>
 * 参数：taxorg 税务组织id，skssqq/skssqz 税款所属期（yyyy-MM-dd），sbXmPurpose 申报项目用途（jjkc 加计扣除，其他为高新）
 * </p>
 */
public class FtBackendTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(FtBackendTask.class);

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        this.feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "FtBackendTask_0", "taxc-rdesd"), null);
        // String.valueOf turns a missing taxorg into the text "null", so Long.parseLong below
        // throws and the task reports success false instead of ending with an uncaught exception.
        String taxorg = String.valueOf(params.get("taxorg"));
        String skssqq = (String) params.get("skssqq");
        String skssqz = (String) params.get("skssqz");
        String sbXmPurpose = (String) params.get("sbXmPurpose");
        this.feedbackProgress(1);
        HashMap<String, Object> result = new HashMap<>();
        try {
            Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
            Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
            getApportionBusiness(sbXmPurpose).generateCostApportion(Long.parseLong(taxorg), startDate, endDate);
            this.feedbackProgress(99);
            result.put("success", "true");
            this.feedbackProgress(100);
        } catch (Exception e) {
            // Any exception from parsing or apportioning skips progress 99 and 100, and errorMsg
            // carries the exception message back with success false.
            logger.error("执行分摊失败", e);
            result.put("success", "false");
            result.put("errorMsg", e.getMessage());
        }
        this.feedbackCustomdata(result);
    }

    /**
     * 加计扣除（jjkc，忽略大小写）用加计扣除分摊，其他用高新分摊
     */
    private static AbstractCostApportionBusiness getApportionBusiness(String sbXmPurpose) {
        if ("jjkc".equalsIgnoreCase(sbXmPurpose)) {
            return new FzzCostApportionBusiness();
        }
        return new GxFzzCostApportionBusiness();
    }
}
