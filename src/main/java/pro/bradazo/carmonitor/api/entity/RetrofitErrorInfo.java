/*
 * Turns Retrofit 1 failures into the app's Response model and picks a user-facing string for a
 * failed Response. getResponseByRetrofitError maps the failure kind to a RequestResult and, when
 * it can, replaces the response with one parsed from the error body so it carries the server's
 * error object. getErrorTextIdByResponse prefers that server code, then the request result, then a
 * generic unknown-error string.
 */
package pro.bradazo.carmonitor.api.entity;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.google.gson.Gson;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;

import retrofit.RetrofitError;

public class RetrofitErrorInfo {

    /**
     * Deserialize RetrofitError body to Response
     */
    @NonNull
    public static <T> Response<T> getResponseByRetrofitError(RetrofitError error) {
        // A null error gives a response with no request result, answer or error.
        Response<T> response = new Response<T>();
        if (error != null) {
            // Network failures are classified without trying to parse a body.
            if (error.getKind() == RetrofitError.Kind.NETWORK) {
                response.setRequestResult(RequestResult.NO_INTERNET);
            } else {
                // Every HTTP error is reported as SERVER_UNAVAILABLE whatever its status code;
                // other kinds become ERROR.
                boolean httpError = error.getKind() == RetrofitError.Kind.HTTP;
                response.setRequestResult(httpError ? RequestResult.SERVER_UNAVAILABLE : RequestResult.ERROR);
                Gson gson = BradazoApp.getGson();
                try {
                    // The body is turned back into JSON and parsed as a Response. If parsing
                    // fails, the response built above is returned. An HTTP error keeps
                    // SERVER_UNAVAILABLE along with the server's error code.
                    String json = gson.toJson(error.getBody());
                    // Parsing uses the raw Response class, so with T erased any result value is
                    // read as generic maps and lists rather than as T.
                    Response<T> tmp = gson.fromJson(json, response.getClass());
                    if (tmp != null) {
                        if (httpError) {
                            tmp.setRequestResult(RequestResult.SERVER_UNAVAILABLE);
                        }
                        response = tmp;
                    }
                } catch (Exception e) {
                }

            }
        }
        return response;
    }

    /**
     * Get error string id
     * @return string resource id
     */
    @StringRes
    public static int getErrorTextIdByResponse(Response response) {
        // Returned for a null response, unmapped codes and results that have no specific message.
        int errorTextId = R.string.errorUknown;
    
        if (null != response) {
            // The server code takes priority whenever the result is not SUCCESS and an error
            // exists; a SERVER_UNAVAILABLE response with code 1 shows the incorrect-password text.
            // A null request result also counts as not SUCCESS.
            if (!RequestResult.SUCCESS.equals(response.getRequestResult()) && response.getError() != null) {
                // Codes with no case, such as 0, 6 or 7, keep the unknown-error text.
                switch (response.getError().getCode()) {
                    case ResponseErrorCodes.E_INVALID_DATA:
                        errorTextId = R.string.errorInvalidData;
                        break;
                    case ResponseErrorCodes.E_INVALID_ARGUMENTS:
                        errorTextId = R.string.errorInvalidArgument;
                        break;
                    case ResponseErrorCodes.E_LOGIN_IN_USE:
                        errorTextId = R.string.errorLoginInUse;
                        break;
                    case ResponseErrorCodes.E_CHECK_FIELDS:
                        errorTextId = R.string.errorCheckFields;
                        break;
                    case ResponseErrorCodes.E_INVALID_TOKEN:
                        errorTextId = R.string.errorInvalidToken;
                        break;
                    case ResponseErrorCodes.E_NOT_ENOUGH_RIGHTS:
                        errorTextId = R.string.errorNotEnoughRights;
                        break;
                    case ResponseErrorCodes.E_WITHOUT_PROFILE:
                        errorTextId = R.string.errorWithoutProfile;
                        break;
                    case ResponseErrorCodes.E_PARSE:
                        errorTextId = R.string.errorParse;
                        break;
                    case ResponseErrorCodes.E_NOT_SUPPORTED:
                        errorTextId = R.string.errorNotSupported;
                        break;
                    case ResponseErrorCodes.E_THIRD_PATRY_SERVER_UNAVAILABLE:
                        errorTextId = R.string.errorThirdPartyServerUnavailable;
                        break;
                    case ResponseErrorCodes.E_SERVER_UNAVAILABLE:
                    case ResponseErrorCodes.E_SERVER_GENERAL:
                        errorTextId = R.string.errorServiceProblem;
                        break;
                    case ResponseErrorCodes.E_INVALID_LOGIN_OR_PASSWORD:
                        errorTextId = R.string.loginIncorrectPassOrEmail;
                        break;
                    case ResponseErrorCodes.E_ALREADY_REGISTERED:
                        errorTextId = R.string.errorAlreadyRegistered;
                        break;
                }
            } else {
                // Reached when there is no error object or the result is SUCCESS. Only NO_INTERNET
                // and SERVER_UNAVAILABLE get specific texts, so ERROR without an error object
                // stays unknown.
                if (RequestResult.NO_INTERNET == response.getRequestResult()) {
                    errorTextId = R.string.errorCheckYourInternetConnectivity;
                } else if (RequestResult.SERVER_UNAVAILABLE == response.getRequestResult()) {
                    errorTextId = R.string.errorServiceProblem;
                }
            }
        }
    
        return errorTextId;
    }
}
