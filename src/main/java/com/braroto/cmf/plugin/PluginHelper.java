package com.braroto.cmf.plugin;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.MediaSource;

/**
 * 插件助手，由插件APK中的com.braroto.cmf.core.utils.CmfHelperImpl实现
 */
public interface PluginHelper {

    /**
     * 启动
     */
    public void start();

    /**
     * 停止
     */
    public void stop();

    /**
     * 开始升级检测
     */
    public void startUpgradeDetect();

    /**
     * 获取P2P端口
     */
    public long getCdePort();

    /**
     * 获取P2P版本号
     */
    public String getCdeVersion();

    /**
     * 获取LecPlayer版本号
     */
    public String getLecPlayerVersion();

    /**
     * 获取上报用P2P版本
     */
    public String getCdeReportVersion();

    /**
     * 获取上报用LinkShell版本
     */
    public String getLinkShellVersion();

    /**
     * 获取电池电量百分比
     */
    public String getBatteryPercentage();

    /**
     * 获取linkshell URL
     *
     * @param originalUrl 原始url地址
     * @param complete    是否返回完整的url
     */
    public String getLinkShellUrl(String originalUrl, boolean complete);

    /**
     * 获取点播缓存URL
     */
    public String getCacheUrlWithData(String id, String definition, String g3Url, String originalTsMd5);

    /**
     * 获取给定电话号码对应的支持号码
     */
    public String getSupportNumber(String phoneNumber);

    /**
     * 预加载
     *
     * @return 是否预加载成功
     */
    public boolean preload(MediaSource mediaSource);

    /**
     * 停止预加载
     */
    public void stopPreload();

    /**
     * 开启免流量模式
     */
    public boolean openFreeFlowMode();

    /**
     * 停止免流量模式
     */
    public void stopFreeFlowMode();

    /**
     * p2p模块是否准备好
     */
    public boolean cdeReady();

    /**
     * linkshell模块是否准备好
     */
    public boolean linkShellReady();

    /**
     * 获取升级百分比
     */
    public int getUpgradePercentage();

    /**
     * 网络变化通知
     */
    public void notifyNetworkChanged();

    /**
     * 设置强制升级监听器
     */
    public void setOnForceUpgradeListener(CmfHelper.OnForceUpgradeListener listener);

    /**
     * 设置启动状态改变监听器
     */
    public void setOnStartStatusChangeListener(CmfHelper.OnStartStatusChangeListener listener);
}
