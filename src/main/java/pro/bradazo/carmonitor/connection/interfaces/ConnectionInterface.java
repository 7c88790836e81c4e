package pro.bradazo.carmonitor.connection.interfaces;

import java.io.IOException;

import pro.bradazo.carmonitor.connection.exceptions.ConnectionException;

/**
 * Interface which describe connection method implementations
 */
public interface ConnectionInterface {

    /**
     * Send request to ecu and decode obtained data
     * @param command request
     * @return String with data obtained
     * @throws IOException
     * @throws ConnectionException
     */
    String executeCommand(String command) throws IOException, ConnectionException;
}
