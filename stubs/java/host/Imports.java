// Stand-in for the host platform: runs an import of JSON rows into an entity, as the host's import does.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;

public class Imports {

    /** Imports the rows of a JSON array resource (rows numbered from 1); see {@link #run(String, JSONArray, String...)}. */
    public static ImportLogger run(String entityId, String resource, String... overrideBy) {
        try (InputStream in = Imports.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException(resource);
            }
            return run(entityId, JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)), overrideBy);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the entity's import plug-ins' beforeSave on the rows (one batch), then saves the rows that remain: a
     * reference given as {"number": ..} (or {"importprop": field, field: ..}) is resolved in the referenced
     * entity, a row whose reference is not found fails. With override fields (only those the plug-ins offer), a
     * stored row equal in all of them is updated instead of adding a row. Returns the log.
     */
    public static ImportLogger run(String entityId, JSONArray rows, String... overrideBy) {
        List<String> offered = overrideFields(entityId).stream().map(ComboItem::getValue).collect(Collectors.toList());
        for (String field : overrideBy) {
            if (!offered.contains(field)) {
                throw new IllegalArgumentException("override by " + field + " is not offered: " + offered);
            }
        }
        List<ImportBillData> datas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            datas.add(new ImportBillData(rows.getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        Method beforeSave = beforeSaveMethod();
        for (BatchImportPlugin plugin : plugins(entityId)) {
            try {
                beforeSave.invoke(plugin, datas, logger);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        DynamicObjectType type = Meta.get(entityId);
        Map<DynamicObject, Integer> toSave = new LinkedHashMap<>();
        for (ImportBillData data : datas) {
            JSONObject resolved = resolve(type, data.getData(), data.getStartIndex(), logger);
            if (resolved != null) {
                toSave.put(merge(type, Host.row(type, resolved), resolved.keySet(), overrideBy), data.getStartIndex());
            }
        }
        DynamicObject[] saved = toSave.keySet().toArray(new DynamicObject[0]);
        OperationResult result = Operations.execute("save", entityId, saved, null);
        for (int i = 0; i < saved.length; i++) {
            DynamicObject row = saved[i];
            if (!result.getSuccessPkIds().contains(row.getPkValue())) {
                int index = i;
                // The row's own validation errors.
                String message = result.getAllErrorOrValidateInfo().stream()
                        .filter(e -> ((kd.bos.entity.operate.result.OperateErrorInfo) e).getDataEntityIndex() == index)
                        .map(kd.bos.entity.operate.result.IOperateInfo::getMessage).collect(Collectors.joining("\n"));
                logger.log(toSave.get(row), message).fail();
            }
        }
        return logger;
    }

    /** The "override by" fields the import offers for the entity: the ones every import plug-in keeps. */
    public static List<ComboItem> overrideFields(String entityId) {
        List<BatchImportPlugin> plugins = plugins(entityId);
        BatchImportPlugin base = new BatchImportPlugin();
        base.setBillFormId(entityId);
        List<ComboItem> items = base.getOverrideFieldsConfig();
        for (BatchImportPlugin plugin : plugins) {
            List<String> kept = plugin.getOverrideFieldsConfig().stream().map(ComboItem::getValue).collect(Collectors.toList());
            items.removeIf(item -> !kept.contains(item.getValue()));
        }
        return items;
    }

    private static List<BatchImportPlugin> plugins(String entityId) {
        List<BatchImportPlugin> plugins = new ArrayList<>();
        JSONArray names = Meta.get(entityId).getJson().getJSONArray("importPlugins");
        for (Object name : names == null ? new JSONArray() : names) {
            BatchImportPlugin plugin = (BatchImportPlugin) Host.newInstance(name.toString());
            plugin.setBillFormId(entityId);
            plugins.add(plugin);
        }
        return plugins;
    }

    private static Method beforeSaveMethod() {
        try {
            Method method = BatchImportPlugin.class.getDeclaredMethod("beforeSave", List.class, ImportLogger.class);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The row with its references replaced by ids (entries too); null, with the row failed, when one is not found. */
    private static JSONObject resolve(DynamicObjectType type, Map<String, Object> row, int index, ImportLogger logger) {
        JSONObject resolved = new JSONObject();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String kind = type.kindOf(e.getKey());
            Object value = e.getValue();
            if (kind != null && kind.startsWith("ref:") && value instanceof Map) {
                Map<?, ?> ref = (Map<?, ?>) value;
                String prop = ref.get("importprop") == null ? "number" : ref.get("importprop").toString();
                Object key = ref.get(prop);
                if (key == null || key.toString().isEmpty()) {
                    value = null;
                } else {
                    List<DynamicObject> found = Db.find(kind.substring(4), new QFilter[] {new QFilter(prop, "=", key)});
                    if (found.isEmpty()) {
                        logger.log(index, String.format("“%s”：编码为“%s”的数据不存在。", e.getKey(), key)).fail();
                        return null;
                    }
                    value = found.get(0).getLong("id");
                }
            } else if ("entry".equals(kind) && value instanceof List) {
                JSONArray entries = new JSONArray();
                for (Object entryRow : (List<?>) value) {
                    JSONObject entry = resolve(type.getEntryType(e.getKey()), (Map<String, Object>) entryRow, index, logger);
                    if (entry == null) {
                        return null;
                    }
                    entries.add(entry);
                }
                value = entries;
            }
            resolved.put(e.getKey(), value);
        }
        return resolved;
    }

    /** The stored row equal to the new one in every override field, with the imported fields set; else the new row. */
    private static DynamicObject merge(DynamicObjectType type, DynamicObject row, Iterable<String> fields, String[] overrideBy) {
        if (overrideBy.length == 0) {
            return row;
        }
        QFilter[] filters = Arrays.stream(overrideBy).map(f -> new QFilter(f, "=", row.get(f))).toArray(QFilter[]::new);
        List<DynamicObject> stored = Db.find(type.getName(), filters);
        if (stored.isEmpty()) {
            return row;
        }
        DynamicObject target = stored.get(0);
        for (String field : fields) {
            target.set(field, row.get(field));
        }
        return target;
    }
}
