package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tallies one indexing or sync run. record() sorts each DownloadResult by its FetchSource into
 * downloaded, cached, manual or failed, and counts NONE or any other source as skipped. The caller
 * sets total, added, updated and removed directly. describe() renders a text summary, and the two
 * to...Result methods turn the counts into ApiError payloads for messages, carrying the
 * vpnRequired flag through.
 */
public class IndexStats {
    private int total;
    private int added;
    private int updated;
    private int removed;
    private int downloaded;
    private int cached;
    private int manual;
    private int failed;
    private int skipped;

    /**
     * Only this method is synchronized, so results recorded from several threads don't lose
     * increments.
     */
    public synchronized void record(DownloadResult result) {
        if (result.getSource() == FetchSource.DOWNLOAD) {
            downloaded++;
        } else if (result.getSource() == FetchSource.CACHE) {
            cached++;
        } else if (result.getSource() == FetchSource.MANUAL) {
            manual++;
        } else if (result.getSource() == FetchSource.FAILED) {
            failed++;
        } else {
            skipped++;
        }
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setAdded(int added) {
        this.added = added;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }

    public void setRemoved(int removed) {
        this.removed = removed;
    }

    public int getTotal() {
        return total;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public int getFailed() {
        return failed;
    }

    public String describe() {
        return "Indexed " + total + " bookmark(s): "
                + downloaded + " downloaded, "
                + cached + " cached, "
                + manual + " manual, "
                + failed + " failed, "
                + skipped + " skipped";
    }

    public ApiError toIndexedResult(boolean vpnRequired) {
        // LinkedHashMap keeps the parameters in insertion order in the payload.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("total", total);
        params.put("downloaded", downloaded);
        params.put("cached", cached);
        params.put("manual", manual);
        params.put("failed", failed);
        params.put("skipped", skipped);
        params.put("vpnRequired", vpnRequired);

        return ApiError.of("server.stats.indexed", params);
    }

    public ApiError toSyncedResult(boolean vpnRequired) {
        // With nothing added, updated or removed, the run reports up to date with only the total.
        // For example, added=0, updated=0, removed=0 and total=42 yield indexUpToDate with {total:
        // 42}, even if downloads or failures were recorded.
        if (added == 0 && updated == 0 && removed == 0) {
            return ApiError.of(
                    "server.stats.indexUpToDate",
                    Map.of("total", total)
            );
        }

        // Unlike toIndexedResult, this includes added, updated and removed but omits manual and
        // skipped.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("total", total);
        params.put("added", added);
        params.put("updated", updated);
        params.put("removed", removed);
        params.put("downloaded", downloaded);
        params.put("cached", cached);
        params.put("failed", failed);
        params.put("vpnRequired", vpnRequired);

        return ApiError.of("server.stats.synced", params);
    }
}
