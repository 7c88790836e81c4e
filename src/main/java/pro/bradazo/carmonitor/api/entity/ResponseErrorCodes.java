/*
 * Numeric error codes that the server returns in the code field of RestError.Error.
 * RetrofitErrorInfo maps most of them to string resources, but 6 and 7 have no case there and fall
 * back to the unknown-error text.
 */
package pro.bradazo.carmonitor.api.entity;

public class ResponseErrorCodes {
    public static final int E_INVALID_LOGIN_OR_PASSWORD = 1;
    public static final int E_CHECK_FIELDS = 2;
    public static final int E_INVALID_TOKEN = 3;
    public static final int E_ALREADY_REGISTERED = 4;
    public static final int E_LOGIN_IN_USE = 5;
    public static final int E_INVALID_TOKEN_FROM_SOCIAL = 6;
    public static final int E_PHONE_IN_USE = 7;
    public static final int E_INVALID_DATA = 10;
    public static final int E_INVALID_ARGUMENTS = 11;
    public static final int E_NOT_ENOUGH_RIGHTS = 12;
    public static final int E_WITHOUT_PROFILE = 13;
    public static final int E_PARSE = 14;
    public static final int E_NOT_SUPPORTED = 15;
    public static final int E_THIRD_PATRY_SERVER_UNAVAILABLE = 16;
    /**
     * HTTP-style codes; RetrofitErrorInfo gives 500 and 503 the same message.
     */
    public static final int E_SERVER_GENERAL = 500;
    public static final int E_SERVER_UNAVAILABLE = 503;
}
