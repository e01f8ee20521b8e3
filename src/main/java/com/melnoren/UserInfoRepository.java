/*
 * Provides one account's basic user info as LiveData of Resource, combining the preference cache
 * with a network query. getUserInfo builds a NetworkBoundResource whose hooks read and write the
 * cache through LocalUserInfoDataSource and fetch through RemoteUserInfoDataSource. It runs that
 * resource with RequestExecutor and registers the result with RequestManager under
 * "queryUserInfo". The foreground flag changes shouldFetch: only in the foreground does an expired
 * cache cause a fetch, and only in the background does a differing ssoid.
 */
package com.melnoren;

import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.heytap.usercenter.accountsdk.http.AccountService;
import com.heytap.usercenter.accountsdk.http.UCProviderRepository;
import com.heytap.usercenter.accountsdk.model.BasicUserInfo;
import com.heytap.usercenter.accountsdk.model.IpcAccountEntity;
import com.platform.usercenter.basic.core.mvvm.CoreResponse;
import com.platform.usercenter.basic.core.mvvm.RequestExecutor;
import com.platform.usercenter.basic.core.mvvm.RequestManager;
import com.platform.usercenter.basic.core.mvvm.Resource;

import app.util.FidoLogger;

/**
 * UserInfo数据管理
 */
public class UserInfoRepository {

    private static final String TAG = "UserInfoRepository";

    private static UserInfoRepository instance;

    private final LocalUserInfoDataSource localDataSource;

    private final RemoteUserInfoDataSource remoteDataSource;

    private final RequestManager requestManager;

    /**
     * 获取仓库层管理
     */
    public static UserInfoRepository getInstance() {
        // The repository is created on the first call, and later calls return the same instance,
        // which shares one RequestManager.
        if (instance == null) {
            instance = new UserInfoRepository(new LocalUserInfoDataSource(), new RemoteUserInfoDataSource(UCProviderRepository.provideAccountService(AccountService.class)));
        }
        return instance;
    }

    /**
     * 拿取用户信息
     */
    public LiveData<Resource<BasicUserInfo>> getUserInfo(final boolean foreground, final IpcAccountEntity entity) {
        LiveData<Resource<BasicUserInfo>> liveData = new RequestExecutor(new NetworkBoundResource<BasicUserInfo, BasicUserInfo>() {

            // This runs on the disk executor with the network data. saveUserInfo skips null data
            // and stamps the ten-minute expiry.
            @Override
            public void saveCallResult(BasicUserInfo item) {
                //保存网络数据到缓存
                localDataSource.saveUserInfo(entity, item);
            }

            // NetworkBoundResource passes this value to createCall, so the auth token becomes the
            // token of the remote query, not a storage key.
            @Override
            public String getCacheKey() {
                return entity.authToken;
            }

            @Override
            public LiveData<CoreResponse<BasicUserInfo>> createCall(String token) {
                //发起网络请求，获取网络数据
                return remoteDataSource.fetchUserInfo(token);
            }

            @Override
            public boolean shouldFetch(BasicUserInfo basicUserinfo) {
                Log.i("userCenterIpc", TAG + "shouldFetch start foreground = "+foreground);
                FidoLogger.info("userCenterIpc", TAG + "shouldFetch start foreground = "+foreground);
                // No cached entry means a fetch, for example on the first request for this account
                // or when no cache key could be formed.
                if (basicUserinfo == null) {
                    Log.i("userCenterIpc", TAG + "shouldFetch end basicUserinfo == null ");
                    FidoLogger.info("userCenterIpc", TAG + "shouldFetch end basicUserinfo == null ");
                    return true;
                }
                // In the background, a cached entry for a different ssoid forces a fetch when both
                // ssoids are non-empty. An empty ssoid on either side skips this check, and in the
                // foreground differing ssoids alone never force a fetch.
                if (!foreground && !TextUtils.isEmpty(basicUserinfo.ssoid) && !TextUtils.isEmpty(entity.ssoid) && !TextUtils.equals(basicUserinfo.ssoid, entity.ssoid)) {
                    return true;
                }
                // The cached fields are compared crosswise with the entity: userName against
                // accountName, and accountName against showUserName. Any mismatch here, or in the
                // avatar, forces a fetch.
                boolean userNameEqual = TextUtils.equals(basicUserinfo.userName, entity.accountName);
                boolean accountNameEqual = TextUtils.equals(basicUserinfo.accountName, entity.showUserName);
                boolean avatarUrlEqual = TextUtils.equals(basicUserinfo.avatarUrl, entity.avatar);
                if (userNameEqual && accountNameEqual && avatarUrlEqual) {
                    boolean fetch = false;
                    // With all fields matching, only expiry matters, and only in the foreground.
                    // An entry saved with validTime equal to its save time plus 600000 is fetched
                    // again once the clock passes that value, while background requests keep using
                    // it.
                    if (foreground) {
                        fetch = basicUserinfo.validTime < System.currentTimeMillis();
                    }
                    Log.i("userCenterIpc", TAG + "shouldFetch end fetch = "+fetch);
                    FidoLogger.info("userCenterIpc", TAG + "shouldFetch end fetch = "+fetch);
                    return fetch;
                } else {
                    Log.i("userCenterIpc", TAG + "shouldFetch end fieldEqual not equal userNameEquals = "+userNameEqual+", accountNameEquals = "+accountNameEqual+", avatarUrlEquals = "+avatarUrlEqual);
                    FidoLogger.info("userCenterIpc", TAG + "shouldFetch end fieldEqual not equal userNameEquals = "+userNameEqual+", accountNameEquals = "+accountNameEqual+", avatarUrlEquals = "+avatarUrlEqual);
                    return true;
                }
            }

            @Override
            public LiveData<BasicUserInfo> loadFromDb() {
                //拿取本地缓存
                return localDataSource.getUserInfo(entity);
            }
        }).execute();
        // Callers receive whatever addRequest returns for the "queryUserInfo" tag, built over the
        // executed resource's LiveData.
        return requestManager.addRequest("queryUserInfo", liveData);
    }

    /**
     * 私有的到层管理初始化
     */
    private UserInfoRepository(LocalUserInfoDataSource localDataSource, RemoteUserInfoDataSource remoteDataSource) {
        this.localDataSource = localDataSource;
        this.remoteDataSource = remoteDataSource;
        this.requestManager = new RequestManager();
    }

}
