/*
 * Gson-mapped shape of the preferences file; absent fields read as null.
 */
package unnamed;

import java.util.List;

class PreferencesData {
    List<String> pinned;
    List<String> readLater;
    List<RecentEntry> recent;
    String theme;
    String language;
    Boolean showSidebars;
}
