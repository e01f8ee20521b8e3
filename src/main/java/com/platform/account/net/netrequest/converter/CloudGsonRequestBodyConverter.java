/*
 * Turns an outgoing object into a JSON request body. The TypeAdapter writes the value as UTF-8
 * into an in-memory buffer, and those bytes are wrapped with a JSON media type.
 */
package com.platform.account.net.netrequest.converter;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;

import okio.Buffer;

@Keep
public class CloudGsonRequestBodyConverter<T> implements Converter {
    // MediaType
    private static final MediaType sMEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");
    // Charset
    private static final Charset sUTF_8 = Charset.forName("UTF-8");

    private Gson gson;
    private TypeAdapter<T> adapter;

    public CloudGsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public RequestBody convert(Object value) throws IOException {
        Buffer buffer = new Buffer();
        // Encodes characters as UTF-8, matching the charset declared in the media type.
        Writer writer = new OutputStreamWriter(buffer.outputStream(), sUTF_8);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        // The cast is unchecked, so a value of the wrong type is only caught when the adapter uses
        // it.
        adapter.write(jsonWriter, (T) value);
        // Closing flushes the buffered writer chain into the buffer. Reading the bytes before this
        // could miss output.
        jsonWriter.close();
        return RequestBody.create(sMEDIA_TYPE, buffer.readByteString());
    }

}
