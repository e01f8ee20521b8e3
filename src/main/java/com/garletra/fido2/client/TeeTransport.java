/*
 * TEE-backed transport. Raw requests go to the vendor daemon, and each exec first runs a key check
 * and write before handing off to the shared command path in the superclass. It also reports the
 * TEE version and availability, supplies four matchers and an account authenticator, and declares
 * itself a platform attachment.
 */
package com.garletra.fido2.client;

import android.content.Context;
import android.vendor.fido.FidoDaemonManager;

import androidx.annotation.Keep;

import com.garletra.fido2.transport.AbstractTeeTransport;
import com.garletra.fido2.client.logical.AkException;
import com.garletra.fido2.client.logical.transport.TeeVersion;
import com.garletra.fido2.client.logical.transport.local.MatcherType;
import com.garletra.fido2.param.authenticator.Request;
import com.garletra.fido2.param.model.Attachment;

import analytics.TrackHelper;

import java.util.HashMap;
import java.util.Map;

import fido2.FptMatcher;
import fido2.FptFallbackMatcher;
import fido2.KsMatcher;
import fido2.PskMatcher;

import app.util.Fido2Utils;
import app.util.FidoLogger;
import app.util.ByteUtils;

import app.matcher.AbstractMatcher;
import app.fido.auth.BaseAuthenticator;
import app.account.AccountAuthenticator;
import app.writekey.WriteKeyUtils;

@Keep
public class TeeTransport extends AbstractTeeTransport {
    private static final String TAG = "TeeTransport";

    public TeeTransport(Context context) {
        super(context);
    }

    @Override
    public byte[] sendData(final byte[] request) {
        FidoLogger.info(TAG, "exec re_quest:" + ByteUtils.toHex(request));
        // Request and response are logged in hex. Any exception is logged and swallowed, so a null
        // return means the call failed or gave no reply.
        byte[] response = null;
        try {
            response = FidoDaemonManager.c().b(request);
            FidoLogger.info(TAG, "exec response:" + ByteUtils.toHex(response));
        } catch (Exception e) {
            FidoLogger.info(TAG, "exec exception:" + e);
        }
        return response;
    }

    @Override
    public byte[] exec(byte fidoExCode, Request request) throws AkException {
        FidoLogger.info(TAG, "exec");
        try {
            // The key check and write is timed for tracking. A failure is recorded but does not
            // stop the command, which super.exec still runs.
            TrackHelper.startCheckKey(eventListener);
            WriteKeyUtils.checkAndWriteKey(mContext, false);
            TrackHelper.endCheckKey(eventListener, true, 0, "");
        } catch (AkException e) {
            TrackHelper.endCheckKey(eventListener, false, e.getErrorCode(), e.getMessage());
        }
        return super.exec(fidoExCode, request);
    }

    @Override
    public TeeVersion getTeeVersion() {
        return Fido2Utils.getTeeVersion();
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public boolean getTeSupportedStatus() {
        return Fido2Utils.isTeAvailable();
    }

    @Override
    public Map<MatcherType, AbstractMatcher> getMatcher() {
        // A new map with four entries is built on each call, so every caller gets its own matcher
        // instances.
        Map<MatcherType, AbstractMatcher> matchers = new HashMap<>();
        matchers.put(MatcherType.FINGER, new FptMatcher(mContext));
        matchers.put(MatcherType.FINGER_COMPAT, new FptFallbackMatcher(mContext));
        matchers.put(MatcherType.INTERNAL, new PskMatcher(mContext));
        matchers.put(MatcherType.FINGER_KS, new KsMatcher(mContext));
        return matchers;
    }

    @Override
    public BaseAuthenticator getCustomAuthenticator(Object params, TrackHelper eventListener) {
        // Hands this transport to the authenticator along with the given params and tracking
        // listener.
        return new AccountAuthenticator(this, params, eventListener);
    }

    @Override
    public Attachment getAuthenticatorAttachment() {
        return Attachment.PLATFORM;
    }
}
