/*
 * Downloads plugin APKs into the APK folder, each job on a new thread. startPull fetches a given
 * version as cmf-native.apk. isUpgradeEnabled asks the server for the newest version and stores
 * its version, MD5 and path, which startUpgrade then needs to fetch cmf-download.apk and record it
 * as the version in use. Both downloads share one progress counter, and close stops a running
 * transfer and suppresses listener calls.
 */
package com.braroto.cmf.update;

import android.content.Context;

import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.utils.DomainHelper;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.MD5Utils;
import com.braroto.cmf.utils.NetworkUtils;
import com.braroto.cmf.utils.SPHelper;
import com.braroto.cmf.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * 下载引擎，从服务器拉取插件和下载升级插件
 */
public class DownloadEngine {

    private final Context mContext;
    private final LinkedHashMap<String, String> mQueryParams = new LinkedHashMap<String, String>();
    private volatile boolean mClosed;
    /**
     * Progress of the current download; volatile because getDownloadPercentage reads it from
     * another thread.
     */
    private volatile long mReceivedBytes;
    private volatile long mTotalBytes;
    /**
     * Written by isUpgradeEnabled and read by the startUpgrade thread, which starts after these
     * values are set.
     */
    private String mUpgradeVersion;// 升级版本
    private String mUpgradeMd5;
    private String mUpgradePath;
    private OnPullCompleteListener mOnPullCompleteListener;
    private OnUpgradeCompleteListener mOnUpgradeCompleteListener;

    /**
     * @param context              上下文
     * @param useStrengthenVersion 是否使用加固版本，只传入false
     */
    public DownloadEngine(Context context, boolean useStrengthenVersion) {
        mContext = context;
    }

    /**
     * 请求参数，每个请求都带上
     */
    public void init(String appId, String cmfId, String channel) {
        mQueryParams.put("appid", appId);
        mQueryParams.put("cmfid", cmfId);
        mQueryParams.put("channel", channel);
    }

    public void setOnPullCompleteListener(OnPullCompleteListener listener) {
        mOnPullCompleteListener = listener;
    }

    public void setOnUpgradeCompleteListener(OnUpgradeCompleteListener listener) {
        mOnUpgradeCompleteListener = listener;
    }

    private String url(String path, String query) {
        // query must be empty or end with '&' so the common parameters follow it; for "upgrade"
        // and an empty query this is <domain>/upgrade? followed by the encoded appid, cmfid and
        // channel.
        return DomainHelper.getDomain() + "/" + path + "?" + query
                + NetworkUtils.encodeParams(mQueryParams);
    }

    /**
     * 开始拉取插件，在自己的线程中执行
     */
    public void startPull(final String version, final String md5, final String serialNumber) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                File file = new File(PluginManager.getApkRootPath(mContext), "cmf-native.apk");
                // The target is always cmf-native.apk, the lowest-priority name that
                // PluginManager.initApk looks for.
                boolean success = download(url("plugin/" + serialNumber, "version=" + version + "&"),
                        file, md5);
                // The listener is read once and then called only if close has not been called.
                OnPullCompleteListener listener = mOnPullCompleteListener;
                if (!mClosed && listener != null) {
                    listener.onPullComplete(success);
                }
            }
        }, "cmf-pull").start();
    }

    /**
     * 向服务器询问升级信息
     *
     * @return 是否有比使用中版本更新的插件
     */
    public boolean isUpgradeEnabled() {
        // A null connection, an unreadable body or bad JSON all mean no upgrade.
        HttpURLConnection connection = NetworkUtils.request(url("upgrade", ""), "GET", null);
        if (connection == null) {
            return false;
        }
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole body as one token.
            JSONObject json = new JSONObject(scanner.useDelimiter("\\A").next());
            mUpgradeVersion = json.optString("version");
            mUpgradeMd5 = json.optString("md5");
            mUpgradePath = json.optString("path");
        } catch (Exception e) {
            Logger.e(e, "upgrade info");
            return false;
        } finally {
            connection.disconnect();
        }
        String useVersion = SPHelper.getInstance(mContext).getString("use_version");
        Logger.i("upgrade version(%s), use version(%s)", mUpgradeVersion, useVersion);
        // An upgrade is offered when the server names a version and either none is in use yet or
        // the server's version sorts after it by String.compareTo.
        return !StringUtils.isEmpty(mUpgradeVersion)
                && (StringUtils.isEmpty(useVersion) || mUpgradeVersion.compareTo(useVersion) > 0);
    }

    /**
     * 延迟后下载升级插件，在自己的线程中执行
     */
    public void startUpgrade(final long delayMillis) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean success = false;
                try {
                    // The delay runs on the new thread, so the caller is not blocked; an interrupt
                    // during it ends with success false.
                    Thread.sleep(delayMillis);
                    File file = new File(PluginManager.getApkRootPath(mContext), "cmf-download.apk");
                    success = download(url(mUpgradePath, ""), file, mUpgradeMd5);
                } catch (InterruptedException e) {
                    Logger.e(e.toString());
                }
                if (success) {
                    SPHelper sphelper = SPHelper.getInstance(mContext);
                    // use_version is committed so that the next isUpgradeEnabled compares against
                    // the new version.
                    sphelper.putString("local_version", mUpgradeVersion);
                    sphelper.putStringAndCommit("use_version", mUpgradeVersion);
                }
                OnUpgradeCompleteListener listener = mOnUpgradeCompleteListener;
                if (!mClosed && listener != null) {
                    listener.onUpgradeComplete(success);
                }
            }
        }, "cmf-upgrade").start();
    }

    /**
     * 下载到临时文件，MD5校验通过后改为目标文件
     */
    private boolean download(String url, File file, String md5) {
        // Progress is reset for each download, so the pull and upgrade threads overwrite each
        // other's counts if they overlap.
        mReceivedBytes = 0;
        mTotalBytes = 0;
        HttpURLConnection connection = NetworkUtils.request(url, "GET", null);
        if (connection == null) {
            return false;
        }
        File tmp = new File(file.getPath() + ".tmp");
        // getContentLengthLong returns -1 when the length is unknown, which getDownloadPercentage
        // reports as 0.
        mTotalBytes = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            // mClosed is checked between reads, so close stops the transfer after the current
            // read.
            for (int n; !mClosed && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                mReceivedBytes += n;
            }
        } catch (Exception e) {
            Logger.e(e, url);
        } finally {
            connection.disconnect();
        }
        // Read errors above are only logged; a partial file then fails the MD5 check and is
        // deleted.
        if (mClosed || !MD5Utils.checkFileMD5(tmp, md5)) {
            Logger.e("download failed or md5 mismatch(%s)", url);
            tmp.delete();
            return false;
        }
        // The old file is removed first, because renameTo may fail while the target exists; the
        // result is whatever renameTo reports.
        file.delete();
        return tmp.renameTo(file);
    }

    /**
     * 获取下载百分比，0-100
     */
    public int getDownloadPercentage() {
        // For example, 5,000 of 20,000 bytes gives 25; while the length is unknown the value stays
        // 0.
        return mTotalBytes > 0 ? (int) (mReceivedBytes * 100 / mTotalBytes) : 0;
    }

    /**
     * 关闭，之后不再回调
     */
    public void close() {
        mClosed = true;
    }

    /**
     * 拉取完成监听器
     */
    public interface OnPullCompleteListener {
        public void onPullComplete(boolean success);
    }

    /**
     * 升级完成监听器
     */
    public interface OnUpgradeCompleteListener {
        public void onUpgradeComplete(boolean success);
    }
}
