/*
 * Connection failure carrying the message that the Bluetooth adapter is null.
 */
package pro.bradazo.carmonitor.connection.exceptions;

public class AbsentBluetoothException extends ConnectionException
{
    public AbsentBluetoothException()
    {
        super("BluetoothAdapter is null");
    }
}
