/*
 * Talks to a text-command adapter over a Bluetooth socket. connect opens the socket and its
 * streams, and it must run before any command is sent: until then sends do nothing and reads time
 * out at once. executeCommand runs two executor tasks per command: one writes the command ended by
 * a carriage return, the other polls the input until a '>' prompt arrives. The reset, protocol and
 * query methods are built on executeCommand. The static validateResponse scans reply text for
 * error markers. closeSocket sets the shared volatile isStopped flag, which turns pending reads
 * and later sends into no-ops, then closes the socket.
 */
package pro.bradazo.carmonitor.obd;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.connection.BtConnectionParameters;
import pro.bradazo.carmonitor.connection.BtSocketUtils;
import pro.bradazo.carmonitor.connection.exceptions.AbsentBluetoothException;
import pro.bradazo.carmonitor.connection.exceptions.ConnectionException;
import pro.bradazo.carmonitor.connection.exceptions.NoDataException;
import pro.bradazo.carmonitor.connection.exceptions.SevenFException;
import pro.bradazo.carmonitor.connection.interfaces.ConnectionInterface;
import pro.bradazo.carmonitor.helpers.log.Log;

public class OBDDevice implements ConnectionInterface, Closeable {
    private static final String TAG = OBDDevice.class.getSimpleName();
    /**
     * In milliseconds, applied separately to the send wait and to the read wait, so one command
     * can block its caller for up to about ten seconds.
     */
    private static final long TIMEOUT = 5 * 1000; //5 sec

    private BluetoothDevice bluetoothDevice;

    private BluetoothSocket socket;
    private BufferedInputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Each executeCommand submits a reader task and a sender task here; the cached pool reuses
     * idle threads between calls.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Commands that failed during a reset; the set is never cleared, so later resets on this
     * object also skip them.
     */
    private Set<String> badInitCommands = new HashSet<String>();

    /**
     * Written by the caller's thread in connect and closeSocket and read by executor threads in
     * readLine and sendCommand, hence volatile.
     */
    private volatile boolean isStopped;

    private BtConnectionParameters btConnectionParameters;

    public OBDDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * Returns null when no socket could be created; otherwise it clears isStopped so I/O works
     * again after a closeSocket, and returns the parameters BtSocketUtils settled on, which are
     * also kept for getBtConnectionParameters.
     */
    public BtConnectionParameters connect(BtConnectionParameters btConnectionParameters) throws IOException, AbsentBluetoothException {
        Log.d(Constants.TAG, TAG + ":connect()");
        BtSocketUtils util = new BtSocketUtils(bluetoothDevice, btConnectionParameters);
        socket = util.createBluetoothSocket();

        if (socket != null) {
            outputStream = socket.getOutputStream();
            inputStream = new BufferedInputStream(socket.getInputStream());

            isStopped = false;
        }

        if (socket == null) {
            return null;
        }
        this.btConnectionParameters = util.getConnectionParameters();
        return this.btConnectionParameters;
    }

    public void closeSocket() {
        // The flag is set before the pause so that in-flight reads return an empty string and
        // sends are skipped during the two-second wait before the socket is closed.
        isStopped = true;
        try {
            Thread.sleep(2 * 1000); //2 sec
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        BtSocketUtils.closeSocket(socket);
        socket = null;
    }


    public void resetBeforeProtocolInitialization(boolean extended) throws IOException, ConnectionException {
        //(1) send default AT commands (begin)
        List<String> defaultCmds = Arrays.asList("ATZ",
                "ATD",
                "ATL0",
                "ATE0",
                "ATS0",
                "ATH0");
        //(1) send default AT commands (end)

        List<String> cmds = new ArrayList<String>(defaultCmds);
        if (extended) {
            cmds.add("ATAT0"); //Disable adaptive timing
            cmds.add("ATSTFF"); //Set OBD time-out to maximum
        } else {
            cmds.add("ATAT2"); //Enable adaptive timing mode 2
        }
        // The list is six defaults, then the timing commands chosen by extended, then ATI.
        cmds.add("ATI");
        // a failing command is remembered and the whole sequence is restarted without it
        for (int i = 0; i < cmds.size(); i++) {
            String cmd = cmds.get(i);
            if (!badInitCommands.contains(cmd)) {
                try {
                    executeCommand(cmd);
                } catch (Exception ignored) {
                    badInitCommands.add(cmd);
                    // Setting i to -1 lets the loop increment restart from the first command.
                    // Example: if ATL0 fails, ATZ and ATD are sent again and ATL0 is skipped. The
                    // loop ends because each restart adds a new command to badInitCommands, so
                    // there are at most as many restarts as commands, and no command failure
                    // escapes this method.
                    i = -1;
                }
            }
        }
    }

    public void setStandardProtocol(int standardProtocolId) throws IOException, ConnectionException {
        // The id is sent as uppercase hex, so id 10 gives "ATSPA".
        String request = "ATSP" + Integer.toHexString(standardProtocolId).toUpperCase();
        executeCommand(request);
    }

    public int autoDetectStandardProtocolId() throws NumberFormatException, IOException, ConnectionException {
        String protocolRaw = executeCommand("ATDPN");
        // Every non-digit is dropped, so "A6" becomes "6"; if no digits remain,
        // Integer.valueOf("") throws NumberFormatException.
        protocolRaw = protocolRaw.replaceAll("\\D", ""); // keep digits only
        return Integer.valueOf(protocolRaw);
    }

    @Override
    public String executeCommand(final String cmd) throws IOException, ConnectionException {
        Future<?> sendCommandFuture = null;
        // The reader is submitted before the sender so that it is already polling when the reply
        // arrives.
        Future<String> readLineTask = executor.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return readLine();
            }
        });

        String result = null;
        try {
            sendCommandFuture = executor.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    sendCommand(cmd);
                    return null;
                }
            });
            // The sender is awaited first, so a read is only waited on once the write has finished
            // within TIMEOUT.
            sendCommandFuture.get(TIMEOUT, TimeUnit.MILLISECONDS);
            result = readLineTask.get(TIMEOUT, TimeUnit.MILLISECONDS);
            // Carriage returns are logged as the two characters \r so that a multi-line reply
            // stays on one log line.
            Log.d(Constants.TAG, TAG + ":executeCommand() - " + cmd + " : " + result.replaceAll("\r", "\\\\r"));
            result = result.replaceAll(" ", "");
            Log.logObd(cmd, result);

        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted");
            throw new ConnectionException("Interrupted", e);
        } catch (ExecutionException e) {
            // The cause is unwrapped so that callers see the IOException or ConnectionException
            // thrown inside the task, not the executor's wrapper.
            Throwable t = e.getCause();
            if (t instanceof IOException) {
                throw (IOException) t;
            } else if (t instanceof ConnectionException) {
                throw (ConnectionException) t;
            } else {
                Log.e(TAG, "ExecException");
                throw new ConnectionException("ExecException", e);
            }
        } catch (TimeoutException e) {
            Log.e(TAG, "Timeout");
            // The class is fully qualified because the java.util.concurrent TimeoutException
            // caught here has the same simple name.
            throw new pro.bradazo.carmonitor.connection.exceptions.TimeoutException("Timeout", e);
        } finally {
            // This interrupts a reader that is still polling; readLine returns "" on interrupt, so
            // it stops reading from the shared stream.
            readLineTask.cancel(true);
        }
        return result;
    }

    public static void validateResponse(String rawData) throws ConnectionException, NoDataException, SevenFException {
        // split drops trailing empty strings, so "NODATA\r" is treated as a single line and throws
        // NoDataException.
        String[] lines = rawData.split("\r");
        if (lines.length > 1) {
            // multi-line response fails only if every line fails
            Exception lastException = null;
            int exceptionsCount = 0;
            for (String line : lines) {
                try {
                    validateResponse(line);
                } catch (Exception e) {
                    lastException = e;
                    exceptionsCount++;
                }
            }
            if (exceptionsCount == lines.length) {
                if (lastException instanceof ConnectionException) {
                    throw (ConnectionException) lastException;
                } else if (lastException instanceof NoDataException) {
                    throw (NoDataException) lastException;
                } else if (lastException instanceof SevenFException) {
                    throw (SevenFException) lastException;
                }
            }
        } else {
            // it can be one line with error
            if (rawData.contains("STOPPED")) {
                throw new ConnectionException("received STOPPED");
            }
            if (rawData.contains("ERROR")) {
                throw new ConnectionException("received ERROR");
            }
            if (rawData.contains("UNABLETOCONNECT")) {
                throw new ConnectionException("received UNABLETOCONNECT");
            }
            if (rawData.contains("NODATA")) {
                throw new NoDataException();
            }
            // This needs at least six characters with "7F" in the first two, so "7F0112" throws
            // SevenFException but "7F01" passes.
            if (rawData.length() >= 6) {
                String start = rawData.substring(0, 2);
                if (start.contains("7F")) {
                    throw SevenFException.create(rawData);
                }
            }
        }
    }


    public String getName() {
        String name = bluetoothDevice.getName();
        // A device without a name gives the literal text "null", so callers never receive a null.
        if (name == null) {
            name = "null";
        }
        return name;
    }

    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    public void clearInputStream() throws IOException {
        try {
            // The first 350 ms wait lets late bytes arrive; after that, bytes are discarded one at
            // a time with 10 ms pauses until none are available. An interrupt only ends the loop
            // early and is logged.
            Thread.sleep(50 + 300);
            while (inputStream != null && inputStream.available() > 0) {
                inputStream.skip(1);
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Log.d(Constants.TAG, "ConnectionThread/clearInputStream: ", e);
        }
    }

    private void sendCommand(String cmd) throws IOException {
        // When the device is not connected or is stopped, nothing is written, and executeCommand
        // then waits on the reader until it times out.
        if (outputStream != null && !isStopped) {
            byte[] data = (cmd.concat("\r")).getBytes();
            outputStream.write(data);
            outputStream.flush();
        }
    }

    public String readLine() throws IOException, ConnectionException {
        byte[] buffer = new byte[8192];
        int passes = 0;
        StringBuilder result = new StringBuilder("");
        try {
            // read until the '>' prompt appears
            while (result.toString().indexOf('>') < 4) {
                if (isStopped) {
                    return "";
                }

                // After 5001 passes, each sleeping about 1 ms, or at once when there is no stream,
                // this throws a timeout. The only exception is when the text read so far is
                // exactly "0100\rBUS INIT: .", which is returned as it is.
                if (passes++ > 5000 || inputStream == null) {
                    if (result.toString().equals("0100\rBUS INIT: .")) {
                        break;
                    }
                    throw new pro.bradazo.carmonitor.connection.exceptions.TimeoutException("Timeout");
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignored) {
                    return "";
                }
                int available = inputStream.available();

                // When nothing is available the length is 0 and read returns 0, so the loop just
                // polls again; the length is capped at the 8192-byte buffer.
                int bytesRead = inputStream.read(buffer, 0, Math.min(available, buffer.length));
                if (bytesRead >= 0) {


                    result.append(new String(buffer, 0, bytesRead));
                } else {
                    // End of stream (-1) ends the loop with whatever was collected.
                    break;
                }

            }
        } catch (NullPointerException e) {
            // Null pointer failures during reading reach callers as a ConnectionException.
            throw new ConnectionException(e.getMessage(), e);
        }
        String res = result.toString();
        char[] tmp = new char[res.length()];
        int length = 0;
        for (int i = 0; i < res.length(); i++) {
            char ch = res.charAt(i);
            // Prompt, '?' and space characters are dropped, so "41 0C 1A F8\r\r>" becomes
            // "410C1AF8\r\r".
            if ((ch != '?') && (ch != '>') && (ch != ' ')) {
                tmp[length++] = ch;
            }
        }
        res = new String(tmp, 0, length);
        return res;
    }

    public BtConnectionParameters getBtConnectionParameters() {
        return btConnectionParameters;
    }

    @Override
    public void close() {
        // Closing through Closeable, for example in try-with-resources, also pays the two-second
        // wait in closeSocket.
        closeSocket();
    }
}
