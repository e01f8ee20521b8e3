package com.garletra.fido2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.fido2.AbstractFido2Application;
import app.util.Fido2Utils;
import app.util.PrefsHelper;

import fido.client.Fido2Cache;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The Application of the manifest starts, and its security init resets the authenticator
 * through the secure-chip daemon (the stand-in hands the commands to the in-app authenticator).
 */
@RunWith(RobolectricTestRunner.class)
public class Fido2ApplicationTest {
    @BeforeClass
    public static void host() {
        Start.host();
    }

    @Test
    public void startResetsTheAuthenticatorThroughTheDaemon() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Fido2Application);
        AbstractFido2Application.checkResetStatus();
        assertTrue(AbstractFido2Application.resetChecked.get());

        // The reset runs once per process and install; Robolectric keeps statics between tests,
        // so this test puts back the state of a first start and runs the init again.
        Fido2Utils.resetDone = false;
        PrefsHelper.remove(app, "reset_keys");
        ShadowLog.clear();
        ((Fido2Application) app).initSecurity();

        assertEquals("reset", Fido2Cache.getResetFlagCache(app));
        List<String> commands = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FidoDaemonManager")) {
            commands.add(item.msg);
        }
        assertEquals("[execute 0007, execute 0807, execute 0107, execute 0907, execute 0207, execute 0407, "
                + "execute 0607]", commands.subList(0, 7).toString());
    }
}
