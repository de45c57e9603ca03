package unnamed;

import java.net.InetAddress;

/**
 * Returns the local host's name trimmed, or "" when the name is null or the lookup throws any
 * exception.
 */
final class HostNames {
    static String localHostName() {
        try {
            String hostName = InetAddress.getLocalHost().getHostName();
            return hostName == null ? "" : hostName.trim();
        } catch (Exception ignored) {
            return "";
        }
    }
}
