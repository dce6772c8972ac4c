// Stand-in for the host platform: a shown form or list; it also lets a caller act as the user.
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Model;
import host.Operations;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ControlFilters;
import kd.bos.list.plugin.AbstractListPlugin;

public class BaseView implements IFormView {

    private final String pageId = UUID.randomUUID().toString();
    private final String entityId;
    private final FormShowParameter showParameter;
    private final BaseView parent;
    private final DynamicObjectType formType;
    private Model model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<kd.bos.filter.FilterColumn> filterColumns = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<BaseView> shown = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private kd.bos.form.ConfirmCallBackListener confirm;

    public BaseView(String entityId, FormShowParameter showParameter, BaseView parent) {
        this.entityId = entityId;
        this.showParameter = showParameter;
        this.parent = parent;
        this.formType = host.Meta.get(entityId);
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public DynamicObjectType getFormType() {
        return formType;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** The columns of a list's filter panel, as its plug-ins left them. */
    public List<kd.bos.filter.FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** Calls every plug-in of the form, in order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        for (BaseView view = this; view != null; view = view.parent) {
            if (view.pageId.equals(pageId)) {
                return view;
            }
            for (BaseView child : view.shown) {
                if (child.pageId.equals(pageId)) {
                    return child;
                }
            }
        }
        return null;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        JSONObject types = formType.getJson().getJSONObject("controls");
        String type = types == null ? null : types.getString(key);
        String kind = formType.kindOf(key);
        for (DynamicObjectType entry : formType.getEntries().values()) {
            kind = kind == null ? entry.kindOf(key) : kind;
        }
        Control control;
        if (type != null) {
            control = (Control) Host.newInstance(type.contains(".") ? type : Host.controlClass(type));
        } else if (kind != null && (kind.startsWith("ref:") || kind.startsWith("mref:"))) {
            control = new BasedataEdit();
        } else if ("entry".equals(kind)) {
            control = new EntryGrid();
        } else {
            control = new Control();
        }
        control.setKey(key);
        control.setView(this);
        return control;
    }

    @Override
    public <T> T getService(Class<T> type) {
        // Whatever type is asked for, this stub returns a page cache over the view's own map,
        // unlike the platform, which returns a service of the requested type.
        return (T) new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return new HashMap<>(cache);
            }

            // Empty in this stub, because the cache lives only in this view's map, unlike the
            // platform, where this commits the page cache's pending changes.
            @Override
            public void saveChanges() {
            }
        };
    }

    @Override
    public IPageCache getPageCache() {
        return getService(IPageCache.class);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shown.add(Host.show(parameter, this));
    }

    /**
     * In this stub notifications, confirm texts and operation results are only recorded for
     * getMessages, unlike the platform, which shows them to the user.
     */
    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result.isSuccess()) {
            messages.add(result.getMessage());
        } else if (result.getAllErrorOrValidateInfo().isEmpty()) {
            messages.add(result.getMessage());
        } else {
            result.getAllErrorOrValidateInfo().forEach(info -> messages.add(info.getMessage()));
        }
    }

    /** Shows the message and waits for the answer of a caller (answerConfirm). */
    @Override
    public void showConfirm(String msg, String detail, kd.bos.form.MessageBoxOptions options, kd.bos.form.ConfirmTypes confirmTypes,
            kd.bos.form.ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps) {
        messages.add(msg);
        confirm = callBack;
    }

    /**
     * Visibility and enabled state are only recorded here for isVisible and isEnabled, unlike the
     * platform, which changes the controls on the client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, enable);
        }
    }

    /**
     * Empty in this stub, unlike the platform, which sends the model's current values to the
     * client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    /** Changes a control's metadata (e.g. a grid's height limit) for this page. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        JSONObject entryOperations = formType.getJson().getJSONObject("entryOperations");
        JSONObject entryOperation = entryOperations == null ? null : entryOperations.getJSONObject(operationKey);
        // Only save, refresh, entry-row operations named in the form's metadata and list
        // operations named in the entity's operations do anything here. Any other key still fires
        // the before and after events but runs nothing, unlike the platform, which runs the
        // operation configured for the key.
        FormOperate operate = "save".equals(operationKey) ? new Save() : "refresh".equals(operationKey) ? new Refresh() : new Donothing();
        if (entryOperation != null) {
            operate = "newentry".equals(entryOperation.getString("type")) ? new kd.bos.form.operate.formop.NewEntry() : new kd.bos.form.operate.formop.DeleteEntry();
            ((kd.bos.form.operate.EntryGridOperate) operate).setEntityKey(entryOperation.getString("entry"));
        }
        operate.setOperateKey(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult();
        if (operate instanceof Save) {
            result = Operations.execute(operationKey, entityId, new DynamicObject[] {model.getDataEntity()}, null);
            if (!result.isSuccess()) {
                showOperationResult(result);
            }
        } else if (operate instanceof Refresh) {
            refreshData();
        } else if (operate instanceof Donothing && controls.get("billlistap") instanceof BillList
                && formType.getJson().getJSONObject("operations") != null && formType.getJson().getJSONObject("operations").containsKey(operationKey)) {
            // An operation of the entity run from its list acts on the rows selected there.
            Object[] ids = ((BillList) controls.get("billlistap")).getSelectedRows().getPrimaryKeyValues();
            if (ids.length == 0) {
                result.getAllErrorOrValidateInfo().add(new kd.bos.entity.operate.result.OperateErrorInfo(0, null, "请选择要执行的数据。"));
            } else {
                result = Operations.execute(operationKey, entityId, java.util.Arrays.stream(ids)
                        .map(id -> host.Db.get(entityId, Long.parseLong(id.toString()))).toArray(DynamicObject[]::new), null);
            }
        } else if (operate instanceof kd.bos.form.operate.formop.NewEntry) {
            model.createNewEntryRow(((kd.bos.form.operate.EntryGridOperate) operate).getEntityKey());
        } else if (operate instanceof kd.bos.form.operate.formop.DeleteEntry) {
            String entry = ((kd.bos.form.operate.EntryGridOperate) operate).getEntityKey();
            int[] rows = ((EntryGrid) getControl(entry)).getSelectRows();
            if (rows.length > 0) {
                model.deleteEntryRows(entry, rows);
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** A list reads its rows again; a stored bill reloads its row, dropping the changes, and binds it again. */
    private void refreshData() {
        if (controls.get("billlistap") instanceof BillList) {
            ((BillList) controls.get("billlistap")).refresh();
        }
        DynamicObject stored = model.getDataEntity().getLong("id") == 0L ? null : host.Db.get(entityId, model.getDataEntity().getLong("id"));
        if (stored != null) {
            model.setDataEntity(stored);
            model.setDataChanged(false);
            fire(p -> p.afterLoadData(new EventObject(model)));
            fire(p -> p.beforeBindData(new EventObject(this)));
            fire(p -> p.afterBindData(new EventObject(this)));
        }
    }

    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
        }
    }

    // What the user does, for a caller that plays the user.

    public void setValue(String name, Object value) {
        model.setValue(name, value);
    }

    /** Edits a cell of an entry: the row gets the focus first. */
    public void setValue(String name, Object value, int rowIndex) {
        if (model.entryOf(name) != null) {
            model.setEntryCurrentRowIndex(model.entryOf(name), rowIndex);
        }
        model.setValue(name, value, rowIndex);
    }

    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        listeners.forEach(l -> l.beforeClick(before));
        if (!before.isCancel()) {
            listeners.forEach(l -> l.click(new EventObject(control)));
            JSONObject operations = formType.getJson().getJSONObject("controlOperations");
            if (operations != null && operations.getString(key) != null) {
                invokeOperation(operations.getString(key));
            }
        }
    }

    /** Clicks a card of a card entry: the card is selected and the listeners learn the old and new rows. */
    public void selectCard(String key, int row) {
        kd.bos.form.cardentry.CardEntry card = getControl(key);
        int[] old = card.getSelectRows();
        card.selectCard(row);
        card.selectRowsChanged(java.util.Collections.singletonList(row), old.length == 0 ? null : java.util.Collections.singletonList(old[0]));
    }

    /** Answers the confirm box shown last by clicking the button of the result. */
    public void answerConfirm(kd.bos.form.MessageBoxResult result) {
        kd.bos.form.ConfirmCallBackListener callBack = confirm;
        confirm = null;
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).confirmCallBack(
                    new kd.bos.form.events.MessageBoxClosedEvent(this, callBack.getCallBackId(), result));
        }
    }

    public void itemClick(String toolbarKey, String itemKey, String operationKey) {
        Toolbar toolbar = getControl(toolbarKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, operationKey);
        List<ItemClickListener> listeners = new ArrayList<>(toolbar.getItemClickListeners());
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        listeners.forEach(l -> l.itemClick(new ItemClickEvent(toolbar, itemKey, operationKey)));
        if (operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /** Opens the picker of a reference field: the listeners' event, with the filters they added. */
    public BeforeF7SelectEvent f7(String field, int row) {
        BasedataEdit edit = getControl(field);
        IDataEntityProperty property = () -> field;
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, row);
        new ArrayList<BeforeF7SelectListener>(edit.getBeforeF7SelectListeners()).forEach(l -> l.beforeF7Select(event));
        return event;
    }

    /** Opens the picker of a list filter column. */
    public BeforeFilterF7SelectEvent filterF7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerBeforeF7Select(event);
            }
        });
        return event;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<BaseView> getShownForms() {
        return shown;
    }

    public BaseView lastShown() {
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }
}
