/*
 * Supplies Retrofit with Gson-backed converters for both directions. Request bodies are written
 * through a TypeAdapter resolved for the parameter type. Response bodies are parsed against the
 * raw Type. Every converter this factory creates shares the same Gson instance.
 */
package com.platform.account.net.netrequest.converter;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

@Keep
public class CloudGsonConverterFactory extends Converter.Factory {
    private Gson gson;

    public static CloudGsonConverterFactory create() {
        // Uses a Gson with default settings.
        return create(new GsonBuilder().create());
    }

    /**
     * Takes a caller-configured Gson, so its naming policy and registered adapters apply to both
     * requests and responses.
     */
    public static CloudGsonConverterFactory create(Gson gson) {
        return new CloudGsonConverterFactory(gson);
    }

    // Private constructor
    private CloudGsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Converter requestBodyConverter(Type type,
                                          Annotation[] parameterAnnotations,
                                          Annotation[] methodAnnotations,
                                          Retrofit retrofit) {
        // The adapter is resolved when Retrofit builds the converter for a service method, not on
        // every request.
        TypeAdapter adapter = gson.getAdapter(TypeToken.get(type));
        return new CloudGsonRequestBodyConverter(gson, adapter);
    }

    @Override
    public Converter responseBodyConverter(Type type,
                                           Annotation[] annotations,
                                           Retrofit retrofit) {
        // This converter gets the raw Type and parses with fromJson; a parse failure is thrown as
        // an IOException.
        return new CloudGsonResponseBodyConverter(gson, type);
    }

}
