/*
 * JSON array of KeyValue vehicle options. The enum names each lookup step and the id keys that
 * step depends on.
 */
package pro.bradazo.carmonitor.api.results;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pro.bradazo.carmonitor.api.entity.KeyValue;

public class VehicleInfoResult extends ArrayList<KeyValue> {
    /**
     * Each constant lists the parameter keys it needs. For example, BODY takes autoId and year,
     * and MODIFICATION adds bodyId.
     */
    public enum VehicleInformation {
        VENDORS("nothing"),
        AUTO("vendorId"),
        YEAR("autoId"),
        BODY("autoId", "year"),
        MODIFICATION("autoId", "year", "bodyId");

        private List<String> keys;

        VehicleInformation(String... keysName) {
            keys = Arrays.asList(keysName);
        }

        public List<String> getIdKeys() {
            return keys;
        }

        /**
         * Lower-cases the constant name with a fixed English locale, so MODIFICATION becomes
         * "modification" whatever the device locale is.
         */
        public String getName() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }
}
