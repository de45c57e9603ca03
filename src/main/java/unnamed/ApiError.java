package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message key with its parameters. Clients turn the key into text in their own language.
 */
public final class ApiError {
    private final String key;
    private final Map<String, Object> params;

    private ApiError(String key, Map<String, Object> params) {
        this.key = key;
        this.params = params;
    }

    public static ApiError of(String key) {
        return new ApiError(key, Map.of());
    }

    public static ApiError of(String key, Map<String, ?> params) {
        return new ApiError(key, new LinkedHashMap<>(params));
    }

    public String getKey() {
        return key;
    }

    public Map<String, Object> toPayload() {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("key", key);
        payload.put("params", params);
        return payload;
    }

    public Map<String, Object> body() {
        return toPayload();
    }

    /**
     * Example: "error.missingField {field=key}"; a key with no parameters is returned alone.
     */
    public String getMessage() {
        return params.isEmpty() ? key : key + " " + params;
    }
}
