/*
 * Limits the cost type list to leaf records by appending an isleaf = "1" condition each time the
 * list sets its filters.
 */
package kd.taxc.rdesd.formplugin.costtype;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @description: 费用类型设置 列表插件
 */
public class CostTypeListPlugin extends AbstractListPlugin {

    /**
     * 费用归集类型列表设置过滤条件时
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // 只显示叶子节点
        qFilters.add(new QFilter("isleaf", "=", "1"));
    }
}
