/*
 * Builds a text list of every codec the platform reports, one line each, such as "name (decoder):
 * video/avc, video/hevc". Each line is preceded by a newline, so the result starts with one.
 */
package com.braroto.cmf.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * 解码器信息工具
 */
public class DecoderUtils {

    /**
     * 获取所有编解码器信息
     *
     * @return 名称、类型(编码器/解码器)及支持的格式，失败返回null
     */
    public static String getMediaCodecInfo() {
        try {
            StringBuilder builder = new StringBuilder();
            MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
            for (MediaCodecInfo info : infos) {
                builder.append('\n').append(info.getName())
                        .append(info.isEncoder() ? " (encoder): " : " (decoder): ");
                String[] types = info.getSupportedTypes();
                for (int i = 0; i < types.length; i++) {
                    builder.append(i == 0 ? "" : ", ").append(types[i]);
                }
            }
            return builder.toString();
        } catch (Throwable t) {
            Logger.e(t, "get media codec info failed");
            return null;
        }
    }
}
