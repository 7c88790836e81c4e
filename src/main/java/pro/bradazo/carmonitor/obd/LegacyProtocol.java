/*
 * Holds a protocol type number and reports whether it lies in the inclusive range 1 to 12, so 0
 * and 13 are not standard.
 */
package pro.bradazo.carmonitor.obd;

public class LegacyProtocol {
    public static final String TAG = LegacyProtocol.class.getSimpleName();
    private int type;

    public LegacyProtocol(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public boolean isStandard() {
        return type >= 1 && type <= 12;
    }
}
