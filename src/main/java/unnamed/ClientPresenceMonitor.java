/*
 * Tracks connected browser clients by UUID and last-seen time, and runs a shutdown callback once
 * when no client has checked in within a minute and the browser-active check returns false. A
 * daemon thread checks every 5 seconds. Request threads call register, heartbeat and unregister
 * concurrently with pruning, which the ConcurrentHashMap allows.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

public final class ClientPresenceMonitor {
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    /**
     * Maps each client id to its last-seen time in epoch milliseconds.
     */
    private final Map<String, Long> clients = new ConcurrentHashMap<>();
    private final BooleanSupplier browserActive;
    private final Runnable onNoClients;
    /**
     * Once set, checkIdle does nothing more, so onNoClients runs at most once per monitor.
     */
    private final AtomicBoolean shutdownRequested = new AtomicBoolean(false);

    private Thread monitorThread;

    public ClientPresenceMonitor(BooleanSupplier browserActive, Runnable onNoClients) {
        this.browserActive = browserActive;
        this.onNoClients = onNoClients;
    }

    public void start() {
        // Does nothing while a thread exists; stop clears the field, so a later start creates a
        // new thread.
        if (monitorThread != null) return;
        monitorThread = new Thread(this::monitorLoop, "client-presence-monitor");
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    public void stop() {
        Thread thread = monitorThread;
        monitorThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * An invalid id is ignored but the current count is still returned; registering again
     * refreshes the timestamp, which is why heartbeat just delegates here.
     */
    public int register(String clientId) {
        if (!isValidClientId(clientId)) return activeClientCount();
        clients.put(clientId, System.currentTimeMillis());
        return activeClientCount();
    }

    public int heartbeat(String clientId) {
        return register(clientId);
    }

    public int unregister(String clientId) {
        if (!isValidClientId(clientId)) return activeClientCount();
        clients.remove(clientId);
        return activeClientCount();
    }

    /**
     * Prunes first, so the count excludes clients that have gone stale.
     */
    public int activeClientCount() {
        pruneStale();
        return clients.size();
    }

    /**
     * An interrupt from stop usually arrives during the sleep and ends the loop there.
     */
    private void monitorLoop() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }

            checkIdle();
        }
    }

    /**
     * Skips shutdown while any client remains or the browser is active. The compareAndSet ensures
     * the callback fires once even if checks overlap.
     */
    private void checkIdle() {
        if (shutdownRequested.get()) return;

        pruneStale();

        if (!clients.isEmpty()) return;
        if (browserActive.getAsBoolean()) return;
        if (!shutdownRequested.compareAndSet(false, true)) return;

        System.out.println("No browser clients connected, shutting down.");
        onNoClients.run();
    }

    // Drops clients whose last heartbeat is older than one minute.
    private void pruneStale() {
        // Example: a client last seen at t=0 is still counted at t=60000 and is removed by the
        // first check after that.
        long cutoff = System.currentTimeMillis() - 60000L;
        Iterator<Map.Entry<String, Long>> iterator = clients.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            if (entry.getValue() < cutoff) {
                iterator.remove();
            }
        }
    }

    /**
     * Accepts only the 8-4-4-4-12 hex UUID form, in either case; null is rejected.
     */
    private static boolean isValidClientId(String clientId) {
        return clientId != null && UUID_PATTERN.matcher(clientId).matches();
    }
}
