// Stand-in for the account SDK's HTTP client builder (vendor SDK, not on Maven): OkHttp with the
// caller's package and version as request headers.
package network;

import app.deviceinfo.DeviceInfoProvider;
import okhttp3.OkHttpClient;

public final class NetworkClient {
    private NetworkClient() {
    }

    public static final class Builder {
        private DeviceInfoProvider provider;

        public Builder setProvider(DeviceInfoProvider provider) {
            this.provider = provider;
            return this;
        }

        public OkHttpClient build() {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            DeviceInfoProvider p = provider;
            if (p != null) {
                builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("X-APP-EXT", p.extApp())
                        .build()));
            }
            return builder.build();
        }
    }
}
