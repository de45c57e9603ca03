/*
 * Builds the config, licence manager and index service, starts the web server and writes its port
 * to a file, begins launch indexing only when the licence allows it, opens the page in the desktop
 * browser, then blocks until the server stops.
 */
package unnamed;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Files;

import lombok.SneakyThrows;

/**
 * Starts the bookmark search server and opens its page.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        BookmarkConfig config = BookmarkConfig.getInstance();
        LicenseManager licenses = new LicenseManager(config);
        // Null when the jar manifest carries no implementation version, as when run outside a
        // packaged jar.
        licenses.setVersion(Main.class.getPackage().getImplementationVersion());
        BookmarkIndexService index = new BookmarkIndexService(config);
        WebServer server = new WebServer();

        // Without ExitOnBrowserClose there is no monitor, and the server runs until it is killed.
        ClientPresenceMonitor presence = config.isExitOnBrowserClose()
                ? new ClientPresenceMonitor(
                        () -> BrowserProcessChecker.isRunning(config.getDefaultBrowser()),
                        () -> stop(server))
                : null;

        // The returned port is the one actually bound, which differs from the configured one when
        // that is 0.
        int port = server.start(config.getHttpPort(), AppPaths.getPublicDir().toString(), index, licenses, presence);
        // The monitor starts only after the server is up, so its stop callback has a running
        // server to stop.
        if (presence != null) {
            presence.start();
        }
        // Written after start so the file holds the bound port.
        Files.writeString(AppPaths.getPortFile(), String.valueOf(port));

        if (licenses.isFeatureAllowed()) {
            index.startOnLaunch();
        }

        String address = "http://localhost:" + port + "/";
        System.out.println("Bookmark search is running at " + address);
        // Headless systems skip opening the page; the address printed above is then the only
        // pointer to it.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(URI.create(address));
            } catch (Exception ex) {
                System.out.println("Could not open the browser: " + ex.getMessage());
            }
        }
        // Blocks the main thread until the server stops, for example when the presence monitor
        // calls stop.
        server.awaitStop();
    }

    @SneakyThrows
    private static void stop(WebServer server) {
        server.stop();
    }
}
