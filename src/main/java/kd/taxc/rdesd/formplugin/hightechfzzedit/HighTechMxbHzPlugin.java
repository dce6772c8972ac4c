/*
 * Fills the "entryentity" grid with one row per declared project for an organisation and tax
 * period, read from a plain or edit-mode table. Clicking a row stores that project's id in the
 * root page cache under "mxb_selected", where other pages sharing that cache can read it. The
 * "detail" link on a row opens the "rdesd_mxb_gx_rpt" report in a new main tab. That report
 * receives the period, the organisation, the project id, its wcqk value and the operation status.
 * Load also registers this page's id as "step5_pageId" and clears any earlier selection.
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class HighTechMxbHzPlugin extends AbstractBillPlugIn implements HyperLinkClickListener, SelectRowsEventListener, RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        // Both hyperlink and row-click events of the grid are routed to this plugin.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Uses the parent view's page cache when there is one, so the page id and selection are
        // visible to the hosting page.
        IPageCache rootCache = (getView().getParentView() == null) ? getPageCache() : getView().getParentView().getService(IPageCache.class);
        rootCache.put("step5_pageId", getView().getPageId());
        // Until a row is clicked after this load, "mxb_selected" is absent.
        rootCache.remove("mxb_selected");
        rootCache.saveChanges();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String sbbid = (String) customParams.get("sbbid");
        // The period strings are parsed with the yyyy-MM-dd pattern before the emptiness check
        // below.
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        // 查询列表数据
        if (sbbid == null && (StringUtils.isEmpty(orgid) || StringUtils.isEmpty(skssqq) || StringUtils.isEmpty(skssqz))) {
            return;
        }

        String operationStatus = (String) customParams.get("OperationStatus");
        // "EDIT" is matched ignoring case, so "edit" also selects the edit-mode table.
        String tableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_gx_zc_tp" : "rdesd_fzz_gx_zc";

        // Rows must match the organisation id, parsed as a long, and both period bounds exactly.
        QFilter filter = new QFilter("taxorg", "=", Long.parseLong(orgid)).and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate));
        // The query also returns the project's name and number, and sorts by id descending so the
        // highest ids fill the top rows.
        DynamicObjectCollection dyoList = QueryServiceHelper.query(tableName,
                "taxorg,skssqq,skssqz,sbxm,sbxm.name,sbxm.number,wcqk,ryrgfy,zjtrfy,zjfyycqdtfy,wxzctxfy,sjfy,zbtsfyysyfy,qtfy,wtjnwbyjkffy,wtjwwbyjkffy"
                , new QFilter[]{filter}, "id  desc");
        // With no matching rows the method returns before deleting, so existing grid rows stay as
        // they were.
        if(CollectionUtils.isEmpty(dyoList)){
            return;
        }
        List<DynamicObject> mxInfoList = new ArrayList<>(dyoList);

        // Existing rows are removed and exactly one new row is created per query result, so row
        // index i maps to result i.
        this.getModel().deleteEntryData("entryentity");
        if (CollectionUtils.isNotEmpty(mxInfoList)) {
            this.getModel().batchCreateNewEntryRow("entryentity", mxInfoList.size());
            // The setValue calls between beginInit and endInit run in the model's initialisation
            // mode, and updateView then refreshes the grid once.
            this.getModel().beginInit();
            for (int row = 0; row < mxInfoList.size(); row++) {
                DynamicObject mxInfo = mxInfoList.get(row);
                getModel().setValue("taxorg", mxInfo.get("taxorg"), row);
                getModel().setValue("sbxm", mxInfo.get("sbxm"), row);
                getModel().setValue("wcqk", mxInfo.get("wcqk"), row);
                getModel().setValue("ryrgfy", mxInfo.get("ryrgfy"), row);
                getModel().setValue("zjtrfy", mxInfo.get("zjtrfy"), row);
                getModel().setValue("zjfyycqdtfy", mxInfo.get("zjfyycqdtfy"), row);
                getModel().setValue("wxzctxfy", mxInfo.get("wxzctxfy"), row);
                getModel().setValue("sjfy", mxInfo.get("sjfy"), row);
                getModel().setValue("zbtsfyysyfy", mxInfo.get("zbtsfyysyfy"), row);
                getModel().setValue("qtfy", mxInfo.get("qtfy"), row);
                getModel().setValue("wtjnwbyjkffy", mxInfo.get("wtjnwbyjkffy"), row);
                getModel().setValue("wtjwwbyjkffy", mxInfo.get("wtjwwbyjkffy"), row);
                // This localised text is the link label that hyperLinkClick reacts to.
                getModel().setValue("detail",
                        ResManager.loadKDString("查看详情", "HighTechMxbHzPlugin_0", "taxc-rdesd"), row);
            }
            this.getModel().endInit();
            getView().updateView("entryentity");
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // A negative row index means no row was hit, and the cached selection is left unchanged.
        if(evt.getRow()<0){
            return;
        }
        DynamicObject dynamicObject = this.getModel().getEntryEntity("entryentity").get(evt.getRow());
        if(dynamicObject==null){
            return;
        }
        // The project id is stored as a string.
        String sbxmId = dynamicObject.getString("sbxm.id");

        // The selection is stored in the same cache that afterCreateNewData clears on reload.
        IPageCache rootPageCache = (getView().getParentView() == null) ? getPageCache() : getView().getParentView().getService(IPageCache.class);
        rootPageCache.put("mxb_selected", sbxmId);
        rootPageCache.saveChanges();

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int index = hyperLinkClickEvent.getRowIndex();
        // The clicked row index is used directly to read that entry's project and wcqk.
        DynamicObject entry = this.getModel().getEntryEntity("entryentity").get(index);
        Map<String, Object> showParameter = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) showParameter.get("orgid");
        String skssqq = (String) showParameter.get("skssqq");
        String skssqz = (String) showParameter.get("skssqz");
        long sbxmId = entry.getLong("sbxm.id");
        String wcqk = entry.getString("wcqk");
        String operationStatus = (String) getView().getFormShowParameter().getCustomParams().get("OperationStatus");
        Map<String,Object> customParams = new HashMap<>();
        customParams.put("skssqq", skssqq);
        customParams.put("skssqz", skssqz);
        customParams.put("orgid", orgid);
        // The organisation id is passed under both "orgid" and "taxorg".
        customParams.put("taxorg", orgid);
        customParams.put("sbxmId", sbxmId);
        customParams.put("wcqk", wcqk);
        customParams.put("OperationStatus", operationStatus);
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId("rdesd_mxb_gx_rpt");
        // The tab caption combines the localised pattern with the row's project number.
        String msg = String.format(ResManager.loadKDString("%s 辅助账", "HighTechMxbHzPlugin_1", "taxc-rdesd"),entry.getString("sbxm.number"));
        param.setCaption(msg);
        param.setCustomParams(customParams);
        // The report opens in a new main tab rather than inside this page.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }
}
