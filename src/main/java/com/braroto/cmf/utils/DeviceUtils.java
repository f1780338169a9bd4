/*
 * Collects device facts for reports: process name, Build fields, IMEI, storage and memory sizes,
 * OS version and screen metrics. On failure each method either returns a fallback (the package
 * name, null or 0) or passes the platform's answer through directly; none of them keeps state.
 */
package com.braroto.cmf.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * 设备信息工具
 */
public class DeviceUtils {

    /**
     * 获取进程名
     *
     * @param context 上下文
     * @param pid     进程ID
     * @return 进程名，获取不到时返回包名
     */
    public static String getProcessName(Context context, int pid) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The ActivityManager list is tried first; any exception moves on to /proc.
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        } catch (Exception e) {
            // 忽略，改读/proc
        }
        String cmdline = CpuUtils.readFile("/proc/" + pid + "/cmdline");
        if (cmdline != null) {
            // cmdline holds NUL-separated arguments, so the first one is the process name; the
            // newline that readFile adds is trimmed off.
            String name = cmdline.split("\0")[0].trim();
            if (!name.isEmpty()) {
                return name;
            }
        }
        // The package name is the last fallback, used when neither source names the pid.
        return context.getPackageName();
    }

    /**
     * 获取Build信息
     */
    public static String getBuildInfo() {
        // Every entry starts with a newline, so the text begins with an empty line and can be
        // appended after other text.
        return "\nBRAND=" + Build.BRAND
                + "\nMANUFACTURER=" + Build.MANUFACTURER
                + "\nMODEL=" + Build.MODEL
                + "\nDEVICE=" + Build.DEVICE
                + "\nHARDWARE=" + Build.HARDWARE
                + "\nCPU_ABI=" + Build.CPU_ABI
                + "\nRELEASE=" + Build.VERSION.RELEASE
                + "\nSDK_INT=" + Build.VERSION.SDK_INT
                + "\nFINGERPRINT=" + Build.FINGERPRINT;
    }

    /**
     * 获取IMEI
     *
     * @return IMEI，无权限或获取不到时返回null
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing permission or a missing telephony service gives null; the
            // SecurityException is caught as a Throwable.
            return tm == null ? null : tm.getDeviceId();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 获取设备名称(型号)
     */
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * 获取外部存储总大小
     *
     * @return 字节数，失败返回0
     */
    public static long getExternalStorageSize(Context context) {
        try {
            // getTotalBytes is the whole volume size, not the free space; any error gives 0.
            return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * 获取内部存储总大小
     *
     * @return 字节数，失败返回0
     */
    public static long getInternalStorageSize(Context context) {
        try {
            return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * 获取内存总大小
     *
     * @return KB，失败返回0
     */
    public static long getMemorySize() {
        String meminfo = CpuUtils.readFile("/proc/meminfo");
        for (String line : meminfo == null ? new String[0] : meminfo.split("\n")) {
            if (line.startsWith("MemTotal:")) {
                try {
                    // A line such as "MemTotal:  3825672 kB" yields 3825672, in KB as the file
                    // reports it; an unreadable file or no MemTotal line gives 0.
                    return Long.parseLong(line.substring("MemTotal:".length()).trim().split("\\s+")[0]);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * 获取系统版本
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取屏幕分辨率
     *
     * @return 宽x高，如1920x1080
     */
    public static String getScreenResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // DisplayMetrics follows the current orientation, so a 1920x1080 screen held upright reads
        // 1080x1920.
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * 获取屏幕密度dpi
     */
    public static int getDensityDpi(Context context) {
        // densityDpi is the density bucket value, such as 160, 240, 320 or 480.
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
