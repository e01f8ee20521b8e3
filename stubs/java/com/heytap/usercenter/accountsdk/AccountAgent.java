// Stand-in for the OEM account SDK's entry (com.heytap.usercenter.accountsdk, vendor SDK, not on
// Maven). It asks the same account app as the newer SDK (its provider, through AcRequestHelper):
// -1001 for the token (showing the sign-in page only on reqSignInAccount when the page is allowed),
// -1002 for the profile. No account app or no account: not signed in.
package com.heytap.usercenter.accountsdk;

import android.content.Context;

import com.heytap.usercenter.accountsdk.http.AccountNameTask;
import com.heytap.usercenter.accountsdk.model.BasicUserInfo;
import com.heytap.usercenter.accountsdk.model.IpcAccountEntity;
import com.heytap.usercenter.accountsdk.model.SignInAccount;
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse;
import com.platform.usercenter.account.ams.ipc.AcAccountInfo;
import com.platform.usercenter.account.ams.ipc.AuthResponse;
import com.platform.usercenter.account.ams.ipc.IpcRequest;
import com.platform.usercenter.common.util.AcEnvUtil;
import com.platform.usercenter.common.util.AcRequestHelper;

import java.util.concurrent.atomic.AtomicReference;

public final class AccountAgent {
    private AccountAgent() {
    }

    public static boolean isLogin(Context context, String appCode) {
        return fetch(context, false).isLogin;
    }

    public static boolean isGuest(Context context) {
        return false;
    }

    public static void register(Context context, AccountAgentInterface agent) {
    }

    public static IpcAccountEntity getAccountEntity(Context context, String appCode) {
        SignInAccount account = fetch(context, false);
        if (!account.isLogin) {
            return null;
        }
        IpcAccountEntity entity = new IpcAccountEntity();
        entity.ssoid = account.userInfo.ssoid;
        entity.accountName = account.userInfo.accountName;
        entity.showUserName = account.userInfo.userName;
        entity.avatar = account.userInfo.avatarUrl;
        entity.authToken = account.token;
        return entity;
    }

    public static void getSignInAccount(Context context, String appCode, AccountNameTask.onReqAccountCallback callback) {
        callback.onReqStart();
        callback.onReqFinish(fetch(context, false));
    }

    public static void reqSignInAccount(Context context, String appCode, AccountNameTask.onReqAccountCallback callback) {
        PageStateProvider page = AccountAgentClient.get().getConfig().extension;
        callback.onReqStart();
        callback.onReqFinish(fetch(context, page != null && page.isShowAcPage() && page.isForeground()));
    }

    private static SignInAccount fetch(Context context, boolean showPage) {
        SignInAccount account = new SignInAccount();
        AcEnvUtil.BasicInfoBean info = AcEnvUtil.getBasicInfo(context);
        IpcRequest auth = new IpcRequest();
        auth.setType(-1001);
        auth.setData("{\"isShowPage\":" + showPage + "}");
        AtomicReference<AcApiResponse<AuthResponse>> token = new AtomicReference<>();
        AcRequestHelper.request(showPage, context, auth, info, AuthResponse.class, null, false, token::set);
        account.resultCode = token.get().getCode();
        account.resultMsg = token.get().getMsg();
        if (!token.get().isSuccess() || token.get().getData() == null) {
            return account;
        }
        IpcRequest profile = new IpcRequest();
        profile.setType(-1002);
        AtomicReference<AcApiResponse<AcAccountInfo>> user = new AtomicReference<>();
        AcRequestHelper.request(false, context, profile, info, AcAccountInfo.class, null, false, user::set);
        AcAccountInfo acInfo = user.get().getData();
        if (acInfo == null) {
            account.resultCode = user.get().getCode();
            account.resultMsg = user.get().getMsg();
            return account;
        }
        account.isLogin = true;
        account.token = token.get().getData().getAccessToken();
        account.deviceId = token.get().getData().getDeviceId();
        BasicUserInfo userInfo = new BasicUserInfo();
        userInfo.ssoid = acInfo.getSsoid();
        userInfo.userName = acInfo.getUserName();
        userInfo.accountName = acInfo.getAccountName();
        userInfo.avatarUrl = acInfo.getAvatar();
        userInfo.country = token.get().getData().getCountry();
        account.userInfo = userInfo;
        return account;
    }
}
