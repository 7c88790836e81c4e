/*
 * Models a support ticket that Gson converts to and from JSON, with fields mapped to snake_case
 * keys. The constructor uses the same id for requester and submitter and sets the status to new.
 * The id stays at LOCAL_ID unless deserialized JSON supplies one. addComment holds at most one
 * comment, replacing any earlier one, and returns the ticket so calls can be chained.
 */
package pro.bradazo.carmonitor.zendesk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Ticket {
    /**
     * Marks a ticket without an assigned id; constructed tickets keep this value.
     */
    public final static long LOCAL_ID = -1L;
    public final static String STATUS_NEW = "new";
    public final static String STATUS_OPEN = "open";
    public final static String STATUS_PENDING = "pending";
    public final static String STATUS_HOLD = "hold";
    public final static String STATUS_SOLVED = "solved";
    public final static String STATUS_CLOSED = "closed";

    @SerializedName("requester_id")
    private long requesterId;
    @SerializedName("submitter_id")
    private long submitterId;
    @SerializedName("subject")
    private String subject;
    @SerializedName("description")
    private String description;
    @SerializedName("comment")
    private Comment comment;
    @SerializedName("status")
    private String status;
    @SerializedName("id")
    private long id = LOCAL_ID;

    public Ticket(long requesterId, String subject, String description) {
        this.requesterId = requesterId;
        this.submitterId = requesterId;
        this.subject = subject;
        this.description = description;
        this.status = STATUS_NEW;
    }

    /**
     * Replaces rather than appends, so calling this twice keeps only the second comment.
     */
    public Ticket addComment(long authorId, String body, List<String> attachments) {
        comment = new Comment(authorId, body, attachments);
        return this;
    }

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public long getRequesterId() {
        return requesterId;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    /**
     * equals stays identity-based while the hash follows the id, so every ticket still at LOCAL_ID
     * gets the same hash.
     */
    @Override
    public int hashCode() {
        return Long.valueOf(getId()).hashCode();
    }

    private static class Comment {
        @SerializedName("author_id")
        long authorId;
        @SerializedName("body")
        String body;
        /**
         * Serialized under "uploads"; holds the attachment strings passed to addComment.
         */
        @SerializedName("uploads")
        List<String> uploads;

        Comment(long authorId, String body, List<String> uploads) {
            this.authorId = authorId;
            this.body = body;
            this.uploads = uploads;
        }
    }
}
