/*
 * Reads stored fault codes into a static list shared by every instance.
 * processResponseToResultObject picks a parser by protocol type, cuts the payload into
 * four-character codes, filters them and reports any found to AnalyticsSender. It then refreshes
 * the shared list, except that after an empty update the next three reads leave the list as it is.
 */
package pro.bradazo.carmonitor.indicators;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.connection.interfaces.ConnectionInterface;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

/**
 * Stored fault codes. Results live in a static list shared by every instance, and each read
 * returns a copy of that list, so other threads can keep an earlier result while it is updated.
 */
public final class FaultCodesIndicator extends SimpleIndicator<List<String>> {
    private static final List<String> lastFaults = new LinkedList<>();
    /**
     * Reads left to skip: an empty update sets it to 3, and each parse lowers it by one instead of
     * updating the list.
     */
    private static int troublesClearedFlag = 0;

    @Override
    public int getId() {
        return 0x7CE;
    }

    @Override
    public void init(ConnectionInterface connectionManager) {
        // The connection manager is ignored; the current, default and after-fail priorities are
        // all pinned to 2.
        setPriority(2);
        defaultPriority = 2;
        afterFailPriority = 2;
    }

    @Override
    public ArrayList<String> getMinValue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ArrayList<String> getMaxValue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDimension() {
        return "";
    }

    @Override
    public int getTitle() {
        return R.string.indicatorFaultCodes;
    }

    @Override
    public Boolean isAvailable() {
        return true;
    }

    public List<String> processResponseToResultObject(IndicatorResponse r) {
        if (!(r instanceof SimpleIndicatorResponse)) {
            throw new IllegalArgumentException("IndicatorResponse for FaultCodes must be instanceof SimpleIndicatorResponse");
        }

        final SimpleIndicatorResponse response = (SimpleIndicatorResponse) r;
        String raw = response.getResultString();
        // Both parse branches replace this list, so its comma-joining toString applies only on the
        // early empty return below.
        List<String> dtcs = new ArrayList<String>() {
            @Override
            public String toString() {
                return TextUtils.join(",", this);
            }
        };
        if (protocol.getType() == 1) {
            // Whitespace is stripped so fixed offsets work: "43 02 01 33 04 20" gives the count
            // "02" at index 2 and the codes "01330420" from index 4.
            raw = raw.replaceAll("\\s", "");
            String requestString = getRequestString();
            if (requestString == null) {
                return null;
            }
            String excepted = getPositiveResponseCodeAsString(requestString.substring(0, 2));
            // A reply without the expected positive-response prefix returns an empty list and
            // leaves lastFaults and the counter alone.
            if (!raw.startsWith(excepted)) {
                return dtcs;
            }
            int length = Integer.parseInt(raw.substring(2, 4), 16);
            if (length == 0) {
                dtcs = Collections.emptyList();//Ok, no dtcs
            } else {
                dtcs = parseDTCsfromLine(raw.substring(4));
            }
        } else {
            // Standard protocol ids of 6 and above count as CAN, which changes what joinLines
            // strips from each line.
            boolean canProtocol = (protocol.getStandardProtocolId() >= 6);
            dtcs = parseDTCsfromLine(joinLines(raw.split("\r"), canProtocol));
        }
        if (dtcs != null && !dtcs.isEmpty()) {
            AnalyticsSender.troublesFound(dtcs.toString());
        }
        // Inside the skip window fresh codes are dropped: after an empty update, the next three
        // reads return the held list and the fourth updates it.
        if (troublesClearedFlag != 0) {
            troublesClearedFlag--;
            return new ArrayList<>(lastFaults);
        } else {
            updateLastFaults(dtcs);
            return new ArrayList<>(lastFaults);
        }
    }

    /**
     * Drops a trailing remainder shorter than four characters, so "013304201" yields "0133" and
     * "0420"; each chunk is categorized by Utils and kept only if checkDTC accepts it.
     */
    private static List<String> parseDTCsfromLine(String string) {
        List<String> dtcs = new ArrayList<>();
        for (int i = 0; i + 4 <= string.length(); i = i + 4) {
            String rawCode = string.substring(i, i + 4);
            String dtc = Utils.getCategorizedDTC(rawCode);
            if (checkDTC(dtc)) {
                dtcs.add(dtc);
            }
        }
        return dtcs;
    }

    private static String joinLines(String[] lines, boolean canProtocol) {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            if (line.contains(":")) { //this is multi-line response
                if (line.startsWith("0:43")) { //remove response code at first string
                    builder.append(line.substring(6));
                } else {
                    builder.append(line.substring(2));
                }
            } else {
                if (line.startsWith("43")) {
                    // A CAN single-line reply loses the 43 and the two characters after it; other
                    // protocols lose only the 43.
                    if (canProtocol) {
                        builder.append(line.substring(4));
                    } else {
                        builder.append(line.substring(2));
                    }

                }
            }
        }
        return builder.toString();
    }

    private static boolean checkDTC(String dtc) {
        // A code must be P, U, C or B, then a digit 0-3, then three hex digits, so P0A12 is
        // accepted. P0000 is dropped.
        return !dtc.equals("P0000") && dtc.matches("(P|U|C|B)[0-3][0-9A-F]{3}");
    }

    /**
     * Does nothing, so a failed read leaves the list and the counter unchanged.
     */
    public void onReadFailed() {
    }

    public static List<String> getLastFaults() {
        synchronized (lastFaults) {
            return new ArrayList<>(lastFaults);
        }
    }

    public static void updateLastFaults(List<String> faults) {
        // An empty list arms the skip window; the list is still replaced below, so it becomes
        // empty.
        if (faults.size() == 0) {
            troublesClearedFlag = 3;
        } else {
            if (faults.size() != lastFaults.size()) {

            }
        }
        synchronized (lastFaults) {
            lastFaults.clear();
            lastFaults.addAll(faults);
        }
    }

    public static void clearFaults() {
        synchronized (lastFaults) {
            lastFaults.clear();
        }
    }

}
