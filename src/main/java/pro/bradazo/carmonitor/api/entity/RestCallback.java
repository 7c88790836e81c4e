/*
 * Adapts Retrofit 1's Callback so subclasses receive failures as RestError. The error body is used
 * when it parses into a RestError with an error object; otherwise the Retrofit message is wrapped.
 * Either way, failure(RestError) always gets a non-null argument.
 */
package pro.bradazo.carmonitor.api.entity;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class RestCallback<T> implements Callback<T> {

    @Override
    public void failure(RetrofitError error) {
        RestError restError = null;
        try {
            // Conversion can throw a RuntimeException when the body does not fit this shape; it is
            // printed and the fallback below is used.
            restError = (RestError) error.getBodyAs(RestError.class);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (restError != null && restError.getError() != null) {
            failure(restError);
        } else {
            // A null message is replaced, so the wrapped error always has non-null details.
            String message = error.getMessage();
            if (message == null) {
                message = "<null_message>";
            }
            failure(new RestError(message));
        }
    }

    public abstract void failure(RestError error);
}
