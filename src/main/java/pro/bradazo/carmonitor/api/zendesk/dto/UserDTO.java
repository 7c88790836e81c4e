/*
 * Wraps a User under the JSON key "user", the envelope Gson writes and reads for createUser.
 */
package pro.bradazo.carmonitor.api.zendesk.dto;

import com.google.gson.annotations.SerializedName;

import pro.bradazo.carmonitor.zendesk.User;

public class UserDTO {

    @SerializedName("user")
    private User user;

    public UserDTO(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
