/*
 * Builds and caches a Retrofit 2 client for an external order API. Its single endpoint posts a
 * phone number and comment as a form and emits the raw response text through RxJava.
 */
package pro.bradazo.carmonitor.api;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Leadvertex API
 */
public class LeadvertexService {

    /**
     * Used unless the system property leadvertex.api.root is set, which replaces the base URL at
     * runtime.
     */
    private static String API_ROOT = "https://casco.leadvertex.ru/api/admin/";

    protected static Api instance = null;

    /**
     * Synchronized lazy initialisation, so concurrent first calls build only one client and later
     * calls return the cached instance.
     */
    public static synchronized Api getInstance() {
        if (null == instance) {
            // Scalars is registered before Gson because Retrofit uses the first converter that
            // accepts a type, so the String result is read as plain text rather than as JSON.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("leadvertex.api.root", API_ROOT))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            instance = retrofit.create(Api.class);
        }
        return instance;
    }

    public interface Api {

        @FormUrlEncoded
        @POST("addOrder.html?token=YOUR_API_TOKEN")
        Observable<String> addOrder(@Field("phone") String phone, @Field("comment") String comment);
    }
}
