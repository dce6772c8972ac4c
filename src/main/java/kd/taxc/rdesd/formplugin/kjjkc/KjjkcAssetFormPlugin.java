/*
 * Drives the asset bill form: it locks key fields when editing, prefills the accounting org, and
 * controls how three basedata pickers choose their values. registerListener attaches this class to
 * the project, asset code and tax org fields, and beforeF7Select then handles each of them. The
 * project field never shows its standard picker; instead it opens the modal rdesd_kjjkccost page,
 * and closedCallBack copies that page's returned project ids, cost and per-project amounts into
 * the bill. The asset code and tax org pickers are both narrowed by the accounting org already set
 * on the bill, so that org should be chosen first.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

import org.apache.commons.collections4.CollectionUtils;

public class KjjkcAssetFormPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {
        BaseView baseView = (BaseView) e.getSource();
        // Only bills opened in EDIT status lock these fields; new bills leave them editable.
        if (OperationStatus.EDIT.equals(baseView.getFormShowParameter().getStatus())) {
            this.getView().setEnable(false,"accountorg");
            this.getView().setEnable(false,"taxcorg");
            this.getView().setEnable(false,"assetcode");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("accountorg");
        // The parameter comes from the list plugin's beforeShowBill, where it is null unless
        // exactly one org was filtered, so in that case the field is left blank.
        if (!ObjectUtils.isEmpty(orgid)) {
            this.getModel().setValue("accountorg", orgid);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit sbxmnumberEdit = this.getControl("sbxmnumber");
        sbxmnumberEdit.addBeforeF7SelectListener(this);
        BasedataEdit assetcode = this.getControl("assetcode");
        assetcode.addBeforeF7SelectListener(this);
        BasedataEdit taxcorg = this.getControl("taxcorg");
        taxcorg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("sbxmnumber".equalsIgnoreCase(name)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("rdesd_kjjkccost");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 设置返回的回调函数
            CloseCallBack closeCallBack = new CloseCallBack(this, "rdesd_kjjkccost");
            formShowParameter.setCloseCallBack(closeCallBack);
            // 显示页面
            this.getView().showForm(formShowParameter);
            // Cancelling stops the standard F7 list from opening, so the project value can only be
            // set through the callback.
            evt.setCancel(true);
        } else if ("assetcode".equalsIgnoreCase(name)) {
            // Codes are limited to the accountorg's id; without an accountorg the id is 0 and no
            // code can be picked.
            QFilter accountOrgFilter = new QFilter("taxorg", "=", this.getModel().getDataEntity().getLong("accountorg.id"));
            List<QFilter> filters = evt.getCustomQFilters();
            filters.add(accountOrgFilter);
        }else if("taxcorg".equalsIgnoreCase(name)){
            //根据会计主体反查税务主体
            Long accountOrgId = this.getModel().getDataEntity().getLong("accountorg.id");
            // Looks up the tax orgs related to the chosen accounting org.
            TaxResult<List<Long>> result = OrgRelationDataServiceHelper.getTaxcOrgIdByAccountingOrgId(accountOrgId);
            if (result.isSuccess() && CollectionUtils.isNotEmpty(result.getData())) {
                List<Long> idList = RdesdTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
                // Keeps only related orgs that are also permitted taxpayer orgs. For example,
                // permitted {1,2,3} and related {2,4} leave {2}.
                idList.retainAll(result.getData());
                QFilter qFilter = new QFilter("id", "in", idList);
                evt.addCustomQFilter(qFilter);
            } else {
                // If the lookup fails or finds no related org, the filter is built on an empty id
                // list.
                QFilter qFilter = new QFilter("id", "in", new ArrayList<Long>());
                evt.addCustomQFilter(qFilter);
            }
        }
    }

    /**
     * 处理关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Callbacks from any other action are ignored.
        if ("rdesd_kjjkccost".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // If the modal closes with no data, or without "sbxmIdList", the bill is left
            // unchanged.
            if (returnData != null && returnData.containsKey("sbxmIdList")) {
                List<Object> sbxmIdList = (List<Object>) returnData.get("sbxmIdList");
                // The multi-valued project field takes the ids as an array.
                this.getModel().setValue("sbxmnumber", sbxmIdList.toArray());
                this.getModel().setValue("kjjkccost", returnData.get("kjjkccost"));
                Map<Long,BigDecimal> entryMap = (Map<Long,BigDecimal>) returnData.get("entryMap");
                // 清空分录后放入新的分录
                this.getModel().deleteEntryData("entryentity");
                for (Map.Entry<Long, BigDecimal> entry : entryMap.entrySet()) {
                    // The returned row index targets the two setValue calls at the row just
                    // created.
                    int row = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("sbxmdetail", entry.getKey(),row);
                    this.getModel().setValue("thisintangibleassets", entry.getValue(),row);
                }
            }
        }
    }
}
