/*
 * Wraps two Retrofit REST services that share one OkHttp client and one Gson setup: one is bound
 * to the remote-config "api_root_old" base URL and the other to "api_root", and both are exposed
 * through a lazily created singleton. Every request passes through a shared interceptor that adds
 * the stored token and the language, device and OS headers. Every failure goes through an error
 * handler that logs it and then passes it on unchanged. Most methods forward their arguments, plus
 * the stored profile, user, email and phone values, to one of the two services and then
 * post-process the answer. Wrapped responses get their request result from
 * updateResponseRequestResult, and some answers are also saved to config or the timeline store
 * before the caller's callback runs. Some calls block and return or throw, while others run
 * asynchronously through Retrofit callbacks or RxJava observables.
 */
package pro.bradazo.carmonitor.api;

import android.os.Build;
import android.util.Patterns;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.DateTypeAdapter;
import com.squareup.okhttp.OkHttpClient;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.api.entity.Errors;
import pro.bradazo.carmonitor.api.entity.RequestResult;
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
import pro.bradazo.carmonitor.db.TripsHelper;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.models.AutoInfo;
import pro.bradazo.carmonitor.models.Profile;
import pro.bradazo.carmonitor.models.Ratings;
import pro.bradazo.carmonitor.models.Trip;
import pro.bradazo.carmonitor.timeline.TimelineDataHelper;
import pro.bradazo.carmonitor.ui.anotherpaywall.Analytics;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedFile;

import rx.Observable;
import rx.schedulers.Schedulers;

/*
 * Singleton for API
 */
public class RestClient {

    /**
     * Used as a prefix in log messages, next to the shared app tag.
     */
    public static final String TAG = RestClient.class.getSimpleName();

    /**
     * Client for the "api_root_old" base URL. It is static and is assigned only by the
     * constructor, so it stays null until getInstance() has been called for the first time.
     */
    private static BradazoService service = null;
    /**
     * Client for the "api_root" base URL, set together with service. Trips, events, phone auth,
     * user info and most of the other calls in this class use it.
     */
    private static BradazoService service2 = null;

    /**
     * Both services are built by this method, so the headers, log level, Gson conversion and error
     * logging set here apply to every request either service makes.
     */
    private RestAdapter getRestAdapter(String endpoint, OkHttpClient client, Gson gson) {
        RestAdapter.Builder restAdapterBuilder = new RestAdapter.Builder()
                .setClient(new OkClient(client))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setEndpoint(endpoint)
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(request -> {
                    //send custom header
                    request.addHeader("X-bradaZo-token", BradazoApp.getConfig().loadToken());
                    // The interceptor runs for each request, so the token and the default locale
                    // language are read again every time. A token saved after login is therefore
                    // picked up by the next call without rebuilding the adapter.
                    request.addHeader("Connection", "close");
                    request.addHeader("Accept", "application/json");
                    request.addHeader("X-bradaZo-language", Locale.getDefault().getLanguage());
                    // The code version header is a fixed constant here; it is not read from the
                    // build.
                    request.addHeader("X-bradaZo-code_version", String.valueOf(276));
                    request.addHeader("X-bradaZo-device_name", String.valueOf(Build.MODEL));
                    // Builds a value such as "Android 29" from the SDK integer.
                    request.addHeader("X-bradaZo-os_version", "Android " + Build.VERSION.SDK_INT);
                })
                .setErrorHandler(cause -> {
                    //print errors
                    String body = "null";
                    // Reading the error body can run the Gson converter on a malformed body and
                    // throw. That exception is swallowed, so the log line is still written, with
                    // the body shown as "null".
                    try {
                        Object errorBody = cause.getBody();
                        if (errorBody != null) {
                            body = errorBody.toString();
                        }
                    } catch (RuntimeException ignore) {
                    }
                    // The status is null when there was no HTTP response at all, for example after
                    // a network failure or a timeout.
                    Log.e(Constants.TAG, TAG + ":errorHandler - kind=" + cause.getKind()
                            + ", status=" + (cause.getResponse() != null ? cause.getResponse().getStatus() : null)
                            + ", body=" + body);
                    // Returning the same error keeps Retrofit's normal behaviour: synchronous
                    // calls throw it, and asynchronous calls pass it to failure().
                    return cause;
                });
        return restAdapterBuilder.build();
    }

    /**
     * Private, so only the holder class creates the single instance. Construction reads both base
     * URLs from remote config, so that config must be usable the first time getInstance() is
     * called.
     */
    private RestClient() {
        OkHttpClient okHttpClient = new OkHttpClient();
        // All three timeouts are five minutes. They apply to every call on both services,
        // including the blocking trip-file upload.
        okHttpClient.setReadTimeout(5, TimeUnit.MINUTES);
        okHttpClient.setWriteTimeout(5, TimeUnit.MINUTES);
        okHttpClient.setConnectTimeout(5, TimeUnit.MINUTES);


        // Dates go through Gson's DateTypeAdapter, and Java field names map to snake case, so a
        // field named profileId is read and written as "profile_id".
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        // Skips only the fields declared on RealmObject itself. Realm model
                        // subclasses still serialise their own fields, but not the base-class
                        // internals.
                        return f.getDeclaringClass().equals(RealmObject.class);
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .create();
        String API_ROOT_OLD = BradazoApp.getInstance().getFirebaseRemoteConfig().getString("api_root_old");
        String API_ROOT = BradazoApp.getInstance().getFirebaseRemoteConfig().getString("api_root");
        // The two services share the same HTTP client and Gson instance and differ only in their
        // base URL.
        service = getRestAdapter(API_ROOT_OLD, okHttpClient, gson).create(BradazoService.class);
        service2 = getRestAdapter(API_ROOT, okHttpClient, gson).create(BradazoService.class);
    }

    /**
     * The JVM initialises this nested class, and so runs the constructor, at most once, on the
     * first getInstance() call, even when several threads call it at the same time.
     */
    public static class RestClientHolder {
        public static final RestClient HOLDER_INSTANCE = new RestClient();
    }

    public static RestClient getInstance() {
        return RestClientHolder.HOLDER_INSTANCE;
    }


    /**
     * Returns the old-root service directly. If it is called before getInstance() has created the
     * singleton, it logs an error and returns null.
     */
    public static BradazoService getService() {
        if (service == null) {
            Log.e(Constants.TAG, TAG + " - getService null");
        }
        return service;
    }

    /**
     * Collects the profile's trips that have not been uploaded, writes them to a temporary file in
     * the logs folder, and posts that file with the stored profile, user, email, phone and VIN.
     * The upload is a blocking call. The returned count is 0 when the server confirms the upload
     * and 1 when the server reports failure or the request throws RetrofitError.
     */
    public int uploadFiles(Realm realm, String profileId) {
        List<Trip> trips = TripsHelper.getNotUploaded(realm, profileId);
        int failed = 0;
        //Создаем файл
        File bradazoFolder = BradazoApp.getBradazoFolder("logs");
        // The same fixed file name is used on every call.
        File file = new File(bradazoFolder, "tmp.txt");
        TripsHelper.writeTripsToFile(trips, file);
        try {
            // A missing or empty phone or email is sent as the placeholder "-1". The same
            // defaulting is repeated in the event and profile calls below.
            String phoneNumber = "-1";
            String email = "-1";
            if (BradazoApp.getConfig().loadPhoneNumber() != null && !BradazoApp.getConfig().loadPhoneNumber().equals("")) {
                phoneNumber = BradazoApp.getConfig().loadPhoneNumber();
            }
            if (BradazoApp.getConfig().loadUserEmail() != null && !BradazoApp.getConfig().loadUserEmail().equals("")) {
                email = BradazoApp.getConfig().loadUserEmail();
            }
            //Загружаем на сервер
            UploadFileResult uploadFileResult = service2.uploadTrip(new TypedFile("text/text", file), BradazoApp.getConfig().loadProfileId(), BradazoApp.getConfig().loadUserID(), email, phoneNumber, BradazoApp.getConfig().loadVin());
            // The nested result must be present and true; a missing inner result counts as a
            // failure.
            if (uploadFileResult.getResult() != null && uploadFileResult.getResult().getResult()) {
                // The trips list is cleared inside a Realm write transaction, and only after the
                // server has accepted the upload. On failure the trips are left untouched, so a
                // later call's getNotUploaded query can return them again.
                realm.beginTransaction();
                //Удаляем объекты на телефоне
                Log.d(Constants.TAG, TAG + ":uploadFiles() - trips deleted");
                trips.clear();
                realm.commitTransaction();
            } else {
                failed++;
            }
        } catch (RetrofitError retrofitError) {
            // Only RetrofitError is caught here. With a single upload per call, the count never
            // goes above 1.
            failed++;
        }
        return failed;
    }


    /**
     * начитываем список событий
     */
    public GetEventsResult getEventsSync(int limit, int from) {
        // Blocking fetch of events, with limit and from passed through to the service unchanged.
        // On success the events are converted and saved as timeline events. On RetrofitError the
        // stack trace is printed and null is returned, so callers must handle null. The stored
        // user ID must parse as an integer, or a NumberFormatException escapes.
        String phoneNumber = "-1";
        String email = "-1";
        if (BradazoApp.getConfig().loadPhoneNumber() != null && !BradazoApp.getConfig().loadPhoneNumber().equals("")) {
            phoneNumber = BradazoApp.getConfig().loadPhoneNumber();
        }
        if (BradazoApp.getConfig().loadUserEmail() != null && !BradazoApp.getConfig().loadUserEmail().equals("")) {
            email = BradazoApp.getConfig().loadUserEmail();
        }
        GetEventsResult getEventsResult = null;
        try {
            getEventsResult = service2.getEvents(limit, from, BradazoApp.getConfig().loadProfileId(), Integer.valueOf(BradazoApp.getConfig().loadUserID()), email, phoneNumber);
            BradazoApp.saveTimelineEvents(TimelineDataHelper.convertFromGlobalEvents(getEventsResult.getEvents()));
        } catch (RetrofitError error) {
            error.printStackTrace();
        }
        return getEventsResult;
    }

    /**
     * начитываем список событий
     */
    public void getEvents(int limit, int from, final Callback<GetEventsResult> callback, final boolean saveToCache) {
        // Asynchronous variant. saveToCache decides whether a successful result is also written to
        // the timeline store. callback may be null; the request still runs, and only the optional
        // caching takes place.
        String phoneNumber = "-1";
        String email = "-1";
        if (BradazoApp.getConfig().loadPhoneNumber() != null && !BradazoApp.getConfig().loadPhoneNumber().equals("")) {
            phoneNumber = BradazoApp.getConfig().loadPhoneNumber();
        }
        if (BradazoApp.getConfig().loadUserEmail() != null && !BradazoApp.getConfig().loadUserEmail().equals("")) {
            email = BradazoApp.getConfig().loadUserEmail();
        }
        service2.getEvents(limit, from, BradazoApp.getConfig().loadProfileId(), Integer.valueOf(BradazoApp.getConfig().loadUserID()), email, phoneNumber, new Callback<GetEventsResult>() {
            @Override
            public void success(GetEventsResult getEventsResult, Response response) {
                // Caching happens before callback.success, so the caller's handler can already
                // read the saved timeline.
                if (saveToCache) {
                    BradazoApp.saveTimelineEvents(TimelineDataHelper.convertFromGlobalEvents(getEventsResult.getEvents()));
                }
                if (callback != null) {
                    callback.success(getEventsResult, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null) {
                    callback.failure(error);
                }
            }
        });
    }

    /**
     * начитываем список событий
     */
    public void getEvents(int limit, int from, final Callback<GetEventsResult> callback) {
        // Defaults to saving the fetched events into the timeline cache.
        getEvents(limit, from, callback, true);
    }

    public void getTrack(String tripId, Callback<GetTrackResult> getTrackResultCallback) {
        // Passed straight through; no request result or caching is applied to track data.
        service2.getTrack(tripId, getTrackResultCallback);
    }


    /**
     * Blocking call on the old-root service. Failures are not caught here and reach the caller as
     * RetrofitError.
     */
    public TroublesResult troubles(String error_list) throws RetrofitError {
        return service.troubles(error_list);
    }

    /**
     * Возвращаем рейтинг
     */
    public pro.bradazo.carmonitor.api.entity.Response<Ratings> getRatings(int groupLimit) {
        // Blocking fetch on the old-root service that sends the group limit and the current time
        // in epoch milliseconds. Any RetrofitError, including an HTTP error status, becomes an
        // empty response marked NO_INTERNET. The method therefore returns null only when the
        // service itself returns null.
        pro.bradazo.carmonitor.api.entity.Response<Ratings> response;
        try {
            response = service.getRatings(groupLimit, new Date().getTime());
            updateResponseRequestResult(response);
        } catch (RetrofitError error) {
            response = new pro.bradazo.carmonitor.api.entity.Response<>();
            response.setRequestResult(RequestResult.NO_INTERNET);
            error.printStackTrace();
        }
        return response;
    }

    /**
     * Blocking profile fetch with the same email and phone defaulting as above. A successful
     * answer gets its request result from updateResponseRequestResult, and any RetrofitError
     * becomes a NO_INTERNET response, as in getRatings.
     */
    public pro.bradazo.carmonitor.api.entity.Response<Profile> getProfile(long profileId) {
        String phoneNumber = "-1";
        String email = "-1";
        if (BradazoApp.getConfig().loadPhoneNumber() != null && !BradazoApp.getConfig().loadPhoneNumber().equals("")) {
            phoneNumber = BradazoApp.getConfig().loadPhoneNumber();
        }
        if (BradazoApp.getConfig().loadUserEmail() != null && !BradazoApp.getConfig().loadUserEmail().equals("")) {
            email = BradazoApp.getConfig().loadUserEmail();
        }
        pro.bradazo.carmonitor.api.entity.Response<Profile> response;
        try {
            response = service.getProfile(profileId, BradazoApp.getConfig().loadUserID(), email, phoneNumber);
            updateResponseRequestResult(response);
        } catch (RetrofitError error) {
            response = new pro.bradazo.carmonitor.api.entity.Response<>();
            response.setRequestResult(RequestResult.NO_INTERNET);
            error.printStackTrace();
        }
        return response;
    }

    /**
     * Asynchronous form of getProfile. The string ID must parse as a long; otherwise
     * NumberFormatException is thrown before any request is made. callback must not be null.
     */
    public void getProfile(String profileId, final Callback<pro.bradazo.carmonitor.api.entity.Response<Profile>> callback) {
        String phoneNumber = "-1";
        String email = "-1";
        if (BradazoApp.getConfig().loadPhoneNumber() != null && !BradazoApp.getConfig().loadPhoneNumber().equals("")) {
            phoneNumber = BradazoApp.getConfig().loadPhoneNumber();
        }
        if (BradazoApp.getConfig().loadUserEmail() != null && !BradazoApp.getConfig().loadUserEmail().equals("")) {
            email = BradazoApp.getConfig().loadUserEmail();
        }
        service.getProfile(Long.parseLong(profileId), BradazoApp.getConfig().loadUserID(), email, phoneNumber, new Callback<pro.bradazo.carmonitor.api.entity.Response<Profile>>() {
            @Override
            public void success(pro.bradazo.carmonitor.api.entity.Response<Profile> response, Response response2) {
                // The request result is set before the caller sees the response, so the callback
                // can branch on it.
                updateResponseRequestResult(response);
                callback.success(response, response2);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Регистрация пользователя
     */
    public void register(String email, String fullName, String login, String imageUrl, String password, String source, String authCode, final Callback<pro.bradazo.carmonitor.api.entity.Response<RegisterResult>> callback) {
        // Registers through the old-root service, adding the device model and the default time
        // zone ID (for example "Europe/Berlin") in front of the caller's fields. The wrapped
        // result is classified before callback.success.
        service.register(Build.MODEL, TimeZone.getDefault().getID(), email, fullName, login, imageUrl, password, source, authCode, new Callback<pro.bradazo.carmonitor.api.entity.Response<RegisterResult>>() {
            @Override
            public void success(pro.bradazo.carmonitor.api.entity.Response<RegisterResult> registerResultResponse, Response response) {
                updateResponseRequestResult(registerResultResponse);
                callback.success(registerResultResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Регистрация через телефон
     */
    public void registerByPhone(String phone, String password, final Callback<pro.bradazo.carmonitor.api.entity.Response<RegisterResult>> callback) {
        // Phone registration uses the newer service and sends only the phone and password,
        // together with the same device and time zone fields.
        service2.registerByPhone(Build.MODEL, TimeZone.getDefault().getID(), phone, password, new Callback<pro.bradazo.carmonitor.api.entity.Response<RegisterResult>>() {
            @Override
            public void success(pro.bradazo.carmonitor.api.entity.Response<RegisterResult> registerResultResponse, retrofit.client.Response response) {
                updateResponseRequestResult(registerResultResponse);
                callback.success(registerResultResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Авторизация через телефон
     */
    public void loginByPhone(String phone, String password, final Callback<pro.bradazo.carmonitor.api.entity.Response<LoginResult>> callback) {
        // Reuses the newer service's login call: the phone goes in the third argument, which
        // login() leaves null, and the email argument is null.
        service2.login(Build.MODEL, TimeZone.getDefault().getID(), phone, null, password, new Callback<pro.bradazo.carmonitor.api.entity.Response<LoginResult>>() {
            @Override
            public void success(pro.bradazo.carmonitor.api.entity.Response<LoginResult> loginResultResponse, retrofit.client.Response response) {
                updateResponseRequestResult(loginResultResponse);
                callback.success(loginResultResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Fire-and-forget: the request runs on the RxJava io scheduler and nothing is returned. On
     * success, an analytics event is logged and the current epoch milliseconds are stored under
     * "splash_screen_errors_sent". On error, only the stack trace is printed, so that preference
     * keeps its old value.
     */
    public void sendErrors(Errors errors) {
        Analytics analytics = Analytics.getInstance(BradazoApp.getInstance().getApplicationContext());
        service2.sendErrors(errors).subscribeOn(Schedulers.io()).subscribe(
                response -> {
                    analytics.logEvent(Analytics.ERRORS_AFTER_REGISTRATION_SENT);
                    final long currentTime = System.currentTimeMillis();
                    BradazoApp.getPreferences().edit().putLong("splash_screen_errors_sent", currentTime).apply();
                },
                Throwable::printStackTrace
        );
    }

    /**
     * Авторизация пользователя
     */
    public void login(String email, String password, String source, String authCode, final Callback<pro.bradazo.carmonitor.api.entity.Response<LoginResult>> callback) {
        // Shared by both branches below: it classifies the wrapped response, then forwards success
        // or failure unchanged.
        Callback<pro.bradazo.carmonitor.api.entity.Response<LoginResult>> loginCallback = new Callback<pro.bradazo.carmonitor.api.entity.Response<LoginResult>>() {
            @Override
            public void success(pro.bradazo.carmonitor.api.entity.Response<LoginResult> loginResultResponse, retrofit.client.Response response) {
                updateResponseRequestResult(loginResultResponse);
                callback.success(loginResultResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        };
        // A social login (source and auth code) goes to the endpoint that carries them.
        if (source != null) {
            service.login(Build.MODEL, TimeZone.getDefault().getID(), email, password, source, authCode, loginCallback);
        } else {
            // Without a source, the call goes to the newer service with the email in the fourth
            // argument and the phone argument null; the source and auth code are not sent.
            service2.login(Build.MODEL, TimeZone.getDefault().getID(), null, email, password, loginCallback);
        }
    }

    /**
     * Builds a query map with "type" set to the enum's name, and pairs each extra param, in order,
     * with the enum's ID key at the same index. For example, getVehicleBodies("12", "2015", cb)
     * puts BODY's name under "type", "12" under the first ID key and "2015" under the second.
     * Passing more params than the enum has ID keys fails with an index exception.
     */
    public void getVehicleInfo(VehicleInfoResult.VehicleInformation type,
                               Callback<pro.bradazo.carmonitor.api.entity.Response<VehicleInfoResult>> callback, String... params) {
        Map<String, String> map = new HashMap<>();
        map.put("type", type.getName());
        for (int i = 0; i < params.length; i++) {
            map.put(type.getIdKeys().get(i), params[i]);
        }
        service.vehicle(map, new Callback<pro.bradazo.carmonitor.api.entity.Response<VehicleInfoResult>>() {
            @Override
            public void success(pro.bradazo.carmonitor.api.entity.Response<VehicleInfoResult> vehicleInfoResultResponse, retrofit.client.Response response) {
                updateResponseRequestResult(vehicleInfoResultResponse);
                callback.success(vehicleInfoResultResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public void getVehicleVendors(Callback<pro.bradazo.carmonitor.api.entity.Response<VehicleInfoResult>> callback) {
        // Vendors take no parent ID, so "0" is sent as the first ID value.
        getVehicleInfo(VehicleInfoResult.VehicleInformation.VENDORS, callback, "0");
    }

    public void getVehicleAutos(String vendorId, Callback<pro.bradazo.carmonitor.api.entity.Response<VehicleInfoResult>> callback) {
        // Each lower level passes the IDs chosen at the levels above it, in the order the enum's
        // ID keys expect them.
        getVehicleInfo(VehicleInfoResult.VehicleInformation.AUTO, callback, vendorId);
    }

    public void getVehicleYears(String autoId, Callback<pro.bradazo.carmonitor.api.entity.Response<VehicleInfoResult>> callback) {
        getVehicleInfo(VehicleInfoResult.VehicleInformation.YEAR, callback, autoId);
    }

    public void getVehicleBodies(String autoId, String year, Callback<pro.bradazo.carmonitor.api.entity.Response<VehicleInfoResult>> callback) {
        getVehicleInfo(VehicleInfoResult.VehicleInformation.BODY, callback, autoId, year);
    }

    public void getVehicleModifications(String autoId, String year, String bodyId, Callback<pro.bradazo.carmonitor.api.entity.Response<VehicleInfoResult>> callback) {
        getVehicleInfo(VehicleInfoResult.VehicleInformation.MODIFICATION, callback, autoId, year, bodyId);
    }

    public void createProfile(String modId, int year, Callback<pro.bradazo.carmonitor.api.entity.Response<CreateProfileResult>> callback) {
        // Creates a profile on the old-root service from a modification ID and a model year. The
        // response is classified before callback.success.
        service.createProfile(modId, year, new Callback<pro.bradazo.carmonitor.api.entity.Response<CreateProfileResult>>() {
            @Override
            public void success(pro.bradazo.carmonitor.api.entity.Response<CreateProfileResult> createProfileResultResponse, retrofit.client.Response response) {
                updateResponseRequestResult(createProfileResultResponse);
                callback.success(createProfileResultResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public void getEngineInfo(String profileId, Callback<pro.bradazo.carmonitor.api.entity.Response<GetEngineInfoResult>> callback) {
        service.getEngineInfo(profileId, new Callback<pro.bradazo.carmonitor.api.entity.Response<GetEngineInfoResult>>() {
            @Override
            public void success(pro.bradazo.carmonitor.api.entity.Response<GetEngineInfoResult> getEngineInfoResultResponse, retrofit.client.Response response) {
                // Classified first, so the request result is set before the answer is used for the
                // displacement.
                updateResponseRequestResult(getEngineInfoResultResponse);
                // an error response carries no answer
                if (getEngineInfoResultResponse != null && getEngineInfoResultResponse.getTypedAnswer() != null) {
                    // The answer's capacity is scaled by a fixed factor before it is saved. For
                    // example, a capacity of 122 gives 122 × 0.016387064 ≈ 1.999.
                    double res = getEngineInfoResultResponse.getTypedAnswer().getCapacity() * 0.016387064;
                    BradazoApp.getConfig().saveEngineDisplacement(res);
                }
                // Unlike most wrappers here, callback may be null, so this method can be called
                // only to refresh the saved displacement.
                if (callback != null) {
                    callback.success(getEngineInfoResultResponse, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null) {
                    callback.failure(error);
                }
            }
        });
    }

    public void setProfile(int profileId, final Callback<pro.bradazo.carmonitor.api.entity.Response<SetProfileResult>> callback) {
        // The int ID is sent as its decimal string; for example, 42 becomes "42".
        service.setProfile(Integer.toString(profileId), new Callback<pro.bradazo.carmonitor.api.entity.Response<SetProfileResult>>() {
            @Override
            public void success(pro.bradazo.carmonitor.api.entity.Response<SetProfileResult> setProfileResultResponse, retrofit.client.Response response) {
                updateResponseRequestResult(setProfileResultResponse);
                callback.success(setProfileResultResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public void listProfiles(final Callback<pro.bradazo.carmonitor.api.entity.Response<ListProfilesResult>> callback) {
        service.listProfiles(new Callback<pro.bradazo.carmonitor.api.entity.Response<ListProfilesResult>>() {
            @Override
            public void success(pro.bradazo.carmonitor.api.entity.Response<ListProfilesResult> listProfilesResultResponse, retrofit.client.Response response) {
                updateResponseRequestResult(listProfilesResultResponse);
                callback.success(listProfilesResultResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public void getProfileDescriptions(List<Integer> profiles, final Callback<pro.bradazo.carmonitor.api.entity.Response<GetProfileDescriptionsResult>> callback) {
        // The list of integer profile IDs is passed to the service as given, and the response is
        // classified before callback.success.
        service.getProfileDescriptions(profiles, new Callback<pro.bradazo.carmonitor.api.entity.Response<GetProfileDescriptionsResult>>() {
            @Override
            public void success(pro.bradazo.carmonitor.api.entity.Response<GetProfileDescriptionsResult> resultResponse, retrofit.client.Response response) {
                updateResponseRequestResult(resultResponse);
                callback.success(resultResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Chooses the request key from the input. A string that matches the platform's email pattern
     * is sent as "email"; otherwise, a string starting with "+" is sent as "phone". Any other
     * input, such as "12345", leaves the map empty, and the request is still sent. A null input
     * throws from the matcher before any request is made.
     */
    public void recoveryPassword(String emailOrPhone, final Callback<pro.bradazo.carmonitor.api.entity.Response<?>> callback) {
        Map<String, String> map = new HashMap<>();
        if (Patterns.EMAIL_ADDRESS.matcher(emailOrPhone).matches()) {
            map.put("email", emailOrPhone);
        } else if (emailOrPhone.startsWith("+")) {
            map.put("phone", emailOrPhone);
        }
        service2.recoveryPassword(map, new Callback<pro.bradazo.carmonitor.api.entity.Response<Void>>() {
            @Override
            public void success(pro.bradazo.carmonitor.api.entity.Response<Void> voidResponse, retrofit.client.Response response) {
                // An empty success body is replaced by a SUCCESS response, so the callback always
                // gets a non-null object. A non-null body is forwarded without
                // updateResponseRequestResult, so it keeps whatever request result it already has.
                if (voidResponse == null) {
                    voidResponse = new pro.bradazo.carmonitor.api.entity.Response<>();
                    voidResponse.setRequestResult(RequestResult.SUCCESS);
                }
                callback.success(voidResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public void getCurrencies(final Callback<GetCurrenciesResult> callback) {
        // Currencies, countries and cities are plain pass-throughs to the newer service, with no
        // result classification.
        service2.getCurrencies(callback);
    }

    public void getCountries(Callback<GetIdNamesResult> callback) {
        service2.getCountries(callback);
    }

    public void getCities(int countryId, Callback<GetIdNamesResult> callback) {
        service2.getCities(countryId, callback);
    }

    public void putUserInfo(PutUserInfo putUserInfo, Callback<Void> callback) {
        // A null callback is replaced by a no-op one, so the asynchronous service method always
        // receives a callback and the results are simply dropped.
        if (callback == null) {
            callback = new Callback<Void>() {
                @Override
                public void success(Void aVoid, retrofit.client.Response response) {
                }

                @Override
                public void failure(RetrofitError error) {
                }
            };
        }
        service2.putUserInfo(putUserInfo, callback);
    }

    public GetUserInfo getUserInfo() {
        // Blocking call; errors propagate to the caller as RetrofitError.
        return service2.getUserInfo();
    }

    public void getUserInfo(final Callback<GetUserInfo> callback) {
        service2.getUserInfo(callback);
    }

    public void getProfileInfo(final Callback<GetProfileInfoResult> callback) {
        // Uses the stored profile ID. When the answer carries auto info, it is saved to config
        // before the caller's callback runs; when it does not, the previously saved auto info is
        // left unchanged.
        service2.getProfileInfo(BradazoApp.getConfig().loadProfileId(), new Callback<GetProfileInfoResult>() {
            @Override
            public void success(GetProfileInfoResult getProfileInfoResult, retrofit.client.Response response) {
                AutoInfo autoInfo = getProfileInfoResult.getAutoInfo();
                if (autoInfo != null) {
                    BradazoApp.getConfig().saveAutoInfo(autoInfo);
                }
                callback.success(getProfileInfoResult, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Blocking version of the same fetch-and-save step. A RetrofitError reaches the caller, and
     * nothing is saved.
     */
    public GetProfileInfoResult getProfileInfo() {
        GetProfileInfoResult profileInfoResult = service2.getProfileInfo(BradazoApp.getConfig().loadProfileId());
        AutoInfo autoInfo = profileInfoResult.getAutoInfo();
        if (autoInfo != null) {
            BradazoApp.getConfig().saveAutoInfo(autoInfo);
        }
        return profileInfoResult;
    }

    public void sendTelegramCommand(TelegramCommand telegramCommand) {
        // Sent for the stored profile ID on the io scheduler. The response is ignored, and errors
        // are only printed.
        service2.sendTelegramCommand(BradazoApp.getConfig().loadProfileId(), telegramCommand).subscribeOn(Schedulers.io()).subscribe(
                response -> {
                },
                Throwable::printStackTrace
        );
    }

    /**
     * Returns the service's observable as it is. No scheduler is applied, so the caller chooses
     * the threads, and the request is made when the caller subscribes.
     */
    public Observable<String> sendDiagnosticCommand(Object diagnosticCommand) {
        return service2.sendDiagnosticsCommand(diagnosticCommand);
    }

    /**
     * Sets a wrapped response's request result from its content. An error gives ERROR, which
     * becomes AUTH_FAILED when the error code is 3. No error but a null typed answer also gives
     * ERROR. Anything else gives SUCCESS. A null response is left as it is, and the wrappers pass
     * that null on to their callbacks.
     */
    private void updateResponseRequestResult(pro.bradazo.carmonitor.api.entity.Response response) {
        if (response != null) {
            // The error check comes first, so a response that carries both an error and an answer
            // is still ERROR or AUTH_FAILED.
            if (response.hasError()) {
                response.setRequestResult(RequestResult.ERROR);
                if (response.getError().getCode() == 3) {
                    response.setRequestResult(RequestResult.AUTH_FAILED);
                }
            } else if (response.getTypedAnswer() == null) {
                response.setRequestResult(RequestResult.ERROR);
            } else {
                response.setRequestResult(RequestResult.SUCCESS);
            }
        }
    }

}
