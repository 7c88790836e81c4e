/*
 * Models an error reply whose JSON holds an error object with code, details and text. Gson fills
 * it when parsing a failed response. The package-private constructor builds one from a message, so
 * callers get the same shape when there is no usable body.
 */
package pro.bradazo.carmonitor.api.entity;

import com.google.gson.annotations.SerializedName;

public class RestError {

    @SerializedName("error")
    private Error error = null;

    /**
     * Non-static inner class, so each Error is tied to an enclosing RestError. Fields missing from
     * the JSON keep code 0 and empty strings.
     */
    public class Error {

        @SerializedName("code")
        private int code = 0;

        @SerializedName("details")
        private String details = "";

        @SerializedName("text")
        private String text = "";

        public int getCode() {
            return code;
        }

        public String getDetails() {
            return details;
        }

        public String getText() {
            return text;
        }

        /**
         * Takes a boxed Integer and unboxes it on assignment, so a null argument throws
         * NullPointerException.
         */
        public void setCode(Integer error_code) {
            this.code = error_code;
        }

        public void setDetails(String details) {
            this.details = details;
        }

        public void setText(String error_msg) {
            this.text = error_msg;
        }

        @Override
        public String toString() {
            return "Error{" +
                    "code=" + code +
                    ", details='" + details + '\'' +
                    ", text='" + text + '\'' +
                    '}';
        }
    }

    /**
     * The field initialiser sets error to null before this body runs, so a fresh Error is always
     * created with only details set, leaving code 0 and text empty.
     */
    RestError(String details) {
        if (null == error) {
            error = new Error();
        }
        error.details = details;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "RestError{" +
                "error=" + error +
                '}';
    }
}
