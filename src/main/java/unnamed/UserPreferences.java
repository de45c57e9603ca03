/*
 * Keeps per-user pinned and read-later bookmark ids, a capped recent list, theme, language and
 * sidebar visibility. They are persisted as pretty-printed JSON in user-preferences.json through
 * the PreferencesData shape. The constructor loads the file, and each accepted change updates
 * memory and then rewrites the whole file through save. Every public method synchronizes on the
 * instance, so a change and its save happen together.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class UserPreferences {
    private final Path file;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Insertion-ordered sets: duplicate ids in the file collapse to one, and the file's order is
     * kept when saved back.
     */
    private final Set<String> pinned = new LinkedHashSet<>();
    private final Set<String> readLater = new LinkedHashSet<>();
    /**
     * Newest first, and at most 20 entries once addRecent has run.
     */
    private final List<RecentEntry> recent = new ArrayList<>();
    /**
     * These defaults stay when the file is missing or leaves the field null or blank.
     */
    private String theme = "dark";
    private String language = "en";
    private boolean showSidebars = true;

    public UserPreferences(String dir) {
        this.file = Path.of(dir).resolve("user-preferences.json");
        this.load();
    }

    public synchronized void load() {
        // Only the collections are cleared. Theme, language and the sidebar flag keep their
        // current values when a reloaded file omits them.
        this.pinned.clear();
        this.readLater.clear();
        this.recent.clear();
        if (Files.isRegularFile(this.file)) {
            try (Reader reader = Files.newBufferedReader(this.file, StandardCharsets.UTF_8)) {
                PreferencesData data = this.gson.fromJson(reader, PreferencesData.class);
                // An empty file parses to null, which leaves the collections empty and the other
                // settings unchanged.
                if (data == null) {
                    return;
                }

                if (data.pinned != null) {
                    this.pinned.addAll(data.pinned);
                }

                if (data.readLater != null) {
                    this.readLater.addAll(data.readLater);
                }

                if (data.recent != null) {
                    this.recent.addAll(data.recent);
                }

                if (data.theme != null && !data.theme.isBlank()) {
                    this.theme = data.theme;
                }

                if (data.language != null && !data.language.isBlank()) {
                    this.language = normalizeLanguage(data.language);
                }

                if (data.showSidebars != null) {
                    this.showSidebars = data.showSidebars;
                }
            } catch (IOException ex) {
                throw new IllegalStateException("Failed to load user preferences", ex);
            }

        }
    }

    /**
     * Builds a fresh PreferencesData snapshot of the current state and overwrites the file
     * completely.
     */
    public synchronized void save() {
        try {
            Files.createDirectories(this.file.getParent());
            PreferencesData data = new PreferencesData();
            data.pinned = new ArrayList<>(this.pinned);
            data.readLater = new ArrayList<>(this.readLater);
            data.recent = new ArrayList<>(this.recent);
            data.theme = this.theme;
            data.language = this.language;
            data.showSidebars = this.showSidebars;
            try (Writer writer = Files.newBufferedWriter(this.file, StandardCharsets.UTF_8)) {
                this.gson.toJson(data, writer);
            }

        } catch (IOException ex) {
            throw new IllegalStateException("Failed to save user preferences", ex);
        }
    }

    public synchronized void togglePinned(String bookmarkId) {
        // add returns false when the id is already present, which turns the call into a removal: a
        // first call pins the bookmark and a second call unpins it.
        if (!this.pinned.add(bookmarkId)) {
            this.pinned.remove(bookmarkId);
        }

        this.save();
    }

    public synchronized void toggleReadLater(String bookmarkId) {
        if (!this.readLater.add(bookmarkId)) {
            this.readLater.remove(bookmarkId);
        }

        this.save();
    }

    public synchronized void addRecent(Bookmark bookmark) {
        // Any older entry for the same bookmark is dropped first, so reopening a bookmark moves it
        // to the front instead of adding a duplicate.
        this.recent.removeIf(entry -> entry.id.equals(bookmark.getId()));
        this.recent.add(0, new RecentEntry(bookmark.getId(), bookmark.getTitle(), bookmark.getUrl(), System.currentTimeMillis()));

        // Trims the oldest entries from the end. With 20 stored, adding a new id makes 21, and the
        // last one is removed.
        while (this.recent.size() > 20) {
            this.recent.remove(this.recent.size() - 1);
        }

        this.save();
    }

    public synchronized void setTheme(String theme) {
        // Only the exact lower-case values are accepted; "Light" or any other value is ignored
        // without saving.
        if ("light".equals(theme) || "dark".equals(theme)) {
            this.theme = theme;
            this.save();
        }

    }

    public synchronized void setLanguage(String language) {
        // An unrecognised language normalizes to null and leaves both the setting and the file
        // untouched.
        String normalized = normalizeLanguage(language);
        if (normalized != null) {
            this.language = normalized;
            this.save();
        }

    }

    public synchronized void setShowSidebars(boolean showSidebars) {
        this.showSidebars = showSidebars;
        this.save();
    }

    /**
     * Maps the accepted spellings to zh, en or ja after trimming and lower-casing: " EN-US " gives
     * en, "zh-TW" gives zh, and "fr" gives null.
     */
    private static String normalizeLanguage(String language) {
        if (language != null && !language.isBlank()) {
            String result;
            switch (language.trim().toLowerCase(Locale.ROOT)) {
                case "zh":
                case "zh-cn":
                case "zh-tw":
                case "chinese":
                    result = "zh";
                    break;
                case "en":
                case "en-us":
                case "english":
                    result = "en";
                    break;
                case "ja":
                case "jp":
                case "japanese":
                    result = "ja";
                    break;
                default:
                    result = null;
            }

            return result;
        } else {
            return null;
        }
    }

    public synchronized void removeEverywhere(String bookmarkId) {
        // Null or blank ids are ignored, and no save happens.
        if (bookmarkId != null && !bookmarkId.isBlank()) {
            this.pinned.remove(bookmarkId);
            this.readLater.remove(bookmarkId);
            this.recent.removeIf(entry -> bookmarkId.equals(entry.id));
            this.save();
        }
    }

    public synchronized Set<String> getPinned() {
        // Set.copyOf returns an unmodifiable copy whose iteration order is unspecified, so callers
        // do not see the pin order; toMap keeps it.
        return Set.copyOf(this.pinned);
    }

    public synchronized Set<String> getReadLater() {
        return Set.copyOf(this.readLater);
    }

    public synchronized Map<String, Object> toMap() {
        // The lists are fresh copies in stored order, but the RecentEntry objects inside them are
        // the same ones this instance holds.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("pinned", new ArrayList<>(this.pinned));
        map.put("readLater", new ArrayList<>(this.readLater));
        map.put("recent", new ArrayList<>(this.recent));
        map.put("theme", this.theme);
        map.put("language", this.language);
        map.put("showSidebars", this.showSidebars);
        return map;
    }
}
