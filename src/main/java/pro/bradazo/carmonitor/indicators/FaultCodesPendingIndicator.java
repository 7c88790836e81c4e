/*
 * Parses pending fault codes the way FaultCodesIndicator does, but looks for 47 where that class
 * looks for 43, and has no skip window, so an empty read clears the shared list at once. Its range
 * methods return empty lists instead of throwing, and init is not overridden here.
 */
package pro.bradazo.carmonitor.indicators;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

/**
 * Pending fault codes. Parsing matches FaultCodesIndicator but uses response code 47, and every
 * accepted read replaces the shared static list and returns a copy of it.
 */
public class FaultCodesPendingIndicator extends SimpleIndicator<List<String>> {
    /**
     * A separate field from FaultCodesIndicator's list, so stored and pending codes never
     * overwrite each other.
     */
    private static final List<String> lastFaults = new LinkedList<>();

    @Override
    public int getId() {
        return 0x7CC;
    }

    @Override
    public ArrayList<String> getMinValue() {
        // Both bounds are fresh empty lists, since a code list has no numeric range.
        return new ArrayList<>(0);
    }

    @Override
    public ArrayList<String> getMaxValue() {
        return new ArrayList<>(0);
    }

    @Override
    public String getDimension() {
        return "";
    }

    @Override
    public int getTitle() {
        // Uses the same title resource as FaultCodesIndicator.
        return R.string.indicatorFaultCodes;
    }

    @Override
    public Boolean isAvailable() {
        return true;
    }

    public List<String> processResponseToResultObject(IndicatorResponse r) {
        if (!(r instanceof SimpleIndicatorResponse)) {
            throw new IllegalArgumentException("IndicatorResponse for PendingFaultCodes must be instanceof SimpleIndicatorResponse");
        }

        final SimpleIndicatorResponse response = (SimpleIndicatorResponse) r;
        String raw = response.getResultString();
        List<String> dtcs = new ArrayList<String>() {
            @Override
            public String toString() {
                return TextUtils.join(",", this);
            }
        };
        if (protocol.getType() == 1) {
            // Whitespace is removed so the count sits at index 2 and the codes start at index 4:
            // "47 01 01 33" becomes "47010133", giving count "01" and code chunk "0133".
            raw = raw.replaceAll("\\s", "");
            String requestString = getRequestString();
            if (requestString == null) {
                return null;
            }
            String excepted = getPositiveResponseCodeAsString(requestString.substring(0, 2));
            // On a prefix mismatch the empty list returns before updateLastFaults, so the shared
            // list keeps its last value.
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
            // Ids of 6 and above are treated as CAN, which decides how much joinLines strips from
            // single-line replies.
            boolean canProtocol = (protocol.getStandardProtocolId() >= 6);
            dtcs = parseDTCsfromLine(joinLines(raw.split("\r"), canProtocol));
        }
        if (dtcs != null && !dtcs.isEmpty()) {
            AnalyticsSender.pendingTroublesFound(dtcs.toString());
        }
        // Always overwrites the shared list, so a read with no codes clears it immediately.
        updateLastFaults(dtcs);
        return new ArrayList<>(lastFaults);
    }

    /**
     * Keeps each full four-character chunk that categorizes to an accepted code; "0133042" yields
     * only "0133", and the trailing "042" is ignored.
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
                if (line.startsWith("0:47")) { //remove response code at first string
                    builder.append(line.substring(6));
                } else {
                    // Later frames lose their two-character index, so "1:0420" becomes "0420".
                    builder.append(line.substring(2));
                }
            } else {
                if (line.startsWith("47")) {
                    // On CAN the 47 and the next two characters are removed; otherwise only the 47
                    // is removed.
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
        // Only P, U, C or B with a digit 0-3 and three hex digits pass; P0000 is dropped.
        return !dtc.equals("P0000") && dtc.matches("(P|U|C|B)[0-3][0-9A-F]{3}");
    }

    /**
     * A failed read is ignored, so the list keeps its last value.
     */
    public void onReadFailed() {
    }

    public static List<String> getLastFaults() {
        synchronized (lastFaults) {
            return new ArrayList<>(lastFaults);
        }
    }

    public static void updateLastFaults(List<String> faults) {
        synchronized (lastFaults) {
            lastFaults.clear();
            lastFaults.addAll(faults);
        }
    }
}
