/*
 * A plain immutable value, read directly through its package-visible final fields; no getters or
 * equality are defined.
 */
package unnamed;

/**
 * One recent visit, as kept in user-preferences.json.
 */
final class RecentEntry {
    final String id;
    final String title;
    final String url;
    final long visitedAt;

    RecentEntry(String id, String title, String url, long visitedAt) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.visitedAt = visitedAt;
    }
}
