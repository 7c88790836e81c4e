/*
 * Request body for commands that share one shape: a command name, timestamp, phone and comment,
 * plus an optional profileId and email. The three constructors fill different subsets, and only
 * the first keeps the default command name request_for_diagnostics.
 */
package pro.bradazo.carmonitor.api.entity;

import com.google.gson.annotations.SerializedName;

public class DiagnosticsRequestCommand {

    @SerializedName("command")
    private String command = "request_for_diagnostics";
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("phone")
    private String phone;
    @SerializedName("profileId")
    private Integer profileId;
    @SerializedName("comment")
    private String comment;
    @SerializedName("email")
    private String email;

    /**
     * Keeps the default command name and leaves email null.
     */
    public DiagnosticsRequestCommand(long timestamp, String phone, Integer profileId, String comment) {
        this.timestamp = timestamp;
        this.phone = phone;
        this.profileId = profileId;
        this.comment = comment;
    }

    /**
     * Replaces the command name and leaves profileId and email null, so this class can carry other
     * command names with the same fields.
     */
    public DiagnosticsRequestCommand(String command, long timestamp, String phone, String comment) {
        this.command = command;
        this.timestamp = timestamp;
        this.phone = phone;
        this.comment = comment;
    }

    public DiagnosticsRequestCommand(String command, long timestamp, String phone, String email, Integer profileId,
            String comment) {
        this.command = command;
        this.timestamp = timestamp;
        this.phone = phone;
        this.email = email;
        this.profileId = profileId;
        this.comment = comment;
    }
}
