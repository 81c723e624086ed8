package org.fenvelio.xcommon;

import java.io.IOException;
import java.net.ServerSocket;

/** A free port on 127.0.0.1, picked by the system for a test server. */
public final class Port {
    public static int free() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
