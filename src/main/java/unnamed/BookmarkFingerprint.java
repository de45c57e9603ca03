/*
 * Reduces a bookmarks JSON document to an MD5 hex string computed from each node's id, name, type,
 * URL and position in the tree. It walks the "roots" object, hashing the known root folders first
 * in a fixed order and then any other object-valued roots. Every node is fed depth-first into one
 * shared digest.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

public final class BookmarkFingerprint {
    /**
     * Fixed hashing order for these roots, whatever their order in the file.
     */
    private static final String[] rootFolderKeys = { "bookmark_bar", "other", "synced", "mobile" };

    public static String computeHash(JsonObject json) {
        JsonObject roots = json.getAsJsonObject("roots");
        if (roots == null) {
            // A document without "roots" gets the empty string rather than a digest.
            return "";
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            for (String key : rootFolderKeys) {
                if (roots.has(key) && roots.get(key).isJsonObject()) {
                    digestNode(md5, roots.getAsJsonObject(key));
                }
            }
            // Extra roots follow in the order the JSON lists them; known keys are skipped because
            // they were already hashed.
            for (Map.Entry<String, JsonElement> entry : roots.entrySet()) {
                String k = entry.getKey();
                boolean known = false;
                for (String rk : rootFolderKeys) {
                    if (rk.equals(k)) {
                        known = true;
                        break;
                    }
                }
                if (!known && entry.getValue().isJsonObject()) {
                    digestNode(md5, entry.getValue().getAsJsonObject());
                }
            }
            return toHex(md5.digest());
        }
        catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("MD5 not available", ex);
        }
    }

    private static void digestNode(MessageDigest md5, JsonObject node) {
        if (node == null) {
            return;
        }
        // Type is compared case-insensitively; anything other than "url", including a missing
        // type, is hashed as a folder.
        String type = getStringOrEmpty(node, "type").toLowerCase(Locale.ROOT);
        md5.update(getStringOrEmpty(node, "id").getBytes(StandardCharsets.US_ASCII));
        // Names are hashed as UTF-16LE bytes, while ids and URLs use ASCII, where each non-ASCII
        // character becomes '?'.
        md5.update(getStringOrEmpty(node, "name").getBytes(StandardCharsets.UTF_16LE));
        if ("url".equals(type)) {
            md5.update("url".getBytes(StandardCharsets.US_ASCII));
            md5.update(getStringOrEmpty(node, "url").getBytes(StandardCharsets.US_ASCII));
            return;
        }
        md5.update("folder".getBytes(StandardCharsets.US_ASCII));
        JsonArray children = node.getAsJsonArray("children");
        if (children == null) {
            return;
        }
        for (JsonElement child : children) {
            if (child.isJsonObject()) {
                digestNode(md5, child.getAsJsonObject());
            }
        }
    }

    private static String getStringOrEmpty(JsonObject obj, String key) {
        return obj != null && obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "";
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte prints as two lowercase hex digits, a negative one in its unsigned form:
            // 10 gives "0a" and -1 gives "ff", so the 16-byte digest becomes 32 characters.
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }
}
