/*
 * Holds the proxy options from BookmarkConfig and turns them into the ProxySelector used by
 * PageFetcher's HTTP client.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.Locale;

public final class ProxySettings {

    private final boolean useSystemProxy;
    private final String proxyType;
    private final String proxyHost;
    private final int proxyPort;

    public ProxySettings(boolean useSystemProxy, String proxyType, String proxyHost, int proxyPort) {
        this.useSystemProxy = useSystemProxy;
        // A null type means http, and after lower-casing, any type other than socks also yields an
        // HTTP proxy.
        this.proxyType = proxyType == null ? "http" : proxyType.toLowerCase(Locale.ROOT);
        this.proxyHost = proxyHost == null ? "" : proxyHost.trim();
        this.proxyPort = proxyPort;
    }

    public static ProxySettings fromSettings(BookmarkConfig settings) {
        return new ProxySettings(
                settings.isUseSystemProxy(),
                settings.getProxyType(),
                settings.getProxyHost(),
                settings.getProxyPort());
    }

    /**
     * Choice order: the system selector when requested and available, then a fixed proxy when a
     * host and a positive port are both set, otherwise the JVM default selector.
     */
    public ProxySelector createProxySelector() {
        if (useSystemProxy) {
            // This sets a JVM-wide property, so it affects the whole process, not just this
            // client.
            System.setProperty("java.net.useSystemProxies", "true");
            ProxySelector system = ProxySelector.getDefault();
            if (system != null) {
                return system;
            }
        }

        if (!proxyHost.isEmpty() && proxyPort > 0) {
            // Created unresolved, so the host name is not looked up when the selector is built.
            InetSocketAddress address = InetSocketAddress.createUnresolved(proxyHost, proxyPort);
            Proxy.Type type = "socks".equals(proxyType) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
            Proxy proxy = new Proxy(type, address);
            return new FixedProxySelector(this, proxy);
        }

        return ProxySelector.getDefault();
    }

}
