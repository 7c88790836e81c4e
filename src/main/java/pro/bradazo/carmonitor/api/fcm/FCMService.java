/*
 * Retrofit declaration of the two push endpoints, each posting a JSON body asynchronously. ROOT is
 * the default base URL, which FCMHelper replaces when the fcm.api.root system property is set.
 */
package pro.bradazo.carmonitor.api.fcm;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;

interface FCMService {
    String ROOT = "http://api.example:8080";

    @POST("/fcm/register")
    void register(@Body TokenHolder body, Callback<Response> callback);

    @POST("/fcm/confirm")
    void confirm(@Body ConfirmResult body, Callback<Response> callback);
}
