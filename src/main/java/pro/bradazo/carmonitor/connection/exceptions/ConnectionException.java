/*
 * Checked base exception for connection failures; subclasses pass a message and optional cause up
 * to Exception.
 */
package pro.bradazo.carmonitor.connection.exceptions;

public class ConnectionException extends Exception
{
    public ConnectionException(String message)
    {
        super(message);
    }

    public ConnectionException()
    {
        super();
    }

    public ConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
