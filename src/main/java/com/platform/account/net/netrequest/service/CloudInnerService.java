/*
 * Declares the Retrofit call that fetches the dynamic host configuration. It posts a signed
 * DynamicHostRequest and returns the response wrapped in CoreResponse.
 */
package com.platform.account.net.netrequest.service;

import androidx.annotation.Keep;

import com.platform.account.net.netrequest.annotation.NoDynamicHost;
import com.platform.account.net.netrequest.annotation.NoIntercept;
import com.platform.account.net.netrequest.bean.DynamicHostRequest;
import com.platform.account.net.netrequest.bean.DynamicHostResponse;
import com.platform.account.net.netrequest.uc.CoreResponse;

import interceptor.CableCodec;
import interceptor.CloudInterceptor;

import http.Body;
import http.POST;

import retrofit2.Call;

/**
 * The endpoint path starts with a slash, so Retrofit resolves it against the host of the base URL.
 */
@Keep
public interface CloudInnerService {
    /**
     * 动态域名接口
     */
    @NoDynamicHost
    @NoIntercept(value = {CableCodec.class, CloudInterceptor.class})
    @POST("/api/config/domain-config")
    Call<CoreResponse<DynamicHostResponse>> getDynamicHostConfig(@Body DynamicHostRequest request);
}
