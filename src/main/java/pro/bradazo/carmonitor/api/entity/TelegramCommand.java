/*
 * Gson request body for a timestamped command with a free-text comment and, optionally, a phone
 * number.
 */
package pro.bradazo.carmonitor.api.entity;

import com.google.gson.annotations.SerializedName;

public class TelegramCommand {
    @SerializedName("timestamp") private long timestamp;
    @SerializedName("command") private String command;
    @SerializedName("comment") private String comment;
    @SerializedName("phone") private String phone;

    /**
     * This constructor leaves phone null.
     */
    public TelegramCommand(long timestamp, String command, String comment) {
        this.timestamp = timestamp;
        this.command = command;
        this.comment = comment;
    }

    /**
     * Sets the same fields plus phone. The argument order differs from the three-argument
     * constructor: command comes first and timestamp second.
     */
    public TelegramCommand(String command, long timestamp, String phone, String comment) {
        this.phone = phone;
        this.timestamp = timestamp;
        this.command = command;
        this.comment = comment;
    }
}
