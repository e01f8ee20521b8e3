/*
 * Sends JSON POST requests asynchronously through one shared OkHttp client and reports the parsed
 * reply to a ResultCallback. postToServer turns the header map into request headers and the body
 * map into a JSON object, enqueues the call and returns a CallHandle wrapping the Call.
 * ResponseCallback runs later on an OkHttp thread and expects an envelope holding "code" and
 * "data". When code is "200", the top-level entries of the data object are passed on as a map, and
 * every other outcome passes null.
 */
package fennolix;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.FidoLogger;

public class OnlineHttpUtil {
    /**
     * Stays false, so the full response text logged in onResponse is skipped.
     */
    public static final Boolean isDebug = false;
    /**
     * Volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a half-built instance.
     */
    public static volatile OnlineHttpUtil instance;
    public final OkHttpClient client;
    public final MediaType mediaType = MediaType.get("application/json; charset=utf-8");

    public static Boolean isDebug() {
        return isDebug;
    }

    public OnlineHttpUtil() {
        // 3500 * 3 gives 10500 ms for both the connect and read timeouts.
        client = new OkHttpClient.Builder()
            .connectTimeout(3500 * 3, TimeUnit.MILLISECONDS)
            .readTimeout(3500 * 3, TimeUnit.MILLISECONDS)
            .build();
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each building a client.
     */
    public static OnlineHttpUtil getInstance() {
        if (instance == null) {
            synchronized (OnlineHttpUtil.class) {
                if (instance == null) {
                    instance = new OnlineHttpUtil();
                }
            }
        }
        return instance;
    }

    public interface ResultCallback {
        void onResult(Map result);
    }

    /**
     * Header keys and values are cast to String, and a non-String throws ClassCastException, which
     * is not caught here; only JSONException from building the body is rethrown as IOException.
     */
    public CallHandle postToServer(String url, Map headerMap, Map bodyMap, ResultCallback callback)
        throws IOException {
        try {
            Request.Builder builder = new Request.Builder();

            for (Object o : headerMap.entrySet()) {
                Map.Entry pair = (Map.Entry) o;
                builder.addHeader((String) pair.getKey(), (String) pair.getValue());
            }

            JSONObject jsonObject = new JSONObject();
            for (Object o : bodyMap.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                jsonObject.put((String) entry.getKey(), entry.getValue());
            }

            // The charset in mediaType makes OkHttp encode the body as UTF-8.
            RequestBody body = RequestBody.create(jsonObject.toString(), mediaType);

            builder.post(body);
            FidoLogger.debug("WriteOnlineHttpUtil", "postToServer: start post to server");
            Request request = builder.url(url).build();
            Call call = client.newCall(request);
            // enqueue returns at once, and the listener is called later on an OkHttp dispatcher
            // thread, not on the caller's thread.
            call.enqueue(new ResponseCallback(callback));
            return new CallHandle(call);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static final class CallHandle {
        public final Call call;

        public CallHandle(Call call) {
            this.call = call;
        }
    }

    public static class ResponseCallback implements Callback {
        public final ResultCallback listener;

        public ResponseCallback(ResultCallback responseListener) {
            this.listener = responseListener;
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                // The listener gets null before the exception is thrown, so it still hears a
                // result while OkHttp receives the error.
                listener.onResult(null);
                throw new IOException("remote server return null");
            } else {
                try {
                    String responseContent = responseBody.string();
                    if (isDebug()) {
                        FidoLogger.debug("WriteOnlineHttpUtil",
                            "postToServer: response from server is " + responseContent);
                    }
                    JSONObject origin = new JSONObject(responseContent);
                    // The HTTP status is not checked; only this envelope field decides success.
                    // getString converts a numeric 200 to "200", and a missing field throws
                    // JSONException.
                    String code = origin.getString("code");
                    if (!"200".equals(code)) {
                        FidoLogger.error("WriteOnlineHttpUtil",
                            "postToServer: remote server return error code: " + code);
                        listener.onResult(null);
                    } else {
                        // Data is read as text and parsed again, so it must hold a JSON object, or
                        // JSONException follows.
                        String data = origin.getString("data");
                        JSONObject jsonObject = new JSONObject(data);
                        // LinkedHashMap keeps the order the keys come from the iterator. Nested
                        // values stay as org.json objects, and JSON null stays as JSONObject.NULL.
                        Map map = new LinkedHashMap();
                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object value = jsonObject.get(key);
                            map.put(key, value);
                        }
                        listener.onResult(map);
                    }
                } catch (JSONException e) {
                    // Every failure path reports null to the listener first, then rethrows the
                    // error to OkHttp.
                    listener.onResult(null);
                    throw new IOException(e);
                } catch (IOException e) {
                    listener.onResult(null);
                    throw e;
                }
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            FidoLogger.error("WriteOnlineHttpUtil", "onFailure: http fail: " + e.getMessage());
            FidoLogger.errorWithCause("WriteOnlineHttpUtil", "onFailure: http fail", e);
            listener.onResult(null);
        }
    }
}
