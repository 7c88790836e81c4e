/*
 * Base class for support-library loaders that fetch one API response in the background and wrap it
 * as Response. onStartLoading first redelivers a response kept in memory. If none is kept or the
 * content changed, it wraps data from getPreForceLoadData as a SUCCESS response, and starts a
 * background load only when that hook returns null. loadInBackground calls the subclass's apiCall
 * and hands successful responses to save and onSuccess. It turns an IOException into an ERROR
 * response, so every completed load returns a result.
 */
package pro.bradazo.carmonitor.api.entity;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.helpers.log.Log;

public abstract class BaseLoader<T> extends AsyncTaskLoader<Response<T>> {

    public static final String TAG = BaseLoader.class.getSimpleName();

    /**
     * Last good response, set by onSuccess or by delivered pre-load data. It is redelivered on
     * each restart, so observers get data without a new request.
     */
    protected Response<T> simpleCachedResponse;

    public BaseLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        Log.d(Constants.TAG, TAG + ":onStartLoading()");
        super.onStartLoading();
        if (null != simpleCachedResponse) {
            deliverResult(simpleCachedResponse);
        }
        // takeContentChanged also clears the changed flag, so a pending content change triggers
        // one reload.
        if (null == simpleCachedResponse || takeContentChanged()) {

            T cache = getPreForceLoadData();
            if (cache == null) { // Will be null if there is no any cached data
                Log.d(getClass().getSimpleName(), "preForceLoadData is null");
                forceLoad();
            } else { // cache is not null - so we will deliver it
                Log.d(getClass().getSimpleName(), "preForceLoadData is not null");
                // Pre-load data is wrapped as a SUCCESS response with no error so receivers can
                // treat it like a network result. In this branch no background load starts.
                Response<T> response = new Response<>();
                response.setAnswer(cache);
                response.setRequestResult(RequestResult.SUCCESS);
                if (simpleCachedResponse != response) { // we will deliver it only if we istn't already delivered
                    simpleCachedResponse = response;
                    deliverResult(response);
                }
            }
        }
    }

    @Override
    public Response<T> loadInBackground() {
        Log.d(Constants.TAG, TAG + ":loadInBackground()");
        Response<T> response;
        try {
            response = apiCall();

            // Only SUCCESS counts. Any other result, including one that was never set, goes to
            // onError.
            if (response.getRequestResult() == RequestResult.SUCCESS) {
                response.save(getContext());
                onSuccess(response);
            } else {
                onError(response);
            }
        } catch (IOException e) {
            response = new Response<>();
            response.setRequestResult(RequestResult.ERROR);
            onError(response);
        }
        return response;
    }

    protected abstract Response<T> apiCall() throws IOException;

    /**
     * Subclasses return cached data here to skip the network; the default null makes every
     * qualifying start force a load.
     */
    protected T getPreForceLoadData() {
        return null;
    }

    /**
     * This is what stores the response for redelivery, so overrides should call super to keep that
     * behaviour.
     */
    protected void onSuccess(Response<T> response) {
        simpleCachedResponse = response;
    }
    protected void onError(Response<T> response) {

    }

}
