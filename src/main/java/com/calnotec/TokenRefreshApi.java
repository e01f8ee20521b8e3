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
   * Returns an unexecuted Retrofit Call. The caller supplies all four header values and the body
   * on every request.
   */
  @NoDynamicHost
  @ib.o_2("api/token/refresh")
  Call<CoreResponse<AcRefreshTokenResponse>> refreshToken(
      @ib.i_2("X-ID-SDK-VERSION") String sdkVersion,
      @ib.i_2("X-BIZ-PACKAGE") String packageName,
      @ib.i_2("X-BIZ-VERSION") String packageVersion,
      @ib.i_2("X-BIZ-APPKEY") String appKey,
      @ib.a_2 RefreshTokenRequest body);
}
