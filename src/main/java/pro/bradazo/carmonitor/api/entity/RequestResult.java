/*
 * Client-side outcome of a request, separate from the server's numeric error codes.
 */
package pro.bradazo.carmonitor.api.entity;

public enum RequestResult {
    SUCCESS, ERROR, SERVER_UNAVAILABLE, NO_INTERNET, AUTH_FAILED
}
