/*
 * Gson-mapped user: the constructor sets name and email, and id stays 0 until Gson fills it from
 * parsed JSON.
 */
package pro.bradazo.carmonitor.zendesk;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;

    public User(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public long getId() {
        return id;
    }
}
