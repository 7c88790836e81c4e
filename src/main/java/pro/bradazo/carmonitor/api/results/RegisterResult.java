/*
 * Registration response carrying the new auth token and the user uid.
 */
package pro.bradazo.carmonitor.api.results;

public class RegisterResult {
    private String token;
    private String uid;

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }
}
