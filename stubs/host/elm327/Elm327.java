// Stand-in for a device: an ELM327 OBD-II Bluetooth adapter plugged into a car (not real hardware).
// It sits on the Robolectric shadow socket that a paired BluetoothDevice hands out, reads every
// command the app writes and answers into the socket's input stream the way an ELM327 v1.5 does:
// AT commands change its settings (echo, linefeeds, spaces, protocol; ATH0/ATH1 are acknowledged,
// replies never carry headers), OBD requests go to a small simulated car (a CAN car, ISO 15765-4
// 11 bit 500 kbaud) that answers from its state.
// Replies end with the '>' prompt; the first request after ATSP0 prints SEARCHING...; a PID the car
// lacks gives NO DATA; an unknown command gives '?'; CAN replies longer than one frame come as
// ISO-TP lines ("014", "0:...", "1:..."). Nothing is scripted: each command is parsed and answered
// from the state, which a test may change while the app polls.
// Answer time: an AT command is answered at once, an OBD request after 40 ms (the Bluetooth link
// both ways and the engine unit's reply), as a real adapter over Bluetooth does.
// Ignition: with the car's ignition off the engine unit keeps silent, so an OBD request gives
// NO DATA (SEARCHING... then UNABLE TO CONNECT while the protocol is still to be found); AT commands
// and ATRV still work, the adapter being powered from the OBD socket.
// Bluetooth link: when the app closes the socket the adapter takes the next connection on a new
// one, as a real adapter accepts a new RFCOMM link; once unplugged it takes none.
package elm327;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.helpers.log.Log;

public class Elm327 {
    private static final String TAG = Elm327.class.getSimpleName();
    /** The protocol the car talks: ISO 15765-4 CAN, 11 bit ids, 500 kbaud. */
    private static final int CAR_PROTOCOL = 6;
    /** How long an OBD request takes to be answered. */
    private static final long OBD_ANSWER_MILLIS = 40;

    /** The simulated car. Values are in the units of SAE J1979. */
    public static class Car {
        /** With the ignition off the engine unit is unpowered and answers nothing. */
        public volatile boolean ignitionOn = true;
        public volatile double rpm = 1726;
        public volatile int speedKmh = 50;
        public volatile int coolantC = 83;
        public volatile int intakeAirC = 25;
        public volatile double loadPercent = 35;
        public volatile double throttlePercent = 16;
        public volatile double shortTrimPercent = 0;
        public volatile double longTrimPercent = 2.3;
        public volatile double timingAdvanceDeg = 10;
        public volatile double mafGramsPerSec = 5;
        public volatile double fuelLevelPercent = 50.2;
        public volatile double o2Volts = 0.45;
        /** Battery voltage at the OBD socket, which ATRV reads (the car has no PID 42). */
        public volatile double batteryVolts = 12.6;
        public volatile int kmWithMil = 120;
        public volatile int kmSinceCodesCleared = 1200;
        public volatile String vin = "1M8GDM9AXKP042788";
        /** Stored (mode 03) and pending (mode 07) trouble codes; mode 04 clears both. */
        public final List<String> storedCodes = new CopyOnWriteArrayList<>(Arrays.asList("P0133", "P0300"));
        public final List<String> pendingCodes = new CopyOnWriteArrayList<>(Arrays.asList("P0171"));
    }

    public final Car car = new Car();
    /** Every command the app sent, as written (without the CR). */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final BluetoothDevice device;
    /** The link the device's socket serves now. */
    private FromApp link;
    private final StringBuilder line = new StringBuilder();
    private volatile boolean unplugged;

    private boolean echo;
    private boolean linefeeds;
    private boolean spaces;
    /** Set by ATSP; 0 means automatic. */
    private int protocolSetting;
    /** The protocol found by the automatic search, 0 before it ran. */
    private int foundProtocol;

    private Elm327(BluetoothDevice device) {
        this.device = device;
        reset();
    }

    /**
     * Plugs a new adapter into the car and lets the device's RFCOMM socket (the one
     * createRfcommSocketToServiceRecord gives the app) talk to it.
     */
    public static Elm327 plugInto(BluetoothDevice device) throws IOException {
        Elm327 elm = new Elm327(device);
        elm.listen();
        return elm;
    }

    /** Serves the socket the device hands out next. */
    private void listen() throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(Constants.SPP_UUID);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        link = new FromApp(shadow.getInputStreamFeeder());
        shadow.setOutputStream(link);
    }

    /** The adapter loses power: the Bluetooth link drops and writes to it fail. */
    public void unplug() {
        unplugged = true;
    }

    /** What the app writes into the socket: bytes are collected until CR, then answered. */
    private class FromApp extends PipedOutputStream {
        private final PipedOutputStream toApp;

        FromApp(PipedOutputStream toApp) {
            this.toApp = toApp;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (unplugged) {
                throw new IOException("Broken pipe");
            }
            synchronized (Elm327.this) {
                for (int i = off; i < off + len; i++) {
                    char c = (char) (b[i] & 0xFF);
                    if (c == '\r') {
                        String reply = answer(line.toString());
                        line.setLength(0);
                        toApp.write(reply.getBytes());
                        toApp.flush();
                    } else if (c != '\n') {
                        line.append(c);
                    }
                }
            }
        }

        @Override
        public void flush() {
        }

        /** The app closed the link: the adapter waits for a new one, unless it has no power. */
        @Override
        public void close() throws IOException {
            synchronized (Elm327.this) {
                if (link == this && !unplugged) {
                    // the shadow device hands out one socket until reset: the next connect gets a new one
                    ShadowBluetoothDevice.reset();
                    listen();
                }
            }
        }
    }

    private void reset() {
        echo = true;
        linefeeds = true;
        spaces = true;
        foundProtocol = 0;
    }

    private String answer(String raw) {
        received.add(raw);
        String cmd = raw.replace(" ", "").toUpperCase(Locale.ENGLISH);
        List<String> lines = new ArrayList<>();
        StringBuilder out = new StringBuilder(echo ? raw + (linefeeds ? "\r\n" : "\r") : "");
        if (cmd.startsWith("AT")) {
            lines.add(at(cmd.substring(2)));
        } else if (cmd.matches("([0-9A-F]{2})+")) {
            try {
                Thread.sleep(OBD_ANSWER_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            obd(cmd, lines);
        } else {
            lines.add("?");
        }
        String eol = linefeeds ? "\r\n" : "\r";
        for (String l : lines) {
            out.append(l).append(eol);
        }
        out.append(eol).append('>');
        Log.d(Constants.TAG, TAG + ": " + raw + " -> " + lines);
        return out.toString();
    }

    private String at(String cmd) {
        if (cmd.equals("Z") || cmd.equals("D")) {
            reset();
            return cmd.equals("Z") ? "ELM327 v1.5" : "OK";
        } else if (cmd.equals("I")) {
            return "ELM327 v1.5";
        } else if (cmd.matches("[ELS][01]")) {
            boolean on = cmd.charAt(1) == '1';
            switch (cmd.charAt(0)) {
                case 'E': echo = on; break;
                case 'L': linefeeds = on; break;
                default: spaces = on; break;
            }
            return "OK";
        } else if (cmd.matches("H[01]|AT[012]|ST[0-9A-F]{2}")) {
            return "OK";
        } else if (cmd.matches("(SP|TP)A?[0-9A-C]")) {
            protocolSetting = Integer.parseInt(cmd.substring(cmd.length() - 1), 16);
            foundProtocol = 0;
            return "OK";
        } else if (cmd.equals("DPN")) {
            if (protocolSetting != 0) {
                return Integer.toHexString(protocolSetting).toUpperCase(Locale.ENGLISH);
            }
            return "A" + Integer.toHexString(foundProtocol).toUpperCase(Locale.ENGLISH);
        } else if (cmd.equals("RV")) {
            return String.format(Locale.ENGLISH, "%.1fV", car.batteryVolts);
        }
        return "?";
    }

    private void obd(String cmd, List<String> lines) {
        boolean searching = protocolSetting == 0 && foundProtocol == 0;
        if (searching) {
            lines.add("SEARCHING...");
        }
        if (protocolSetting != 0 && protocolSetting != CAR_PROTOCOL || searching && !car.ignitionOn) {
            // no engine unit answers on the protocol set, or the search found none
            lines.add("UNABLE TO CONNECT");
            return;
        }
        if (searching) {
            foundProtocol = CAR_PROTOCOL;
        }
        int[] request = new int[cmd.length() / 2];
        for (int i = 0; i < request.length; i++) {
            request[i] = Integer.parseInt(cmd.substring(2 * i, 2 * i + 2), 16);
        }
        List<Integer> reply = car.ignitionOn ? ecu(request) : null;
        if (reply == null) {
            lines.add("NO DATA");
        } else if (reply.size() <= 7) {
            lines.add(frame("", reply, 0, reply.size()));
        } else {
            // ISO-TP: the length, a first frame with 6 bytes, then frames of 7, the last one padded
            lines.add(String.format("%03X", reply.size()));
            lines.add(frame("0:", reply, 0, 6));
            for (int from = 6, n = 1; from < reply.size(); from += 7, n++) {
                lines.add(frame(Integer.toHexString(n & 0x0F).toUpperCase(Locale.ENGLISH) + ":", reply, from, from + 7));
            }
        }
    }

    /** One CAN frame as the ELM327 prints it without headers: "n:data", a single frame without "n:". */
    private String frame(String index, List<Integer> bytes, int from, int to) {
        List<String> hex = new ArrayList<>();
        for (int i = from; i < to; i++) {
            hex.add(String.format("%02X", i < bytes.size() ? bytes.get(i) : 0));
        }
        return index + (index.isEmpty() || !spaces ? "" : " ") + String.join(spaces ? " " : "", hex);
    }

    /** The car's engine control unit: the reply bytes to one request, or null when it keeps silent. */
    private List<Integer> ecu(int[] request) {
        int mode = request[0];
        List<Integer> reply = new ArrayList<>();
        reply.add(mode + 0x40);
        if (mode == 0x01 && request.length > 1) {
            for (int i = 1; i < request.length && i <= 6; i++) {
                int[] data = currentData(request[i]);
                if (data != null) {
                    reply.add(request[i]);
                    for (int b : data) {
                        reply.add(b);
                    }
                }
            }
            return reply.size() > 1 ? reply : null;
        } else if (mode == 0x03 || mode == 0x07) {
            List<String> codes = mode == 0x03 ? car.storedCodes : car.pendingCodes;
            reply.add(codes.size());
            for (String code : codes) {
                int value = Integer.parseInt(code.substring(2), 16) | "PCBU".indexOf(code.charAt(0)) << 14
                        | (code.charAt(1) - '0') << 12;
                reply.add(value >> 8);
                reply.add(value & 0xFF);
            }
            return reply;
        } else if (mode == 0x04) {
            // J1979: an engine that runs refuses to clear with "conditions not correct"
            if (car.rpm > 0) {
                return Arrays.asList(0x7F, 0x04, 0x22);
            }
            car.storedCodes.clear();
            car.pendingCodes.clear();
            car.kmWithMil = 0;
            car.kmSinceCodesCleared = 0;
            return reply;
        } else if (mode == 0x09 && request.length == 2 && request[1] == 0x02) {
            reply.addAll(Arrays.asList(0x02, 0x01));
            for (char c : car.vin.toCharArray()) {
                reply.add((int) c);
            }
            return reply;
        } else if (mode == 0x01 || mode == 0x09) {
            return null;
        }
        return Arrays.asList(0x7F, mode, 0x11);
    }

    /** Mode 01 data bytes of one PID, or null when the car lacks it. */
    private int[] currentData(int pid) {
        if (pid % 0x20 == 0 && pid <= 0xE0) {
            // supported PIDs: bit 31 stands for pid + 1, bit 0 for pid + 32
            long mask = 0;
            for (int i = 1; i <= 32; i++) {
                if (currentData(pid + i) != null) {
                    mask |= 1L << (32 - i);
                }
            }
            return mask == 0 && pid != 0 ? null : bytes(mask, 4);
        }
        switch (pid) {
            case 0x01:
                int mil = car.storedCodes.isEmpty() ? 0 : 0x80;
                return new int[]{mil | car.storedCodes.size(), 0x07, 0x65, 0x00};
            case 0x04: return bytes(car.loadPercent * 255 / 100, 1);
            case 0x05: return bytes(car.coolantC + 40, 1);
            case 0x06: return bytes((car.shortTrimPercent + 100) * 1.28, 1);
            case 0x07: return bytes((car.longTrimPercent + 100) * 1.28, 1);
            case 0x0C: return bytes(car.rpm * 4, 2);
            case 0x0D: return bytes(car.speedKmh, 1);
            case 0x0E: return bytes((car.timingAdvanceDeg + 64) * 2, 1);
            case 0x0F: return bytes(car.intakeAirC + 40, 1);
            case 0x10: return bytes(car.mafGramsPerSec * 100, 2);
            case 0x11: return bytes(car.throttlePercent * 255 / 100, 1);
            case 0x14:
            case 0x15:
                // bank 1 sensors 1 and 2; FF: not used for the fuel trim
                return new int[]{bytes(car.o2Volts * 200, 1)[0], 0xFF};
            case 0x21: return bytes(car.kmWithMil, 2);
            case 0x2F: return bytes(car.fuelLevelPercent * 255 / 100, 1);
            case 0x31: return bytes(car.kmSinceCodesCleared, 2);
            default: return null;
        }
    }

    /** A value as count big-endian bytes, rounded and held within their range. */
    private static int[] bytes(double value, int count) {
        long v = Math.max(0, Math.min(Math.round(value), (1L << 8 * count) - 1));
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = (int) (v >> 8 * (count - 1 - i)) & 0xFF;
        }
        return result;
    }
}
