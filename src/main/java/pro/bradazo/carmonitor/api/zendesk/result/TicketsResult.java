/*
 * Gson target for a response whose "tickets" array becomes a list of Ticket; getTickets returns
 * null when the key is absent.
 */
package pro.bradazo.carmonitor.api.zendesk.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import pro.bradazo.carmonitor.zendesk.Ticket;

public class TicketsResult {

    @SerializedName("tickets")
    private List<Ticket> tickets;

    public List<Ticket> getTickets() {
        return tickets;
    }
    
}
