/*
 * Caches BasicUserInfo in account preferences under a key taken from the account entity. Reads are
 * wrapped in ComputedLiveData, so the preference lookup runs inside compute(). Writes stamp an
 * expiry ten minutes ahead before storing. Both paths choose the key the same way, so a saved
 * entry is found again for the same entity.
 */
package com.melnoren;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.heytap.usercenter.accountsdk.helper.AccountPrefUtils;
import com.heytap.usercenter.accountsdk.model.BasicUserInfo;
import com.heytap.usercenter.accountsdk.model.IpcAccountEntity;
import com.platform.usercenter.basic.core.mvvm.ComputedLiveData;

import app.fido2.AbstractFido2Application;
import app.util.FidoLogger;

class LocalUserInfoDataSource {

    private static final String TAG = "LocalUserInfoDataSource";

    //缓存有效时长（毫秒）
    private static final long DEFAULT_VALID_TIME = 600000L;

    public LocalUserInfoDataSource() {
    }

    public LiveData<BasicUserInfo> getUserInfo(final IpcAccountEntity entity) {
        return new ComputedLiveData<BasicUserInfo>() {
            @Override
            public BasicUserInfo compute() {
                if (entity == null) {
                    return null;
                }
                // The ssoid check runs second and overwrites the key, so ssoid wins. For example,
                // accountName "a" with ssoid "42" gives key "42", and the same accountName with an
                // empty ssoid gives "a".
                String cacheKey = null;
                //优先使用ssoid作为cacheKey，其次使用accountName
                if (!TextUtils.isEmpty(entity.accountName)) {
                    cacheKey = entity.accountName;
                }
                if (!TextUtils.isEmpty(entity.ssoid)) {
                    cacheKey = entity.ssoid;
                }
                // With neither value present nothing is read, and the LiveData yields null, the
                // same as a cache miss.
                if (TextUtils.isEmpty(cacheKey)) {
                    FidoLogger.info(TAG, "cacheKey is null");
                    return null;
                }
                return AccountPrefUtils.getUserInfo(AbstractFido2Application.appContext, cacheKey);
            }
        }.getLiveData();
    }

    public void saveUserInfo(final IpcAccountEntity entity, final BasicUserInfo basicUserInfo) {
        if (basicUserInfo == null) {
            //如果最终返回来的数据是空的，不保存
            return;
        }
        String cacheKey = null;
        //优先使用ssoid作为cacheKey，其次使用accountName
        if (!TextUtils.isEmpty(entity.accountName)) {
            cacheKey = entity.accountName;
        }
        if (!TextUtils.isEmpty(entity.ssoid)) {
            cacheKey = entity.ssoid;
        }
        if (TextUtils.isEmpty(cacheKey)) {
            FidoLogger.info(TAG, "cacheKey is null");
            return;
        }
        FidoLogger.info(TAG, "save data success");
        //保存缓存过期时间
        basicUserInfo.validTime = System.currentTimeMillis() + DEFAULT_VALID_TIME;
        // The expiry set just above is the current time plus 600000 ms, which is ten minutes. It
        // is stored inside the cached object, and UserInfoRepository compares it with the clock to
        // decide whether a foreground request fetches again.
        AccountPrefUtils.saveUserInfo(AbstractFido2Application.appContext, cacheKey, basicUserInfo);
    }
}
