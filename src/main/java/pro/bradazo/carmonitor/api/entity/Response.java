/*
 * Generic wrapper for an API reply. Gson fills the answer from the result key and the error from
 * the error key, while the request result is set in code to say how the call ended. Setters return
 * this, so a response can be built in one chained expression.
 */
package pro.bradazo.carmonitor.api.entity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class Response<T> {

    @Nullable
    @SerializedName("result")
    private T mAnswer;

    @SerializedName("error")
    private RestError.Error error;

    /**
     * Has no SerializedName; in the code shown it is set by BaseLoader and RetrofitErrorInfo after
     * the response is built or parsed.
     */
    private RequestResult mRequestResult;

    @NonNull
    public RequestResult getRequestResult() {
        return mRequestResult;
    }

    /**
     * Returns the raw type, so a chain loses T; read the typed answer through the original
     * reference.
     */
    public Response setRequestResult(RequestResult requestResult) {
        mRequestResult = requestResult;
        return this;
    }

    @Nullable
    public T getTypedAnswer() {
        return mAnswer == null ? null : mAnswer;
    }

    public Response setError(@Nullable RestError.Error error) {
        this.error = error;
        return this;
    }

    public Response setAnswer(@Nullable T answer) {
        this.mAnswer = answer;
        return this;
    }

    /**
     * True only when an error object was parsed or set; the request result is not checked.
     */
    public boolean hasError() {
        return error != null;
    }

    public RestError.Error getError() {
        return error;
    }

    public void save(Context context) {

    }

    @Override
    public String toString() {
        return "Response{"
               + "error="
               + error
               + ", mAnswer="
               + mAnswer
               + ", mRequestResult="
               + mRequestResult
               + '}';
    }
}
