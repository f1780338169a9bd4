/*
 * Holds the one media address given to preload; it cannot change after construction.
 */
package com.braroto.cmf;

/**
 * 媒体源，预加载使用
 */
public class MediaSource {

    private final String mUrl;// 媒体地址

    public MediaSource(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
