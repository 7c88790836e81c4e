/*
 * Login response carrying the auth token, the user uid and a cityId. The cityId stays 0 when the
 * JSON lacks it.
 */
package pro.bradazo.carmonitor.api.results;

import com.google.gson.annotations.SerializedName;

public class LoginResult {
    private String token;
    @SerializedName("cityId")
    private long cityId;
    private String uid;

    public String getToken() {
        return token;
    }

    public long getCityId() {
        return cityId;
    }

    public String getUid() {
        return uid;
    }
}
