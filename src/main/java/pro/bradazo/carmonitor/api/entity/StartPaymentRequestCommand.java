/*
 * Gson request body asking the server to start the payment process for a phone number, stamped
 * with a timestamp the caller supplies.
 */
package pro.bradazo.carmonitor.api.entity;

import com.google.gson.annotations.SerializedName;

public class StartPaymentRequestCommand {
    /**
     * The value is fixed here, and the constructor never changes it.
     */
    @SerializedName("command")
    private String command = "start_payment_process";

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("phone")
    private String phone;

    public StartPaymentRequestCommand(long timestamp, String phone) {
        this.timestamp = timestamp;
        this.phone = phone;
    }
}
