/*
 * Sends action reports one at a time on a single background thread, adding the package name given
 * to init to each one. close shuts the thread down, and reports made after that are ignored.
 */
package com.braroto.cmf.statistics;

import com.braroto.cmf.utils.NetworkUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 行为上报，在单独的后台线程上依次发送
 */
public class DataReporter {

    private static DataReporter sInstance;// 单例
    private final String mPackageName;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private DataReporter(String packageName) {
        mPackageName = packageName;
    }

    /**
     * 初始化，只创建一次实例
     *
     * @param packageName 包名，随每次上报发送
     */
    public static synchronized void init(String packageName) {
        if (sInstance == null) {
            sInstance = new DataReporter(packageName);
        }
    }

    public static synchronized DataReporter getInstance() {
        return sInstance;
    }

    /**
     * 上报行为，POST {domain}/report
     *
     * @param fields 字段
     */
    public synchronized void reportCmfAction(HashMap<String, String> fields) {
        // 关闭后不再上报
        if (mExecutor.isShutdown()) {
            return;
        }
        // The fields are copied so later changes by the caller do not reach the queued report, and
        // pkg replaces any pkg field passed in.
        final HashMap<String, String> params = new HashMap<String, String>(fields);
        params.put("pkg", mPackageName);
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                byte[] body = NetworkUtils.encodeParams(params).getBytes(StandardCharsets.UTF_8);
                NetworkUtils.send("/report", "POST", body);
            }
        });
    }

    /**
     * 关闭，尚未发送的上报被丢弃
     */
    public synchronized void close() {
        // shutdownNow drops queued reports and interrupts the running one. Both methods are
        // synchronized, so nothing is queued after shutdown, which would throw
        // RejectedExecutionException.
        mExecutor.shutdownNow();
    }
}
