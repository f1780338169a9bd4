/*
 * Stand-in for the plug-in core (player, p2p engine, LinkShell) that CmfHelper loads from the
 * plug-in APK. Test and example class path only. start() opens a local port for the p2p proxy;
 * LinkShell authorisation is a licence check, so it is always refused.
 */
package com.braroto.cmf.core.utils;

import android.content.Context;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.MediaSource;
import com.braroto.cmf.plugin.PluginHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Keeps one instance, which init replaces and getInstance returns, null before init. start binds a
 * loopback ServerSocket on a free port only if none is open, and stop closes it; getCdePort,
 * cdeReady and getCacheUrlWithData read that socket, so the port is 0 and cdeReady is false until
 * start succeeds. A listener is told of both start results only if it was set before start.
 */
public class CmfHelperImpl implements PluginHelper {

    private static CmfHelperImpl sInstance;
    private final String mParams;
    private ServerSocket mProxySocket;
    private int mUpgradeDetectCount;
    private CmfHelper.OnStartStatusChangeListener mListener;

    private CmfHelperImpl(String params) {
        mParams = params;
    }

    public static void init(Context context, String params) {
        sInstance = new CmfHelperImpl(params);
    }

    public static CmfHelperImpl getInstance() {
        return sInstance;
    }

    /** The start params that init was given. */
    public String getParams() {
        return mParams;
    }

    /** How often startUpgradeDetect reached the plug-in. */
    public int getUpgradeDetectCount() {
        return mUpgradeDetectCount;
    }

    @Override
    public synchronized void start() {
        int cdeStatus = CmfHelper.OnStartStatusChangeListener.STATUS_CODE_CDE_START_SUCCESS;
        try {
            if (mProxySocket == null) {
                mProxySocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            }
        } catch (IOException e) {
            cdeStatus = CmfHelper.OnStartStatusChangeListener.STATUS_CODE_CDE_START_FAILED;
        }
        if (mListener != null) {
            mListener.onCdeStartComplete(cdeStatus);
            mListener.onLinkShellStartComplete(CmfHelper.OnStartStatusChangeListener.STATUS_CODE_LINKSHELL_START_FAILED);
        }
    }

    @Override
    public synchronized void stop() {
        try {
            if (mProxySocket != null) {
                mProxySocket.close();
            }
        } catch (IOException e) {
            // already closed
        }
        mProxySocket = null;
    }

    @Override
    public void startUpgradeDetect() {
        mUpgradeDetectCount++;
    }

    @Override
    public synchronized long getCdePort() {
        return mProxySocket != null ? mProxySocket.getLocalPort() : 0L;
    }

    @Override
    public String getCdeVersion() {
        return "stand-in-cde";
    }

    @Override
    public String getLecPlayerVersion() {
        return "stand-in-player";
    }

    @Override
    public String getCdeReportVersion() {
        return getCdeVersion();
    }

    @Override
    public String getLinkShellVersion() {
        return "stand-in-linkshell";
    }

    @Override
    public String getBatteryPercentage() {
        return null;
    }

    @Override
    public String getLinkShellUrl(String originalUrl, boolean complete) {
        // Not authorised: the URL goes out as it came.
        return originalUrl;
    }

    @Override
    public String getCacheUrlWithData(String id, String definition, String g3Url, String originalTsMd5) {
        return "http://127.0.0.1:" + getCdePort() + "/cache/" + id + "/" + definition + "?url=" + g3Url
                + "&md5=" + originalTsMd5;
    }

    @Override
    public String getSupportNumber(String phoneNumber) {
        return null;
    }

    @Override
    public boolean preload(MediaSource mediaSource) {
        return mediaSource != null && mediaSource.getUrl() != null && !mediaSource.getUrl().isEmpty();
    }

    @Override
    public void stopPreload() {
    }

    @Override
    public boolean openFreeFlowMode() {
        return false;
    }

    @Override
    public void stopFreeFlowMode() {
    }

    @Override
    public synchronized boolean cdeReady() {
        return mProxySocket != null;
    }

    @Override
    public boolean linkShellReady() {
        return false;
    }

    @Override
    public int getUpgradePercentage() {
        return 0;
    }

    @Override
    public void notifyNetworkChanged() {
    }

    @Override
    public void setOnForceUpgradeListener(CmfHelper.OnForceUpgradeListener listener) {
    }

    @Override
    public void setOnStartStatusChangeListener(CmfHelper.OnStartStatusChangeListener listener) {
        mListener = listener;
    }
}
