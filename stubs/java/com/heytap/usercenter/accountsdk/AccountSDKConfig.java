// Stand-in for the OEM account SDK's config (vendor SDK, not on Maven): server environment, overseas
// flag and page-state hook.
package com.heytap.usercenter.accountsdk;

public class AccountSDKConfig {
    public enum ENV {ENV_RELEASE, ENV_DEV, ENV_PRE, ENV_TEST_1, ENV_TEST_3}

    public final ENV env;
    public final Boolean isOverseaOp;
    public final PageStateProvider extension;

    private AccountSDKConfig(Builder builder) {
        env = builder.env;
        isOverseaOp = builder.isOverseaOp;
        extension = builder.extension;
    }

    public Builder newBuilder() {
        return new Builder().env(env).setOverseaOp(isOverseaOp).extension(extension);
    }

    public static class Builder {
        private ENV env = ENV.ENV_RELEASE;
        private Boolean isOverseaOp;
        private PageStateProvider extension;

        public Builder env(ENV env) {
            this.env = env;
            return this;
        }

        public Builder setOverseaOp(Boolean isOverseaOp) {
            this.isOverseaOp = isOverseaOp;
            return this;
        }

        public Builder extension(PageStateProvider extension) {
            this.extension = extension;
            return this;
        }

        public AccountSDKConfig create() {
            return new AccountSDKConfig(this);
        }
    }
}
