/*
 * An IOException rather than a ConnectionException, with a fixed message that Bluetooth was
 * disabled.
 */
package pro.bradazo.carmonitor.connection.exceptions;

import java.io.IOException;

public class DisabledBluetoothException extends IOException
{
    public DisabledBluetoothException()
    {
        super("BT was disabled");
    }
}
