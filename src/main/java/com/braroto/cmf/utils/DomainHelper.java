/*
 * Keeps the server base address from the "domain" init parameter, with trailing slashes stripped,
 * for NetworkUtils.send() to put in front of paths.
 */
package com.braroto.cmf.utils;

import java.util.HashMap;

/**
 * 服务器地址，取自初始化参数domain
 */
public class DomainHelper {

    private static volatile String sDomain;

    /**
     * @param params_map 初始化参数，可为null
     */
    public static void init(HashMap<String, String> params_map) {
        String domain = params_map == null ? null : params_map.get("domain");
        // 去掉末尾的"/"，调用者以"/"开头拼接路径
        while (domain != null && domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        sDomain = domain;
    }

    /**
     * 获取服务器地址，未设置时为null，请求随之失败
     */
    public static String getDomain() {
        return sDomain;
    }
}
