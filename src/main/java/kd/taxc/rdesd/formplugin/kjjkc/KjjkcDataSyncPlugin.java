/*
 * Collects one or more taxpayer organizations and a year, then submits a real-time background job
 * that runs kd.taxc.rdesd.business.kjjkc.TxBackendTask with them. When the form is created, the
 * org field is prefilled from the permission-checked taxpayer org list, and the org picker is
 * limited to that same list. Pressing OK checks that both fields are set and turns the
 * multi-select org rows into ids. It then hands them to dispatch, which builds the job and shows
 * its progress form with the close-callback action id taskcloseback.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.taxc.bdtaxr.common.taxdeclare.draft.CalcTaskClick;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 生成可加计扣除税务摊销
 */
@SuppressWarnings("unchecked")
public class KjjkcDataSyncPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /** 确定按钮 */
    private static final String BTNOK = "btnok";

    /**
     * Both registrations are needed here: without them click and beforeF7Select would not receive
     * the OK press or the org picker's open event.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK);
        BasedataEdit orgs = this.getView().getControl("org");
        orgs.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // When the permitted list is empty, the org field is simply left unset.
        List<Long> orgList = RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
        if (CollectionUtils.isNotEmpty(orgList) && CollectionUtils.isNotEmpty(orgList)) {
            // The current request's org is used when it is permitted, otherwise the first
            // permitted org; e.g. with permitted [101, 205], current org 205 selects 205 and
            // current org 300 selects 101. The value is wrapped in an array because the field is
            // multi-select.
            if (orgList.contains(RequestContext.get().getOrgId())) {
                getModel().setValue("org", new Object[]{RequestContext.get().getOrgId()});
            } else {
                getModel().setValue("org", new Object[]{orgList.get(0).toString()});
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("org".equalsIgnoreCase(name)) {
            //获取组织数据权限
            List<Long> orgIdList = RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
            // Uses the same permitted ids as the prefill, so the picker lists only orgs the user
            // may choose.
            QFilter qFilter = new QFilter("id", "in", orgIdList);
            evt.addCustomQFilter(qFilter);
        }
    }

    /**
     * 点击事件:确定按钮
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String key = btn.getKey();
            if (BTNOK.equals(key)) {
                // Org is checked before year; each failure shows a tip and returns before any job
                // is built.
                if (CollectionUtils.isEmpty((DynamicObjectCollection) getModel().getValue("org"))) {
                    getView().showTipNotification(ResManager.loadKDString("请按要求填写“税务组织”。", "KjjkcDataSyncPlugin_0", "taxc-rdesd"));
                    return;
                }
                if (getModel().getValue("dateyear") == null) {
                    getView().showTipNotification(ResManager.loadKDString("请按要求填写“年度”。", "KjjkcDataSyncPlugin_1", "taxc-rdesd"));
                    return;
                }
                DynamicObjectCollection orgObj = (DynamicObjectCollection) getModel().getValue("org");
                // Each multi-select row holds the chosen org under fbasedataid and only its id is
                // kept, so two selected orgs give a two-element id list.
                List<Long> orgids = orgObj.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                Date dateyear = getModel().getDataEntity().getDate("dateyear");
                dispatch(orgids, dateyear);
            }
        }
    }

    /**
     * 同步处理数据任务
     *
     * @param org 组织id
     * @param dateyear 年度
     */
    public void dispatch(List<Long> org, Date dateyear) {
        // Every call gets a fresh random UUID, so each OK press submits a separate job rather than
        // reusing an earlier one.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("rdesd");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("生成可加计扣除税务摊销", "KjjkcDataSyncPlugin_2", "taxc-rdesd"));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.taxc.rdesd.business.kjjkc.TxBackendTask");
        Map<String, Object> params = new HashMap<>(8);
        params.put("org", org);
        // The year travels as a yyyy-MM-dd string together with the current user id, so the
        // backend task receives plain parameter values.
        params.put("dateyear", DateUtils.format(dateyear, "yyyy-MM-dd"));
        params.put("userId", RequestContext.get().getCurrUserId());
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("税务摊销同步进度", "KjjkcDataSyncPlugin_3", "taxc-rdesd"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // Lets the user move the progress form to the background while the job keeps running.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName(getClickClassName());
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * Class name of the click handler that the progress form is given.
     */
    private String getClickClassName() {
        return CalcTaskClick.class.getName();
    }
}
