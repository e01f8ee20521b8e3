// Stand-in for the account SDK's network config (vendor SDK, not on Maven): Retrofit over OkHttp for
// the account server. The host is the one given, else the setting "account.sdk.host" (system
// property), else the SDK's default host.
package com.platform.usercenter.common.net;

import android.content.Context;

import com.platform.account.net.netrequest.converter.CloudGsonConverterFactory;
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse;
import com.platform.usercenter.account.ams.ipc.ResponseEnum;
import app.util.FidoLogger;

import java.io.IOException;

import network.NetworkClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public abstract class BaseNetworkConfig implements NetworkManager {
    public static final String DEFAULT_HOST = "https://account.example/";

    protected final Context mContext;
    private volatile boolean isOverseaOp;

    public BaseNetworkConfig(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void init(Context context) {
        isOverseaOp = isOverseaOnePlus();
    }

    public abstract boolean isOverseaOnePlus();

    public abstract NetworkClient.Builder setNetworkBuilder(String url, NetworkClient.Builder networkBuilder);

    public void setDefaultEnv(boolean isOverseaOp) {
        this.isOverseaOp = isOverseaOp;
    }

    @Override
    public <T> T getRetrofitApi(String host, Class<T> service) {
        String url = host != null ? host : System.getProperty("account.sdk.host", DEFAULT_HOST);
        NetworkClient.Builder builder = setNetworkBuilder(url, new NetworkClient.Builder());
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(builder.build())
                .addConverterFactory(CloudGsonConverterFactory.create())
                .build()
                .create(service);
    }

    @Override
    public <T> AcApiResponse<T> retrofitCallSync(Call<T> call, String tag) {
        try {
            Response<T> response = call.execute();
            if (response.isSuccessful()) {
                return new AcApiResponse<>(ResponseEnum.SUCCESS.getCode(), null, response.body());
            }
            return new AcApiResponse<>(response.code(), response.message(), null);
        } catch (IOException | RuntimeException e) {
            FidoLogger.error("BaseNetworkConfig", "request " + call.request().url() + " failed: " + e);
            return new AcApiResponse<>(ResponseEnum.ERROR_UNKNOWN_CLIENT_ERROR.getCode(), e.toString(), null);
        }
    }
}
