/*
 * Drives the tax amortization data list by presetting and limiting its tax-organization filter to
 * orgs the current user is permitted to see. It also opens an import form from a toolbar
 * operation. The common filter defaults to the current org when that org is permitted, otherwise
 * to the first permitted org, and the filter's picker lists only permitted orgs. After the
 * donothingsync operation, the rdesd_importdata form opens modally, and closing it refreshes the
 * bill list.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 生成可加计扣除税务摊销-税务摊销数据表
 */
@SuppressWarnings("unchecked")
public class KjjkcTaxcTxListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject event) {
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            String fieldName = filterColumn.getFieldName();
            // Only the tax-organization column is preset; other filter columns keep their own
            // defaults.
            if ("taxcorg.number".equals(fieldName)) {
                //税务组织
                List<Long> orgList = RdesdTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
                CommonFilterColumn column = (CommonFilterColumn) filterColumn;
                if (CollectionUtils.isNotEmpty(orgList)) {
                    // The default is set as a string id, e.g. a permitted current org 300 becomes
                    // "300"; when nothing is permitted no default is set.
                    if (orgList.contains(RequestContext.get().getOrgId())) {
                        column.setDefaultValues(new Object[]{
                                String.valueOf(RequestContext.get().getOrgId())
                        });
                    } else {
                        column.setDefaultValues(new Object[]{orgList.get(0).toString()});
                    }
                }
            }
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // The picker filter applies to the taxcorg.id field and uses the same permission query as
        // the default value above.
        if ("taxcorg.id".equals(args.getFieldName())) {
            List<Long> orgList = RdesdTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
            args.getCustomQFilters().add(new QFilter("id", "in", orgList));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();// 获取点击按钮标识
        // Only donothingsync opens the import form; every other operation passes through
        // untouched.
        if ((StringUtils.isNotEmpty(operateKey)) && StringUtils.equals("donothingsync", operateKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rdesd_importdata");
            // The parent page id is read only when a view exists; otherwise null is passed.
            showParameter.setParentPageId(this.getView() == null ? null : getView().getPageId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // closedCallBack does not check this action id, so any child form of this list that
            // closes triggers the refresh.
            CloseCallBack closeCallBack = new CloseCallBack(this, "rdesd_kjjkccost");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * @Description 弹框关闭执行方法
     * @param evt
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Reloads the list so rows produced by the import show without a manual refresh.
        BillList billlist = getView().getControl("billlistap");
        billlist.refresh();
    }
}
