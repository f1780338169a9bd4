/*
 * Reads entries either from the app's assets or, when a resource file path is given, from that zip
 * file. openAsset() is the single opener and returns null on any miss; the public methods test
 * for, copy out or discard the stream it returns. The returned stream owns the zip file, so
 * closing it releases both. deleteFileOrDir() and copy() are general file helpers.
 */
package com.braroto.cmf.utils;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 文件助手，读取assets或资源文件(zip)中的条目
 */
public class FileHelper {

    /**
     * 判断assets(或资源文件)中是否存在文件
     *
     * @param context          上下文
     * @param name             文件名
     * @param resourceFilePath 资源文件路径，为null时使用assets
     * @return true,存在
     */
    public static boolean existFileInAssets(Context context, String name, String resourceFilePath) {
        // Opening is the only existence test, and the stream is closed at once so the zip file is
        // not left open.
        InputStream in = openAsset(context, name, resourceFilePath);
        if (in == null) {
            return false;
        }
        close(in);
        return true;
    }

    /**
     * 从assets(或资源文件)中解压文件到指定路径
     *
     * @param context          上下文
     * @param name             文件名
     * @param destPath         目标路径
     * @param resourceFilePath 资源文件路径，为null时使用assets
     * @return true,成功
     */
    public static boolean extractFileFromAssets(Context context, String name, String destPath,
            String resourceFilePath) {
        InputStream in = openAsset(context, name, resourceFilePath);
        if (in == null) {
            return false;
        }
        OutputStream out = null;
        try {
            File dest = new File(destPath);
            File parent = dest.getParentFile();
            // Creates missing parent directories first, since FileOutputStream fails when the
            // parent folder does not exist.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(dest);
            copy(in, out);
            return true;
        } catch (IOException e) {
            Logger.e(e, "extract " + name + " failed");
            return false;
        } finally {
            // Output closes before input, and both calls accept null, so a failure before out is
            // assigned still closes the entry stream and its zip.
            close(out);
            close(in);
        }
    }

    /**
     * 删除文件或目录(连同其内容)
     *
     * @param file      文件或目录
     * @param recursive 是否递归删除(调用方只传true)
     */
    public static void deleteFileOrDir(File file, boolean recursive) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are deleted first so a directory is empty when delete() runs; listFiles()
        // returns null for a plain file, which ends the descent.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDir(child, recursive);
            }
        }
        file.delete();
    }

    /**
     * 把输入流的内容全部写入输出流
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Reads until read() reports -1 and writes only the len bytes filled in each round;
        // neither stream is closed here.
        for (int len; (len = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * 打开assets(或资源文件)中的条目
     *
     * @return 输入流，不存在时返回null
     */
    static InputStream openAsset(Context context, String name, String resourceFilePath) {
        try {
            if (resourceFilePath == null) {
                return context.getAssets().open(name);
            }
            // The zip file is opened on each call and has to stay open for as long as the entry
            // stream is read.
            final ZipFile zip = new ZipFile(resourceFilePath);
            ZipEntry entry = zip.getEntry(name);
            if (entry == null) {
                zip.close();
                return null;
            }
            // 关闭流时一并关闭zip文件
            return new FilterInputStream(zip.getInputStream(entry)) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        zip.close();
                    }
                }
            };
        } catch (IOException e) {
            // A missing asset, an unreadable zip and a missing file all end here as null, so
            // callers can't tell them apart.
            return null;
        }
    }

    private static void close(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // 忽略
        }
    }
}
