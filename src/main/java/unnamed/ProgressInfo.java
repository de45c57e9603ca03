package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable snapshot of indexing progress for serialization. A null message, title and phase
 * become a ready message, "" and "idle".
 */
public class ProgressInfo {
    private final int current;
    private final int total;
    private final ApiError message;
    private final String currentTitle;
    private final String phase;

    public ProgressInfo(int current, int total, ApiError message, String currentTitle, String phase) {
        this.current = current;
        this.total = total;
        this.message = message == null ? ApiError.of("server.ready") : message;
        this.currentTitle = currentTitle == null ? "" : currentTitle;
        this.phase = phase == null ? "idle" : phase;
    }

    public static ProgressInfo initial() {
        return new ProgressInfo(
                0,
                0,
                ApiError.of("server.ready"),
                "",
                "idle"
        );
    }

    public int getPercent() {
        // A zero or negative total reports 0% instead of dividing by zero.
        if (total <= 0) {
            return 0;
        }

        // Multiplying as long avoids int overflow. For example, 3 of 8 gives 300/8 = 37, and a
        // current above the total is capped at 100.
        return Math.min(100, (int) ((current * 100L) / total));
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();

        map.put("current", current);
        map.put("total", total);
        map.put("percent", getPercent());
        map.put("message", message.toPayload());
        map.put("currentTitle", currentTitle);
        map.put("phase", phase);

        return map;
    }
}
