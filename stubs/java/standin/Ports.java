package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in servers' listening: several builds on this machine share the fixed loopback ports, so
 * a port that another JVM holds is waited for (up to 5 minutes) rather than failed.
 */
final class Ports {
    static HttpServer listen(int port) {
        long end = System.currentTimeMillis() + 300000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("port " + port + " stays taken", e);
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ie) {
                    throw new IllegalStateException(ie);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot listen on " + port, e);
            }
        }
    }
}
