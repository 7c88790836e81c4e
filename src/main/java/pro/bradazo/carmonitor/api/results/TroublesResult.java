/*
 * Holds the trouble codes of a response, read by Gson from its "result" array or passed straight
 * in through the constructor.
 */
package pro.bradazo.carmonitor.api.results;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import pro.bradazo.carmonitor.models.TroubleCode;

public class TroublesResult {
    @SerializedName("result")
    private List<TroubleCode> troubleCodes;

    public TroublesResult(List<TroubleCode> troubleCodes) {
        this.troubleCodes = troubleCodes;
    }

    public List<TroubleCode> getTroubleCodes() {
        return troubleCodes;
    }
}
