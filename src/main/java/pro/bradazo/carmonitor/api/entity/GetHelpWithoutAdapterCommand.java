/*
 * Request body for a get_help_without_adapter command with profileId, timestamp and phone.
 * profileId is boxed, so it may be null.
 */
package pro.bradazo.carmonitor.api.entity;

import com.google.gson.annotations.SerializedName;

public class GetHelpWithoutAdapterCommand {

    @SerializedName("command")
    private String command = "get_help_without_adapter";
    @SerializedName("profileId")
    private Integer profileId;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("phone")
    private String phone;

    public GetHelpWithoutAdapterCommand(Integer profileId, long timestamp, String phone) {
        this.profileId = profileId;
        this.timestamp = timestamp;
        this.phone = phone;
    }

}
