/*
 * OkHttp interceptor that stamps each outgoing request with headers built from the context and
 * client metadata, then sends it down the chain. The common, app and extra header maps are merged,
 * and each entry is trimmed, encoded and added. A failure while building headers is only logged,
 * and the request proceeds with the headers added so far.
 */
package app.header;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import app.client.meta.AppHeaderMap;
import app.client.meta.ClientMeta;
import app.client.meta.CommonHeaderMap;
import app.client.meta.ExtraHeaderMap;
import app.fido2.AbstractFido2Application;
import app.util.FidoLogger;
import app.util.EncodeUtils;
import com.platform.usercenter.tools.datastructure.StringUtil;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {

    public final Context context;

    public final ClientMeta settings;

    public HeaderInterceptor(Context context, ClientMeta settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        try {

            Map<String, String> commonHeaderMap = CommonHeaderMap.getHeaderMap(context, settings);
            // later maps override entries with the same key
            commonHeaderMap.putAll(AppHeaderMap.getHeaderMap(context, settings));
            // The extra map is built from the application-wide context in
            // AbstractFido2Application, not from the context field.
            commonHeaderMap.putAll(new ExtraHeaderMap(settings).getHeaderMap(AbstractFido2Application.appContext));
            if (!commonHeaderMap.isEmpty()) {
                for (Map.Entry<String, String> entry : commonHeaderMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Entries with an empty key or value are skipped rather than sent as blank
                    // headers.
                    if (StringUtil.isEmpty(key) || StringUtil.isEmpty(value)) {
                        continue;
                    }
                    value = EncodeUtils.encode(value.trim());
                    // addHeader appends, so a header already on the request with the same name
                    // stays alongside the new one.
                    request = request.newBuilder()
                                     .addHeader(key.trim(), value).build();
                }
            }
        } catch (Exception e) {
            FidoLogger.errorWithCause("HeaderInterceptor", "intercept", e);
        }
        try {

            return chain.proceed(request);
        } catch (Exception e) {
            FidoLogger.errorWithCause("HeaderInterceptor", "intercept", e);
            // intercept may only throw IOException, so other failures from the chain are wrapped
            // after logging.
            throw new IOException(e);
        }
    }
}
