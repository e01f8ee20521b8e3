/*
 * Runs work on the main thread or on a shared ten-thread pool through a lazily created singleton.
 * The static executors forward to postToMain and postToDiskIo; disk tasks first pass through
 * runSafely, which calls the application's reset-status check before the task. A main Handler is
 * created on first need and shared by the post and remove methods.
 */
package fido;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import app.fido2.AbstractFido2Application;

import app.util.FidoLogger;

public final class TaskExecutor {

    public static final Executor mainExecutor = runnable -> executeOnMain(runnable);

    public static final Executor diskExecutor = runnable -> executeOnDisk(runnable);

    public static volatile TaskExecutor instance = null;

    /**
     * Double-checked locking on the volatile field creates one instance even when several threads
     * ask at once.
     */
    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public static Executor getMainExecutor() {
        return mainExecutor;
    }

    public final Object lock = new Object();

    public volatile Handler mainHandler;

    public final ExecutorService diskIoPool = Executors.newFixedThreadPool(10,
            new ThreadFactory() {
                public final AtomicInteger threadCounter = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setName("fido2_disk_io_" + this.threadCounter.getAndIncrement());
                    return thread;
                }
            }
    );

    public static void runSafely(Runnable runnable) {
        // The reset-status check runs before the task on the same thread; if it throws, the task
        // does not run.
        AbstractFido2Application.checkResetStatus();
        runnable.run();
    }

    public static void executeOnMain(Runnable runnable) {
        getInstance().postToMain(runnable);
    }

    public static void executeOnDisk(Runnable runnable) {
        getInstance().postToDiskIo(runnable);
    }

    /**
     * Unlike postToDiskIo, this skips runSafely, so no reset-status check precedes the task.
     */
    public void executeOnPool(Runnable runnable) {
        diskIoPool.execute(runnable);
    }

    public void postToDiskIo(Runnable runnable) {
        FidoLogger.debug("ArchTaskExecutor", "mDiskIO：" + diskIoPool);
        diskIoPool.execute(() -> {
            runSafely(runnable);
        });
    }

    public boolean isMainThread() {
        return Looper.getMainLooper().isCurrentThread();
    }

    public void postToMain(Runnable runnable) {
        // When called on the main thread, the task runs at once and synchronously instead of being
        // queued.
        if (isMainThread()) {
            runnable.run();
        } else {
            if (mainHandler == null) {
                synchronized (lock) {
                    if (mainHandler == null) {
                        mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
                    }
                }
            }
            mainHandler.post(runnable);
        }
    }

    /**
     * The task is always queued, even from the main thread; the handler is created here too so a
     * delay can be set before any other post.
     */
    public void postToMainDelayed(Runnable runnable, int delayMillis) {
        if (mainHandler == null) {
            synchronized (lock) {
                if (mainHandler == null) {
                    mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
                }
            }
        }
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Does nothing if no task was ever posted, since the handler does not exist yet.
     */
    public void removeFromMain(Runnable runnable){
        if(mainHandler != null) {
            mainHandler.removeCallbacks(runnable);
        }
    }

}
