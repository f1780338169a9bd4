/*
 * Checks a file against an expected MD5 by streaming it through MessageDigest in 8 KB blocks and
 * comparing the hex result case-insensitively; any missing input or error gives false.
 */
package com.braroto.cmf.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5工具
 */
public class MD5Utils {

    /**
     * 校验文件MD5
     *
     * @param file 文件
     * @param md5  期望的MD5值(忽略大小写)
     * @return true,一致
     */
    public static boolean checkFileMD5(File file, String md5) {
        if (md5 == null || md5.isEmpty() || file == null || !file.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masks to 0..255 and pads to two digits, so a byte 0x0a becomes "0a" and the
                // result is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().equalsIgnoreCase(md5);
        } catch (Exception e) {
            Logger.e(e, "md5 of " + file + " failed");
            return false;
        }
    }
}
