/*
 * Request body for a save_details command, carrying a timestamp, phone, vendor, date-time text and
 * comment under the keys given by SerializedName. The command name comes from the field
 * initialiser and has no setter.
 */
package pro.bradazo.carmonitor.api.entity;

import com.google.gson.annotations.SerializedName;

public class DetailsCommand {

    @SerializedName("command")
    private String command = "save_details";
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("phone")
    private String phone;
    @SerializedName("vendor")
    private String vendor;
    @SerializedName("datetime")
    private String dateTime;
    @SerializedName("comment")
    private String comment;

    public DetailsCommand(long timestamp, String phone, String vendor, String dateTime, String comment) {
        this.timestamp = timestamp;
        this.phone = phone;
        this.vendor = vendor;
        this.dateTime = dateTime;
        this.comment = comment;
    }

}
