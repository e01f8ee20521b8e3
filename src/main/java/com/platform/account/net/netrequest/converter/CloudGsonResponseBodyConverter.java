/*
 * Parses a response body into the target type with Gson. It reads the whole body as one string,
 * parses it against the stored Type, and closes the body whether or not parsing succeeds.
 */
package com.platform.account.net.netrequest.converter;

import androidx.annotation.Keep;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;

import app.util.FidoLogger;

import okhttp3.ResponseBody;

import retrofit2.Converter;

@Keep
public class CloudGsonResponseBodyConverter<T> implements Converter {
    private static final String TAG = "CloudGsonResponseBodyConverter";

    private Gson gson;
    private Type type;

    public CloudGsonResponseBodyConverter(Gson gson, Type type) {
        this.gson = gson;
        this.type = type;
    }

    @Override
    public Object convert(Object value) throws IOException {
        // Bridges the raw Converter interface to the typed overload. A value that is not a
        // ResponseBody throws ClassCastException.
        return convert((ResponseBody) value);
    }

    public T convert(ResponseBody value) throws IOException {
        String response = value.string();
        try {
            // An empty body yields null rather than an exception.
            return gson.fromJson(response, type);
        } catch (Exception e) {
            FidoLogger.error(TAG, "convert Exception " + e.getMessage());
            // Logs the message, then rethrows with the original exception kept as the cause.
            throw new IOException("convert Exception " + e.getMessage(), e);
        } finally {
            value.close();
        }
    }
}
