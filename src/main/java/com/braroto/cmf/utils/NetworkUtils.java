/*
 * Tracks connectivity in static state. detectNetwork() records whether the active network is
 * connected, along with its type and name, while every server call through request() resets or
 * raises a count of consecutive failures. hasNetwork() combines both, so three failed requests in
 * a row report no network until a server answers or resetNetworkErrorNum() is called. send()
 * builds URLs from DomainHelper's address; the other methods read MAC and IPv4 addresses and
 * encode query strings.
 */
package com.braroto.cmf.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/**
 * 网络工具，服务器请求也经由这里，以统计连续失败的请求
 */
public class NetworkUtils {

    private static final int MAX_NETWORK_ERROR_NUM = 3;// 连续失败次数达到后视为无网络
    private static final int TIMEOUT_MILLIS = 15000;
    private static volatile boolean sConnected;
    private static volatile int sNetworkType = -1;
    private static volatile String sNetworkName = "none";
    private static volatile int sNetworkErrorNum;

    /**
     * 检测当前网络
     */
    public static void detectNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        sConnected = info != null && info.isConnected();
        // The type is read only after isConnected() is checked, and -1 marks no network, so
        // isEthernetNetwork() is false then.
        sNetworkType = sConnected ? info.getType() : -1;
        // Wi-Fi is chosen by type, ethernet through the type just stored, and any other connected
        // type is named mobile.
        sNetworkName = !sConnected ? "none" : sNetworkType == ConnectivityManager.TYPE_WIFI ? "wifi"
                : isEthernetNetwork() ? "ethernet" : "mobile";
        Logger.i("network(%s), connected(%s)", sNetworkName, sConnected);
    }

    /**
     * 有连接的网络，且请求没有连续失败
     */
    public static boolean hasNetwork() {
        // Example: connected with sNetworkErrorNum at 2 gives true; one more failed request makes
        // it 3 and this false.
        return sConnected && sNetworkErrorNum < MAX_NETWORK_ERROR_NUM;
    }

    public static boolean isEthernetNetwork() {
        return sNetworkType == ConnectivityManager.TYPE_ETHERNET;
    }

    public static String getNetworkName() {
        return sNetworkName;
    }

    public static void resetNetworkErrorNum() {
        sNetworkErrorNum = 0;
    }

    public static String getEthMac(String separator) {
        return getMac("eth0", separator);
    }

    public static String getWlanMac(String separator) {
        return getMac("wlan0", separator);
    }

    private static String getMac(String name, String separator) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (address == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : address) {
                // The separator goes only between bytes, so six bytes with ":" give the
                // "aa:bb:cc:dd:ee:ff" form; a missing interface or address returns null.
                builder.append(builder.length() > 0 ? separator : "").append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取本机IPv4地址
     */
    public static String getIP() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Returns the first non-loopback IPv4 address in interface enumeration order,
                    // so with several interfaces the pick depends on that order.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return null;
    }

    /**
     * 编码为k=v&k=v形式
     */
    public static String encodeParams(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Values are URL-encoded as UTF-8, and null becomes empty; keys are appended as
                // given. An exception stops the loop, and the string built so far is returned.
                builder.append(builder.length() > 0 ? "&" : "").append(entry.getKey()).append("=")
                        .append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return builder.toString();
    }

    /**
     * 请求服务器
     *
     * @param url    地址
     * @param method GET或POST
     * @param body   POST的内容，可为null
     * @return 服务器返回200时的连接(由调用者断开)，否则null
     */
    public static HttpURLConnection request(String url, String method, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                // Fixed-length mode streams the body without buffering it and sets Content-Length
                // from body.length.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            // 服务器有应答，网络正常
            sNetworkErrorNum = 0;
            Logger.i("%s %s: %s", method, url, code);
            // Only 200 returns the open connection; other codes fall through to disconnect but
            // still count as a working network.
            if (code == HttpURLConnection.HTTP_OK) {
                return connection;
            }
        } catch (Exception e) {
            // Any thrown failure counts toward MAX_NETWORK_ERROR_NUM, including a timeout after 15
            // s on connect or read.
            sNetworkErrorNum++;
            Logger.e("%s %s: %s", method, url, e.toString());
        }
        if (connection != null) {
            connection.disconnect();
        }
        return null;
    }

    /**
     * 请求服务器上的路径
     *
     * @param path 以"/"开头的路径，拼在服务器地址后
     * @return 服务器是否返回200
     */
    public static boolean send(String path, String method, byte[] body) {
        HttpURLConnection connection = request(DomainHelper.getDomain() + path, method, body);
        if (connection == null) {
            return false;
        }
        connection.disconnect();
        return true;
    }
}
