/*
 * Limits the list's filter panel to what the current user may see. filterContainerInit and
 * filterContainerBeforeF7Select both ask RdesdTaxOrgCommonBusiness for the tax orgs the user has
 * permission on. Declaration-project choices are cut down to enabled, status C projects whose
 * purpose contains jjkc in those orgs, and org choices to the permitted orgs. filterContainerInit
 * also picks the default org.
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
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.rdesd.business.taxorg.RdesdTaxOrgCommonBusiness;

public class InitializeListPlugin extends AbstractListPlugin {

    /**
     * When the F7 popup opens, the chosen field gets an id filter, so only permitted projects or
     * orgs can be picked. Fields other than sbxm.id and org.id are left alone.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if ("sbxm.id".equals(args.getFieldName())) {
            //过滤当前用户可访问组织下，申报项目存在已启用已审核包含加计扣减用途的数据
            List<Long> sbxmIds = getsbxmxxList();
            args.getCustomQFilters().add(new QFilter("id", "in", sbxmIds));
        }else  if ("org.id".equals(args.getFieldName())){
            List<Long> orgList = RdesdTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
            args.getCustomQFilters().add(new QFilter("id", "in", orgList));
        }
    }

    /**
     * A null load result gives an empty id list, which leaves the popup with no project to pick.
     */
    private List<Long> getsbxmxxList(){
        DynamicObject[] sbxmObject = getsbxmxxdetail();
        if (sbxmObject != null) {
            return Arrays.stream(sbxmObject).map(v -> v.getLong("id")).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * The permitted orgs and projects are queried again on every call; nothing is cached between
     * the init and F7 events.
     */
    private DynamicObject[] getsbxmxxdetail() {
        List<Long> orgList = RdesdTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
        QFilter filter = new QFilter("purpose", "like", "%jjkc%");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("org", "in", orgList));
        return BusinessDataServiceHelper.load("rdesd_sbxmxx", "id,name", new QFilter[]{filter});
    }


    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        List<Long> orgList = RdesdTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());

        for (FilterColumn filterColumn : filterColumnList) {
            String fieldName = filterColumn.getFieldName();
            if ("sbxm.id".equals(fieldName)) {
                CommonFilterColumn column = (CommonFilterColumn) filterColumn;
                // The existing combo list is replaced by projects from the query, and its size
                // caps how many are shown.
                List<ComboItem> sbxmCombos = getSbxmComboItems(column.getComboItems().size());
                column.setComboItems(sbxmCombos);
            }

            if ("org.id".equals(fieldName)) {
                CommonFilterColumn column = (CommonFilterColumn) filterColumn;

                List<ComboItem> comboItems= column.getComboItems();
                // Only org items whose value is a permitted org id are kept. Each value must be a
                // numeric id string, since Long.parseLong throws on anything else.
                column.setComboItems(comboItems.stream().filter(v -> orgList.contains(Long.parseLong(v.getValue()))).collect(Collectors.toList()));
            }
        }

        filterColumnList.stream().filter(column -> "org.id".equals(column.getFieldName())).findFirst().ifPresent(column -> {
            // The user's current org is the default when it is permitted; otherwise the first
            // permitted org is used, and with none no default is set.
            long curUserOrgId = RequestContext.get().getOrgId();
            Long defaultOrgId = curUserOrgId ;
            if (!orgList.contains(curUserOrgId)) {
                // 无可访问组织时不设置默认值
                if (orgList.isEmpty()) {
                    return;
                }
                defaultOrgId = orgList.get(0);
            }
            column.setDefaultValue(defaultOrgId.toString());
        });
    }


    private List<ComboItem> getSbxmComboItems(int maxCount) {
        DynamicObject[] sbxmxxList = getsbxmxxdetail();

        // With 10 matching projects and 5 existing items, the first 5 projects in load order
        // become items.
        int forlength = sbxmxxList.length <= maxCount ? sbxmxxList.length : maxCount;
        List<ComboItem> combos = new ArrayList<>(forlength);
        for (int i = 0; i < forlength; i++) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(sbxmxxList[i].getString("name")));
            item.setValue(sbxmxxList[i].getString("id"));
            combos.add(item);
        }
        return combos;
    }

}
