/*
 * Builds the list of research projects the current user may pick when filtering asset records, and
 * passes the filtered accounting org to the bill it opens. The project query in getsbxmxxdetail
 * feeds both the common-filter dropdown and the F7 picker, so both offer the same set: projects
 * with eprojectstatus "1", enable "1", status "C", and an org the user holds tax-org permission
 * for. When a bill is opened, a single selected accounting org is handed to it as the "accountorg"
 * custom parameter, which KjjkcAssetFormPlugin reads when creating new data.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

public class KjjkcAssertListPlugin extends AbstractListPlugin {
    /**
     * Reduces the loaded projects to their ids; a null load yields an empty list rather than null.
     */
    private List<Long> getsbxmxxList() {
        DynamicObject[] sbxmObject = getsbxmxxdetail();
        if (sbxmObject != null) {
            return Arrays.stream(sbxmObject)
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Loads only "id" and "name" because those are the only fields read by the combo and F7 code.
     * The org list is re-queried for the current user on every call.
     */
    private DynamicObject[] getsbxmxxdetail(){
        List<Long> orgList = RdesdTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
        //项目启用并且 已获取项目生效的数据
        QFilter filter = new QFilter("eprojectstatus", "=", "1");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("org", "in", orgList));
        return BusinessDataServiceHelper.load("rdesd_sbxmxx",
                "id,name",
                new QFilter[]{filter});
    }



    /**
     * Only the column on the project id path is rewritten; every other common filter column keeps
     * the items it was built with.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            String fieldName = filterColumn.getFieldName();
            if ("sbxmnumber.fbasedataid.id".equals(fieldName)) {
                CommonFilterColumn column = (CommonFilterColumn) filterColumn;
                // The column's current item count is the cap. For example, a column built with 3
                // items and 5 matching projects shows only the first 3 projects.
                List<ComboItem> sbxmnumberCombos = getSbxmComboItems(column.getComboItems().size());
                column.setComboItems(sbxmnumberCombos);
            }
        }
    }

    private List<ComboItem> getSbxmComboItems(int limit) {
        DynamicObject[] sbxmxxList = getsbxmxxdetail();
        // Takes the smaller of the two counts, so the loop never reads past the loaded array.
        int count = sbxmxxList.length <= limit ? sbxmxxList.length : limit;
        List<ComboItem> combos = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(sbxmxxList[i].getString("name")));
            // The value is the project id as a string, matching the ".id" field path the column
            // filters on.
            item.setValue(sbxmxxList[i].getString("id"));
            combos.add(item);
        }

        return combos;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Both paths that can point at the multi-valued project field get the same restriction, so
        // the picker never offers a project that the combo would not.
        if ("sbxmnumber.fbasedataid.id".equals(args.getFieldName()) || "sbxmnumber.id".equals(args.getFieldName())){
            List<Long> sbxmIds = getsbxmxxList();
            args.getCustomQFilters().add(new QFilter("id", "in", sbxmIds));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 传递参数
        List<Object> accountOrgList = this.getControlFilters().getFilter("accountorg.id");
        // A value is passed only when exactly one non-blank org is in the filter. With two orgs,
        // or none, oid is null and the new bill starts without an accounting org.
        String oid = accountOrgList != null && accountOrgList.size() == 1 && !"".equalsIgnoreCase(accountOrgList.get(0).toString()) ? String.valueOf(accountOrgList.get(0)) : null;
        e.getParameter().setCustomParam("accountorg", oid);

    }


    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (operateKey.equals("initialize") ) {
            ListShowParameter param = new ListShowParameter();
            param.setBillFormId("rdesd_fzz_hz_entity");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //设置查询条件
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            // The opened list shows only rows whose datasource is "import".
            listFilterParameter.setFilter(new QFilter("datasource", "=", "import"));
            param.setListFilterParameter(listFilterParameter);
            getView().showForm(param);
        }
    }
}
