// Stand-in for the host platform: an extension point; implementations registered under its key replace the default.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import host.Host;

public class PluginProxy<T> {

    private final T defaultImpl;
    private final List<T> extensions = new ArrayList<>();

    private PluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    /** The extension point with the implementations that the host registered under the key, made now. */
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> iface, String extPointKey, String filter) {
        PluginProxy<T> proxy = new PluginProxy<>(defaultImpl);
        for (String className : Host.extensions(extPointKey)) {
            proxy.extensions.add(iface.cast(Host.newInstance(className)));
        }
        return proxy;
    }

    /** Calls every registered implementation, or the default when none is registered. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T impl : extensions.isEmpty() ? List.of(defaultImpl) : extensions) {
            results.add(call.apply(impl));
        }
        return results;
    }
}
