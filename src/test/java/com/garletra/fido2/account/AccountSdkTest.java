/*
 * Robolectric tests that drive the account SDK client through login and profile reads. setUp
 * starts the account provider, then initializes AcAccountManager with an app id that each test
 * reuses in getClient. The helper await turns the SDK's callback calls into blocking results. The
 * system property account.app.ssoid decides whether an account is signed in: one test sets it and
 * expects that id back, and tearDown clears it.
 */
package com.garletra.fido2.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.garletra.fido2.Start;
import com.platform.usercenter.account.ams.AcAccountConfig;
import com.platform.usercenter.account.ams.AcAccountManager;
import com.platform.usercenter.account.ams.apis.AcCallback;
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken;
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse;
import com.platform.usercenter.account.ams.clients.IAcAccountClient;
import com.platform.usercenter.account.ams.ipc.AcAccountInfo;
import com.platform.usercenter.account.ams.ipc.ResponseEnum;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The account SDK's client (AcAccountManager.getClient) against the account app stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ProviderLookupShadow.class)
public class AccountSdkTest {
    private Context context;

    @Before
    public void setUp() {
        // The Robolectric application context is used both for init and for login.
        context = RuntimeEnvironment.getApplication();
        Start.accountProvider();
        AcAccountManager.init(context, new AcAccountConfig.Builder().setAppId("YOUR_APP_ID").setAppKey("YOUR_APP_KEY").create());
    }

    @After
    public void tearDown() {
        // Without this, the id set in one test would carry into the next, and
        // noAccountSignedInAnswersNotAuth would depend on test order.
        System.clearProperty("account.app.ssoid");
    }

    /**
     * result::complete serves as the callback, and only its first call counts; the 10-second get
     * throws TimeoutException if the callback never runs, so the test fails instead of hanging.
     */
    private static <T> T await(Consumer<AcCallback<T>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(result::complete);
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void signedInAccountLogsInThenReadsItsProfile() throws Exception {
        System.setProperty("account.app.ssoid", "100200300");
        IAcAccountClient client = AcAccountManager.getClient("YOUR_APP_ID");

        // An account is set but not yet logged in, so reading the profile answers ERROR_NOT_AUTH.
        AcApiResponse<AcAccountInfo> before = await(client::getAccountInfo);
        assertEquals(ResponseEnum.ERROR_NOT_AUTH.getCode(), before.getCode());

        AcApiResponse<AcAccountToken> login = await(cb -> client.login(context, false, cb));
        assertTrue(login.getMsg(), login.isSuccess());
        assertEquals("100200300", login.getData().getId());
        assertNotNull(login.getData().getAccessToken());

        // After login the profile read succeeds and reports the same ssoid.
        AcApiResponse<AcAccountInfo> info = await(client::getAccountInfo);
        assertTrue(info.getMsg(), info.isSuccess());
        assertEquals("100200300", info.getData().getSsoid());
    }

    @Test
    public void noAccountSignedInAnswersNotAuth() throws Exception {
        // The ssoid property is unset here, so login itself answers ERROR_NOT_AUTH.
        IAcAccountClient client = AcAccountManager.getClient("YOUR_APP_ID");

        AcApiResponse<AcAccountToken> login = await(cb -> client.login(context, false, cb));

        assertEquals(ResponseEnum.ERROR_NOT_AUTH.getCode(), login.getCode());
    }
}
