/*
 * Maps a failed Retrofit call to the exception the APIs throw. Without a response, the failure
 * becomes the cause. A 401 becomes AuthenticationException and a 404 becomes
 * ResourceNotFoundException naming the requested URL. Any other code gives the status and the
 * error text, so a 500 with body "boom" reads "Server answered 500: boom".
 */
package io.toro.integrate.core;

import java.io.IOException;
import java.util.function.BiFunction;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Turns a failed call into the exception that the APIs throw: its response, or the failure when
 * there is no response.
 */
public class ExceptionParser implements BiFunction<Response, Throwable, ApiServiceException> {

    @Override
    public ApiServiceException apply(Response response, Throwable failure) {
        if (response == null) {
            return new ApiServiceException("Request failed (" + failure + ")", failure);
        }
        switch (response.code()) {
            case 401:
                return new AuthenticationException("Credentials rejected by the server");
            case 404:
                return new ResourceNotFoundException("Not found: " + response.raw().request().url());
            default:
                return new ApiServiceException("Server answered " + response.code() + ": " + errorText(response));
        }
    }

    /**
     * Reads the error body once and closes it, falling back to the HTTP reason phrase when the
     * body is absent or unreadable.
     */
    private static String errorText(Response response) {
        try (ResponseBody body = response.errorBody()) {
            return body == null ? response.message() : body.string();
        } catch (IOException e) {
            return response.message();
        }
    }
}
