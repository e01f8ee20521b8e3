// Stand-in for the vendor track SDK's app description (track.AppConfig): holds what TrackUtil logs.
package track;

public class AppConfig {
    public final String appVersion;
    public final String appName;
    public final String packageName;

    private AppConfig(Builder builder) {
        appVersion = builder.appVersion;
        appName = builder.appName;
        packageName = builder.packageName;
    }

    @Override
    public String toString() {
        return appName + "/" + packageName + "/" + appVersion;
    }

    public static class Builder {
        private String appVersion;
        private String appName;
        private String packageName;

        public Builder appVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public AppConfig build() {
            return new AppConfig(this);
        }
    }
}
