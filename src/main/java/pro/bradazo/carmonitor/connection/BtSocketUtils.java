/*
 * Opens a BluetoothSocket to one device by trying socket-creation methods in turn until one
 * connects. createBluetoothSocket either replays the stored BtConnectionParameters or, when there
 * are none, runs firstStart, which gathers candidate UUIDs and tries every method for each of
 * them. Each attempt passes through connectBluetoothSocket, which builds the socket with
 * createSocketByType, cancels discovery, pauses three seconds and calls connect. On success it
 * overwrites connectionParameters, so later calls on the same instance reuse the combination that
 * worked. Every attempt blocks the calling thread for at least three seconds.
 */
package pro.bradazo.carmonitor.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.connection.exceptions.AbsentBluetoothException;
import pro.bradazo.carmonitor.helpers.log.Log;

public class BtSocketUtils {
    public static final String TAG = BtSocketUtils.class.getSimpleName();


    private BluetoothDevice device;
    /**
     * Null means no known working combination yet; it is set on the first successful connect.
     */
    private BtConnectionParameters connectionParameters;

    /**
     * Null until firstStart first runs, then cached for the life of the object, so the UUID lookup
     * runs once per instance.
     */
    private List<UUID> uuids = null;

    public BtSocketUtils(BluetoothDevice device, BtConnectionParameters connectionParameters) {
        this.device = device;
        this.connectionParameters = connectionParameters;
    }

    public BtConnectionParameters getConnectionParameters() {
        return connectionParameters;
    }

    /**
     * @return connected socket, or null if no connection could be established
     */
    public BluetoothSocket createBluetoothSocket() throws AbsentBluetoothException {
        ///first use - try all possible methods and defined port
        BluetoothSocket socket = null;
        // Once parameters exist, only that single UUID, port and method is tried; if it fails,
        // null is returned without falling back to the full search.
        if (connectionParameters != null) {
            socket = connectBluetoothSocket(connectionParameters);
        } else {
            socket = firstStart();
        }
        return socket;
    }

    private BluetoothSocket firstStart() throws AbsentBluetoothException {
        BluetoothSocket socket;
        if (uuids == null) {
            uuids = new ArrayList<>(1);
            // The standard serial port UUID goes in first, so it is always tried before any UUID
            // the device reports.
            uuids.add(Constants.SPP_UUID);

            //collect more possible uuids (supported only from API15)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // fetchUuidsWithSdp starts an asynchronous query, so getUuids on the next line
                // returns the device's cached UUIDs, which may be null.
                device.fetchUuidsWithSdp();
                ParcelUuid[] deviceUuids = device.getUuids();
                if (deviceUuids != null) {
                    for (ParcelUuid uuid : deviceUuids) {
                        // The serial port UUID is already first in the list, so it is skipped here
                        // to avoid trying it twice.
                        if (!uuid.getUuid().equals(Constants.SPP_UUID)) {
                            uuids.add(uuid.getUuid());
                            Log.d(Constants.TAG, TAG + ":createBluetoothSocket() - found custom UUID: " + uuid.getUuid());
                        }
                    }
                }
            }
        }

        // Every method in ALL is tried on port 1 with each collected UUID, SPP_UUID first.
        int[] ports = {1};

        // Each UUID gets all six methods, e.g. a device reporting two extra UUIDs gives 3 × 6 = 18
        // attempts and at least 54 seconds of pauses before null is returned.
        for (UUID uuid : uuids) for (int port : ports) {
            socket = connectBluetoothSocket(uuid,
                                            port,
                                            CONNECTION_METHOD.ALL);
            if (socket != null) {
                return socket;
            } else {
                port = new Random().nextInt(29) + 2;//try random port from range 2-30
            }
        }
        return null;
    }

    /**
     * Accepts null and closes the socket and then each stream in separate try blocks, so one
     * IOException does not stop the remaining closes; IOExceptions are logged, not thrown.
     */
    public static void closeSocket(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "closeSocket() - " + e.getMessage(), e);
            }
            try {
                if (socket.getInputStream() != null) {
                    socket.getInputStream().close();
                }
            } catch (IOException e) {
                Log.e(TAG, "closeSocketInputStream() - " + e.getMessage(), e);
            }
            try {
                if (socket.getOutputStream() != null) {
                    socket.getOutputStream().close();
                }
            } catch (IOException e) {
                Log.e(TAG, "closeSocketOutputStream() - " + e.getMessage(), e);
            }
        }
    }
    
    private BluetoothSocket connectBluetoothSocket(BtConnectionParameters connectionParameters) throws AbsentBluetoothException {
        // Replays stored parameters as a single-method attempt.
        return connectBluetoothSocket(connectionParameters.getUuid(), connectionParameters.getPort(), connectionParameters.getConnectionMethod());
    }

    /**
     * Tries the given connection methods in order and returns the first connected socket, or null.
     */
    private BluetoothSocket connectBluetoothSocket(UUID uuid,
                                                   int port,
                                                   int... constMethods) throws AbsentBluetoothException {
        // A missing adapter is reported by exception rather than null, so callers can tell absent
        // hardware from a failed connection.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new AbsentBluetoothException();
        }

        BluetoothSocket socket = null;
        // Methods are tried in array order, and the first one to connect ends the loop.
        for (Integer method : constMethods) {
            try {
                Log.d(Constants.TAG, TAG + ":createBluetoothSocket() - try to connect with way #" + method + ", uuid: " + uuid + ", port: " + port);

                // Reflection lookups may throw here; the catch below treats that like a failed
                // connect and moves on to the next method.
                socket = createSocketByType(method, uuid, port);

                // Discovery is cancelled before connecting because an active scan slows or
                // disrupts connection setup.
                adapter.cancelDiscovery();

                // This fixed pause adds three seconds to every attempt, whether or not it
                // succeeds.
                SystemClock.sleep(3000);

                socket.connect();
                // Overwrites the field that createBluetoothSocket checks, switching later calls on
                // this instance to the replay path.
                connectionParameters = new BtConnectionParameters(port, uuid, method);

                Log.d(Constants.TAG, TAG + ":createBluetoothSocket() - connected with way #" + method + ", uuid: " + uuid + ", port: " + port);

                break;
            } catch (Exception e) {
                Log.d(Constants.TAG, TAG + ":createBluetoothSocket() - exception message=[" + e.getMessage() + "]");
                // The failed socket is closed and cleared, so the method returns null if no method
                // connects.
                closeSocket(socket);
                socket = null;
            }
        }
        return socket;
    }

    /**
     * SECURE and INSECURE look up the service by UUID and ignore port, while the RFCOMM and L2CAP
     * reflection cases call hidden BluetoothDevice methods with the raw port and ignore uuid.
     * REFLECTION_SOC uses neither value, and any unknown code falls through to createRfcommSocket.
     */
    private BluetoothSocket createSocketByType(int type, UUID uuid, int port) throws IOException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        BluetoothSocket socket = null;
        Method method;
        switch (type) {
            case CONNECTION_METHOD.SECURE:
                socket = device.createRfcommSocketToServiceRecord(uuid);
                break;
            case CONNECTION_METHOD.INSECURE:
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
                break;
            case CONNECTION_METHOD.INSECURE_REFLECTION_RFCOMM:
                // getMethod throws NoSuchMethodException when the device class lacks the hidden
                // method, and the exception propagates to the caller's catch.
                method = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
                socket = (BluetoothSocket) method.invoke(device, port);
                break;
            case CONNECTION_METHOD.REFLECTION_L2CAP:
                method = device.getClass().getMethod("createL2capSocket", int.class);
                socket = (BluetoothSocket) method.invoke(device, port);
                break;
            case CONNECTION_METHOD.REFLECTION_SOC:
                method = device.getClass().getMethod("createScoSocket");
                socket = (BluetoothSocket) method.invoke(device);
                break;
            case CONNECTION_METHOD.SECURE_REFLECTION_RFCOMM:
            default:
                method = device.getClass().getMethod("createRfcommSocket", int.class);
                socket = (BluetoothSocket) method.invoke(device, port);
                break;
        }
        return socket;
    }

    /**
     * Integer codes for the socket-creation branches; the code that connected is the value stored
     * in BtConnectionParameters.
     */
    public interface CONNECTION_METHOD {

        public static final int SECURE = 1;
        public static final int INSECURE = 2;
        public static final int SECURE_REFLECTION_RFCOMM = 3;
        public static final int INSECURE_REFLECTION_RFCOMM = 4;
        public static final int REFLECTION_L2CAP = 5;
        public static final int REFLECTION_SOC = 6;

        /**
         * This order is the try order in firstStart, so the UUID-based secure and insecure sockets
         * come before the reflection variants.
         */
        public static final int[] ALL = {SECURE, INSECURE, SECURE_REFLECTION_RFCOMM, INSECURE_REFLECTION_RFCOMM, REFLECTION_L2CAP, REFLECTION_SOC};

    }

}
