/*
 * Keeps a hashed record of the account rp id and user name in the private "account" shared
 * preferences, and wraps the asynchronous account SDK calls in blocking helpers. cacheAccountRp
 * and cacheAccountUser store the SHA-256 hex of their input, which isAccountRp and isAccountUser
 * compare against later; all four are static synchronized, so these reads and writes are
 * serialized on the class lock. getAccountInfo, tryLogin and tryRefreshToken each start an SDK
 * call, block on a zero-permit semaphore that the callback releases, and stop waiting after
 * timeout seconds. getAccountToken reads the token synchronously and falls back to tryLogin
 * between its attempts.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.platform.usercenter.account.ams.AcAccountManager;
import com.platform.usercenter.account.ams.apis.AcCallback;
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken;
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse;
import com.platform.usercenter.account.ams.ipc.AcAccountInfo;
import com.platform.usercenter.account.ams.ipc.ResponseEnum;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.util.Fido2Utils;
import app.util.FidoLogger;

public abstract class AccountUtils {

    public static synchronized boolean isAccountRp(Context context, final String rpId) {
        if (TextUtils.isEmpty(rpId)) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        String storedRpId = sp.getString("rpId", null);
        // Example: after cacheAccountRp(ctx, "example.com") the stored value is the hex digest of
        // "example.com", so isAccountRp(ctx, "example.com") matches through the hashed branch; the
        // plain equality also accepts a stored value equal to the raw id. A missing or empty
        // stored value never matches.
        boolean isAccount = !TextUtils.isEmpty(storedRpId) && (storedRpId.equals(rpId) || storedRpId.equals(Fido2Utils.sha256Hex(rpId.getBytes(StandardCharsets.UTF_8))));
        FidoLogger.info("AccountUtils", "isAccountRp " + isAccount);
        return isAccount;
    }

    public static synchronized void cacheAccountRp(Context context, final String rpId) {
        FidoLogger.info("AccountUtils", "cacheAccountRp");
        if (TextUtils.isEmpty(rpId)) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later isAccountRp in the same process already sees the new value.
        sp.edit().putString("rpId", Fido2Utils.sha256Hex(rpId.getBytes(StandardCharsets.UTF_8))).apply();
    }

    public static synchronized boolean isAccountUser(Context context, final String userName) {
        if (TextUtils.isEmpty(userName)) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        String storedUserName = sp.getString("userName", null);
        // Only the hashed form is compared here, unlike isAccountRp, so a stored raw user name
        // would not match.
        boolean isAccount = !TextUtils.isEmpty(storedUserName) && storedUserName.equals(Fido2Utils.sha256Hex(userName.getBytes(StandardCharsets.UTF_8)));
        FidoLogger.info("AccountUtils", "isAccountUser " + isAccount);
        return isAccount;
    }

    public static synchronized void cacheAccountUser(Context context, final String userName) {
        FidoLogger.info("AccountUtils", "cacheAccountUser");
        if (TextUtils.isEmpty(userName)) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        sp.edit().putString("userName", Fido2Utils.sha256Hex(userName.getBytes(StandardCharsets.UTF_8))).apply();
    }


    /**
     * Blocks the calling thread for up to timeout seconds, so it should not run on a thread that
     * the SDK callback itself needs.
     */
    public static AcAccountInfo getAccountInfo(Context context, long timeout) {
        // The four-empty-string placeholder is what the caller gets on failure, timeout or
        // interruption, so the result is never null.
        AtomicReference<AcAccountInfo> atomicReference = new AtomicReference<>(new AcAccountInfo("", "", "", ""));
        try {
            // Zero permits make tryAcquire wait until one of the callback branches releases; each
            // branch below releases exactly once.
            final Semaphore mServiceOperationLock = new Semaphore(0);
            AcAccountManager.getClient("YOUR_APP_ID").getAccountInfo(acApiResponse -> {
                FidoLogger.debug("AccountUtils", "getAccountInfo getCode: " + acApiResponse.getCode());
                FidoLogger.debug("AccountUtils", "getAccountInfo isSuccess: " + acApiResponse.isSuccess());
                FidoLogger.debug("AccountUtils", "getAccountInfo getMsg: " + acApiResponse.getMsg());
                if (acApiResponse.isSuccess()) {
                    AcAccountInfo acAccountInfo = (AcAccountInfo) acApiResponse.getData();
                    if ( null != acAccountInfo) {
                        atomicReference.set(acAccountInfo);
                    }
                    mServiceOperationLock.release();
                } else if (acApiResponse.getCode() == ResponseEnum.ERROR_NOT_AUTH.b() || acApiResponse.getCode() == ResponseEnum.NET_ACCOUNT_EXPIRED.b()) {
                    //token过期，尝试重新登录
                    AcAccountManager.getClient("YOUR_APP_ID").login(context, false, loginResponse -> {
                        FidoLogger.debug("AccountUtils", "login getCode: " + loginResponse.getCode());
                        FidoLogger.debug("AccountUtils", "login isSuccess: " + loginResponse.isSuccess());
                        FidoLogger.debug("AccountUtils", "login getMsg: " + loginResponse.getMsg());
                        if (loginResponse.isSuccess()) {
                            // After a successful login the info call is retried once; the retry
                            // releases the semaphore whether it succeeds or not.
                            AcAccountManager.getClient("YOUR_APP_ID").getAccountInfo(retryResponse -> {
                                FidoLogger.debug("AccountUtils", "getAccountInfo1 getCode: " + retryResponse.getCode());
                                FidoLogger.debug("AccountUtils", "getAccountInfo1 isSuccess: " + retryResponse.isSuccess());
                                FidoLogger.debug("AccountUtils", "getAccountInfo1 getMsg: " + retryResponse.getMsg());
                                if (retryResponse.isSuccess()) {
                                    AcAccountInfo acAccountInfo = (AcAccountInfo) retryResponse.getData();
                                    if (null != acAccountInfo) {
                                        atomicReference.set(acAccountInfo);
                                    }
                                }
                                mServiceOperationLock.release();
                            });
                        } else {
                            mServiceOperationLock.release();
                        }
                    });
                } else {
                    mServiceOperationLock.release();
                }
            });
            // A callback arriving after the timeout may still set the reference, but the value has
            // already been returned by then.
            boolean acquired = mServiceOperationLock.tryAcquire(timeout, TimeUnit.SECONDS);
            FidoLogger.debug("AccountUtils", "getAccountInfo mServiceOperationLock isLocked=" + acquired);
            if (!acquired) {
                FidoLogger.error("AccountUtils", "getAccountInfo timeout");
            }
        } catch (InterruptedException e) {
            FidoLogger.error("AccountUtils", "getAccountInfo InterruptedException:" + e.getMessage());
        }
        FidoLogger.debug("AccountUtils", "getAccountInfo end");
        return atomicReference.get();
    }

    public static boolean tryLogin(Context context, int timeout) {
        // Stays false on a failed login, on timeout and on interruption.
        AtomicReference<Boolean> atomicBoolean = new AtomicReference<>(false);
        try {
            final Semaphore mServiceOperationLock = new Semaphore(0);
            AcAccountManager.getClient("YOUR_APP_ID").login(context, true, new AcCallback<AcApiResponse<AcAccountToken>>() {
                @Override
                public void call(AcApiResponse<AcAccountToken> acApiResponse) {
                    if (acApiResponse.isSuccess()) {
                        FidoLogger.debug("AccountUtils", "login success");
                        atomicBoolean.set(true);
                    } else {
                        FidoLogger.error("AccountUtils", "try login failed:" + acApiResponse.getCode() + " msg:" + acApiResponse.getMsg());
                    }
                    mServiceOperationLock.release();
                }
            });
            // Timeout is in seconds; the callback's later release does not change the value
            // already returned.
            boolean acquired = mServiceOperationLock.tryAcquire(timeout, TimeUnit.SECONDS);
            FidoLogger.debug("AccountUtils", "tryLogin mServiceOperationLock isLocked=" + acquired);
            if (!acquired) {
                FidoLogger.error("AccountUtils", "tryLogin timeout");
            }
        } catch (InterruptedException e) {
            FidoLogger.error("AccountUtils", "tryLogin InterruptedException:" + e.getMessage());
        }
        return atomicBoolean.get();
    }

    public static AcAccountToken getAccountToken(Context context, int timeout) {
        int times = 0;
        // Trace: read 1 fails, tryLogin succeeds, read 2 runs; if read 2 also fails, tryLogin runs
        // again and even on success the loop ends and null is returned, so there are at most two
        // token reads and two login attempts.
        while (times < 2) {
            times++;
            AcApiResponse<AcAccountToken> acApiResponse = AcAccountManager.getClient("YOUR_APP_ID").getAccountToken();
            if (acApiResponse.isSuccess()) {
                AcAccountToken acAccountToken = acApiResponse.getData();
                // A successful response with no data returns null straight away, with no login or
                // retry.
                if (acAccountToken == null) {
                    FidoLogger.error("AccountUtils", "get token null");
                    return null;
                } else {
                    FidoLogger.debug("AccountUtils", "get token success");
                    return acAccountToken;
                }
            }
            FidoLogger.error("AccountUtils", "get token failed:" + acApiResponse.getCode() + " msg:" + acApiResponse.getMsg());
            //尝试重新登录
            boolean isSuccess = tryLogin(context, timeout);
            if (!isSuccess) {
                return null;
            }
        }
        return null;
    }

    /**
     * The refresh result is only logged; callers cannot tell success from failure or timeout.
     */
    public static void tryRefreshToken(int timeout) {
        try {
            final Semaphore mServiceOperationLock = new Semaphore(0);
            AcAccountManager.getClient("YOUR_APP_ID").refreshToken(new AcCallback<AcApiResponse<AcAccountToken>>() {
                @Override
                public void call(AcApiResponse<AcAccountToken> acApiResponse) {
                    if (acApiResponse.isSuccess()) {
                        FidoLogger.debug("AccountUtils", "refreshToken success");
                    } else {
                        FidoLogger.warn("AccountUtils","refreshToken:"+acApiResponse.getCode());
                    }
                    mServiceOperationLock.release();
                }
            });
            // The method returns once the callback releases or after timeout seconds, whichever
            // comes first.
            boolean acquired = mServiceOperationLock.tryAcquire(timeout, TimeUnit.SECONDS);
            FidoLogger.debug("AccountUtils", "tryLogin mServiceOperationLock isLocked=" + acquired);
            if (!acquired) {
                FidoLogger.error("AccountUtils", "tryRefreshToken timeout");
            }
        } catch (InterruptedException e) {
            FidoLogger.error("AccountUtils", "tryRefreshToken InterruptedException:" + e.getMessage());
        }
    }

}
