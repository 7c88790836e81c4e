package pro.bradazo.carmonitor;

import java.util.UUID;

/**
 * App-wide constants.
 */
public class Constants
{
    /** The app's log tag. */
    public static final String TAG = "Bradazo";

    /** Serial Port Profile: the service the OBD-II Bluetooth adapters offer. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Demo mode of the dashboard; off in the app. */
    public static final boolean TEST_MODE = false;
}
