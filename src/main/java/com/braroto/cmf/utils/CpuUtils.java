/*
 * Reads CPU facts from Build, the Java runtime and text files under /proc and /sys. readFile
 * returns null on any I/O error, and that null passes through to callers.
 */
package com.braroto.cmf.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU信息工具
 */
public class CpuUtils {

    /**
     * 获取CPU ABI
     */
    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    /**
     * 获取/proc/cpuinfo的内容
     *
     * @return 内容，读取失败返回null
     */
    public static String getCpuInfo() {
        return readFile("/proc/cpuinfo");
    }

    /**
     * 获取CPU型号
     */
    public static String getCpuModel() {
        String info = getCpuInfo();
        if (info != null) {
            String[] keys = {"Hardware", "model name", "Processor"};
            String[] lines = info.split("\n");
            // Keys are tried in order over all lines, so a Hardware line wins even when a model
            // name line comes first; the line "Hardware : X" gives X.
            for (String key : keys) {
                for (String line : lines) {
                    int index = line.indexOf(':');
                    if (index > 0 && line.substring(0, index).trim().equals(key)) {
                        return line.substring(index + 1).trim();
                    }
                }
            }
        }
        // Used when cpuinfo is unreadable or none of the keys is present.
        return Build.HARDWARE;
    }

    /**
     * 获取CPU最大频率
     *
     * @return 频率(KHz)，读取失败返回null
     */
    public static String getCpuFreq() {
        String freq = readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        // readFile adds a newline after the value, so it is trimmed here.
        return freq == null ? null : freq.trim();
    }

    /**
     * 获取CPU核数
     */
    public static int getCpuCoreNumber() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * 读取文本文件，失败返回null
     */
    static String readFile(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is followed by '\n', including the last one.
                builder.append(line).append('\n');
            }
            return builder.toString();
        } catch (IOException e) {
            return null;
        }
    }
}
