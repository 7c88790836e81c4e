/*
 * Request body for a save_phone command that sends only a timestamp and a phone number; the
 * command name comes from the field initialiser.
 */
package pro.bradazo.carmonitor.api.entity;

import com.google.gson.annotations.SerializedName;

public class SavePhoneRequestCommand {

    @SerializedName("command")
    private String command = "save_phone";
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("phone")
    private String phone;

    public SavePhoneRequestCommand(long timestamp, String phone) {
        this.timestamp = timestamp;
        this.phone = phone;
    }
}
