/*
 * Body for the sendErrors endpoint: a phone, a timestamp, a list of error strings, a protocol name
 * and a standard-protocol flag. With no SerializedName annotations, the keys are the Java field
 * names.
 */
package pro.bradazo.carmonitor.api.entity;

import java.util.List;

public class Errors {

    private String phone;
    private long timestamp;
    private List<String> errors;
    private String protocolName;
    private boolean isStandartProtocol;

    public Errors(String phone, long timestamp, List<String> errors, String protocolName, boolean isStandartProtocol) {
        this.phone = phone;
        this.timestamp = timestamp;
        this.errors = errors;
        this.protocolName = protocolName;
        this.isStandartProtocol = isStandartProtocol;
    }

}
