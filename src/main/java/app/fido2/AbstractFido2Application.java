/*
 * Gates callers on a process-wide reset signal and keeps the application context in a static
 * field. checkResetStatus waits on resetLock, which starts with no permits, so it passes only
 * after a release() adds one or after the two-second wait runs out. onCreate must run before
 * getAppContext returns non-null.
 */
package app.fido2;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.FidoLogger;

public abstract class AbstractFido2Application extends Application {

    public static final AtomicBoolean resetChecked = new AtomicBoolean(false);

    public static final Semaphore resetLock = new Semaphore(0);

    public static Context appContext;

    // 最多等待两秒获取重置锁，检查通过后不再重复检查
    public static void checkResetStatus() {
        if (resetChecked.get()) {
            return;
        }
        FidoLogger.info("AbstractFido2Application", "checkResetStatus start");
        try {
            boolean isLocked = resetLock.tryAcquire(2, TimeUnit.SECONDS);
            FidoLogger.debug("AbstractFido2Application", "checkResetStatus isLocked=" + isLocked);
            if (!isLocked) {
                FidoLogger.error("AbstractFido2Application", "time out");
            } else {
                // The permit is handed straight back, so resetLock acts as an open gate for every
                // later waiter instead of being consumed by the first.
                resetLock.release();
            }
            // Set after a timeout too, so the two-second wait happens at most once; only an
            // interrupt leaves it false so the next call retries.
            resetChecked.set(true);
        } catch (InterruptedException e) {
            FidoLogger.error("AbstractFido2Application", "checkResetStatus:" + e);
            Thread.currentThread().interrupt();
            return;
        }
        FidoLogger.info("AbstractFido2Application", "checkResetStatus pass");
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this.getApplicationContext();
    }
}
