/*
 * Request body that holds the Firebase registration token under registration_token. ConfirmResult
 * extends it to add a message id.
 */
package pro.bradazo.carmonitor.api.fcm;

import com.google.gson.annotations.SerializedName;

public class TokenHolder {
    @SerializedName("registration_token")
    private String registrationToken;

    public TokenHolder(String registrationToken) {
        this.registrationToken = registrationToken;
    }
}
