package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * A url node taken out of a bookmark tree, with the children array and position it came from. The
 * bookmark is null when nothing was found.
 */
final class RemovedBookmark {
    private final JsonObject bookmark;
    private final JsonArray parent;
    private final int index;

    RemovedBookmark(JsonObject bookmark, JsonArray parent, int index) {
        this.bookmark = bookmark;
        this.parent = parent;
        this.index = index;
    }

    static RemovedBookmark empty() {
        return new RemovedBookmark(null, null, -1);
    }

    JsonObject getBookmark() {
        return bookmark;
    }
}
