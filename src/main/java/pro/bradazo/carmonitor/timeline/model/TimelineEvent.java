/*
 * Timeline row carrying a type and description, which Gson maps from "type" and "description".
 */
package pro.bradazo.carmonitor.timeline.model;

import android.text.Html;
import android.text.Spanned;

import com.google.gson.annotations.SerializedName;

abstract public class TimelineEvent extends TimelineRow {

    @SerializedName("type")
    protected String eventType;

    @SerializedName("description")
    protected String eventDescription;

    /**
     * Parses the stored text as HTML on every call.
     */
    public Spanned getEventDescription() {
        return Html.fromHtml(eventDescription);
    }

}
