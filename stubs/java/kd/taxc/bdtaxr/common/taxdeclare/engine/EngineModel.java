// Stand-in for the tax base library: what an engine runs for (org, period "yyyy-MM-dd", declare type).
package kd.taxc.bdtaxr.common.taxdeclare.engine;

public class EngineModel {

    private final String orgId;
    private final String startDate;
    private final String endDate;
    private final String declareType;

    public EngineModel(String orgId, String startDate, String endDate, String declareType, Object extParam) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.declareType = declareType;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getDeclareType() {
        return declareType;
    }
}
