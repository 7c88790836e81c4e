/*
 * Holds the port, service UUID and CONNECTION_METHOD code of one Bluetooth connection attempt,
 * with no setters. BtSocketUtils builds one after a successful connect and, when it is given one,
 * retries with exactly those values.
 */
package pro.bradazo.carmonitor.connection;

import java.util.UUID;

public class BtConnectionParameters {
    private int port;
    private UUID uuid;
    private int connectionMethod;

    public BtConnectionParameters(int port, UUID uuid, int connectionMethod) {
        this.port = port;
        this.uuid = uuid;
        this.connectionMethod = connectionMethod;
    }

    public int getPort() {
        return port;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getConnectionMethod() {
        return connectionMethod;
    }
}
