package pro.bradazo.carmonitor.api.zendesk.dto;

import com.google.gson.annotations.SerializedName;

import pro.bradazo.carmonitor.zendesk.Ticket;

/**
 * Wraps a Ticket under the "ticket" key of the request and response body.
 */
public class TicketDTO {

    @SerializedName("ticket")
    private Ticket ticket;

    public TicketDTO(Ticket ticket) {
        this.ticket = ticket;
    }

    public Ticket getTicket() {
        return ticket;
    }
}
