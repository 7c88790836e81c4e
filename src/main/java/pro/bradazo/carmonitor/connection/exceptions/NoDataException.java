package pro.bradazo.carmonitor.connection.exceptions;

/**
 * The ECU answered "NO DATA": the request is not supported. Kept apart from ConnectionException.
 */
public class NoDataException extends Exception
{
    public NoDataException(String message)
    {
        super(message);
    }

    public NoDataException()
    {
        super();
    }
}
