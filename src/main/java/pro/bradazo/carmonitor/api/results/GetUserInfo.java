/*
 * User profile from the server: login, email, id, currency, profile ids, fuel price and location.
 * Only login, email and fuel price have getters.
 */
package pro.bradazo.carmonitor.api.results;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetUserInfo {
    private String login;
    private String email;
    private Integer id;
    private GetCurrenciesResult.Currency currency;
    private List<Integer> profiles;
    @SerializedName("fuel_price")
    private Double fuelPrice;
    private Location location;


    public String getLogin() {
        return login;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The value is boxed, so null means the server sent no fuel_price.
     */
    public Double getFuelPrice() {
        return fuelPrice;
    }


    public static class Place {
        private int id;
        private String name;
    }

    /**
     * Country and city are each a nested Place with an id and a name.
     */
    public static class Location {
        private Place country;
        private Place city;
    }
}
