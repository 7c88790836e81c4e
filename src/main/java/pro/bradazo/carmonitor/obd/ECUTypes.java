/*
 * Decides whether a raw adapter response string is usable for a given protocol. Two NISSAN
 * protocol names use a fixed list of rejected markers, and every other protocol uses a list that
 * includes length-dependent checks. OBDDevice.validateResponse is then applied to every response,
 * and any exception from it also rejects the response.
 */
package pro.bradazo.carmonitor.obd;

import android.support.annotation.NonNull;

public class ECUTypes {

    public static final String TAG = ECUTypes.class.getSimpleName();

    public static boolean validateResponse(String protocolName, @NonNull String resp){

        boolean result = true;
        if (protocolName.equals("NISSAN_1") || protocolName.equals("NISSAN_0")) {
            if (resp.equals("") || resp.contains("NODATA") ||
                    resp.contains("CANERROR") || resp.contains("87FC107F") || resp.contains("85FC107F") ||
                    resp.contains("BUSINIT:OK7F") || resp.contains("ERROR") || resp.contains("BUSBUSY") ||
                    resp.contains("UNABLETOCONNECT") || resp.contains("LVRESET") || resp.contains("STOPPED") || resp.contains("ELM327")) {

                result = false;
            }
        } else {

            // The length rules reject short replies only, e.g. "BUSINIT:OK7F0112" gives the tail
            // "OK7F0112" of 8 characters, under 14, so it fails, while a contained "01007F" fails
            // only when the whole string is under 14 characters.
            if (resp.equals("") || resp.contains("NODATA") ||
                    resp.contains("CANERROR") || (resp.contains("01007F") && (resp.length() < 14)) ||
                    (resp.contains("OK7F") && (resp.substring(resp.indexOf("OK7F"))).length() < 14) || resp.contains("ERROR") || resp.contains("BUSBUSY") ||
                    resp.contains("UNABLETOCONNECT") || resp.contains("ERR94") ||
                    resp.contains("LVRESET") || resp.contains("STOPPED") || resp.contains("ELM327")) {

                result = false;
            }
        }
        // Runs even when the checks above already rejected the response; any exception thrown here
        // forces false but is not passed on to the caller.
        try {

            OBDDevice.validateResponse(resp);

        } catch (Exception e) {
            result = false;
        }

        return result;
    }
}
