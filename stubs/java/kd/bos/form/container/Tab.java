// Stand-in for the host platform: a tab control; its pages are listed in the form's "tabs" metadata.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.base.BaseView;

public class Tab extends Container {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** The shown page: the one last selected or activated, else the first page. */
    public String getCurrentTab() {
        if (currentTab == null) {
            JSONObject tabs = ((BaseView) getView()).getFormType().getJson().getJSONObject("tabs");
            JSONArray pages = tabs == null ? null : tabs.getJSONArray(getKey());
            return pages == null || pages.isEmpty() ? null : pages.getString(0);
        }
        return currentTab;
    }

    /** Shows the page and tells the listeners, as when the user clicks it. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        new ArrayList<>(tabSelectListeners).forEach(l -> l.tabSelected(event));
    }

    /** Shows the page without an event. */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }
}
