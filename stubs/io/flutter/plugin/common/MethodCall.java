// Stand-in for Flutter's MethodCall: a method name and its arguments, read by key from a map.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(@NonNull String method, @Nullable Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T argument(@NonNull String key) {
        if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
        // Other arguments give null here; Flutter also reads a JSONObject and throws on anything
        // else.
        return null;
    }
}
