/*
 * Declares the Retrofit endpoint for refreshing a token: a POST to api/token/refresh that carries
 * a RefreshTokenRequest body and returns an AcRefreshTokenResponse inside CoreResponse.
 */
package com.calnotec;

import com.platform.account.net.netrequest.annotation.NoDynamicHost;
import com.platform.account.net.netrequest.uc.CoreResponse;
import com.platform.usercenter.account.ams.apis.beans.AcRefreshTokenResponse;
import com.platform.usercenter.account.ams.apis.beans.RefreshTokenRequest;

import retrofit2.Call;

/**
 * Token服务端刷新api
 *
 */
public interface TokenRefreshApi {


  /**
   * Four caller details travel as headers, not in the body: the SDK version, the business package
   * name, its version and the app key. Retrofit leaves out any header whose argument is null.
   */
  @NoDynamicHost
  @retrofit2.http.POST("api/token/refresh")
  Call<CoreResponse<AcRefreshTokenResponse>> refreshToken(
      @retrofit2.http.Header("X-ID-SDK-VERSION") String sdkVersion,
      @retrofit2.http.Header("X-BIZ-PACKAGE") String packageName,
      @retrofit2.http.Header("X-BIZ-VERSION") String packageVersion,
      @retrofit2.http.Header("X-BIZ-APPKEY") String appKey,
      @retrofit2.http.Body RefreshTokenRequest body);
}
