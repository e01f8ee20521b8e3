/*
 * Declares the account client contract: getting a token by callback or by blocking call,
 * refreshing it, login, account info, an id lookup, a check that a token exists, and switching
 * environments. Results come wrapped in AcApiResponse, either returned directly or passed to an
 * AcCallback.
 */
package com.platform.usercenter.account.ams.clients;

import android.content.Context;

import androidx.annotation.Keep;

import com.platform.usercenter.account.ams.apis.AcCallback;
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken;
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse;
import com.platform.usercenter.account.ams.ipc.AcAccountInfo;

@Keep
public interface IAcAccountClient {

    /**
     * getSdkToken, getH5Token and refreshToken use the same token callback type as
     * getAccountTokenAsync, so one callback type serves every token kind.
     */
    void getSdkToken(AcCallback<AcApiResponse<AcAccountToken>> callback);

    /**
     * 异步获取token
     */
    void getAccountTokenAsync(AcCallback<AcApiResponse<AcAccountToken>> callback);

    /**
     * 同步获取token
     */
    AcApiResponse<AcAccountToken> getAccountToken();

    AcApiResponse<String> getId();

    void getH5Token(AcCallback<AcApiResponse<AcAccountToken>> callback);

    void refreshToken(AcCallback<AcApiResponse<AcAccountToken>> callback);

    void login(Context context, boolean ignoreCheck, AcCallback<AcApiResponse<AcAccountToken>> callback);

    void getAccountInfo(AcCallback<AcApiResponse<AcAccountInfo>> callback);


    boolean isTokenExist();

    boolean switchEnv(int env,Boolean isTest);

}
