// Stand-in for the host platform: plays the host for runs and tests (store, login, seed data).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;

public class Host {

    /** Extension point key → implementation classes registered by the host's configuration. */
    private static final Map<String, java.util.List<String>> EXTENSIONS = new HashMap<>();

    /** Empties the store and forgets registered extensions. */
    public static void reset() {
        Db.reset();
        EXTENSIONS.clear();
    }

    /** Registers an implementation under an extension point key (see kd.bos.extplugin.PluginProxy). */
    public static void registerExtension(String key, Class<?> implClass) {
        EXTENSIONS.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(implClass.getName());
    }

    public static java.util.List<String> extensions(String key) {
        return EXTENSIONS.getOrDefault(key, java.util.Collections.emptyList());
    }

    public static void login(long userId, long orgId) {
        RequestContext.set(new RequestContext(userId, orgId));
    }

    /**
     * Loads seed rows from a JSON resource: { "<entity>": [ { "id": 1, "org": 10, "entryentity": [ {..} ] } ] }.
     * References are given by id, multi-select references as id lists, dates as "yyyy-MM-dd".
     */
    public static void load(String resource) {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException(resource);
            }
            JSONObject seed = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String entity : seed.keySet()) {
                for (Object row : seed.getJSONArray(entity)) {
                    Db.save(row(Meta.get(entity), (JSONObject) row));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a form as new, with its custom parameters. */
    public static BaseView open(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(new HashMap<>(customParams));
        return show(parameter, null);
    }

    /** Opens a stored bill by its id, in the given status. */
    public static BaseView openBill(String formId, Object pkId, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        return show(parameter, null);
    }

    /** Opens the list of an entity. */
    public static BaseView openList(String entityId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityId);
        return show(parameter, null);
    }

    /** Builds the view of the form (or list) with its model, controls and plug-ins, and runs its life cycle. */
    public static BaseView show(FormShowParameter parameter, BaseView parent) {
        boolean list = parameter instanceof ListShowParameter;
        String formId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        // Custom parameters reach the form as JSON: rows and entries arrive as fastjson objects and arrays.
        parameter.getCustomParams().replaceAll((key, value) -> json(value));
        BaseView view = new BaseView(formId, parameter, parent);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        // Only a numeric pk is looked up here, since it is read with Long.parseLong and a pk whose
        // text is not a number throws NumberFormatException, whereas the platform's
        // BillShowParameter takes any Object as pkId and can also open bills with non-numeric
        // primary keys.
        DynamicObject data = pk == null ? null : Db.get(formId, Long.parseLong(pk.toString()));
        boolean isNew = data == null;
        view.setModel(new Model(view, isNew ? new DynamicObject(view.getFormType()) : data));
        JSONArray plugins = view.getFormType().getJson().getJSONArray(list ? "listPlugins"
                : view.getFormType().getJson().containsKey("reportForm") ? "reportForm" : "plugins");
        if (plugins != null) {
            for (Object name : plugins) {
                AbstractFormPlugin plugin = (AbstractFormPlugin) newInstance(name.toString());
                plugin.setView(view);
                view.getPlugins().add(plugin);
            }
        }
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(new EventObject(view)));
        if (list) {
            Lists.init(view, (ListShowParameter) parameter);
        } else if (isNew) {
            // Values set while the new data is created raise no propertyChanged.
            view.getModel().beginInit();
            view.fire(p -> p.afterCreateNewData(new EventObject(view.getModel())));
            view.getModel().endInit();
        } else {
            view.fire(p -> p.afterLoadData(new EventObject(view.getModel())));
        }
        view.fire(p -> p.beforeBindData(new EventObject(view)));
        // Binding loads the lists placed on the form.
        JSONObject billLists = view.getFormType().getJson().getJSONObject("billLists");
        for (String key : billLists == null ? java.util.Collections.<String>emptySet() : billLists.keySet()) {
            ((kd.bos.list.BillList) view.getControl(key)).refreshData();
        }
        view.fire(p -> p.afterBindData(new EventObject(view)));
        return view;
    }

    /** A row as a JSON object (references as objects, entries as arrays), an entry as an array; other values as they are. */
    static Object json(Object value) {
        if (value instanceof DynamicObject) {
            JSONObject json = new JSONObject(true);
            DynamicObject row = (DynamicObject) value;
            for (String field : row.values().keySet()) {
                json.put(field, json(row.get(field)));
            }
            return json;
        }
        if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            JSONArray array = new JSONArray();
            ((java.util.Collection<?>) value).forEach(item -> array.add(json(item)));
            return array;
        }
        return value;
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }

    /** The class of a control type named in metadata ("Button", "TreeView", "BillList", ...). */
    public static String controlClass(String type) {
        for (String pkg : new String[] {"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.",
                "kd.bos.list.", "kd.bos.form.cardentry."}) {
            try {
                return Class.forName(pkg + type).getName();
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new IllegalArgumentException(type);
    }

    static DynamicObject row(DynamicObjectType type, JSONObject json) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String kind = type.kindOf(e.getKey());
            Object value = e.getValue();
            if ("entry".equals(kind)) {
                DynamicObjectType entryType = type.getEntryType(e.getKey());
                JSONArray rows = (JSONArray) value;
                java.util.List<DynamicObject> list = new java.util.ArrayList<>();
                rows.forEach(r -> list.add(row(entryType, (JSONObject) r)));
                value = list;
            } else if ("date".equals(kind) && value instanceof String) {
                value = date((String) value);
            }
            row.set(e.getKey(), value);
        }
        return Db.copy(row); // references by id, resolved when read, as in rows read from the store
    }

    private static java.util.Date date(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
