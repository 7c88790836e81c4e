/*
 * Base presenter holding the attached view, the shared RestClient singleton and the application
 * object. It also converts Retrofit failures into Response objects that views can turn into
 * messages. The view reference is cleared in onDestroyView, so callbacks that finish later must
 * null-check it before use.
 */
package pro.bradazo.carmonitor.ui.fragments.base;

import android.content.Context;

import com.google.gson.Gson;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.entity.RequestResult;
import pro.bradazo.carmonitor.api.entity.Response;

import retrofit.RetrofitError;

public abstract class InteractionPresenter<T extends InteractionView> {

    protected T interactionView;
    protected RestClient interactionModel;
    protected BradazoApp app;

    protected InteractionPresenter(T interactionView, Context context) {
        this.interactionView = interactionView;
        interactionModel = RestClient.getInstance();
        app = (BradazoApp)context.getApplicationContext();
    }

    public void onDestroyView() {
        interactionView = null;
    }

    /**
     * A network failure yields a Response marked NO_INTERNET. Any other failure re-serialises the
     * error body with Gson and parses it back as a Response so its error code can be looked up.
     * The parsed object replaces the ERROR-marked one, and a null body parses to null; if parsing
     * throws, the ERROR-marked response is returned.
     */
    protected Response<?> getResponseByError(RetrofitError error){
        Response response = new Response<>();
        try {
            if (error.getKind() == RetrofitError.Kind.NETWORK) {
                response.setRequestResult(RequestResult.NO_INTERNET);
            } else {
                response.setRequestResult(RequestResult.ERROR);

                Gson gson = BradazoApp.getGson();
                String jsonBody = gson.toJson(error.getBody());

                response = gson.fromJson(jsonBody, response.getClass());
            }
        } catch (Exception ignored) {
        }

        return response;
    }
}
