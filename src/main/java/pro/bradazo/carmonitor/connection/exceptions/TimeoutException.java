/*
 * ConnectionException subtype for timeouts, taking a message and optionally the underlying cause.
 */
package pro.bradazo.carmonitor.connection.exceptions;

public class TimeoutException extends ConnectionException
{
    public TimeoutException(String message)
    {
        super(message);
    }

    public TimeoutException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
