// Stand-in for the name resolution of the backend and cloud hosts the app calls: a JVM-wide URL handler for
// "http" and "https" that opens the app's fixed hosts on the loopback StandInServer (path and query kept, the
// asked host in the X-Original-Host request header) and hands every other host to the JDK's own handler.
package stubs.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;
import java.util.regex.Pattern;

public final class HostTable {
    // JVM-wide (not per class loader): the factory can be set once per JVM, and test sandboxes load this class anew.
    private static final String PORT = "stubs.server.port";
    private static final Pattern MAPPED = Pattern.compile(
            "(messenger-api|search-api|uploader|assets|cdn)\\.example|play\\.google\\.com|([a-z0-9-]+\\.)*amazonaws\\.com");

    private HostTable() {}

    /** Routes the mapped hosts to the stand-in server on that loopback port (the latest call wins). */
    public static synchronized void install(int port) {
        if (System.getProperty(PORT) == null) try {
            // URLs made before the factory is set keep the JDK handlers; new URL(context, spec) reuses them.
            final URL http = new URL("http://localhost/"), https = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? new Mapped(http, http)
                    : protocol.equals("https") ? new Mapped(https, http) : null);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(PORT, String.valueOf(port));
    }

    private static final class Mapped extends URLStreamHandler {
        private final URL own, loopback;

        Mapped(URL own, URL loopback) {
            this.own = own;
            this.loopback = loopback;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            String host = u.getHost().toLowerCase(Locale.ROOT);
            if (!MAPPED.matcher(host).matches()) return new URL(own, u.toExternalForm()).openConnection();
            String address = InetAddress.getLoopbackAddress().getHostAddress();
            if (address.contains(":")) address = "[" + address + "]";
            URLConnection c = new URL(loopback, "http://" + address + ":" + System.getProperty(PORT) + u.getFile()).openConnection();
            c.setRequestProperty("X-Original-Host", host);
            return c;
        }

        @Override
        protected int getDefaultPort() {
            return own.getDefaultPort();
        }
    }
}
