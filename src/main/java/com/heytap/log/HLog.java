/*
 * Offers static logging and log-upload entry points that route to a shared logger once initHLog
 * has run. Before that, each level method writes the message to the Android error log with a
 * not-initialized prefix and, when the cache manager allows, queues it with a level byte from 1
 * for verbose to 5 for error. Under a lock, initHLog builds the Logger, takes its SimpleLog or a
 * fallback, replays the queue and turns caching off. quit tears the logger down and sends level
 * calls back to the fallback path. Upload, flush, file and config calls forward to the logger, and
 * do nothing or return null while there is none.
 */
package com.heytap.log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.heytap.log.config.IDynConfig;
import com.heytap.log.log.SimpleLog;
import com.heytap.log.uploader.UploadManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class HLog {

    private static final String TAG = "NearX-HLog";
    /**
     * Guards only initHLog and quit; the level methods read the static fields without taking it.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Created by initHLog; quit does not clear it, so calls that test only this field keep
     * forwarding after quit.
     */
    private static Logger innerLog;
    /**
     * Holds messages logged before initialization; initHLog enables it at its start and disables
     * it once the messages are replayed or initialization stops early.
     */
    private static LogCacheManager cacheManager = new LogCacheManager();
    /**
     * Non-null only between a successful initHLog and quit; the level methods choose their path by
     * testing it.
     */
    private static SimpleLog mSimpleLog;
    /**
     * Makes initHLog run only once until quit resets it.
     */
    private static Boolean initialized = false;
    /**
     * Supplies the business, MDP name and MDP secret to the upload calls.
     */
    private static Settings mSettings;

    /**
     * Unlike the level methods, this never caches; before init the message only reaches the
     * Android error log.
     */
    public static void a(String log){
        if (innerLog == null)
            Log.e(TAG, "HLog未初始化-->" + log);
        else
            innerLog.a(TAG,log);
    }

    public static void d(String log) {
        if (mSimpleLog == null) {
            // Cached with level 2 and showConsole false, which writeCachedLog later replays
            // through d.
            if (cacheManager.shouldCache()) {
                cacheManager.addToCache(TAG, log, (byte) 2, false);
            }
            Log.e(TAG, "HLog未初始化-->" + log);
        } else {
            mSimpleLog.d(TAG, log);
        }
    }

    public static void e(String log) {
        if (mSimpleLog == null) {
            if (cacheManager.shouldCache()) {
                cacheManager.addToCache(TAG, log, (byte) 5, false);
            }
            Log.e(TAG, "HLog未初始化-->" + log);
        } else {
            mSimpleLog.e(TAG, log);
        }
    }

    /**
     * 获取动态配置中的Baggage信息
     *
     * @return Baggage信息
     */
    @Deprecated
    public static String getNxBaggageInfo() {
        if (innerLog != null && innerLog.getDynConfigManager() != null) {
            return innerLog.getDynConfigManager().getBaggageInfos();
        }
        return null;
    }

    public static void i(String log) {
        if (mSimpleLog == null) {
            if (cacheManager.shouldCache()) {
                cacheManager.addToCache(TAG, log, (byte) 3, false);
            }
            Log.e(TAG, "HLog未初始化-->" + log);
        } else {
            mSimpleLog.i(TAG, log);
        }
    }

    /**
     * 上传最近若干小时内的日志文件
     *
     * @param limit 向前回溯的小时数，不大于0时按1小时
     * @param mdpMsg mdp消息内容
     * @param listener 上传结果回调
     */
    public static void reportUpload(int limit, String mdpMsg, UploadManager.ReportUploaderListener listener) {
        if (listener == null) {
            return;
        }
        final long endTimeStamp = System.currentTimeMillis();
        if (limit <= 0) {
            limit = 1;
        }
        // The 60L makes the product long, so large hour counts cannot overflow int; for example,
        // limit 3 gives start = end - 10,800,000 ms, and a limit of 0 or below counts as 1 hour.
        final long startTimeStamp = endTimeStamp - (limit * 60L * 60 * 1000);
        // Without a logger the call returns silently and the listener is never invoked.
        if (innerLog != null) {
            // Set on the logger before the upload starts, because the upload call itself takes no
            // listener argument.
            innerLog.setReporterListener(listener);
            // 上传日志
            innerLog.reportUpload(mSettings.getBusiness(), "" + endTimeStamp, startTimeStamp, endTimeStamp, true, "",
                    mSettings.getMdpName(), mdpMsg, mSettings.getMdpSecret());
        }
    }

    public static void v(String log) {
        if (mSimpleLog == null) {
            if (cacheManager.shouldCache()) {
                cacheManager.addToCache(TAG, log, (byte) 1, false);
            }
            Log.e(TAG, "HLog未初始化-->" + log);
        } else {
            mSimpleLog.v(TAG, log);
        }
    }

    public static void w(String log) {
        if (mSimpleLog == null) {
            if (cacheManager.shouldCache()) {
                cacheManager.addToCache(TAG, log, (byte) 4, false);
            }
            Log.e(TAG, "HLog未初始化-->" + log);
        } else {
            mSimpleLog.w(TAG, log);
        }
    }

    /**
     * 获取动态配置中的Baggage信息
     *
     * @param type 获取何种类型内容信息
     * @return 对应的内容
     */
    @Deprecated
    public static String getNxBaggageInfo(String type) {
        if (innerLog != null && innerLog.getDynConfigManager() != null) {
            return innerLog.getDynConfigManager().getBaggageInfos(type);
        }
        return null;
    }

    /**
     * Same as a(String), but the caller's tag is used on both paths.
     */
    public static void a(String tag, String log) {
        if (innerLog == null)
            Log.e(tag, "HLog未初始化-->" + log);
        else
            innerLog.a(tag, log);
    }

    /**
     * Log.d的输出!
     */
    public static void d(String tag, String log) {
        if (mSimpleLog == null) {
            if (cacheManager.shouldCache()) {
                cacheManager.addToCache(tag, log, (byte) 2, false);
            }
            Log.e(tag, "HLog未初始化-->" + log);
        } else {
            mSimpleLog.d(tag, log);
        }
    }

    /**
     * Log.e的输出!
     */
    public static void e(String tag, String log) {
        if (mSimpleLog == null) {
            if (cacheManager.shouldCache()) {
                cacheManager.addToCache(tag, log, (byte) 5, false);
            }
            Log.e(tag, "HLog未初始化-->" + log);
        } else {
            mSimpleLog.e(tag, log);
        }
    }

    /**
     * 日志输入
     *
     * @param tag      Log tag
     * @param log      日志信息
     * @param extends_ 输出附加tag信息
     */
    public static void a(String tag, String log, HashMap<String, String> extends_) {
        // Before init, the fallback line uses the class tag rather than the caller's tag.
        if (innerLog == null) {
            Log.e(TAG, "HLog未初始化-->" + log);
        } else {
            innerLog.a(tag, log, extends_);
        }
    }

    public static void i(String tag, String log) {
        if (mSimpleLog == null) {
            if (cacheManager.shouldCache()) {
                cacheManager.addToCache(tag, log, (byte) 3, false);
            }
            Log.e(tag, "HLog未初始化-->" + log);
        } else {
            mSimpleLog.i(tag, log);
        }
    }

    public static void v(String tag, String log) {
        if (mSimpleLog == null) {
            if (cacheManager.shouldCache()) {
                cacheManager.addToCache(tag, log, (byte) 1, false);
            }
            Log.e(tag, "HLog未初始化-->" + log);
        } else {
            mSimpleLog.v(tag, log);
        }
    }

    public static void w(String tag, String log) {
        if (mSimpleLog == null) {
            if (cacheManager.shouldCache()) {
                cacheManager.addToCache(tag, log, (byte) 4, false);
            }
            Log.e(tag, "HLog未初始化-->" + log);
        } else {
            mSimpleLog.w(tag, log);
        }
    }

    /**
     * 上传最近1小时内的日志文件
     *
     * @param mdpMsg   mdp消息内容
     * @param listener 上传结果回调
     */
    public static void reportUpload(String mdpMsg, UploadManager.ReportUploaderListener listener) {
        // Delegates with a one-hour window ending now.
        reportUpload(1, mdpMsg, listener);
    }

    /**
     * 根据起始时间和结束时间上传日志文件
     *
     * @param startTimestamp 起始时间戳
     * @param endTimestamp   结束时间戳
     * @param mdpMsg         mdp消息内容
     * @param listener       上传结果回调
     */
    public static void reportUpload(long startTimestamp, long endTimestamp, String mdpMsg,
            UploadManager.ReportUploaderListener listener) {
        if (listener == null) {
            return;
        }
        // Unlike the hour-based overload, this also requires settings; the two timestamps are
        // passed on as given, with no ordering check.
        if (innerLog != null && mSettings != null) {
            innerLog.setReporterListener(listener);
            // 上传日志
            innerLog.reportUpload(mSettings.getBusiness(), "" + endTimestamp, startTimestamp, endTimestamp,
                    true, "", mSettings.getMdpName(), mdpMsg, mSettings.getMdpSecret());
        }
    }

    /**
     * showConsole is forwarded only after init; a cached entry always stores false.
     */
    public static void d(String tag, String log, boolean showConsole) {
        if (mSimpleLog == null) {
            if (cacheManager.shouldCache()) {
                cacheManager.addToCache(tag, log, (byte) 2, false);
            }
            Log.e(tag, "HLog未初始化-->" + log);
        } else {
            mSimpleLog.d(tag, log, showConsole);
        }
    }

    public static void e(String tag, String log, boolean showConsole) {
        if (mSimpleLog == null) {
            if (cacheManager.shouldCache()) {
                cacheManager.addToCache(tag, log, (byte) 5, false);
            }
            Log.e(tag, "HLog未初始化-->" + log);
        } else {
            mSimpleLog.e(tag, log, showConsole);
        }
    }

    public static void i(String tag, String log, boolean showConsole) {
        if (mSimpleLog == null) {
            if (cacheManager.shouldCache()) {
                cacheManager.addToCache(tag, log, (byte) 3, false);
            }
            Log.e(tag, "HLog未初始化-->" + log);
        } else {
            mSimpleLog.i(tag, log, showConsole);
        }
    }

    public static void v(String tag, String log, boolean showConsole) {
        if (mSimpleLog == null) {
            if (cacheManager.shouldCache()) {
                cacheManager.addToCache(tag, log, (byte) 1, false);
            }
            Log.e(tag, "HLog未初始化-->" + log);
        } else {
            mSimpleLog.v(tag, log, showConsole);
        }
    }

    public static void w(String tag, String log, boolean showConsole) {
        if (mSimpleLog == null) {
            if (cacheManager.shouldCache()) {
                cacheManager.addToCache(tag, log, (byte) 4, false);
            }
            Log.e(tag, "HLog未初始化-->" + log);
        } else {
            mSimpleLog.w(tag, log, showConsole);
        }
    }

    /**
     * 检查OPush的data内容
     * @param data OPush数据
     */
    public static void checkOPushDataContent(String data) {
        // Null or empty data is dropped before it reaches the logger.
        if (innerLog != null && !TextUtils.isEmpty(data)) {
            innerLog.checkOPushDataContent(data);
        }
    }

    /**
     * 分片上传日志
     *
     * @param callback 上传回调
     */
    @Deprecated
    public static void checkUploadForCdn(UploadManager.UploadCheckerForCdnListener callback) {
        if (innerLog != null) {
            // Reads the business from mSettings, which initHLog sets before it creates the logger.
            innerLog.checkMultiUploadForCdnSilent(mSettings.getBusiness(), callback);
        }
    }

    /**
     * 删除Log日志文件
     */
    public static void deleteLogFile() {
        if (innerLog != null) {
            innerLog.deleteLogFile();
        }
    }

    /**
     * @param isSync 是否是同步
     */
    public static void flush(boolean isSync) {
        if (innerLog != null) {
            innerLog.flush(isSync);
        }
    }

    /**
     * 将缓存加入日志输入.
     */
    private static void flushCachedLogs() {
        // Needs the SimpleLog to be assigned already, so initHLog calls this only after choosing
        // one.
        if (mSimpleLog == null) {
            return;
        }
        // A null or empty drain skips the replay, but caching is still turned off below.
        List<CachedLogBean> cache = cacheManager.drainCache();
        if (cache != null && !cache.isEmpty()) {
            for (CachedLogBean e : cache) {
                writeCachedLog(e);
            }
        }
        // Turned off even when nothing was cached, so the cache stops taking messages from this
        // point on.
        cacheManager.disableCache();
    }

    /**
     * 获取当前所有的log文件
     *
     * @return log文件数组
     */
    public static File[] getAllFiles() {
        // Returns null, not an empty array, before init.
        if (innerLog != null) {
            return innerLog.getAllFiles();
        }
        return null;
    }

    /**
     * 获取内部日志对象
     *
     * @return logger {@link Logger}
     */
    public static Logger getInnerLog() {
        return HLog.innerLog;
    }

    /**
     * 获取动态配置中的NxLog配置
     *
     * @return NxLog配置
     */
    @Deprecated
    public static String getNxLogDto() {
        if (innerLog != null && innerLog.getDynConfigManager() != null) {
            return innerLog.getDynConfigManager().getNxLogConfig();
        }
        return null;
    }

    /**
     * 日志模块初始化
     *
     * @param context 上下文对象
     * @param settings 初始化设置项
     */
    public static void initHLog(Context context, Settings settings) {
        // The lock makes concurrent initHLog and quit calls take turns, so only one thread can
        // build the logger.
        lock.lock();
        try {
            if (initialized) {
                return;
            }
            // Caching starts before validation, so level calls made while this runs, with
            // mSimpleLog still null, can be queued.
            cacheManager.enableCache();
            if (context == null || settings == null) {
                // Thrown inside the try, so the finally block still releases the lock.
                throw new IllegalStateException("init log context or settings is null !");
            }
            // An empty path or a missing files directory turns caching off and returns with
            // initialized still false, so a later call can try again.
            if (TextUtils.isEmpty(settings.getPath()) || context.getFilesDir() == null) {
                cacheManager.disableCache();
                return;
            }
            mSettings = settings;
            if (innerLog != null) {
                innerLog = null;
            }
            // A fresh Logger replaces any earlier one, including the instance kept after quit.
            innerLog = new Logger();
            innerLog.init(settings);

            // Falls back to a SimpleLog built with null, so mSimpleLog is never null after init
            // and level calls leave the caching path.
            if (innerLog.getSimpleLog() != null) {
                mSimpleLog = (SimpleLog) innerLog.getSimpleLog();
            } else {
                mSimpleLog = new SimpleLog(null);
            }
            flushCachedLogs();
            // 日志初始化完成
            initialized = true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 获取是否是Debug模式
     *
     * @return true:是Debug模式
     */
    public static boolean isDebug() {
        if (innerLog != null) {
            return innerLog.isDebug();
        }
        return false;
    }

    /**
     * 日志模块退出
     */
    public static void quit() {
        lock.lock();
        try {
            // A quit before init, or a second quit, returns without touching the logger.
            if (!initialized) {
                return;
            }
            if (innerLog != null) {
                // Both quit and exit are called on the logger before the fields are reset.
                innerLog.quit();
                innerLog.exit();
            }
            // Clearing this sends later level calls back to the Android error log and the cache
            // check; innerLog stays set.
            mSimpleLog = null;
            initialized = false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 设置是否为debug模式
     *
     * @param isDebug true 是debug模式, false不是
     */
    public static void setDebug(boolean isDebug) {
        if (innerLog != null) {
            innerLog.setDebug(isDebug);
        }
    }

    /**
     * 设置日志配置信息，该方法不做任何处理
     *
     * @param logDto 日志配置信息
     * @param service 动态配置接口 {@link IDynConfig}
     */
    @Deprecated
    public static void setNxLogConfig(String logDto, IDynConfig service) {
        // no implementation
    }

    /**
     * 更新日志配置
     *
     * @param config 日志配置日志
     */
    @Deprecated
    public static void updateLogConfig(String config) {
        // Null or empty config strings are dropped.
        if (innerLog != null && !TextUtils.isEmpty(config)) {
            innerLog.updateLogConfig(config);
        }
    }

    /**
     * Replays one queued entry with its own tag, message and showConsole flag.
     */
    private static void writeCachedLog(CachedLogBean e) {
        if (mSimpleLog == null) {
            return;
        }
        byte level = e.getLevel();
        // Levels follow the bytes used by the level methods (1 v, 2 d, 3 i, 4 w, 5 e); any other
        // byte is skipped without output.
        switch (level) {
            case 1:
                mSimpleLog.v(e.getTag(), e.getMessage(), e.isShowConsole());
                break;
            case 2:
                mSimpleLog.d(e.getTag(), e.getMessage(), e.isShowConsole());
                break;
            case 3:
                mSimpleLog.i(e.getTag(), e.getMessage(), e.isShowConsole());
                break;
            case 4:
                mSimpleLog.w(e.getTag(), e.getMessage(), e.isShowConsole());
                break;
            case 5:
                mSimpleLog.e(e.getTag(), e.getMessage(), e.isShowConsole());
                break;
        }
    }
}
