// Stand-in for the vendor log SDK's settings (com.heytap.log): holds what the app passes to it.
// The real SDK writes and uploads log files; here only the context and console level are kept.
package com.heytap.log;

import android.content.Context;

public class Settings {

    public interface IOpenIdProvider {
        String getDuid();

        String getOuid();

        String getGuid();
    }

    private final Context context;
    private final int consoleLogLevel;

    private Settings(Builder builder) {
        this.context = builder.context;
        this.consoleLogLevel = builder.consoleLogLevel;
    }

    public Context getContext() {
        return context;
    }

    public int getConsoleLogLevel() {
        return consoleLogLevel;
    }

    public static class Builder {
        private final Context context;
        private int consoleLogLevel = android.util.Log.INFO;

        public Builder(Context context, String business, String appId, String appSecret, String region,
                       IOpenIdProvider openIdProvider) {
            this.context = context;
        }

        public Builder consoleLogLevel(int level) {
            this.consoleLogLevel = level;
            return this;
        }

        public Builder fileLogLevel(int level) {
            return this;
        }

        public Settings build() {
            return new Settings(this);
        }
    }
}
