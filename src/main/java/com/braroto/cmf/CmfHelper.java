/*
 * Sets up logging, start parameters and the bundled config once per process, then on its own
 * handler thread checks or downloads a plugin APK. It loads an implementation class from that APK
 * through a DexClassLoader and forwards queries to the PluginHelper it returns. The constructor
 * must run initLog, initParam and initConfigFile in that order. start and stop only post messages,
 * so version detection, pull, upgrade and plugin loading all run on the worker looper. Progress of
 * core init, CDE start and linkshell auth is kept in volatile flags, sent as local broadcasts and
 * passed to the app listener through a main-looper handler. A one-time init report follows once
 * the needed steps finish.
 */
package com.braroto.cmf;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lecloud.uploadservice.UploadStatusListener;
import com.braroto.cmf.log.LogReporter;
import com.braroto.cmf.plugin.PluginHelper;
import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.statistics.ActionType;
import com.braroto.cmf.statistics.CrashLogReporter;
import com.braroto.cmf.statistics.DataReporter;
import com.braroto.cmf.statistics.FieldType;
import com.braroto.cmf.update.DownloadEngine;
import com.braroto.cmf.utils.CpuUtils;
import com.braroto.cmf.utils.DataUtils;
import com.braroto.cmf.utils.DecoderUtils;
import com.braroto.cmf.utils.DeviceUtils;
import com.braroto.cmf.utils.DomainHelper;
import com.braroto.cmf.utils.FileHelper;
import com.braroto.cmf.utils.LocalBroadcastManager;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.MD5Utils;
import com.braroto.cmf.utils.NetworkUtils;
import com.braroto.cmf.utils.SPHelper;
import com.braroto.cmf.utils.StringUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Holds a single instance created by init; every other public entry point reaches it through
 * getInstance, which throws until init has run.
 */
public class CmfHelper {

    /**
     * {@link android.content.Intent Intent}的Action<br/>
     * 初始化成功
     */
    public static final String ACTION_CORE_INIT_SUCCESS = "com.lecloud.cmf.CORE_INIT_SUCCESS";
    /**
     * {@link android.content.Intent Intent}的Action<br/>
     * 初始化失败
     */
    public static final String ACTION_CORE_INIT_FAILED = "com.lecloud.cmf.CORE_INIT_FAILED";
    /**
     * {@link android.content.Intent Intent}的Action<br/>
     * p2p启动成功
     */
    public static final String ACTION_CDE_START_SUCCESS = "com.lecloud.cmf.CDE_START_SUCCESS";
    /**
     * {@link android.content.Intent Intent}的Action<br/>
     * p2p启动失败
     */
    public static final String ACTION_CDE_START_FAILED = "com.lecloud.cmf.CDE_START_FAILED";
    /**
     * {@link android.content.Intent Intent}的Action<br/>
     * linkshell授权成功
     */
    public static final String ACTION_LINKSHELL_AUTH_SUCCESS = "com.lecloud.cmf.LINKSHELL_AUTH_SUCCESS";
    /**
     * {@link android.content.Intent Intent}的Action<br/>
     * linkshell授权失败
     */
    public static final String ACTION_LINKSHELL_AUTH_FAILED = "com.lecloud.cmf.LINKSHELL_AUTH_FAILED";
    /**
     * {@link android.content.Intent Intent}的Action<br/>
     * MediaService断开连接
     */
    public static final String ACTION_MEDIASERVICE_DISCONNECTED = "com.lecloud.cmf.MEDIASERVICE_DISCONNECTED";
    /**
     * 对应{@link #ACTION_CORE_INIT_FAILED #ACTION_CORE_INIT_FAILED}/
     * {@link #ACTION_CDE_START_FAILED #ACTION_CDE_START_FAILED}/
     * {@link #ACTION_LINKSHELL_AUTH_FAILED #ACTION_LINKSHELL_AUTH_FAILED},<br/>
     * 在{@link android.content.Intent Intent}中传递{@link java.lang.String String}类型的失败原因，
     * 从{@link android.content.Intent Intent}中获取Key
     */
    public static final String KEY_FAILED_REASON = "failed_reason";
    // 初始化失败原因
    private static final String FAILED_REASON_CONFIG_FILE_ABNORMAL = "config file abnormal";// 配置文件不正常
    /**
     * The four core-failure reasons: doCoreInitComplete maps each core failure status code to one
     * of these, stores it and puts it in the failure broadcast under KEY_FAILED_REASON.
     */
    private static final String FAILED_REASON_PLUGIN_PULL_FAILED = "plugin pull failed";// 插件拉取失败
    private static final String FAILED_REASON_PLUGIN_INIT_FAILED = "plugin init failed";// 插件初始化失败
    private static final String FAILED_REASON_DEXCLASSLOADER_INIT_FAILED = "DexClassLoader init failed";// DexClassLoader初始化失败
    // p2p/linkshell启动失败原因
    private static final String FAILED_REASON_LIBRARY_LOAD_FAILED = "library load failed";// 库加载失败
    /**
     * Shared by doCdeStartComplete and doLinkShellAuthComplete when they turn a plugin status code
     * into a reason string.
     */
    private static final String FAILED_REASON_MEDIASERVICE_BIND_FAILED = "MediaService bind failed";// MediaService绑定失败
    private static final String FAILED_REASON_AIDL_RETURN_NULL = "AIDL return null";// AIDL接口返回null
    private static final String FAILED_REASON_NATIVE_METHOD_ERROR = "native method error";// 本地方法调用失败
    /**
     * Only the CDE mapping uses this, for status code -6; the linkshell mapping sends the same
     * numeric code to the app-not-certified reason instead.
     */
    private static final String FAILED_REASON_SERVER_PORT_INVALID = "server port invalid";// 服务器端口无效
    // linkshell授权失败原因
    private static final String FAILED_REASON_APP_NOT_CERTIFIED = "app not certified";// app未认证

    /******************************************** 初始化参数key ********************************************/
    // 初始化参数key
    private static final String KEY_RESOURCE_FILE_PATH = "resource_file_path";// 资源文件路径
    /**
     * When true, handleStartMsg and the pull callback first try an upgrade through DownloadEngine
     * and load the plugin only after the upgrade callback fires.
     */
    private static final String KEY_START_AFTER_UPGRADE = "start_after_upgrade"; // 是否升级后启动, 1:是，其他(或没有此key):否
    /**
     * When false, startUpgradeDetect returns at once and initPlugin never replays a request, so
     * this class never starts the plugin's upgrade detection.
     */
    private static final String KEY_MANUAL_START_UPGRADE_DETECT = "manual_start_upgrade_detect";// 是否手动启动升级检测, 1:是，其他(或没有此key):否
    /******************************************** 初始化参数key ********************************************/
    // resource properties文件key（cmf.json）
    private static final String KEY_NAME_MD5 = "md5";
    /**
     * Keys read from cmf.json in initConfigFile; version is always read, serialnumber only for a
     * remote plugin, and md5 only for a bundled one.
     */
    private static final String KEY_NAME_VERSION = "version";
    private static final String KEY_NAME_SERIAL_NUMBER = "serialnumber";
    /**
     * optInt gives 0 for a missing key, so only an explicit 1 switches on only-player mode.
     */
    private static final String KEY_NAME_SDK_TYPE = "sdktype";// 1:lecplayer
    private static final String JSON_FILE_NAME_CMF = "cmf.json";
    /**
     * Loaded by name from the plugin's DexClassLoader; initPlugin needs it to expose a static
     * init(Context, String) and a static getInstance() whose result casts to PluginHelper.
     */
    private static final String FULL_CLASS_NAME_CMF_HELPER = "com.braroto.cmf.core.utils.CmfHelperImpl";
    // 消息
    private static final int MSG_START = 1;
    /**
     * MSG_START and MSG_STOP go to ThreadHandler on the worker looper; codes 3 to 5 go to
     * MainHandler, which only relays listener callbacks on the main thread.
     */
    private static final int MSG_STOP = 2;
    private static final int MSG_CDE_START_COMPLETE = 3;
    private static final int MSG_LINKSHELL_START_COMPLETE = 4;
    private static final int MSG_MEDIASERVICE_DISCONNECTED = 5;

    /**
     * Assigned once inside init's synchronized block; getInstance throws while it is still null.
     */
    private static CmfHelper sSingleton;// 单例
    /**
     * Application context, taken in the constructor so the long-lived singleton does not hold a
     * shorter-lived component context.
     */
    private final Context mContext;
    /**
     * Begins as the caller's raw query string, is replaced by the string initParam rebuilds, may
     * gain &only_lecplayer=1 in initConfigFile, and is finally handed to the plugin's static init.
     */
    private String mStartParams;
    /**
     * Set just before each doCoreInitComplete call; the four negative core codes select the
     * failure path and any other value counts as success.
     */
    private int mCoreStartStatusCode;// 核心启动状态码
    private final String mProcessName;
    /**
     * True only for the pass that did the one-time setup; a later pass with no earlier sequence
     * running resets the timer instead.
     */
    private boolean mFirstTimeStart;// 第一次启动
    /**
     * True once a start sequence has begun; a failed pull sets it back to false so the next start
     * retries pull, upgrade and loading from the beginning.
     */
    private boolean mAlreadyStarted;
    private boolean mManualStartUpgradeDetect;// 是否手动启动升级检测
    /**
     * Guard for reportCmfInit, keeping the log query and the init action report to one per
     * instance.
     */
    private boolean mCmfInitReported;// 初始化完成，是否上报事件
    /**
     * Guards the one-time work in handleStartMsg: version detection, network probe, crash-report
     * setup and device info logging.
     */
    private boolean mCmfInitialized;
    /**
     * Built in initParam as the 32 hex characters of a random UUID with dashes removed, followed
     * by the decimal current time in milliseconds.
     */
    private String mCmfId;// 初始化时生成的ID
    private String mAppId; // app接入的ID
    private String mAppChannel; // app接入的渠道
    private String mResourceFilePath; // 资源文件路径
    private boolean mStartAfterUpgrade; // 是否升级后启动
    /**
     * True when cmf.plugin is not found in assets or the resource file; it decides whether
     * pullPlugin downloads the plugin and which MD5 key initConfigFile reads.
     */
    private boolean mRemoteVersion;// 版本是本地还是远端
    private boolean mOnlyLecPlayer;
    /**
     * Set by startUpgradeDetect even when no helper exists yet; initPlugin reads it under the same
     * lock so a request made before loading is replayed once.
     */
    private volatile boolean mStartUpgradeDetectFlag;// 启动升级检测标志
    /**
     * Version from cmf.json; when empty, detectVersion wipes the plugin folders and handleStartMsg
     * ends core init as config-file-abnormal.
     */
    private String mNativeVersion;// 本地版本
    private String mSerialNumber;// 远端序列号
    private String mNativePluginMd5;// 本地插件MD5值
    private String mRemotePluginMd5;// 远端插件MD5值
    private long mStartTime;
    private OnForceUpgradeListener mOnForceUpgradeListener;// 强制升级监听器
    private OnStartStatusChangeListener mOnStartStatusChangeListener;// 启动状态改变监听器
    /**
     * Assigned when registration is attempted and cleared after unregistering; the null check
     * keeps registerReceiver from registering a second receiver.
     */
    private NetworkBroadcastReceive mNetworkBroadcastReceive;

    /**
     * Set when pullPlugin finds no network; doNetworkChange clears it and starts the pull when
     * connectivity comes back.
     */
    private volatile boolean mNeedStartPull;// 是否需要开启拉取
    /**
     * Set as soon as initPlugin begins, before loading can fail; getUpgradePercentage switches
     * from download progress to plugin progress on it.
     */
    private volatile boolean mPluginInitialized;
    /**
     * These completion flags are read by the public getters from any thread and written from start
     * handling and plugin callbacks, hence volatile.
     */
    private volatile boolean mCoreInitCompleted;
    private volatile boolean mCdeStartCompleted;
    private volatile boolean mLinkShellAuthCompleted;
    private volatile String mCoreInitFailedReason;// 初始化失败原因
    private volatile String mLinkShellAuthFailedReason;
    private volatile String mCdeStartFailedReason;
    /**
     * Null until initPlugin succeeds and reset to null on a loading exception; each delegating
     * accessor checks it and falls back to null, 0 or false.
     */
    private volatile PluginHelper mPluginHelper;// 插件助手
    /**
     * Created lazily by pullPlugin or upgradePlugin, and closed and nulled before the plugin is
     * loaded or on stop(true).
     */
    private volatile DownloadEngine mDownloadEngine;// 下载管理者
    /**
     * Looper of the HandlerThread made in the constructor; stop(true) quits it, after which start
     * and stop messages are no longer handled.
     */
    private volatile Looper mThreadLooper;
    private volatile ThreadHandler mThreadHandler;// 线程处理者
    private volatile MainHandler mMainHandler;// 主线程处理者

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param params  参数
     */
    private CmfHelper(Context context, String params) {
        // Calls getApplicationContext on the argument, so a null context fails here; init checks
        // for null first.
        mContext = context.getApplicationContext();
        mStartParams = params;
        // Used to name the worker thread and in the start and stop logs, so several processes of
        // one app can be told apart.
        mProcessName = DeviceUtils.getProcessName(mContext, android.os.Process.myPid());
        // 线程
        HandlerThread handlerThread = new HandlerThread("[" + mProcessName + "]");
        // A dedicated thread keeps file checks, MD5 hashing, download setup and class loading off
        // the thread that calls start and stop.
        handlerThread.start();
        mThreadLooper = handlerThread.getLooper();
        mThreadHandler = new ThreadHandler(mThreadLooper);
        // Bound to the main looper so every OnStartStatusChangeListener callback runs on the main
        // thread, whatever thread the plugin reports from.
        mMainHandler = new MainHandler(Looper.getMainLooper());
        // The map may be null; initLog and initParam each have a branch that fills in defaults in
        // that case.
        HashMap<String, String> params_map = StringUtils.parseParams(mStartParams);

        // Order matters. initLog stores the normalised log settings in SPHelper, and initParam
        // reads them back to build mStartParams. initConfigFile needs the resource path from
        // initParam and appends to the mStartParams that initParam builds.
        initLog(params_map);
        // Rewrites mStartParams from scratch, so nothing must append to it before this call.
        initParam(params_map);
        initConfigFile();
        DomainHelper.init(params_map);
        DataReporter.init(mContext.getPackageName());
        LogReporter.init(mContext, params_map);
    }

    /**
     * 初始化日志
     *
     * @param params_map 参数
     */
    private void initLog(HashMap<String, String> params_map) {
        // Clears the five stored log keys first, so values from an earlier run cannot survive when
        // the new params leave them out.
        SPHelper sphelper = SPHelper.getInstance(mContext);
        if (sphelper.contains("log_level")) {
            sphelper.remove("log_level");
        }
        if (sphelper.contains("log_type")) {
            sphelper.remove("log_type");
        }
        if (sphelper.contains("log_size_capacity")) {
            sphelper.remove("log_size_capacity");
        }
        if (sphelper.contains("log_dir")) {
            sphelper.remove("log_dir");
        }
        if (sphelper.contains("cde_log_name")) {
            sphelper.remove("cde_log_name");
        }
        // log_type works as a bit mask here: bits 1 and 2 (mask 3) keep logcat output, bit 4 turns
        // on file logging, and 0 turns off both.
        int log_level = 30;// 默认
        int log_type = 3;// 默认
        int log_size_capacity = 2097152;// 默认:2M
        String log_dir = null;// 默认
        String cde_log_name = "cde.log";// 默认
        // With no params at all, type 7 keeps logcat and writes cmf.log to the default play-log
        // root, and all five values are stored for initParam.
        if (params_map == null) {
            log_type = 7;
            log_dir = PluginManager.getPlayLogRootPath(mContext);
            Logger.setLogLevel(log_level);
            Logger.LogWriter.init(log_dir + "cmf.log", log_size_capacity);
            sphelper.putInt("log_level", log_level);
            sphelper.putInt("log_type", log_type);
            sphelper.putInt("log_size_capacity", log_size_capacity);
            sphelper.putString("log_dir", log_dir);
            sphelper.putStringAndCommit("cde_log_name", cde_log_name);
            return;
        }
        // 日志级别
        String str_log_level = params_map.get("log_level");
        // Missing or non-numeric values keep the default, and a value that parses below zero is
        // reset to 30.
        if (StringUtils.isNumeric(str_log_level)) {
            log_level = Integer.parseInt(str_log_level);
            if (log_level < 0) {
                log_level = 30;// 默认
            }
        }
        sphelper.putInt("log_level", log_level);
        Logger.setLogLevel(log_level);
        // APK日志类型
        String str_log_type = params_map.get("log_type");
        if (StringUtils.isNumeric(str_log_type)) {
            log_type = Integer.parseInt(str_log_type);
            if (log_type < 0) {
                log_type = 3;// 默认
            }
        }
        sphelper.putInt("log_type", log_type);
        // Type 0 stores only level and type, so log_dir stays absent and initParam forwards no
        // log_file or log_size_capacity.
        if (log_type == 0) {
            Logger.setOutputToLogcat(false);
            sphelper.commit();
            return;
        }
        // Example: type 4 turns logcat off here and still reaches the file setup below, while type
        // 3 keeps logcat on and the next check returns with no file writer.
        if ((log_type & 3) == 0) {
            Logger.setOutputToLogcat(false);
        }
        if ((log_type & 4) == 0) {
            sphelper.commit();
            return;
        }
        // 日志大小
        String str_log_size_capacity = params_map.get("log_size_capacity");
        if (StringUtils.isNumeric(str_log_size_capacity)) {
            log_size_capacity = Integer.parseInt(str_log_size_capacity);
            if (log_size_capacity <= 0) {
                log_size_capacity = 2097152;// 默认:2M
            }
        }
        sphelper.putInt("log_size_capacity", log_size_capacity);
        // 日志存放位置，目录或文件的绝对路径
        log_dir = params_map.get("log_dir");
        if (StringUtils.isEmpty(log_dir)) {
            log_dir = params_map.get("log_file");
            if (StringUtils.isEmpty(log_dir)) {
                log_dir = PluginManager.getPlayLogRootPath(mContext);
                sphelper.putString("cde_log_name", cde_log_name);
                sphelper.putStringAndCommit("log_dir", log_dir);
                Logger.LogWriter.init(log_dir + "cmf.log", log_size_capacity);
                return;
            }
        }
        File tmp = new File(log_dir);
        // A path naming an existing file is split into a directory and the CDE log name; for
        // a/b/my.log, CDE logs to my.log while cmf.log goes into a/b. A path that is not an
        // existing file is treated as a directory.
        if (tmp.isFile()) {// 存放日志的文件
            cde_log_name = tmp.getName();
            tmp = tmp.getParentFile();
            if (tmp == null) {
                log_dir = PluginManager.getPlayLogRootPath(mContext);
                sphelper.putString("cde_log_name", cde_log_name);
                sphelper.putStringAndCommit("log_dir", log_dir);
                Logger.LogWriter.init(log_dir + "cmf.log", log_size_capacity);
                return;
            }
        }
        sphelper.putString("cde_log_name", cde_log_name);
        // Permission bits are set before and after mkdirs; a mkdirs failure is only logged, and
        // the read/write check below decides what happens next.
        tmp.setExecutable(true);
        try {
            if (!tmp.exists()) {
                tmp.mkdirs();
            }
        } catch (Throwable t) {
            Logger.e(t.toString());
        }
        tmp.setReadable(true);
        tmp.setWritable(true);
        // The trailing separator lets callers append names directly, as in log_dir + "cmf.log"
        // here and log_dir + cde_log_name in initParam.
        log_dir = tmp.getAbsolutePath() + File.separator;
        Logger.i("log dir(%s), can read(%s), can write(%s)", log_dir, tmp.canRead(), tmp.canWrite());
        // A directory is stored only if it is readable and writable after these steps; otherwise
        // both cmf.log and the stored directory switch to the default play-log root.
        if (tmp.canWrite() && tmp.canRead()) {// 拥有读写权限
            sphelper.putStringAndCommit("log_dir", log_dir);
            Logger.LogWriter.init(log_dir + "cmf.log", log_size_capacity);
        } else {// 若没有读写权限，则使用默认日志目录
            log_dir = PluginManager.getPlayLogRootPath(mContext);
            sphelper.putStringAndCommit("log_dir", log_dir);
            Logger.LogWriter.init(log_dir + "cmf.log", log_size_capacity);
        }
    }

    /**
     * 初始化参数
     *
     * @param params_map 参数
     */
    private void initParam(HashMap<String, String> params_map) {
        Logger.i("original params(%s)", mStartParams);
        SPHelper sphelper = SPHelper.getInstance(mContext);
        // Reads back what initLog stored, so the plugin gets the normalised values rather than the
        // caller's raw ones.
        int log_level = sphelper.getInt("log_level", 30);// 默认
        int log_type = sphelper.getInt("log_type", 3);// 默认
        int log_size_capacity = sphelper.getInt("log_size_capacity", 2097152);// 默认:2M
        String log_dir = sphelper.getString("log_dir");// 默认
        String cde_log_name = sphelper.getString("cde_log_name", "cde.log");// 默认
        StringBuilder builder = new StringBuilder();
        builder.append("log_level=").append(log_level);
        builder.append("&log_type=").append(log_type);
        // Only present when initLog stored a directory, that is when file logging is on; e.g. dir
        // "d/" and name "cde.log" give log_file=d/cde.log.
        if (!StringUtils.isEmpty(log_dir)) {
            builder.append("&log_file=").append(log_dir + cde_log_name);
            builder.append("&log_size_capacity=").append(log_size_capacity);
        }
        // Null params: no resource path, app id "0", and no custom keys forwarded.
        if (params_map == null) {
            mResourceFilePath = null;
            mAppId = "0";
            builder.append("&app_id=").append(mAppId);
        } else {
            // 渠道
            mAppChannel = params_map.get("app_channel");
            // 资源文件路径
            mResourceFilePath = params_map.get(KEY_RESOURCE_FILE_PATH);
            // The resource path is kept only when it names an existing, readable, non-directory
            // file; otherwise it is set to null before initConfigFile uses it.
            if (!StringUtils.isEmpty(mResourceFilePath)) {
                File file = new File(mResourceFilePath);
                if (!file.exists()) {
                    Logger.i("resource file does not exist(%s)", mResourceFilePath);
                    mResourceFilePath = null;
                } else if (file.isDirectory()) {
                    Logger.i("resource file is not a file(%s)", mResourceFilePath);
                    mResourceFilePath = null;
                } else if (!file.canRead()) {
                    Logger.i("resource file cannot be read(%s)", mResourceFilePath);
                    mResourceFilePath = null;
                }
            }
            // 是否升级后启动
            mStartAfterUpgrade = "1".equals(params_map.get(KEY_START_AFTER_UPGRADE));
            // 是否手动启动升级检测
            mManualStartUpgradeDetect = "1".equals(params_map.get(KEY_MANUAL_START_UPGRADE_DETECT));
            builder.append("&app_id=");
            // app ID
            if (!StringUtils.isEmpty(params_map.get("app_id"))) {
                mAppId = params_map.get("app_id");
            } else {
                mAppId = "0";
            }
            // 需手动添加app ID
            builder.append(mAppId);
            // 添加自定义参数
            for (Iterator<Map.Entry<String, String>> iterator = params_map.entrySet().iterator(); iterator
                    .hasNext(); ) {
                Map.Entry<String, String> entry = iterator.next();
                // Keys already rebuilt above, the resource path and use_strengthen_version are
                // dropped; every other pair is appended as given, in HashMap order and without
                // encoding.
                if ("app_id".equals(entry.getKey()) || "log_file".equals(entry.getKey())
                        || "log_level".equals(entry.getKey())
                        || "log_type".equals(entry.getKey())
                        || "log_dir".equals(entry.getKey())
                        || "log_size_capacity".equals(entry.getKey())
                        || KEY_RESOURCE_FILE_PATH.equals(entry.getKey())
                        || "use_strengthen_version".equals(entry.getKey())) {
                    continue;
                }
                // Example: "app_id=12&foo=bar&log_level=10" becomes
                // "log_level=10&log_type=3&app_id=12&foo=bar&cmfid=…", with no log_file because
                // type 3 has no file bit.
                builder.append("&").append(entry.getKey()).append("=").append(entry.getValue());
            }
        }
        // Made fresh for each instance, so every process start sends a new cmfid to the plugin and
        // to reports.
        mCmfId = UUID.randomUUID().toString().replaceAll("-", "") + System.currentTimeMillis();
        // 添加CmfId
        builder.append("&cmfid=").append(mCmfId);
        mStartParams = builder.toString();
    }

    /**
     * 初始化配置文件，如MD5
     */
    private void initConfigFile() {
        SPHelper sphelper = SPHelper.getInstance(mContext);
        // The plugin counts as remote when cmf.plugin is missing from assets or the resource file;
        // this decides whether pullPlugin downloads it and which MD5 key is read below.
        mRemoteVersion = !FileHelper.existFileInAssets(mContext, "cmf.plugin",
                mResourceFilePath);
        String content = DataUtils.getAssetsContent(mContext, JSON_FILE_NAME_CMF,
                mResourceFilePath);
        // No config content leaves mNativeVersion null, which later sends handleStartMsg to the
        // config-file-abnormal path; the stored gitid is dropped too.
        if (StringUtils.isEmpty(content)) {
            if (sphelper.contains("gitid")) {
                sphelper.removeAndCommit("gitid");
            }
            return;
        }
        try {
            JSONObject jsonobject = new JSONObject(content);
            String gitid = jsonobject.optString("gitid");
            // A stored gitid is kept only while the current config supplies one, and it is removed
            // otherwise.
            if (!StringUtils.isEmpty(gitid)) {
                Logger.setGitId(gitid);
                sphelper.putStringAndCommit("gitid", gitid);
            } else if (sphelper.contains("gitid")) {
                sphelper.removeAndCommit("gitid");
            }
            mNativeVersion = jsonobject.optString(KEY_NAME_VERSION);
            if (mRemoteVersion) {
                mSerialNumber = jsonobject.optString(KEY_NAME_SERIAL_NUMBER);
                // The remote checksum key is the ABI string with "md5" appended; if getCpuAbi
                // returned X, the key read is Xmd5.
                mRemotePluginMd5 = jsonobject.optString(CpuUtils.getCpuAbi() + KEY_NAME_MD5);
            } else {
                mNativePluginMd5 = jsonobject.optString(KEY_NAME_MD5);
            }
            // When true, " &only_lecplayer=1" is added to the plugin params, and CDE and linkshell
            // events are then ignored by this class.
            mOnlyLecPlayer = (jsonobject.optInt(KEY_NAME_SDK_TYPE) == 1);
            if (mOnlyLecPlayer) {
                mStartParams += "&only_lecplayer=1";
            }
        } catch (Exception exception) {
            // Any exception removes the stored gitid; if parsing failed, the version stays null
            // and start later reports config-file-abnormal.
            Logger.e(exception.toString());
            if (sphelper.contains("gitid")) {
                sphelper.removeAndCommit("gitid");
            }
        }
    }

    /**
     * 初始化
     *
     * @param context 上下文
     * @param params  参数列表
     */
    public static void init(Context context, String params) {
        // Double-checked creation: only the first call builds the instance, and later calls with
        // other params are silently ignored.
        if (context == null) {
            throw new IllegalArgumentException("Illegal Context argument.");
        }
        if (sSingleton == null) {
            synchronized (CmfHelper.class) {
                if (sSingleton == null) {
                    long time = System.nanoTime();
                    sSingleton = new CmfHelper(context, params);
                    Logger.i("spend time(%s)", StringUtils.formatTime(System.nanoTime() - time));
                }
            }
        }
    }

    /**
     * 设置插件ClassLoader的父加载器
     *
     * @param classloader 父加载器
     */
    public static void setParentClassLoader(ClassLoader classloader) {
        // Handed straight to PluginManager; a null loader is accepted and logged as "null".
        Logger.i("ClassLoader(%s)", classloader == null ? "null" : classloader.toString());
        PluginManager.setParentClassLoader(classloader);
    }

    /**
     * 获取实例
     *
     * @return 实例
     */
    public static CmfHelper getInstance() {
        // Throws rather than creating an instance, since construction needs the Context and params
        // that only init receives.
        if (sSingleton == null) {
            throw new IllegalStateException("Not initialized");
        }
        return sSingleton;
    }

    /**
     * 启动
     */
    public void start() {
        Logger.i("the process name(%s)", mProcessName);
        // Only posts MSG_START; repeated calls queue repeated passes that handleStartMsg tells
        // apart through mCmfInitialized and mAlreadyStarted.
        mThreadHandler.sendEmptyMessage(MSG_START);
    }

    /**
     * 停止
     *
     * @param destroy 是否需要释放资源
     */
    public void stop(boolean destroy) {
        Logger.i("the process name(%s), exit(%s)", mProcessName, destroy);
        // The flag travels in msg.obj; true also closes the download engine, data reporter and log
        // writer and quits the worker looper, so later start calls are not processed.
        mThreadHandler.sendMessage(mThreadHandler.obtainMessage(MSG_STOP, Boolean.valueOf(destroy)));
    }

    /**
     * 是否只有lecplayer
     */
    public boolean isOnlyPlayer() {
        return mOnlyLecPlayer;
    }

    /**
     * 开始升级检测
     */
    public synchronized void startUpgradeDetect() {
        // Goes on only when manual detection is enabled and no request has been recorded yet, so a
        // second call does nothing.
        if (!(mManualStartUpgradeDetect && !mStartUpgradeDetectFlag)) {
            return;
        }
        mStartUpgradeDetectFlag = true;
        // Without a helper, the flag alone records the request and initPlugin replays it after
        // core init completes.
        if (mPluginHelper == null) {
            // 插件尚未初始化，则在插件初始化完成后再执行startUpgradeDetect
            Logger.i("after the completion of the plugin initialization start upgrade detect.");
            return;
        }
        Logger.i("manual start the upgrade detect.");
        mPluginHelper.startUpgradeDetect();
    }

    /**
     * 获取P2P端口
     *
     * @return P2P端口
     */
    public long getCdePort() {
        // Each delegating accessor from here on returns null, 0 or false while mPluginHelper is
        // null, that is before initPlugin succeeds or after it failed.
        return mPluginHelper != null ? mPluginHelper.getCdePort() : 0L;
    }

    /**
     * 获取P2P版本号
     *
     * @return P2P版本号
     */
    public String getCdeVersion() {
        return mPluginHelper != null ? mPluginHelper.getCdeVersion() : null;
    }

    /**
     * 获取LecPlayer版本号
     *
     * @return LecPlayer版本号
     */
    public String getLecPlayerVersion() {
        return mPluginHelper != null ? mPluginHelper.getLecPlayerVersion() : null;
    }

    /**
     * 获取上报用P2P版本
     */
    private String getCdeReportVersion() {
        return mPluginHelper != null ? mPluginHelper.getCdeReportVersion() : null;
    }

    /**
     * 获取上报用LinkShell版本
     */
    private String getLinkShellVersion() {
        return mPluginHelper != null ? mPluginHelper.getLinkShellVersion() : null;
    }

    /**
     * 获取电池电量百分比
     *
     * @return 电池电量百分比
     */
    private String getBatteryPercentage() {
        return mPluginHelper != null ? mPluginHelper.getBatteryPercentage() : null;
    }

    /**
     * 获取 CMF 版本号
     *
     * @return CMF 版本号
     */
    public String getVersion() {
        // Reads use_version written by detectVersion; null before the first start and after a
        // config-abnormal detection.
        return SPHelper.getInstance(mContext).getString("use_version", null);
    }

    /**
     * 获取配置文件中的SDK版本号
     */
    public String getSdkVersion() {
        return mNativeVersion;
    }

    /**
     * 获取完整信息
     *
     * @return 完整信息
     */
    public String getAllVersion() {
        // CMF 版本，P2P版本，LEC 版本
        return String.format("%s(CDE: %s-%s / LEC: %s)", getVersion(), getCdeVersion(),
                getCdePort(), getLecPlayerVersion());
    }

    /**
     * 获取linkshell URL
     *
     * @param originalUrl 原始url地址
     * @param complete    是否返回完整的url
     */
    public String getLinkShellUrl(String originalUrl, boolean complete) {
        return mPluginHelper != null ? mPluginHelper.getLinkShellUrl(originalUrl, complete) : null;
    }

    /**
     * 获取点播缓存URL
     */
    public String getCacheUrlWithData(String id, String definition, String g3Url, String originalTsMd5) {
        return mPluginHelper != null ? mPluginHelper.getCacheUrlWithData(id, definition, g3Url, originalTsMd5) : null;
    }

    /**
     * 获取给定电话号码对应的支持号码
     *
     * @param phoneNumber 电话号码
     */
    public String getSupportNumber(String phoneNumber) {
        return mPluginHelper != null ? mPluginHelper.getSupportNumber(phoneNumber) : null;
    }

    /**
     * 预加载
     *
     * @return 是否预加载成功
     */
    public boolean preload(MediaSource mediaSource) {
        return mPluginHelper != null ? mPluginHelper.preload(mediaSource) : false;
    }

    /**
     * 停止预加载
     */
    public void stopPreload() {
        if (mPluginHelper != null) {
            mPluginHelper.stopPreload();
        }
    }

    /**
     * 停止免流量模式
     */
    public void stopFreeFlowMode() {
        if (mPluginHelper != null) {
            mPluginHelper.stopFreeFlowMode();
        }
    }

    /**
     * 开启免流量模式
     */
    public boolean openFreeFlowMode() {
        return mPluginHelper != null ? mPluginHelper.openFreeFlowMode() : false;
    }

    /**
     * 初始化是否完成
     */
    public boolean coreInitComplete() {
        return mCoreInitCompleted;
    }

    /**
     * p2p启动是否完成
     */
    public boolean cdeStartComplete() {
        return mCdeStartCompleted;
    }

    /**
     * linkshell授权是否完成
     */
    public boolean linkShellAuthComplete() {
        return mLinkShellAuthCompleted;
    }

    /**
     * 获取初始化失败原因
     */
    public String coreInitFailedReason() {
        return mCoreInitFailedReason;
    }

    /**
     * 获取linkshell授权失败原因
     */
    public String linkShellAuthFailedReason() {
        return mLinkShellAuthFailedReason;
    }

    /**
     * 获取p2p启动失败原因
     */
    public String cdeStartFailedReason() {
        return mCdeStartFailedReason;
    }

    /**
     * 核心是否准备好
     */
    public boolean coreReady() {
        // True only once initPlugin has published a helper; coreInitComplete is also true after
        // failures, so the two can differ.
        return mPluginHelper != null;
    }

    /**
     * p2p模块是否准备好
     */
    public boolean cdeReady() {
        return mPluginHelper != null ? mPluginHelper.cdeReady() : false;
    }

    /**
     * linkshell模块是否准备好
     */
    public boolean linkShellReady() {
        return mPluginHelper != null ? mPluginHelper.linkShellReady() : false;
    }

    /**
     * 获取升级百分比<br/>
     * 插件未初始化时返回拉取进度，否则返回插件的升级进度
     *
     * @return 百分比
     */
    public int getUpgradePercentage() {
        // Because the flag is set as soon as initPlugin starts, progress switches to the plugin
        // even when loading then fails, and 0 is returned.
        if (!mPluginInitialized) {
            return mDownloadEngine != null ? mDownloadEngine.getDownloadPercentage() : 0;
        } else {
            return mPluginHelper != null ? mPluginHelper.getUpgradePercentage() : 0;
        }
    }

    /**
     * 获取Cmf ID，初始化时生成
     */
    public String getCmfId() {
        return mCmfId;
    }

    /**
     * 获取 APP ID
     *
     * @return APP ID
     */
    public String getAppId() {
        return mAppId;
    }

    /**
     * 获取上下文
     *
     * @return 上下文
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * 设置强制升级监听器
     *
     * @param listener 强制升级监听器
     */
    public void setOnForceUpgradeListener(OnForceUpgradeListener listener) {
        mOnForceUpgradeListener = listener;
    }

    /**
     * 设置启动状态改变监听器
     */
    public void setOnStartStatusChangeListener(OnStartStatusChangeListener listener) {
        mOnStartStatusChangeListener = listener;
    }

    /**
     * 设置uid，用于上传指定日志
     *
     * @param uid 唯一id
     */
    public void setUid(String uid) {
        LogReporter.getInstance().setUid(uid);
    }

    /**
     * 启动日志上传任务
     *
     * @param clientId      联系方式
     * @param feedBack      反馈信息
     * @param statusListener 上传状态监听
     * @return 返回任务id，可以通过这个id去关闭这个任务
     */
    public String startLogUpload(String clientId, String feedBack, UploadStatusListener statusListener) {
        // Passes false as the first argument, while reportCmfInit passes true with no client id or
        // listener.
        return LogReporter.getInstance().startUpload(false, clientId, feedBack, statusListener);
    }

    /**
     * 停止日志上传任务
     */
    public void stopLogUpload(String uploadId) {
        LogReporter.getInstance().stopUpload(uploadId);
    }

    /**
     * 停止所有日志上传任务<br/>
     */
    public void stopAllLogUploads() {
        LogReporter.getInstance().stopAllUploads();
    }

    /**
     * 线程处理者
     */
    private final class ThreadHandler extends Handler {
        public ThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the HandlerThread, so start and stop passes never overlap; unknown codes are
            // ignored.
            switch (msg.what) {
                case MSG_START:
                    handleStartMsg();
                    break;
                case MSG_STOP:
                    // Unboxes the Boolean that stop placed in msg.obj.
                    handleStopMsg((Boolean) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 主线程处理者，用于回调监听器
     */
    private final class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The listener field is read when the message is handled, so one set after the event
            // was queued still receives it; with no listener the event is dropped.
            switch (msg.what) {
                case MSG_CDE_START_COMPLETE:
                    if (mOnStartStatusChangeListener != null) {
                        // The Integer cast matches the int that the do*Complete methods autobox
                        // into obtainMessage.
                        mOnStartStatusChangeListener.onCdeStartComplete((Integer) msg.obj);
                    }
                    break;
                case MSG_LINKSHELL_START_COMPLETE:
                    if (mOnStartStatusChangeListener != null) {
                        mOnStartStatusChangeListener.onLinkShellStartComplete((Integer) msg.obj);
                    }
                    break;
                case MSG_MEDIASERVICE_DISCONNECTED:
                    if (mOnStartStatusChangeListener != null) {
                        mOnStartStatusChangeListener.onMediaServiceDisconnected();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 处理启动消息
     */
    private void handleStartMsg() {
        // One-time work per instance; the timer starts before detection so that work counts in the
        // first duration logged.
        if (!mCmfInitialized) {
            mCmfInitialized = true;
            mFirstTimeStart = true;
            mStartTime = System.nanoTime();
            detectVersion();
            NetworkUtils.detectNetwork(mContext);
            reportCrashLog();
            String cpuInfo = CpuUtils.getCpuInfo();
            String build_info = DeviceUtils.getBuildInfo();
            String mediacodec_info = DecoderUtils.getMediaCodecInfo();
            if (!StringUtils.isEmpty(cpuInfo)) {
                Logger.i(">>>>>>>>CpuInfo<<<<<<<<" + cpuInfo);
            }
            if (!StringUtils.isEmpty(build_info)) {
                Logger.i(">>>>>>>BuildInfo<<<<<<<" + build_info);
            }
            if (!StringUtils.isEmpty(mediacodec_info)) {
                Logger.i(">>>>>MediaCodecInfo<<<<<" + mediacodec_info);
            }
        } else {
            mFirstTimeStart = false;
        }
        // Registered on every pass and removed on every stop, pairing with handleStopMsg.
        registerReceiver();
        // Later pass after a sequence began: while pull or upgrade is still running nothing
        // happens; otherwise the last core result is announced again with a fresh timer and the
        // plugin restarted.
        if (mAlreadyStarted) {
            if (!coreInitComplete()) {
                return;
            }
            // 初始化已完成
            mStartTime = System.nanoTime();
            doCoreInitComplete();
            if (mPluginHelper != null) {
                mPluginHelper.start();
            }
        } else {
            mAlreadyStarted = true;
            // First pass keeps the timer set above; a pass after a failed pull starts it now.
            if (!mFirstTimeStart) {
                mStartTime = System.nanoTime();
            }
            // 若版本号为空，则配置文件有问题
            if (StringUtils.isEmpty(mNativeVersion)) {
                // mAlreadyStarted stays true, so each later start announces this same failure
                // again instead of retrying.
                Logger.e(FAILED_REASON_CONFIG_FILE_ABNORMAL + ".");
                mCoreStartStatusCode = OnStartStatusChangeListener.STATUS_CODE_CONFIG_FILE_ABNORMAL;
                doCoreInitComplete();
                return;
            }
            // 开始拉取插件
            if (pullPlugin()) {
                return;
            }
            // 开始升级
            if (upgradePlugin()) {
                return;
            }
            // The engine is needed only for pull and upgrade, so it is closed before the plugin is
            // loaded.
            if (mDownloadEngine != null) {
                mDownloadEngine.close();
                mDownloadEngine = null;
            }
            initPlugin();
            // 启动插件
            if (mPluginHelper != null) {
                // initPlugin leaves the helper null on failure, hence the check.
                mPluginHelper.start();
            }
        }
    }

    /**
     * 处理停止消息
     *
     * @param close 关闭
     */
    private void handleStopMsg(boolean close) {
        // Receiver and plugin are stopped on every stop; the resources below are released only
        // when close is true.
        unregisterReceiver();
        if (mPluginHelper != null) {
            mPluginHelper.stop();
        }
        if (close) {
            if (mDownloadEngine != null) {
                mDownloadEngine.close();
                mDownloadEngine = null;
            }
            // Close failures are swallowed so the log writer is still closed and the looper still
            // quits.
            try {
                DataReporter.getInstance().close();
            } catch (Exception e) {
            }
            try {
                Logger.LogWriter.getInstance().close();
            } catch (Exception e) {
            }
            // After this the worker thread ends; a later start is never handled.
            mThreadLooper.quit();
        }
    }

    /**
     * 检测版本<br/>
     * 比较本地记录的插件版本与配置文件中的版本，确定使用的版本并清理过期的插件文件
     */
    private void detectVersion() {
        SPHelper sphelper = SPHelper.getInstance(mContext);
        // 本地插件版本
        String localVersion = sphelper.getString("local_version",
                null);
        Logger.i("native plugin version(%s), local plugin version(%s), sdk remote version(%s)",
                mNativeVersion, localVersion, mRemoteVersion);
        String path = PluginManager.getApkRootPath(mContext);
        // 若配置文件异常，则删除插件路径下的所有文件
        if (StringUtils.isEmpty(mNativeVersion)) {
            // With no valid config, the plugin and native-library folders are wiped, cmf.plugin is
            // extracted again as cmf-native.apk and use_version is cleared.
            FileHelper.deleteFileOrDir(new File(path), true);
            FileHelper.deleteFileOrDir(new File(PluginManager.getLibRootPath(mContext)), true);
            FileHelper.extractFileFromAssets(mContext, "cmf.plugin", path
                    + "cmf-native.apk", mResourceFilePath);
            sphelper.putStringAndCommit("use_version", null);
            return;
        }
        String usefulVersion = null;
        // 升级文件
        File patch_update_file = new File(path, "cmf-upgrade.apk");
        // 下载文件
        File patch_download_file = new File(path, "cmf-download.apk");
        // Versions compare as plain strings, so "1.10" sorts below "1.9" and string order alone
        // picks the branch.
        if (!StringUtils.isEmpty(localVersion) && (localVersion.compareTo(mNativeVersion) >= 0)) {
            /*
             * 本地版本大于等于native版本
             */
            if (localVersion.compareTo(mNativeVersion) > 0) {
                /*
                 * 本地版本大于native版本，若本地既没有升级文件也没有下载文件，则使用native版本
                 */
                usefulVersion = (patch_update_file.exists() || patch_download_file.exists()) ? localVersion
                        : mNativeVersion;

                // The native library folder is cleared whenever the stored version is newer,
                // whether or not the apk files are kept.
                FileHelper.deleteFileOrDir(new File(PluginManager.getLibRootPath(mContext)), true);

            } else {
                // 版本相同，删除升级和下载文件
                usefulVersion = localVersion;
                // Equal versions keep the apk folder but delete any pending upgrade and download
                // files.
                if (patch_update_file.exists()) {
                    patch_update_file.delete();
                }
                if (patch_download_file.exists()) {
                    patch_download_file.delete();
                }
            }
        } else {
            // 本地版本为空或低于native版本，删除文件
            usefulVersion = mNativeVersion;
            // Example: stored "2.0" against config "2.1", or nothing stored, removes all plugin
            // files and libraries and adopts the config version.
            FileHelper.deleteFileOrDir(new File(path), true);
            FileHelper.deleteFileOrDir(new File(PluginManager.getLibRootPath(mContext)), true);
        }
        // Both keys get the chosen version; use_version is what getVersion returns and what the
        // init report sends.
        sphelper.putString("local_version", usefulVersion);
        sphelper.putStringAndCommit("use_version", usefulVersion);
        // Bundled plugin only: cmf-native.apk is extracted again, with libraries cleared, when it
        // is missing or its MD5 differs from cmf.json's md5. Remote plugins are checked in
        // pullPlugin.
        if (!mRemoteVersion) {
            // MD5校验
            File file = new File(path, "cmf-native.apk");
            if (!file.exists() || !MD5Utils.checkFileMD5(file, mNativePluginMd5)) {
                if (file.exists()) {
                    file.delete();
                }
                FileHelper.deleteFileOrDir(new File(PluginManager.getLibRootPath(mContext)), true);
                FileHelper.extractFileFromAssets(mContext, "cmf.plugin",
                        file.getAbsolutePath(), mResourceFilePath);
            }
        }
    }

    /**
     * 上报崩溃日志
     */
    private void reportCrashLog() {
        // Fills CrashLogReporter's request and post parameters with device id, MACs, IP and app
        // id, then starts its report task.
        CrashLogReporter.doInit(mContext.getApplicationContext());
        CrashLogReporter.getInstance().getRequestParams().setDeviceId(DeviceUtils.getIMEI(mContext));
        String mac = null;
        // The active link's MAC comes first and the other interface's MAC, if any, follows after
        // "*", e.g. eth "a" and wlan "b" give "a*b".
        if (NetworkUtils.isEthernetNetwork()) { // 以太网
            mac = NetworkUtils.getEthMac(":");
            String wlan_mac = NetworkUtils.getWlanMac(":");
            if (!StringUtils.isEmpty(wlan_mac)) {
                mac += "*" + wlan_mac;
            }
        } else {
            mac = NetworkUtils.getWlanMac(":");
            String eth_mac = NetworkUtils.getEthMac(":");
            if (!StringUtils.isEmpty(eth_mac)) {
                mac += "*" + eth_mac;
            }
        }
        CrashLogReporter.getInstance().getRequestParams().setMac(mac);
        // 上报App ID
        CrashLogReporter.getInstance().getRequestParams().setAppId(mAppId);
        CrashLogReporter.getInstance().getRequestParams().setDeviceType(DeviceUtils.getDeviceName());

        CrashLogReporter.getInstance().getPostParams().setType("dump");
        CrashLogReporter.getInstance().getPostParams().setSessionId("76658299");
        CrashLogReporter.getInstance().getPostParams().setMac(mac);
        CrashLogReporter.getInstance().getPostParams().setIp(NetworkUtils.getIP());
        CrashLogReporter.getInstance().getPostParams().setImei(DeviceUtils.getIMEI(mContext));
        // 上报App ID
        CrashLogReporter.getInstance().getPostParams().setAppId(mAppId);
        // 开始启动上报任务
        CrashLogReporter.getInstance().startReportTask();
    }

    /**
     * 若本地插件不存在或MD5校验失败，则开始拉取插件
     *
     * @return true,正在拉取(或等待网络后拉取)<br/>
     * false,无需拉取
     */
    private boolean pullPlugin() {
        // Reset on every call; only the offline branch below sets it again.
        mNeedStartPull = false;
        if (!mRemoteVersion) {
            return false;
        }
        File file = new File(PluginManager.getApkRootPath(mContext),
                "cmf-native.apk");
        // A present cmf-native.apk that matches the ABI-specific remote MD5 needs no download.
        if (file.exists() && MD5Utils.checkFileMD5(file, mRemotePluginMd5)) {
            return false;
        }
        // Libraries are cleared before a pull so none from the replaced apk remain.
        FileHelper.deleteFileOrDir(new File(PluginManager.getLibRootPath(mContext)), true);
        // An engine left by an earlier pass is reused; a new one gets app id, cmf id and channel.
        if (mDownloadEngine == null) {
            mDownloadEngine = new DownloadEngine(mContext, false);
            mDownloadEngine.init(mAppId, mCmfId, mAppChannel);
        }
        // 拉取完成监听
        mDownloadEngine.setOnPullCompleteListener(new DownloadEngine.OnPullCompleteListener() {

            @Override
            public void onPullComplete(boolean success) {
                // A failure resets mAlreadyStarted so the next start runs the whole sequence again
                // instead of only repeating the failure.
                if (!success) {
                    mAlreadyStarted = false;
                    mCoreStartStatusCode = OnStartStatusChangeListener.STATUS_CODE_PLUGIN_PULL_FAILED;
                    doCoreInitComplete();
                    return;
                }
                // 开始升级
                if (upgradePlugin()) {
                    return;
                }
                if (mDownloadEngine != null) {
                    mDownloadEngine.close();
                    mDownloadEngine = null;
                }
                initPlugin();
                // 启动插件
                if (mPluginHelper != null) {
                    mPluginHelper.start();
                }
            }
        });
        // Offline, the listener stays installed and doNetworkChange starts the pull once
        // connectivity returns.
        if (!NetworkUtils.hasNetwork()) {
            mNeedStartPull = true;
            return true;
        }
        mDownloadEngine.startPull(mNativeVersion, mRemotePluginMd5, mSerialNumber);
        return true;
    }

    /**
     * 若允许升级，则开始下载更新<br/>
     * 取决于参数start_after_upgrade(为1)，且有网络
     *
     * @return 是否进入升级过程
     */
    private boolean upgradePlugin() {
        // Returns false, so the current plugin is loaded, when upgrade-on-start is off, the device
        // is offline or the engine reports upgrades disabled.
        if (!mStartAfterUpgrade) {
            return false;
        }
        if (!NetworkUtils.hasNetwork()) {
            return false;
        }
        if (mDownloadEngine == null) {
            mDownloadEngine = new DownloadEngine(mContext, false);
            mDownloadEngine.init(mAppId, mCmfId, mAppChannel);
        }
        if (!mDownloadEngine.isUpgradeEnabled()) {
            return false;
        }
        // 升级完成监听
        mDownloadEngine.setOnUpgradeCompleteListener(new DownloadEngine.OnUpgradeCompleteListener() {

            @Override
            public void onUpgradeComplete(boolean success) {
                // The success flag is not checked: the plugin is loaded whether the upgrade worked
                // or not.
                if (mDownloadEngine != null) {
                    mDownloadEngine.close();
                    mDownloadEngine = null;
                }
                initPlugin();
                // 启动插件
                if (mPluginHelper != null) {
                    mPluginHelper.start();
                }
            }
        });
        // 开始更新
        mDownloadEngine.startUpgrade(0L);
        return true;
    }

    /**
     * 初始化插件
     */
    @SuppressLint("NewApi")
    private void initPlugin() {
        // Set before any failure path, so getUpgradePercentage stops reporting download progress
        // from here on.
        mPluginInitialized = true;
        try {
            PluginManager.initApk(mContext, false);
            DexClassLoader dexloader = PluginManager.getDexClassLoader(mContext);
            if (dexloader == null) {
                Logger.e("DexClassLoader is null.");
                mCoreStartStatusCode = OnStartStatusChangeListener.STATUS_CODE_PLUGIN_INIT_FAILED;
                doCoreInitComplete();
                return;
            }
            Class<?> cls = dexloader.loadClass(FULL_CLASS_NAME_CMF_HELPER);
            // Passes the rebuilt start params; the class object is given as receiver, which
            // reflection ignores for static methods.
            cls.getMethod("init", Context.class, String.class).invoke(cls, mContext, mStartParams);
            // The cast works only if PluginHelper resolves to the same class in both loaders.
            // Otherwise the exception below reports a class-load failure.
            // Under the same lock as startUpgradeDetect(), so only one of the two hands a request on.
            boolean upgradeDetectRequested;
            synchronized (this) {
                mPluginHelper = (PluginHelper) cls.getMethod("getInstance").invoke(cls);
                upgradeDetectRequested = mStartUpgradeDetectFlag;
            }
            // Hands over the listener set at this moment; later calls to setOnForceUpgradeListener
            // only change the field here.
            mPluginHelper.setOnForceUpgradeListener(mOnForceUpgradeListener);
            // Plugin events pass through this class first, so flags, broadcasts and the init
            // report are updated before the app listener is called via the main handler.
            mPluginHelper.setOnStartStatusChangeListener(new OnStartStatusChangeListener() {

                @Override
                public void onLinkShellStartComplete(int statusCode) {
                    doLinkShellAuthComplete(statusCode);
                }

                @Override
                public void onCdeStartComplete(int statusCode) {
                    doCdeStartComplete(statusCode);
                }

                @Override
                public void onMediaServiceDisconnected() {
                    doMediaServiceDisconnected();
                }
            });
            // Success is code 0, which doCoreInitComplete treats as success because it is not one
            // of the four core failure codes.
            mCoreStartStatusCode = OnStartStatusChangeListener.STATUS_CODE_CDE_START_SUCCESS;
            doCoreInitComplete();
            // Replays a request recorded by startUpgradeDetect before the helper existed; a call
            // made after the helper was published forwards the request itself.
            if (mManualStartUpgradeDetect && upgradeDetectRequested) {
                Logger.i("manual start the upgrade detect.");
                mPluginHelper.startUpgradeDetect();
            }
        } catch (Exception e) {
            Logger.e(e, null);
            // Any reflection or plugin exception, a failed cast included, discards the helper and
            // reports class load failed.
            mPluginHelper = null;
            mCoreStartStatusCode = OnStartStatusChangeListener.STATUS_CODE_CLASS_LOAD_FAILED;
            doCoreInitComplete();
        }
    }

    /**
     * 注册网络广播接收器
     */
    private void registerReceiver() {
        try {
            if (mNetworkBroadcastReceive == null) {
                mNetworkBroadcastReceive = new NetworkBroadcastReceive();
                // Listens for connectivity changes through the application context; registration
                // errors are logged, not thrown.
                mContext.registerReceiver(mNetworkBroadcastReceive, new IntentFilter(
                        "android.net.conn.CONNECTIVITY_CHANGE"));
            }
        } catch (Exception e) {
            Logger.e(e, null);
        }
    }

    /**
     * 注销网络广播接收器
     */
    private void unregisterReceiver() {
        try {
            if (mNetworkBroadcastReceive != null) {
                mContext.unregisterReceiver(mNetworkBroadcastReceive);
                mNetworkBroadcastReceive = null;
            }
        } catch (Exception e) {
            Logger.e(e, null);
        }
    }

    /**
     * 上报初始化结果<br/>
     * 1、上报日志<br/>
     * 2、上报行为<br/>
     * <br/>
     * <b>注意：<br/>
     * 1.只需要上报一次</b>
     */
    private void reportCmfInit() {
        // The guard keeps the report to one per instance, although success, failure and restart
        // paths all call here.
        if (mCmfInitReported) {
            return;
        }
        mCmfInitReported = true;
        // 查询日志上报任务
        LogReporter.getInstance().startUpload(true, null, "启动完成后查询日志上报任务", null);
        // 上报行为
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Built on a new thread, as it gathers device, storage and CPU details; plugin
                // versions are read at that time and are null without a helper.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(FieldType.ACT.getName(), ActionType.INIT.getName());
                params.put(FieldType.TIME.getName(), String.valueOf(System.currentTimeMillis()));
                params.put(FieldType.APPID.getName(), mAppId);
                params.put(FieldType.CMFID.getName(), mCmfId);
                params.put(FieldType.DID.getName(), DeviceUtils.getIMEI(mContext));
                String mac = null;
                if (NetworkUtils.isEthernetNetwork()) {
                    mac = NetworkUtils.getEthMac(":");
                    String wlan_mac = NetworkUtils.getWlanMac(":");
                    if (!StringUtils.isEmpty(wlan_mac)) {
                        mac += "*" + wlan_mac;
                    }
                } else {
                    mac = NetworkUtils.getWlanMac(":");
                    String eth_mac = NetworkUtils.getEthMac(":");
                    if (!StringUtils.isEmpty(eth_mac)) {
                        mac += "*" + eth_mac;
                    }
                }
                params.put(FieldType.MAC.getName(), mac);
                params.put(FieldType.NT.getName(), NetworkUtils.getNetworkName());
                params.put(FieldType.DT.getName(), DeviceUtils.getDeviceName());
                params.put(FieldType.DES.getName(),
                        String.valueOf(DeviceUtils.getExternalStorageSize(mContext)));
                params.put(FieldType.DIS.getName(),
                        String.valueOf(DeviceUtils.getInternalStorageSize(mContext)));
                // getMemorySize is divided by 1024 with integer division, so 4194304 becomes 4096.
                params.put(FieldType.DMS.getName(),
                        String.valueOf(DeviceUtils.getMemorySize() / 1024L));
                params.put(FieldType.DOSV.getName(), DeviceUtils.getOsVersion());
                params.put(FieldType.DSR.getName(), DeviceUtils.getScreenResolution(mContext));
                params.put(FieldType.DDPI.getName(), String.valueOf(DeviceUtils.getDensityDpi(mContext)));
                params.put(FieldType.DCT.getName(), CpuUtils.getCpuModel());
                params.put(FieldType.DCR.getName(), CpuUtils.getCpuFreq());
                params.put(FieldType.DCCN.getName(), String.valueOf(CpuUtils.getCpuCoreNumber()));
                params.put(FieldType.CMFV.getName(), getVersion());
                params.put(FieldType.PLV.getName(), getLecPlayerVersion());
                params.put(FieldType.CDEV.getName(), getCdeReportVersion());
                params.put(FieldType.LSBV.getName(), getLinkShellVersion());
                DataReporter.getInstance().reportCmfAction(params);
            }
        }).start();
    }

    /**
     * 网络广播接收器
     */
    private class NetworkBroadcastReceive extends BroadcastReceiver {

        public NetworkBroadcastReceive() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (null == intent) {
                    return;
                }
                // Runs on the main thread, so a waiting pull may start from there rather than from
                // the worker thread; exceptions are logged and ignored.
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    // 网络动态变化
                    doNetworkChange();
                }
            } catch (Exception e) {
                Logger.e(e, null);
                return;
            }
        }
    }

    /**
     * 处理网络变化
     */
    private void doNetworkChange() {
        // The error counter is reset on every connectivity change before the network is probed
        // again.
        NetworkUtils.resetNetworkErrorNum();
        NetworkUtils.detectNetwork(mContext);
        // 有下载引擎、需要拉取且有网络时才开始拉取
        if (mDownloadEngine != null && mNeedStartPull && NetworkUtils.hasNetwork()) {
            mNeedStartPull = false;
            mDownloadEngine.startPull(mNativeVersion, mRemotePluginMd5, mSerialNumber);
        }
        if (mPluginHelper != null) {
            mPluginHelper.notifyNetworkChanged();
        }
    }

    /**
     * 核心初始化完成
     */
    private void doCoreInitComplete() {
        Logger.i("status code(%s), spend time(%s)", mCoreStartStatusCode,
                StringUtils.formatTime(System.nanoTime() - mStartTime));
        // Set on success and failure alike; it only marks that core init has finished.
        mCoreInitCompleted = true;
        // Only these four codes are failures; every other value, including 0 from initPlugin,
        // takes the success path.
        if (mCoreStartStatusCode == OnStartStatusChangeListener.STATUS_CODE_PLUGIN_INIT_FAILED
                || mCoreStartStatusCode == OnStartStatusChangeListener.STATUS_CODE_PLUGIN_PULL_FAILED
                || mCoreStartStatusCode == OnStartStatusChangeListener.STATUS_CODE_CONFIG_FILE_ABNORMAL
                || mCoreStartStatusCode == OnStartStatusChangeListener.STATUS_CODE_CLASS_LOAD_FAILED) {
            // Outside only-player mode, a core failure also ends CDE and linkshell with the same
            // code, so the flags and the listener show all three as finished.
            if (!mOnlyLecPlayer) {
                // 插件初始化失败则p2p和linkshell一定也是失败
                mLinkShellAuthCompleted = true;
                mCdeStartCompleted = true;
                mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_LINKSHELL_START_COMPLETE,
                        mCoreStartStatusCode));
                mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_CDE_START_COMPLETE,
                        mCoreStartStatusCode));
            }
            switch (mCoreStartStatusCode) {
                case OnStartStatusChangeListener.STATUS_CODE_CONFIG_FILE_ABNORMAL:
                mCoreInitFailedReason = FAILED_REASON_CONFIG_FILE_ABNORMAL;
                break;
                case OnStartStatusChangeListener.STATUS_CODE_PLUGIN_PULL_FAILED:
                mCoreInitFailedReason = FAILED_REASON_PLUGIN_PULL_FAILED;
                break;
                case OnStartStatusChangeListener.STATUS_CODE_PLUGIN_INIT_FAILED:
                mCoreInitFailedReason = FAILED_REASON_PLUGIN_INIT_FAILED;
                break;
                case OnStartStatusChangeListener.STATUS_CODE_CLASS_LOAD_FAILED:
                mCoreInitFailedReason = FAILED_REASON_DEXCLASSLOADER_INIT_FAILED;
                break;
                default:
                break;
            }
            // A failed core reports init here at once instead of waiting for CDE and linkshell.
            sendLocalBroadcast(ACTION_CORE_INIT_FAILED, mCoreInitFailedReason);
            reportCmfInit();
            return;
        }
        // On success, only-player mode reports now; otherwise the report waits until both CDE and
        // linkshell have completed.
        sendLocalBroadcast(ACTION_CORE_INIT_SUCCESS, null);
        if (mOnlyLecPlayer) {
            reportCmfInit();
        }
    }

    /**
     * 处理linkshell授权完成
     *
     * @param statusCode 状态码
     */
    private void doLinkShellAuthComplete(int statusCode) {
        // In only-player mode CDE and linkshell events are ignored, because doCoreInitComplete
        // already sent the report.
        if (mOnlyLecPlayer) {
            return;
        }
        Logger.i("status code(%s), spend time(%s)", statusCode,
                StringUtils.formatTime(System.nanoTime() - mStartTime));
        mLinkShellAuthCompleted = true;
        mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_LINKSHELL_START_COMPLETE,
                statusCode));
        // Code 0 is success; each failure code maps to one reason, and an unmapped code keeps
        // whatever reason was stored before.
        if (statusCode != OnStartStatusChangeListener.STATUS_CODE_LINKSHELL_START_SUCCESS) {
            switch (statusCode) {
            case OnStartStatusChangeListener.STATUS_CODE_NATIVE_METHOD_ERROR:
                mLinkShellAuthFailedReason = FAILED_REASON_NATIVE_METHOD_ERROR;
                break;
            case OnStartStatusChangeListener.STATUS_CODE_AIDL_RETURN_NULL:
                mLinkShellAuthFailedReason = FAILED_REASON_AIDL_RETURN_NULL;
                break;
            case OnStartStatusChangeListener.STATUS_CODE_MEDIASERVICE_BIND_FAILED:
                mLinkShellAuthFailedReason = FAILED_REASON_MEDIASERVICE_BIND_FAILED;
                break;
            case OnStartStatusChangeListener.STATUS_CODE_LINKSHELL_START_FAILED:
                mLinkShellAuthFailedReason = FAILED_REASON_APP_NOT_CERTIFIED;
                break;
            case OnStartStatusChangeListener.STATUS_CODE_LIBRARY_LOAD_FAILED:
                mLinkShellAuthFailedReason = FAILED_REASON_LIBRARY_LOAD_FAILED;
                break;
            default:
                break;
            }
            sendLocalBroadcast(ACTION_LINKSHELL_AUTH_FAILED, mLinkShellAuthFailedReason);
        } else {
            sendLocalBroadcast(ACTION_LINKSHELL_AUTH_SUCCESS, null);
        }
        // Whichever of linkshell auth and CDE start finishes second triggers reportCmfInit; its
        // guard stops a second report.
        if (!mCdeStartCompleted) {
            return;
        }
        reportCmfInit();
    }

    /**
     * 处理cde启动完成
     *
     * @param statusCode 状态码
     */
    private void doCdeStartComplete(int statusCode) {
        if (mOnlyLecPlayer) {
            return;
        }
        Logger.i("status code(%s), spend time(%s)", statusCode,
                StringUtils.formatTime(System.nanoTime() - mStartTime));
        mCdeStartCompleted = true;
        mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_CDE_START_COMPLETE, statusCode));
        // Same mapping as linkshell except that -6 means server port invalid here; both -6
        // constants share that value in the listener interface.
        if (statusCode != OnStartStatusChangeListener.STATUS_CODE_CDE_START_SUCCESS) {
            switch (statusCode) {
            case OnStartStatusChangeListener.STATUS_CODE_NATIVE_METHOD_ERROR:
                mCdeStartFailedReason = FAILED_REASON_NATIVE_METHOD_ERROR;
                break;
            case OnStartStatusChangeListener.STATUS_CODE_AIDL_RETURN_NULL:
                mCdeStartFailedReason = FAILED_REASON_AIDL_RETURN_NULL;
                break;
            case OnStartStatusChangeListener.STATUS_CODE_MEDIASERVICE_BIND_FAILED:
                mCdeStartFailedReason = FAILED_REASON_MEDIASERVICE_BIND_FAILED;
                break;
            case OnStartStatusChangeListener.STATUS_CODE_CDE_START_FAILED:
                mCdeStartFailedReason = FAILED_REASON_SERVER_PORT_INVALID;
                break;
            case OnStartStatusChangeListener.STATUS_CODE_LIBRARY_LOAD_FAILED:
                mCdeStartFailedReason = FAILED_REASON_LIBRARY_LOAD_FAILED;
                break;
            default:
                break;
            }
            sendLocalBroadcast(ACTION_CDE_START_FAILED, mCdeStartFailedReason);
        } else {
            sendLocalBroadcast(ACTION_CDE_START_SUCCESS, null);
        }
        // Reports only once linkshell auth has also completed.
        if (!mLinkShellAuthCompleted) {
            return;
        }
        reportCmfInit();
    }

    /**
     * 处理MediaService断开连接
     */
    private void doMediaServiceDisconnected() {
        Logger.i("spend time(%s)", StringUtils.formatTime(System.nanoTime() - mStartTime));
        // Clears CDE completion so cdeStartComplete is false until the plugin reports a new CDE
        // start; the linkshell flag is left alone, and there is no only-player check here.
        mCdeStartCompleted = false;
        mMainHandler.sendEmptyMessage(MSG_MEDIASERVICE_DISCONNECTED);
        sendLocalBroadcast(ACTION_MEDIASERVICE_DISCONNECTED, null);
    }

    /**
     * 通过{@link LocalBroadcastManager LocalBroadcastManager}发送应用内广播
     *
     * @param action 动作
     * @param reason 原因
     */
    private void sendLocalBroadcast(String action, String reason) {
        try {
            Intent intent = new Intent(action);
            // The reason extra is added only when not empty; broadcast failures are logged and
            // never thrown to the caller.
            if (!StringUtils.isEmpty(reason)) {
                intent.putExtra(KEY_FAILED_REASON, reason);
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            Logger.i("action(%s)%s", action, reason == null ? "" : ", reason(" + reason + ")");
        } catch (Throwable t) {
            Logger.e("action(%s)%s, %s", action, reason == null ? "" : ", reason(" + reason + ")",
                    t.toString());
        }
    }

    /**
     * 强制升级监听器
     */
    public interface OnForceUpgradeListener {

        /**
         * 升级开始<br/>
         */
        public void onUpgradeStart();

        /**
         * 升级结束
         *
         * @param success 是否成功
         */
        public void onUpgradeEnd(boolean success);
    }

    /**
     * 启动状态改变监听器，回调在主线程执行
     */
    public interface OnStartStatusChangeListener {
        /**
         * p2p/linkshell启动成功
         */
        public static final int STATUS_CODE_CDE_START_SUCCESS = 0;
        /**
         * p2p/linkshell启动成功
         */
        public static final int STATUS_CODE_LINKSHELL_START_SUCCESS = 0;
        /**
         * p2p/linkshell启动失败，配置文件有问题
         */
        public static final int STATUS_CODE_CONFIG_FILE_ABNORMAL = -1;
        /**
         * p2p/linkshell启动失败，插件拉取失败
         */
        public static final int STATUS_CODE_PLUGIN_PULL_FAILED = -2;
        /**
         * p2p/linkshell启动失败，插件初始化失败
         */
        public static final int STATUS_CODE_PLUGIN_INIT_FAILED = -3;// 插件初始化失败
        /**
         * p2p/linkshell启动失败，类加载失败
         */
        public static final int STATUS_CODE_CLASS_LOAD_FAILED = -4;// 类加载失败
        /**
         * p2p/linkshell启动失败，库加载失败
         */
        public static final int STATUS_CODE_LIBRARY_LOAD_FAILED = -5;// 库加载失败
        /**
         * linkshell授权失败，app未认证
         */
        public static final int STATUS_CODE_LINKSHELL_START_FAILED = -6;
        /**
         * p2p启动失败，端口无效
         */
        public static final int STATUS_CODE_CDE_START_FAILED = -6;
        /**
         * p2p/linkshell启动失败，MediaService绑定失败
         */
        public static final int STATUS_CODE_MEDIASERVICE_BIND_FAILED = -7;// MediaService绑定失败
        /**
         * p2p/linkshell启动失败，AIDL返回null
         */
        public static final int STATUS_CODE_AIDL_RETURN_NULL = -8;// AIDL返回null
        /**
         * p2p/linkshell启动失败，本地方法调用失败
         */
        public static final int STATUS_CODE_NATIVE_METHOD_ERROR = -9;// 本地方法调用失败

        /**
         * linkshell启动回调函数<br/>
         *
         * @param statusCode 状态码
         */
        public void onLinkShellStartComplete(int statusCode);

        /**
         * p2p启动回调函数<br/>
         *
         * @param statusCode 状态码
         */
        public void onCdeStartComplete(int statusCode);

        /**
         * MediaService断开连接
         */
        public void onMediaServiceDisconnected();
    }
}
