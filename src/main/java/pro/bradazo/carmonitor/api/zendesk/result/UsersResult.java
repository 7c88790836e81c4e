/*
 * Gson target for a user search response, exposing the "users" array as a list of User, or null
 * when the key is absent.
 */
package pro.bradazo.carmonitor.api.zendesk.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import pro.bradazo.carmonitor.zendesk.User;

public class UsersResult {

    @SerializedName("users")
    private List<User> users;

    public List<User> getUsers() {
        return users;
    }
    
}
