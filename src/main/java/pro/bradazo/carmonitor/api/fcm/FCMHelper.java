/*
 * Registers this device's Firebase push token with the app server and acknowledges received push
 * messages, through a lazily created singleton that wraps a Retrofit service. The constructor
 * builds an OkHttp-backed adapter whose interceptor stamps every request with the stored auth
 * token and a device description. register() sends anything only when an auth token is saved and
 * Firebase has issued its token. After a successful registration it may fetch user info through
 * RestClient and hand it to ConfigManager. confirm() posts the token and a message id and ignores
 * the outcome.
 */
package pro.bradazo.carmonitor.api.fcm;

import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.results.GetUserInfo;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.managers.ConfigManager;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

public class FCMHelper {
    private static final String TAG = FCMHelper.class.getSimpleName();

    private static final String TOKEN_HEADER = "X-bradaZo-token";
    private static final String OS_NAME_HEADER = "X-bradaZo-os_name";

    /**
     * Created by the first getInstance() call, under the class lock.
     */
    private static FCMHelper instance;

    private FCMService service;
    /**
     * This is read while the instance is constructed, so BradazoApp must already be initialised
     * when getInstance() is first called.
     */
    private ConfigManager configManager = BradazoApp.getInstance().getConfigManager();

    public static FCMHelper getInstance() {
        // The check and the creation both run under the class lock, so concurrent first callers
        // end up sharing one instance.
        synchronized (FCMHelper.class) {
            if (instance == null) {
                instance = new FCMHelper();
            }
        }
        return instance;
    }

    private FCMHelper() {
        OkHttpClient okHttpClient = new OkHttpClient();
        // Read, write and connect all use a five-minute limit, so a stalled request can hold its
        // callback that long before failure is called.
        okHttpClient.setReadTimeout(5, TimeUnit.MINUTES);
        okHttpClient.setWriteTimeout(5, TimeUnit.MINUTES);
        okHttpClient.setConnectTimeout(5, TimeUnit.MINUTES);

        // BASIC keeps the auth token header and push token body out of the log
        final RestAdapter.Builder builder = new RestAdapter.Builder()
                .setClient(new OkClient(okHttpClient))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setEndpoint(System.getProperty("fcm.api.root", FCMService.ROOT))
                .setRequestInterceptor(request -> {
                    // The token is loaded on every request rather than once at build time, so a
                    // token saved later goes out with later calls.
                    request.addHeader(TOKEN_HEADER, BradazoApp.getConfig().loadToken());
                    // The header holds "Android", the OS release and the model, separated by
                    // spaces, plus the serial when Build.SERIAL is non-null.
                    request.addHeader(OS_NAME_HEADER,
                            "Android " + Build.VERSION.RELEASE + " " + Build.MODEL
                                    + (Build.SERIAL == null ? "" : " " + Build.SERIAL));
                })
                .setErrorHandler(cause -> cause);
        // The error handler in the chain returns each RetrofitError unchanged, so failure
        // callbacks receive the original error.
        service = builder.build().create(FCMService.class);
    }

    /**
     * Fetches the user profile through RestClient and passes it to
     * ConfigManager.onUserInfoUpdated. A failed request changes nothing.
     */
    private void requestUserInfo() {
        RestClient.getInstance().getUserInfo(new Callback<GetUserInfo>() {
            @Override
            public void success(GetUserInfo getUserInfo, Response response) {
                configManager.onUserInfoUpdated(getUserInfo);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Returns without sending when the stored auth token is empty or Firebase has no token yet.
     * Because isEmpty() is called on it, loadToken() must not return null.
     */
    public void register() {
        Log.d(Constants.TAG, TAG + ": register()");
        String bradazoToken = BradazoApp.getConfig().loadToken();
        if (!bradazoToken.isEmpty()) {
            String firebaseToken = FirebaseInstanceId.getInstance().getToken();
            if (firebaseToken != null) {
                service.register(new TokenHolder(firebaseToken), new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        // User info is refreshed only after a successful registration, and only
                        // when ConfigManager reports that it is needed.
                        if (configManager.needToUpdateUserInfo()) {
                            requestUserInfo();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(Constants.TAG, TAG + ":register(), failure", error);
                    }
                });
            }
        }
    }

    /**
     * Unlike register(), this does not check for a stored auth token. The callbacks discard both
     * success and failure.
     */
    public void confirm(String messageId) {
        Log.d(Constants.TAG, TAG + ": confirm()");
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();

        if (firebaseToken != null) {
            service.confirm(new ConfirmResult(firebaseToken, messageId), new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }
}
