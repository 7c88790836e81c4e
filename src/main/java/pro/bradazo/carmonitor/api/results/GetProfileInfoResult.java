/*
 * Wraps the auto_info object of a profile response. getAutoInfo() returns null when that key is
 * absent.
 */
package pro.bradazo.carmonitor.api.results;

import com.google.gson.annotations.SerializedName;

import pro.bradazo.carmonitor.models.AutoInfo;

public class GetProfileInfoResult {

    @SerializedName("auto_info")
    private AutoInfo autoInfo;


    public AutoInfo getAutoInfo() {
        return autoInfo;
    }
}
