/*
 * Reports ECU protocol detection progress as a current protocol number out of a total, or as a
 * problem code; the problem-only constructor leaves both counters at zero.
 */
package pro.bradazo.carmonitor.connection.results;

public class ProtocolDetectionInfo extends ConnectionToEcuResult {
    public static final String NO_PROBLEM = "NO_PROBLEM";
    public static final String PROTOCOLS_PASSED_PROBLEM = "PROTOCOLS_PASSED";

    private int currentProtocolNumber;
    private int totalProtocolsCount;
    private String problem = NO_PROBLEM;

    public ProtocolDetectionInfo(int currentProtocolNumber, int totalProtocolsCount) {
        this.currentProtocolNumber = currentProtocolNumber;
        this.totalProtocolsCount = totalProtocolsCount;
    }

    public ProtocolDetectionInfo(String problem) {
        this.problem = problem;
    }

    public void incrementCurrentProtocolNumber() {
        currentProtocolNumber += 1;
    }

    /**
     * Adds inc to the total, so a negative inc lowers it; nothing keeps the current number at or
     * below the total.
     */
    public void incrementTotalProtolsCount(int inc) {
        totalProtocolsCount += inc;
    }

    public int getTotalProtocolsCount() {
        return totalProtocolsCount;
    }

    public int getCurrentProtocolNumber() {
        return currentProtocolNumber;
    }

    public String getProblem() {
        return problem;
    }
}
