/*
 * Base flow for one FIDO2 client request: the constructor wires up the loaded passkey,
 * local-transport and hybrid handlers, starts an optional timeout timer and opens an analytics
 * session, while subclasses supply start, onStatus and the capability checks. A request ends
 * through notifyCompleted, which calls the listener once and then release cancels the timer; once
 * completed is true, checkCanNotify refuses further notifications.
 */
package app.fido2;

import android.content.Context;

import com.garletra.fido2.client.Fido2QRAuthenticatorClient;
import com.garletra.fido2.client.RequestSource;
import com.garletra.fido2.client.hybrid.AbstractHybridHand;
import com.garletra.fido2.client.logical.transport.local.AbstractLocalTransport;
import com.garletra.fido2.param.client.ClientStatus;
import com.garletra.fido2.param.client.RequestOptions;
import com.garletra.fido2.passkey.AbstractPasskeyHand;
import com.garletra.fido2.passkey.hand.LocalClassLoader;

import analytics.TrackHelper;
import app.credential.request.CredentialRequest;
import app.util.FidoLogger;
import fido.PermissionManager;
import fido.TimeoutTimer;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * 指示客户端的流程类。
 */
public abstract class Fido2Client {

    /**
     * 请求参数。
     */
    public final CredentialRequest request;

    public final PermissionManager resultHolder;

    /**
     * 本地的Context。
     */
    public final Context context;

    /**
     * 本地的ClassLoader。
     */
    public final LocalClassLoader localClassLoader;

    /**
     * PasskeyHand。
     */
    public final AbstractPasskeyHand passkeyHand;

    /**
     * 本地传输的实现。
     */
    public final AbstractLocalTransport localTransport;

    public final AbstractHybridHand hybridHand;

    /**
     * 完成监听器，当绑定的处理完毕后，会调用监听器。
     */
    public CompletedListener listener;

    /**
     * 本次会话的追踪器。
     */
    public TrackHelper session;

    /**
     * 本次是否完成，如果是true,则本类将不对外接收任何的请求更新了。
     */
    public volatile boolean completed;

    /**
     * 超时计时器。
     */
    public TimeoutTimer timer;

    public Fido2Client(CredentialRequest request, CompletedListener completedListener) {
        // Reads the static context that AbstractFido2Application.onCreate sets, so clients must be
        // built after the application has been created.
        context = AbstractFido2Application.getAppContext();
        this.session = new TrackHelper(context);

        localClassLoader = new LocalClassLoader(context);
        passkeyHand = localClassLoader.instanceClass("fido2PasskeyClass",
                AbstractPasskeyHand.class, context);
        localTransport = localClassLoader.instanceClass("fido2localclass",
                AbstractLocalTransport.class, context);
        hybridHand = localClassLoader.instanceClass("fido2HybridClass",
                AbstractHybridHand.class, context);
        // The hybrid handler is given the same passkey handler instance this client holds, so both
        // share it.
        hybridHand.setPasskeyHand(passkeyHand);

        resultHolder = new PermissionManager();

        this.request = request;
        this.listener = completedListener;

        // getTimeoutSeconds is overridable and runs inside this constructor, before any subclass
        // field initializers, so an override must not read its own instance fields. With a return
        // of 30 the task below fires after TimeUnit.SECONDS.toMillis(30) = 30000 ms; the default 0
        // schedules nothing.
        long timeoutSeconds = getTimeoutSeconds();
        if (timeoutSeconds > 0) {
            timer = new TimeoutTimer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    FidoLogger.info("Fido2Client", "Timeout now");
                    // Runs on the timer's thread, not the caller's; the default onTimeout does
                    // nothing.
                    onTimeout();
                }
            }, TimeUnit.SECONDS.toMillis(timeoutSeconds));
        }

        FidoLogger.info("Fido2Client", "credentialRequest=" + request
                + ",timeoutSeconds=" + timeoutSeconds);

        // 开始追踪本次请求
        TrackHelper.startCallOrQr(session, request, this instanceof Fido2QRAuthenticatorClient);
    }

    public void onTimeout() {
    }

    /**
     * 启动客户端。
     */
    public abstract void start();

    /**
     * 客户端状态的回调。
     */
    public abstract void onStatus(ClientStatus status);

    /**
     * 是否可以进行通知额外的回调。
     */
    public boolean checkCanNotify() {
        // Callers check this before a notification: false once completed or while no listener is
        // set.
        if (completed) {
            FidoLogger.error("Fido2Client", "The current status has been completed");
            return false;
        }
        if (listener == null) {
            FidoLogger.error("Fido2Client", "add completedListener must be called first");
            return false;
        }
        return true;
    }

    /**
     * 获取外部调用的调用者包名。
     */
    public final String getCallerPackageName() {
        String callingPackageName = request.getOrigin();
        FidoLogger.info("Fido2Client", "getCallerPackageName: " + callingPackageName);
        return callingPackageName;
    }

    /**
     * 客户端的类型。
     */
    public abstract String getClientType();

    public CredentialRequest getRequest() {
        return this.request;
    }

    public TrackHelper getSession() {
        return session;
    }

    public PermissionManager getResultHolder() {
        return resultHolder;
    }

    public RequestOptions getRequestOptions() {
        return request.getOptions();
    }

    public final RequestSource getRequestSource() {
        // A missing source is logged and returned as null, so callers must handle null.
        RequestSource source = request.getSource();
        if (source == null) {
            FidoLogger.info("Fido2Client", "RequestSource must not be null!");
            return null;
        }
        FidoLogger.info("Fido2Client", "getRequestSource: " + source.name());
        return source;
    }

    public long getTimeoutSeconds() {
        // Zero or any negative value disables the timeout timer in the constructor.
        return 0; // will not used on default
    }

    /**
     * 是否可以使用PASSKEY功能。
     */
    public abstract boolean isPasskeyAvailable();

    /**
     * 是否可以使用QR功能。
     */
    public abstract boolean isQrAvailable();

    public boolean needsUserVerification() {
        return false;
    }

    /**
     * 请求内容是否支持
     */
    public abstract boolean isRequestSupported();


    public boolean hasHybridHand() {
        return hybridHand != null;
    }

    /**
     * 是否支持本地传输
     */
    public boolean supportsLocalTransport() {
        // False when no local transport was loaded as well as when it reports no support.
        return localTransport != null && localTransport.support();
    }

    public void notifyCompleted(Object object) {
        FidoLogger.info("Fido2Client", "notifyCompleted");

        // Second and later calls only log, so the listener sees at most one result per client;
        // listener must be non-null here, which checkCanNotify lets callers verify first.
        if (completed) {
            FidoLogger.error("Fido2Client", "client is completed!!!");
            return;
        }

        // Marked before the callback so a re-entrant call from onCompleted returns early.
        completed = true;
        listener.onCompleted(object);
        release();
    }

    /**
     * 释放本Client所有的资源。
     */
    public void release() {
        FidoLogger.info("Fido2Client", "release");
        // Also set here so a release without notifyCompleted still blocks later notifications.
        completed = true;

        if (timer != null) {
            // Cancelling stops a pending timeout from calling onTimeout after completion; nulling
            // lets repeated release calls skip this.
            timer.cancel();
            timer = null;
        }
    }
}
