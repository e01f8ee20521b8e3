/*
 * Does two independent jobs. fetchSupportedDevices makes an asynchronous HTTP GET for a device
 * list in the current language. It turns each name into a localized hint and posts the array to
 * supportedDevicesEvent. startHybrid enables a hybrid session on the shared client and forwards
 * its names, QR bitmap, errors and connecting signal to separate events. closeHybrid disables that
 * session, and onCleared calls it so the session ends with the view model.
 */
package app.passkey.viewmodel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.BidiFormatter;

import com.garletra.fido2.client.Fido2ApiClient;

import app.fido2.AbstractFido2Application;
import livedata.EventLiveData;
import resources.StringRes;
import app.util.FidoLogger;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportedDevicesViewModel extends BaseViewModel {
    public final EventLiveData errorEvent = new EventLiveData();
    public final EventLiveData namesEvent = new EventLiveData();
    public final EventLiveData hybridNamesEvent = new EventLiveData();
    public final EventLiveData qrBitmapEvent = new EventLiveData();
    public final EventLiveData connectedEvent = new EventLiveData();
    public final EventLiveData supportedDevicesEvent = new EventLiveData();

    /**
     * Created on the first fetchSupportedDevices call and reused after that, so the timeouts are
     * set only once.
     */
    public OkHttpClient httpClient;

    public EventLiveData getConnectedEvent() {
        return connectedEvent;
    }

    public EventLiveData getErrorEvent() {
        return errorEvent;
    }

    public EventLiveData getNamesEvent() {
        return namesEvent;
    }

    public EventLiveData getHybridNamesEvent() {
        return hybridNamesEvent;
    }

    public EventLiveData getQrBitmapEvent() {
        return qrBitmapEvent;
    }

    public EventLiveData getSupportedDevicesEvent() {
        return supportedDevicesEvent;
    }

    public void fetchSupportedDevices() {
        if (httpClient == null) {
            // Both the connect and read timeouts are 10000 ms, that is 10 seconds.
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                    .readTimeout(10000L, TimeUnit.MILLISECONDS)
                    .build();
        }

        // Locale.getDefault().getLanguage() gives a code such as "en", which is sent as the lang
        // query parameter.
        String currLanguage = Locale.getDefault().getLanguage();
        FidoLogger.info("BaseFragmentViewModel", "curr language: " + currLanguage);
        Request request = new Request.Builder()
                .url("https://devices.example/api/device-support-list?lang=" + currLanguage)
                .get()
                .build();

        // enqueue returns at once. OkHttp runs the callbacks on its own dispatcher thread, so
        // postValue takes the LiveData.postValue branch.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                // A network failure is only logged. No event is posted, so observers see nothing.
                exception.printStackTrace();
                FidoLogger.error("BaseFragmentViewModel", "onFailure");
                FidoLogger.error("BaseFragmentViewModel", "request supported devices failed: " + exception.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-200 status returns without posting. The finally block still closes the
                    // response.
                    if (response.code() != 200) {
                        return;
                    }

                    if (response.body() == null) {
                        return;
                    }

                    // The body must be a JSON object with an int "code" and an array "data". A
                    // missing key or bad JSON throws, and the catch below handles it.
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    int code = jsonResponse.getInt("code");
                    JSONArray jsonArray = jsonResponse.getJSONArray("data");
                    // Posts only on code 0 with a non-empty array. For example,
                    // {"code":0,"data":["A","B"]} yields two hint strings, and an empty data array
                    // posts nothing.
                    if (code == 0 && jsonArray.length() > 0) {
                        String[] names = new String[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each element is cast to String. A non-string element throws, and no
                            // partial array is posted. unicodeWrap puts directional marks around
                            // the name so it displays intact inside a hint string whose text
                            // direction differs.
                            names[i] = AbstractFido2Application.getAppContext().getString(StringRes.devices_hint, BidiFormatter.getInstance().unicodeWrap((String) jsonArray.get(i)));
                        }

                        postValue(supportedDevicesEvent, names);
                    }
                } catch (Exception exception) {
                    FidoLogger.error("BaseFragmentViewModel", "onResponse");
                    FidoLogger.error("BaseFragmentViewModel", "request supported devices failed: " + exception.getMessage());
                } finally {
                    // Closing releases the connection. It is skipped when there is no body.
                    if (response.body() != null) {
                        response.close();
                    }
                }
            }
        });
    }

    public void startHybrid() {
        Fido2ApiClient fidoClient = getClient();
        // This relies on getClient returning null when no client is set. A client of the wrong
        // type throws in getClient before this line.
        if (fidoClient == null) {
            FidoLogger.error("BaseFragmentViewModel", "executeQrHybrid: fido2ApiClient == null");
            return;
        }

        // A hybrid executor that is already running blocks a second enable, and the call only
        // logs.
        if (fidoClient.getHybridExecutor() != null && fidoClient.getHybridExecutor().isRunning()) {
            FidoLogger.error("BaseFragmentViewModel", "executeQrHybrid is running!");
            return;
        }

        getClient().enableHybrid(new Fido2ApiClient.HybridCallback() {
            @Override
            public boolean checkDomains(String[] supportedNames) {
                // Returns true for every list of names, after sending them to namesEvent.
                postValue(namesEvent, supportedNames);
                return true;
            }

            @Override
            public void onDomains(String[] supportedNames) {
                postValue(hybridNamesEvent, supportedNames);
            }

            @Override
            public boolean onError(Fido2ApiClient.Status error, Intent intent) {
                FidoLogger.warn("BaseFragmentViewModel", "onHybridError: " + error.name());
                // Posts the intent, not the status, and returns true for every status. The status
                // name is only logged.
                postValue(errorEvent, intent);
                return true;
            }

            @Override
            public void onQrCode(Bitmap bitmap) {
                postValue(qrBitmapEvent, bitmap);
            }

            @Override
            public void onConnecting() {
                // Posts true on connectedEvent. No event here ever posts false.
                postValue(connectedEvent, true);
            }
        });
    }

    public void closeHybrid() {
        Fido2ApiClient fidoClient = getClient();
        // The same null guard as startHybrid, so clearing without a client only logs.
        if (fidoClient == null) {
            FidoLogger.error("BaseFragmentViewModel", "executeQrHybrid: fido2ApiClient == null");
            return;
        }

        fidoClient.disableHybrid();
    }

    @Override
    public void onCleared() {
        super.onCleared();
        FidoLogger.info("BaseFragmentViewModel", "onCleared");
        closeHybrid();
    }
}
