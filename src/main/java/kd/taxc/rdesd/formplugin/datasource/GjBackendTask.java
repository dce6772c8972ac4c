/*
 * Background job that runs the gathering calculation for a tax organization and period and reports
 * its progress. It reads its parameters, hands them to ApportionGatherHandle, and ends by sending
 * a result map with success true, or false plus the error message.
 */
package kd.taxc.rdesd.formplugin.datasource;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class GjBackendTask extends AbstractTask {
    private int progress = 0;

    public GjBackendTask() {
    }

    public int getProgress() {
        return this.progress;
    }

    /**
     * Progress only moves forward and stays within 0 to 100. With progress at 99, setProgress(50)
     * keeps 99, and setProgress(150) first stores 150 and then clamps it to 100.
     */
    public void setProgress(int progress) {
        if (this.progress < progress) {
            this.progress = progress;
        }

        if (this.progress > 100) {
            this.progress = 100;
        } else if (this.progress < 0) {
            this.progress = 0;
        }

    }

    private int getAndSetProgress(int progress) {
        this.setProgress(progress);
        return this.getProgress();
    }

    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        this.feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。","GjBackendTask_0", "taxc-rdesd"), null);
        // String.valueOf turns a missing taxorg into the text "null" instead of failing, while the
        // other three values are cast to String.
        String taxorg = String.valueOf(params.get("taxorg"));
        String skssqq = (String)params.get("skssqq");
        String skssqz = (String)params.get("skssqz");
        String sbXmPurpose = (String)params.get("sbXmPurpose");
        this.feedbackProgress(this.getAndSetProgress(1));
        HashMap<String, Object> result = new HashMap<>();

        try {
            // A purpose of jjkc, in any letter case, selects declare type HZB001; any other value,
            // including null, selects hnte_fzzhz.
            if ("jjkc".equalsIgnoreCase(sbXmPurpose)) {
                ApportionGatherHandle.calFzzStepTwoData(taxorg, skssqq, skssqz, "HZB001");
            } else {
                ApportionGatherHandle.calFzzStepTwoData(taxorg, skssqq, skssqz, "hnte_fzzhz");
            }

            this.feedbackProgress(this.getAndSetProgress(99));
            result.put("success", "true");
            this.feedbackProgress(this.getAndSetProgress(100));
        } catch (Exception e) {
            result.put("success", "false");
            result.put("errorMsg", e.getMessage());
        }

        this.feedbackCustomdata(result);
    }
}
