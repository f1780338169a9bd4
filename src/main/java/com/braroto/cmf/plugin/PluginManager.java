/*
 * Manages the plugin folders under <files>/cmf/ and builds the class loader for the plugin APK.
 * initApk must run first: it picks the APK to use and, when the lib folder is empty, unpacks that
 * APK's native libraries for the device ABI. getDexClassLoader then loads from the chosen APK,
 * with that folder as its library path. The chosen file and the parent loader are static and
 * volatile, so all callers share them.
 */
package com.braroto.cmf.plugin;

import android.content.Context;

import com.braroto.cmf.utils.CpuUtils;
import com.braroto.cmf.utils.FileHelper;
import com.braroto.cmf.utils.Logger;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 插件管理者，管理插件APK、库和日志目录，创建插件的ClassLoader
 */
public class PluginManager {

    private static volatile ClassLoader sParentClassLoader;// 插件ClassLoader的父加载器
    private static volatile File sApkFile;// 使用中的插件APK

    public static void setParentClassLoader(ClassLoader classloader) {
        sParentClassLoader = classloader;
    }

    /**
     * 获取插件APK目录，以分隔符结尾
     */
    public static String getApkRootPath(Context context) {
        return getRootPath(context, "apk");
    }

    /**
     * 获取插件库目录，以分隔符结尾
     */
    public static String getLibRootPath(Context context) {
        return getRootPath(context, "lib");
    }

    /**
     * 获取日志目录，以分隔符结尾
     */
    public static String getPlayLogRootPath(Context context) {
        return getRootPath(context, "log");
    }

    private static String getRootPath(Context context, String name) {
        // For name "apk" this gives <filesDir>/cmf/apk, created on first use; the returned string
        // ends with the separator.
        File dir = new File(context.getFilesDir(), "cmf" + File.separator + name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * 选择插件APK(升级、下载、本地依次)，库目录为空时从中解压库
     *
     * @param useStrengthenVersion 是否使用加固版本，只传入false
     */
    public static void initApk(Context context, boolean useStrengthenVersion) {
        String path = getApkRootPath(context);
        // Reset first so that, when no candidate file exists, a choice from an earlier call is not
        // kept.
        sApkFile = null;
        // The order sets the priority: an upgraded APK beats a downloaded one, which beats the
        // local one.
        for (String name : new String[] {"cmf-upgrade.apk", "cmf-download.apk", "cmf-native.apk"}) {
            File file = new File(path, name);
            if (file.isFile()) {
                sApkFile = file;
                break;
            }
        }
        File libDir = new File(getLibRootPath(context));
        String[] libs = libDir.list();
        // Libraries are unpacked only when an APK was found and the lib folder is empty or
        // unreadable. Once any file is there, later calls skip extraction.
        if (sApkFile == null || (libs != null && libs.length > 0)) {
            return;
        }
        String prefix = "lib/" + CpuUtils.getCpuAbi() + "/";
        try (ZipFile zip = new ZipFile(sApkFile)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Only direct children of lib/<abi>/ are taken. lib/armeabi-v7a/libfoo.so is
                // written as libfoo.so, while lib/armeabi-v7a/x/libbar.so and entries for other
                // ABIs are skipped.
                if (entry.isDirectory() || !name.startsWith(prefix) || name.indexOf('/', prefix.length()) >= 0) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new FileOutputStream(new File(libDir, name.substring(prefix.length())))) {
                    FileHelper.copy(in, out);
                }
            }
        } catch (Exception e) {
            // Failures are only logged; files written before the failure stay in the lib folder.
            Logger.e(e, "extract libraries failed");
        }
    }

    /**
     * 获取插件的DexClassLoader，没有插件APK时返回null
     */
    public static DexClassLoader getDexClassLoader(Context context) {
        if (sApkFile == null) {
            return null;
        }
        // Falls back to this class's own loader when setParentClassLoader was never called.
        ClassLoader parent = sParentClassLoader != null ? sParentClassLoader : PluginManager.class.getClassLoader();
        // Optimized dex goes to the app's private dex folder, and native libraries are searched in
        // the extracted lib folder.
        return new DexClassLoader(sApkFile.getAbsolutePath(), context.getDir("dex", Context.MODE_PRIVATE)
                .getAbsolutePath(), getLibRootPath(context), parent);
    }
}
