/*
 * Gson reads the upload response as an object under "result" that itself carries a boolean
 * "result"; when that object is absent the outer getter returns null.
 */
package pro.bradazo.carmonitor.api.results;

import com.google.gson.annotations.SerializedName;

public class UploadFileResult {
    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static final class Result {
        /**
         * True once the server has stored the uploaded trips.
         */
        @SerializedName("result")
        private boolean result;

        public boolean getResult() {
            return result;
        }
    }
}
