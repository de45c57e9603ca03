/*
 * Holds the configured default browser as a key, a name for display and a defaultOnly flag; all
 * three are fixed at construction and have no setters.
 */
package unnamed;

public final class DefaultBrowser {
    private final String key;
    private final String displayName;
    private final boolean defaultOnly;

    public DefaultBrowser(String key, String displayName, boolean defaultOnly) {
        this.key = key;
        this.displayName = displayName;
        this.defaultOnly = defaultOnly;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isDefaultOnly() {
        return defaultOnly;
    }
}
