/*
 * Uploads the log folder as a single zip archive, each upload on a pool thread under a random id.
 * startUpload records a FutureTask in mUploads before running it, and the task removes itself when
 * done. stopUpload removes the entry and cancels the task. Every callback first checks that the id
 * is still in mUploads, so a stopped upload reports nothing more. init must run before getInstance
 * returns non-null.
 */
package com.braroto.cmf.log;

import android.content.Context;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.utils.FileHelper;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.NetworkUtils;
import com.braroto.cmf.utils.SPHelper;
import com.braroto.cmf.utils.StringUtils;
import com.lecloud.uploadservice.UploadStatusListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 日志上传，把日志目录打包后在后台线程上传
 */
public class LogReporter {

    private static LogReporter sInstance;// 单例
    private final Context mContext;
    /**
     * A cached pool gives each upload an idle or new thread, so uploads run in parallel without a
     * limit.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Map<String, Future<?>> mUploads = new ConcurrentHashMap<String, Future<?>>();// 进行中的任务
    /**
     * Volatile because setUid and the upload threads run on different threads.
     */
    private volatile String mUid;

    private LogReporter(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * 初始化，只创建一次实例
     *
     * @param context 上下文
     * @param params  初始化参数，可为null
     */
    public static synchronized void init(Context context, HashMap<String, String> params) {
        if (sInstance == null) {
            sInstance = new LogReporter(context);
        }
    }

    public static synchronized LogReporter getInstance() {
        return sInstance;
    }

    /**
     * 设置uid，用于上传指定日志
     *
     * @param uid 唯一id
     */
    public void setUid(String uid) {
        mUid = uid;
    }

    /**
     * 启动日志上传任务
     *
     * @param query    是否先查询服务器有无uid的上传任务
     * @param clientId 联系方式
     * @param feedback 反馈信息
     * @param listener 上传状态监听，可为null
     * @return 任务id
     */
    public String startUpload(final boolean query, final String clientId, final String feedback,
            final UploadStatusListener listener) {
        final String id = UUID.randomUUID().toString();
        FutureTask<Void> task = new FutureTask<Void>(new Runnable() {

            @Override
            public void run() {
                try {
                    // The finally removes the entry however upload ends, so finished ids never
                    // stay in the map.
                    upload(id, query, clientId, feedback, listener);
                } finally {
                    mUploads.remove(id);
                }
            }
        }, null);
        // 先放入再执行，任务结束时才能移除
        mUploads.put(id, task);
        mExecutor.execute(task);
        return id;
    }

    /**
     * 停止日志上传任务，之后不再回调
     */
    public void stopUpload(String id) {
        Future<?> future = mUploads.remove(id);
        if (future != null) {
            // cancel(true) only interrupts the thread, and blocking network reads may go on.
            // Removing the entry first is what silences the callbacks.
            future.cancel(true);
        }
    }

    /**
     * 停止所有日志上传任务
     */
    public void stopAllUploads() {
        // A ConcurrentHashMap key set can be iterated while stopUpload removes from it, without
        // ConcurrentModificationException.
        for (String id : mUploads.keySet()) {
            stopUpload(id);
        }
    }

    private void upload(String id, boolean query, String clientId, String feedback,
            UploadStatusListener listener) {
        // Read once so that the query and the uid form field use the same value, even if setUid
        // runs meanwhile.
        String uid = mUid;
        // With query set, the upload ends silently, with no callback, when no uid is set or the
        // GET on /logtask/<uid> does not succeed.
        if (query && (StringUtils.isEmpty(uid) || !NetworkUtils.send("/logtask/" + uid, "GET", null))) {
            return;
        }
        try {
            // Zipping comes first, so a missing or empty log folder fails before any progress is
            // reported and goes straight to onError.
            byte[] body = zipLogs();
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("uid", uid);
            params.put("appid", CmfHelper.getInstance().getAppId());
            params.put("cmfid", CmfHelper.getInstance().getCmfId());
            params.put("clientid", clientId);
            params.put("feedback", feedback);
            if (shouldNotify(id, listener)) {
                listener.onProgress(id, 0);
            }
            // The zip is the POST body and the fields go in the query string. Any unsuccessful
            // send becomes an IOException, which is reported below as an error.
            if (!NetworkUtils.send("/log?" + NetworkUtils.encodeParams(params), "POST", body)) {
                throw new IOException("log upload not answered with 200");
            }
            if (shouldNotify(id, listener)) {
                listener.onProgress(id, 100);
                listener.onCompleted(id, HttpURLConnection.HTTP_OK);
            }
        } catch (Exception e) {
            Logger.e(e, "log upload failed");
            // Every exception, including an IOException from zipping, ends as one onError call if
            // the upload is still tracked.
            if (shouldNotify(id, listener)) {
                listener.onError(id, e);
            }
        }
    }

    /**
     * 有监听且任务未被停止时才回调
     */
    private boolean shouldNotify(String id, UploadStatusListener listener) {
        return listener != null && mUploads.containsKey(id);
    }

    /**
     * 把日志目录中的文件打包成zip
     */
    private byte[] zipLogs() throws IOException {
        String dir = SPHelper.getInstance(mContext).getString("log_dir");
        // A missing log_dir setting and a path that is not a readable folder both give null here,
        // and so an IOException below.
        File[] all = dir == null ? null : new File(dir).listFiles();
        if (all == null) {
            throw new IOException("no log folder: " + dir);
        }
        List<File> files = new ArrayList<File>();
        // Only plain files directly in the folder are zipped; subfolders are skipped.
        for (File file : all) {
            if (file.isFile()) {
                files.add(file);
            }
        }
        if (files.isEmpty()) {
            throw new IOException("no log files in " + dir);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The archive is built wholly in memory. Closing the ZipOutputStream writes the central
        // directory before toByteArray is read.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    FileHelper.copy(in, zip);
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
