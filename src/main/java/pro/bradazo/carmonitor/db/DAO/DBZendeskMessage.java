/*
 * Stores one support message in Realm with its subject, body, sender email and name, and a flag
 * for attaching logs. All fields are set once through the constructor, as there are no setters.
 */
package pro.bradazo.carmonitor.db.DAO;

import io.realm.RealmObject;

/**
 * Realm-persisted support message waiting to be sent, the stored twin of
 * ZendeskHelper.NonDBMessageToZendesk.
 */
public class DBZendeskMessage extends RealmObject {

    private String subject;
    private String text;
    private String email;
    private String username;
    private boolean attachLogs;

    /**
     * Realm needs this empty constructor to create stored instances.
     */
    public DBZendeskMessage() {
    }

    public DBZendeskMessage(String subject, String text, String email, String username, boolean attachLogs) {
        this.subject = subject;
        this.text = text;
        this.email = email;
        this.username = username;
        this.attachLogs = attachLogs;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public boolean isAttachLogs() {
        return attachLogs;
    }
}
