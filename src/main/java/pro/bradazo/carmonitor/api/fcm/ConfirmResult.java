/*
 * Request body that acknowledges a push message. It sends the inherited registration token
 * together with the message id under message_id.
 */
package pro.bradazo.carmonitor.api.fcm;

import com.google.gson.annotations.SerializedName;

public class ConfirmResult extends TokenHolder {
    @SerializedName("message_id")
    private String messageId;

    public ConfirmResult(String registrationToken, String messageId) {
        super(registrationToken);
        this.messageId = messageId;
    }
}
