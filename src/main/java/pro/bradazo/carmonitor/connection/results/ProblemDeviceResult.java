/*
 * Failed device connection outcome: a problem code plus the OBDDevice the attempt reached, which
 * is null when the attempt failed before creating one.
 */
package pro.bradazo.carmonitor.connection.results;

import pro.bradazo.carmonitor.obd.OBDDevice;

public class ProblemDeviceResult extends ConnectionToDeviceResult {
    private String problem;

    /**
     * Codes are plain strings, and the constructor does not check that problem is one of them.
     */
    public static final String OTHER_PROBLEM = "OTHER_PROBLEM";
    public static final String BT_STATE_PROBLEM = "BT_STATE_PROBLEM";
    public static final String DISABLED_BT_PROBLEM = "DISABLED_BT_PROBLEM";
    public static final String NO_MAC_PROBLEM = "NO_MAC_PROBLEM";
    public static final String CONNECT_PROBLEM = "CONNECT_PROBLEM";
    public static final String NON_OBD_DEVICE_PROBLEM = "NON_OBD_DEVICE_PROBLEM";
    public static final String BAD_STATE_PROBLEM = "BAD_STATE_PROBLEM";

    public ProblemDeviceResult(OBDDevice obdDevice, String problem) {
        super(obdDevice);
        this.problem = problem;
    }

    public String getProblem() {
        return problem;
    }
}
