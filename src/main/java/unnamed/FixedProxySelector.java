/*
 * Proxy selector that sends every URI through one fixed proxy. ProxySettings builds it when a host
 * and port are configured, and the selector keeps a reference to that settings object.
 */
package unnamed;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

class FixedProxySelector extends ProxySelector {
    final Proxy proxy;
    final ProxySettings owner;

    FixedProxySelector(ProxySettings owner, Proxy proxy) {
        this.owner = owner;
        this.proxy = proxy;
    }

    @Override
    public List<Proxy> select(URI uri) {
        return List.of(proxy);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    }
}
