/*
 * Gson maps the JSON "id" key onto this attachment's identifier, read through a getter.
 */
package pro.bradazo.carmonitor.zendesk;

import com.google.gson.annotations.SerializedName;

public class Attachment {
    @SerializedName("id")
    private long id;

    public long getId() {
        return id;
    }
}
