/*
 * Declares the backend's REST endpoints as a Retrofit 1 interface, from which a RestAdapter
 * generates the client. Three call styles coexist: methods taking a Callback run asynchronously
 * and report through it, methods returning a value block the calling thread and return the parsed
 * body, and Observable methods run the request through RxJava. Each path carries its own version
 * prefix, so one interface spans several API generations. Two root URLs and five custom header
 * names are declared as constants beside the methods.
 */
package pro.bradazo.carmonitor.api;

import java.util.List;
import java.util.Map;

import pro.bradazo.carmonitor.api.entity.Errors;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.entity.TelegramCommand;
import pro.bradazo.carmonitor.api.results.CreateProfileResult;
import pro.bradazo.carmonitor.api.results.GetCurrenciesResult;
import pro.bradazo.carmonitor.api.results.GetEngineInfoResult;
import pro.bradazo.carmonitor.api.results.GetEventsResult;
import pro.bradazo.carmonitor.api.results.GetIdNamesResult;
import pro.bradazo.carmonitor.api.results.GetProfileDescriptionsResult;
import pro.bradazo.carmonitor.api.results.GetProfileInfoResult;
import pro.bradazo.carmonitor.api.results.GetTrackResult;
import pro.bradazo.carmonitor.api.results.GetUserInfo;
import pro.bradazo.carmonitor.api.results.ListProfilesResult;
import pro.bradazo.carmonitor.api.results.LoginResult;
import pro.bradazo.carmonitor.api.results.PutUserInfo;
import pro.bradazo.carmonitor.api.results.RegisterResult;
import pro.bradazo.carmonitor.api.results.SetProfileResult;
import pro.bradazo.carmonitor.api.results.TroublesResult;
import pro.bradazo.carmonitor.api.results.UploadFileResult;
import pro.bradazo.carmonitor.api.results.VehicleInfoResult;
import pro.bradazo.carmonitor.models.Profile;
import pro.bradazo.carmonitor.models.Ratings;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

import rx.Observable;

public interface BradazoService {
    /**
     * Interface fields are implicitly public static final, so these roots are constants. The paths
     * below start with a slash and are appended to whichever root the adapter is built with.
     */
    String API_ROOT = "https://hub.carservice.example/api";
    String API_ROOT_V2 = "https://api.carservice.example/";

    /**
     * Names of custom request headers. No method here takes a header parameter, so their values
     * are not set through these signatures.
     */
    String HEADER_TOKEN = "X-bradaZo-token";
    String HEADER_DEVICE_NAME = "X-bradaZo-device_name";
    String HEADER_OS_VERSION = "X-bradaZo-os_version";
    String HEADER_CODE_VERSION = "X-bradaZo-code_version";
    String HEADER_LANGUAGE = "X-bradaZo-language";

    /**
     * Asynchronous form of the profile lookup. The blocking overload below uses the same path and
     * returns the result directly, so it must not run on Android's main thread.
     */
    @GET("/2.0/profiles/{profile_id}")
    void getProfileInfo(@Path("profile_id") String profileId, Callback<GetProfileInfoResult> callback);

    @GET("/profiles")
    void getProfileDescriptions(@Query("ids") List<Integer> ids,
        Callback<Response<GetProfileDescriptionsResult>> callback);

    @GET("/2.0/profiles/{profile_id}")
    GetProfileInfoResult getProfileInfo(@Path("profile_id") String profileId);

    /**
     * Uses PUT on the same profile path that getProfileInfo reads with GET, sending the command
     * object as the request body through the adapter's converter.
     */
    @PUT("/2.0/profiles/{profile_id}")
    Observable<String> sendTelegramCommand(@Path("profile_id") String profileId, @Body TelegramCommand command);

    /**
     * The body is typed Object, so any command object can be posted and is serialized by its
     * runtime type, for example DiagnosticsRequestCommand or GetHelpWithoutAdapterCommand.
     */
    @POST("/2.0/requests/diagnostics")
    Observable<String> sendDiagnosticsCommand(@Body Object command);

    @PUT("/2.0/users/me")
    void putUserInfo(@Body PutUserInfo info, Callback<Void> callback);

    /**
     * The parameters are sent as a map in the body. The Response wrapper still lets the caller
     * inspect an error object even though no payload is expected.
     */
    @POST("/2.0/users/me/reset_password")
    void recoveryPassword(@Body Map<String, String> params, Callback<Response<Void>> callback);

    @GET("/2.0/users/me")
    void getUserInfo(Callback<GetUserInfo> callback);

    @GET("/2.0/users/me")
    GetUserInfo getUserInfo();

    @GET("/2.0/extra/countries")
    void getCountries(Callback<GetIdNamesResult> callback);

    @GET("/2.0/extra/countries/{country_id}/cities")
    void getCities(@Path("country_id") int countryId, Callback<GetIdNamesResult> callback);

    @GET("/2.0/extra/currencies")
    void getCurrencies(Callback<GetCurrenciesResult> callback);

    @POST("/1.2/errors")
    Observable<String> sendErrors(@Body Errors errors);

    /**
     * Multipart form where each argument becomes a named part. Retrofit 1 omits parts whose value
     * is null, so a call with null social.source and social.auth_code sends only the device and
     * user fields.
     */
    @Multipart
    @POST("/account/register")
    void register(@Part("deviceName") String deviceName,
                  @Part("user.timezone") String timezone,
                  @Part("user.email") String email,
                  @Part("user.fullname") String fullName,
                  @Part("user.login") String login,
                  @Part("user.imageUrl") String imageUrl,
                  @Part("user.password") String password,
                  @Part("social.source") String source,
                  @Part("social.auth_code") String authCode,
                  Callback<Response<RegisterResult>> callback);

    /**
     * Phone registration posts to a versioned path and sends only the device, timezone, phone and
     * password parts.
     */
    @Multipart
    @POST("/1.2/users/register")
    void registerByPhone(@Part("deviceName") String deviceName,
                  @Part("user.timezone") String timezone,
                  @Part("user.phone") String phone,
                  @Part("user.password") String password,
                  Callback<Response<RegisterResult>> callback);

    /**
     * Each map entry becomes a query parameter, so the caller decides which filters are sent.
     */
    @GET("/vehicle")
    void vehicle(@QueryMap Map<String, String> params, Callback<Response<VehicleInfoResult>> callback);

    /**
     * Blocking call that passes all codes as a single query value.
     */
    @GET("/troubles")
    TroublesResult troubles(@Query("codes") String codes);

    /**
     * Blocking call that returns the wrapper directly, with limit and timestamp sent as query
     * values.
     */
    @GET("/ratings")
    Response<Ratings> getRatings(@Query("limit") int limit, @Query("timestamp") long timestamp);

    /**
     * First of two login overloads: six string parts, including the social fields, posted to the
     * unversioned path.
     */
    @Multipart
    @POST("/account/login")
    void login(@Part("deviceName") String deviceName,
            @Part("user.timezone") String timezone,
            @Part("user.email") String login,
            @Part("user.password") String password,
            @Part("social.source") String source,
            @Part("social.auth_code") String authCode,
            Callback<Response<LoginResult>> callback);

    /**
     * Phone overload with five string parts: the login argument goes out as user.phone and the
     * separate email argument as user.email, posted to the versioned path.
     */
    @Multipart
    @POST("/1.2/users/login")
    void login(@Part("deviceName") String deviceName,
            @Part("user.timezone") String timezone,
            @Part("user.phone") String login,
            @Part("user.email") String email,
            @Part("user.password") String password,
            Callback<Response<LoginResult>> callback);

    /**
     * Blocking multipart upload that sends the file as the single data part; TypedFile streams it
     * with its declared MIME type.
     */
    @Multipart
    @POST("/1.1/data/upload")
    UploadFileResult uploadTripLegacy(@Part("data") TypedFile file);

    /**
     * Sends identifying parts beside the file. userId is a boxed Integer, so it can be null and is
     * then left out of the request, as is any null string part.
     */
    @Multipart
    @POST("/1.2/data")
    UploadFileResult uploadTrip(@Part("data") TypedFile file,
            @Part("profileId") String profileId,
            @Part("userId") Integer userId,
            @Part("email") String email,
            @Part("phone") String phone,
            @Part("vin") String vin);

    @GET("/profile/list")
    void listProfiles(Callback<Response<ListProfilesResult>> callback);

    @Multipart
    @POST("/profile/set")
    void setProfile(@Part("profileId") String profileId, Callback<Response<SetProfileResult>> callback);

    @Multipart
    @POST("/profile/create")
    void createProfile(@Part("modificationId") String modificationId, @Part("year") int year,
            Callback<Response<CreateProfileResult>> callback);

    /**
     * Blocking and asynchronous getProfile share this path. Besides the callback, they differ in
     * taking userId as long here and as int below.
     */
    @GET("/profile/info")
    Response<Profile> getProfile(
            @Query("profileId") long profileId,
            @Query("userId") long userId,
            @Query("email") String email,
            @Query("phone") String phone);

    @GET("/profile/info")
    void getProfile(
            @Query("profileId") long profileId,
            @Query("userId") int userId,
            @Query("email") String email,
            @Query("phone") String phone,
            Callback<Response<Profile>> callback);

    @Multipart
    @POST("/engine/info")
    void getEngineInfo(@Part("profileId") String profileId, Callback<Response<GetEngineInfoResult>> callback);

    /**
     * Pages with count and offset. Null identifier values are dropped from the query string.
     */
    @GET("/1.2/events")
    GetEventsResult getEvents(
            @Query("count") int count,
            @Query("offset") int offset,
            @Query("profileId") String profileId,
            @Query("userId") Integer userId,
            @Query("email") String email,
            @Query("phone") String phone);

    @GET("/1.2/events")
    void getEvents(
            @Query("count") int count,
            @Query("offset") int offset,
            @Query("profileId") String profileId,
            @Query("userId") Integer userId,
            @Query("email") String email,
            @Query("phone") String phone,
            Callback<GetEventsResult> callback);

    /**
     * The trip id is substituted into the path, and Retrofit URL-encodes it.
     */
    @GET("/1.2/trips/{id}/track")
    void getTrack(@Path("id") String id, Callback<GetTrackResult> callback);
}
