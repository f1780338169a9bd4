/*
 * Reads a whole asset, or a resource file when resourceFilePath is given, through FileHelper and
 * decodes it as UTF-8 text.
 */
package com.braroto.cmf.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 数据工具
 */
public class DataUtils {

    /**
     * 读取assets(或资源文件)中的文本内容
     *
     * @param context          上下文
     * @param name             文件名
     * @param resourceFilePath 资源文件路径，为null时使用assets
     * @return UTF-8文本，不存在时返回null
     */
    public static String getAssetsContent(Context context, String name, String resourceFilePath) {
        InputStream in = FileHelper.openAsset(context, name, resourceFilePath);
        if (in == null) {
            return null;
        }
        // try-with-resources closes the stream both after reading and on a read error; a read
        // error gives null, the same as a missing file.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileHelper.copy(stream, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.e(e, "read " + name + " failed");
            return null;
        }
    }
}
