/*
 * Coordinates writing the FIDO2 key on demand. checkAndWriteKey returns early when a key already
 * exists. It refuses after repeated failures or when the daemon does not report online-write
 * support. Otherwise it runs doWriteKey on a single-thread executor and, if asked to, waits for
 * the result. The failure counter, the support flag and the key-exists flag are static state
 * shared across calls; the two flags are never reset to false here. Refusals are thrown as
 * AkException, with -13 for every case except -11 on a wait timeout.
 */
package app.writekey;

import android.content.Context;
import android.vendor.fido.FidoDaemonManager;

import com.garletra.fido2.client.logical.AkException;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.FidoLogger;

public abstract class WriteKeyUtils {

    public static final AtomicInteger writeFailCount = new AtomicInteger(0); //写Key失败次数
    public static volatile boolean supportWriteKey = false;        //是否支持写Key
    public static volatile boolean fido2KeyExists = false;        //是否已有FIDO2密钥
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * With isBlock false, the method returns right after submitting, so the caller gets no result
     * and failures show only in the counter and flags.
     */
    public static void checkAndWriteKey(Context context, boolean isBlock) throws AkException {
        boolean isFido2KeyExist;
        try {
            isFido2KeyExist = isFido2KeyExist();
        } catch (Exception e) {
            throw new AkException((byte) -13);
        }
        if (isFido2KeyExist) {
            return;
        }
        // The count is checked before each attempt, so six failed writes (counts 0 to 5) are
        // allowed before calls are refused.
        if (writeFailCount.get() > 5) {
            FidoLogger.debug("WriteKeyUtils", "mWirteKeyFailCount: " + writeFailCount.get());
            throw new AkException((byte) -13);
        }
        // 判断是否支持联网调用fido的taKey
        byte[] checkSum = null;
        try {
            checkSum = FidoDaemonManager.c().a();
        } catch (Exception e) {
            throw new AkException((byte) -13);
        }
        FidoLogger.debug("WriteKeyUtils", "start checkNeedWriteKeyOnline: " + (checkSum == null ? "null" : Arrays.toString(checkSum)));
        // Support needs at least three bytes matching -1, 3, -1 exactly. Once set, supportWriteKey
        // stays true for the process.
        if (null != checkSum && checkSum.length >= 3 && checkSum[0] == -1 && checkSum[1] == 3 && checkSum[2] == -1) {
            supportWriteKey = true;
        }
        FidoLogger.debug("WriteKeyUtils", "isSupportWriteKey = " + supportWriteKey);
        // 不支持联网调用fido的taKey, 返回错误信息
        if (!supportWriteKey) {
            FidoLogger.error("WriteKeyUtils", "mSupportWriteKey: false, return");
            throw new AkException((byte) -13);
        }
        // The single-thread executor runs writes one at a time, so overlapping calls queue instead
        // of racing on the shared state.
        Future<Boolean> future = executor.submit(() -> doWriteKey(context));
        if (!isBlock) {
            return;
        }
        // 阻塞等待
        try {
            // The 3-second wait is shorter than the 12-second server waits inside writeKey. A slow
            // server therefore yields -11 while the write keeps running and still updates the
            // flags and the counter.
            Boolean isWriteKeySuccess = future.get(3, TimeUnit.SECONDS);
            // 写key失败
            if (isWriteKeySuccess == null || !isWriteKeySuccess) {
                throw new AkException((byte) -13);
            }
        } catch (ExecutionException e) {
            // A CancellationException thrown by a task arrives here. doWriteKey never reached its
            // counter, so this failure is not counted.
            FidoLogger.error("WriteKeyUtils", "ExecutionException");
            throw new AkException((byte) -13);
        } catch (InterruptedException e) {
            FidoLogger.error("WriteKeyUtils", "InterruptedException");
            throw new AkException((byte) -13);
        } catch (TimeoutException e) {
            FidoLogger.error("WriteKeyUtils", "TimeoutException");
            throw new AkException((byte) -11);
        }
    }

    // 是否存在密钥对
    public static boolean isFido2KeyExist() throws Exception {
        // Only true is cached; a non-zero status is queried again on each call.
        if (fido2KeyExists) {
            FidoLogger.debug("WriteKeyUtils", "mFido2KeyExist: true");
            return true;
        }
        FidoDaemonManager fidoDaemonManager = FidoDaemonManager.c();
        int keyStatus = fidoDaemonManager.d();
        if (keyStatus == 0) {
            fido2KeyExists = true;
        }
        FidoLogger.debug("WriteKeyUtils", "mFido2KeyExist = " + fido2KeyExists);
        return fido2KeyExists;
    }

    public static Boolean doWriteKey(Context context) {
        // Loads or creates the device id on each call before writeKey checks it.
        WriteKeyOnlineManager.initDeviceId(context);
        // 写其他key
        WriteKeyOnlineManager writeKeyOnline = WriteKeyOnlineManager.createInstance();
        int writeKeyResult = writeKeyOnline.writeKey();
        switch (writeKeyResult) {
            case -5:
                FidoLogger.error("WriteKeyUtils", "ta not support");
                break;
            case -3:
                FidoLogger.error("WriteKeyUtils", "get IMEI fail");
                break;
            case -2:
                FidoLogger.error("WriteKeyUtils", "cannot write key now");
                break;
            case -4:
                FidoLogger.error("WriteKeyUtils", "get cert fail");
                break;
            case -1:
                FidoLogger.error("WriteKeyUtils", "write key fail");
                break;
            case 0:
                // 写key成功，记录密钥已存在
                fido2KeyExists = true;
                FidoLogger.error("WriteKeyUtils", "write key success");
                break;
        }
        // Every non-zero code counts as one failure and feeds the limit in checkAndWriteKey.
        if (writeKeyResult != 0) {
            writeFailCount.getAndIncrement();
            return false;
        } else {
            return true;
        }
    }
}
