package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;

public class WebServer {
    private Server server;

    public int start(
            int port,
            String webRoot,
            BookmarkIndexService index,
            LicenseManager licenses,
            ClientPresenceMonitor presence) throws Exception {
        // For example, if 8080 is busy and 8081 is free, the server uses 8081 and prints a notice
        // to stdout.
        int actualPort = findFreePort(port);
        if (actualPort != port) {
            System.out.println("Port " + port + " is in use, using port " + actualPort + " instead.");
        }

        this.server = new Server(actualPort);
        // Option flags 0 means no session handler and no security handler.
        ServletContextHandler context = new ServletContextHandler(0);
        context.setContextPath("/");
        context.setBaseResource(Resource.newResource(new File(webRoot)));
        context.addServlet(new ServletHolder(new ApiServlet(index, licenses, presence)), "/api/*");

        ServletHolder staticHolder = new ServletHolder(DefaultServlet.class);
        // Directory listings are off and file caching, cache headers and etags are all disabled,
        // so edits under webRoot show on the next request.
        staticHolder.setInitParameter("dirAllowed", "false");
        staticHolder.setInitParameter("cacheControl", "no-store, no-cache, must-revalidate");
        staticHolder.setInitParameter("maxCacheSize", "0");
        staticHolder.setInitParameter("maxCachedFileSize", "0");
        staticHolder.setInitParameter("etags", "false");
        context.addServlet(staticHolder, "/");

        this.server.setHandler(context);
        this.server.start();
        // Returns the port actually bound, read from the running server.
        return this.server.getURI().getPort();
    }

    private static int findFreePort(int startPort) {
        // Tries up to 100 consecutive ports and stops early past 65535, so a start of 65500 tries
        // only 36 ports.
        int maxTries = 100;

        for(int i = 0; i < maxTries; ++i) {
            int port = startPort + i;
            if (port > 65535) {
                break;
            }

            if (isPortFree(port)) {
                return port;
            }
        }

        throw new IllegalStateException("No available port found starting from " + startPort + " (tried " + maxTries + " ports).");
    }

    private static boolean isPortFree(int port) {
        try {
            // A port counts as free if a server socket can bind to it, and that socket is closed
            // again before returning.
            ServerSocket socket = new ServerSocket(port);

            boolean free;
            try {
                socket.setReuseAddress(true);
                free = true;
            } catch (Throwable error) {
                try {
                    socket.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }

                throw error;
            }

            socket.close();
            return free;
        } catch (IOException e) {
            // Any bind failure reports the port as not free.
            return false;
        }
    }

    public void stop() throws Exception {
        if (this.server != null) {
            this.server.stop();
        }

    }

    /**
     * Blocks the caller until the server stops.
     */
    public void awaitStop() throws InterruptedException {
        if (this.server != null) {
            this.server.join();
        }

    }
}
