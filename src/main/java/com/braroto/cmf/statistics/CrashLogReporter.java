/*
 * Sends every file in the crash subfolder of the log folder as a POST body and deletes each file
 * that was accepted, so failed files are retried on the next call. Callers fill the objects from
 * getRequestParams and getPostParams before startReportTask, which encodes both into the request
 * path. doInit must run first, or getInstance returns null.
 */
package com.braroto.cmf.statistics;

import android.content.Context;

import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.NetworkUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashMap;

/**
 * 崩溃日志上报，上报成功的文件被删除
 */
public class CrashLogReporter {

    private static CrashLogReporter sInstance;// 单例
    private final Context mContext;
    /**
     * Both parameter objects live as long as the singleton, so values set once are sent with every
     * report.
     */
    private final RequestParams mRequestParams = new RequestParams();
    private final PostParams mPostParams = new PostParams();

    private CrashLogReporter(Context context) {
        mContext = context;
    }

    /**
     * 初始化，只创建一次实例
     *
     * @param context 上下文
     */
    public static synchronized void doInit(Context context) {
        if (sInstance == null) {
            sInstance = new CrashLogReporter(context);
        }
    }

    public static synchronized CrashLogReporter getInstance() {
        return sInstance;
    }

    public RequestParams getRequestParams() {
        return mRequestParams;
    }

    public PostParams getPostParams() {
        return mPostParams;
    }

    /**
     * 在后台线程上报崩溃目录中的每个文件
     */
    public void startReportTask() {
        // The path is built on the calling thread, so later parameter changes do not affect a
        // report already started. A key set in both objects, such as mac or appid, appears twice
        // in the query.
        final String path = "/crash?" + NetworkUtils.encodeParams(mRequestParams.mValues) + "&"
                + NetworkUtils.encodeParams(mPostParams.mValues);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // A missing crash folder makes listFiles return null, and the thread ends without
                // sending.
                File[] files = new File(PluginManager.getPlayLogRootPath(mContext) + "crash").listFiles();
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    if (!file.isFile()) {
                        continue;
                    }
                    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                        // Each file is read whole into memory and sent as one body.
                        byte[] body = new byte[(int) file.length()];
                        in.readFully(body);
                        // A file is deleted only after a successful send; an exception or a failed
                        // send leaves it for the next run.
                        if (NetworkUtils.send(path, "POST", body)) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        Logger.e(e, "report crash log failed: " + file.getName());
                    }
                }
            }
        }).start();
    }

    /**
     * 参数，按设置顺序保存线上名和值
     */
    static class Params {
        /**
         * A LinkedHashMap keeps first-set order, and setting a key again replaces its value
         * without moving it.
         */
        final LinkedHashMap<String, String> mValues = new LinkedHashMap<String, String>();
    }

    /**
     * 请求参数
     */
    public static class RequestParams extends Params {

        public void setDeviceId(String deviceId) {
            mValues.put("did", deviceId);
        }

        public void setMac(String mac) {
            mValues.put("mac", mac);
        }

        public void setAppId(String appId) {
            mValues.put("appid", appId);
        }

        public void setDeviceType(String deviceType) {
            mValues.put("dt", deviceType);
        }
    }

    /**
     * POST参数
     */
    public static class PostParams extends Params {

        public void setType(String type) {
            mValues.put("type", type);
        }

        public void setSessionId(String sessionId) {
            mValues.put("sessionid", sessionId);
        }

        public void setMac(String mac) {
            mValues.put("mac", mac);
        }

        public void setIp(String ip) {
            mValues.put("ip", ip);
        }

        public void setImei(String imei) {
            mValues.put("imei", imei);
        }

        public void setAppId(String appId) {
            mValues.put("appid", appId);
        }
    }
}
