/*
 * Fetches basic user info over the network. fetchUserInfo wraps the token in AccountBasicParam and
 * runs AccountService.queryBasicUserInfo inside a NetworkResource. It returns that resource's
 * LiveData of the raw CoreResponse, without caching; UserInfoRepository pairs it with the local
 * source.
 */
package com.melnoren;

import androidx.lifecycle.LiveData;

import com.heytap.usercenter.accountsdk.http.AccountBasicParam;
import com.heytap.usercenter.accountsdk.http.AccountService;
import com.heytap.usercenter.accountsdk.model.BasicUserInfo;
import com.platform.usercenter.basic.core.mvvm.CoreResponse;
import com.platform.usercenter.basic.core.mvvm.NetworkResource;

class RemoteUserInfoDataSource {

    private final AccountService accountService;

    public RemoteUserInfoDataSource(AccountService accountService) {
        this.accountService = accountService;
    }

    public LiveData<CoreResponse<BasicUserInfo>> fetchUserInfo(final String token) {
        return new NetworkResource<BasicUserInfo, CoreResponse<BasicUserInfo>>() {
            @Override
            public LiveData<CoreResponse<BasicUserInfo>> createCall() {
                AccountBasicParam param = new AccountBasicParam(token);
                return accountService.queryBasicUserInfo(param);
            }
        }.asLiveData();
    }
}
