/*
 * Pairs a connection's string id with its opaque platform handle; both are required and rejected
 * as null when constructed.
 */
package main.relaynm.common.platform;

import java.util.Objects;

public record ConnectionFacade(String connectionId, Object handle) {
    public ConnectionFacade {
        Objects.requireNonNull(connectionId, "connectionId");
        Objects.requireNonNull(handle, "handle");
    }

    public static ConnectionFacade of(String connectionId, Object handle) {
        return new ConnectionFacade(connectionId, handle);
    }
}
