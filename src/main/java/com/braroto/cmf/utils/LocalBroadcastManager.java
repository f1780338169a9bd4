/*
 * Delivers intents within the process. Receivers are kept in an in-memory list paired with their
 * filters, and sendBroadcast() matches each registration on the intent action alone, posting every
 * match to the main looper. Registering and sending lock the same list, while delivery happens
 * later on the main thread with the application context.
 */
package com.braroto.cmf.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用内广播管理器，接收器在主线程回调
 */
public class LocalBroadcastManager {

    private static LocalBroadcastManager sInstance;// 单例
    private final Context mAppContext;
    private final Handler mMainHandler;
    private final List<Registration> mRegistrations = new ArrayList<Registration>();

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 获取单例
     *
     * @param context 上下文
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (sInstance == null) {
            // Only the application context is kept, so the singleton never holds on to the
            // caller's own context.
            sInstance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * 注册接收器
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mRegistrations) {
            mRegistrations.add(new Registration(receiver, filter));
        }
    }

    /**
     * 注销接收器
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mRegistrations) {
            // Walks backwards so removing an index does not skip the next entry; every
            // registration of the same receiver object is removed.
            for (int i = mRegistrations.size() - 1; i >= 0; i--) {
                if (mRegistrations.get(i).receiver == receiver) {
                    mRegistrations.remove(i);
                }
            }
        }
    }

    /**
     * 发送广播
     *
     * @param intent 意图
     * @return true,有接收器匹配
     */
    public boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        synchronized (mRegistrations) {
            for (Registration registration : mRegistrations) {
                // Only the action is compared; categories, data and type in the filter play no
                // part.
                if (registration.filter.hasAction(intent.getAction())) {
                    final BroadcastReceiver receiver = registration.receiver;
                    // Each match is posted rather than called, so onReceive runs after this method
                    // returns and outside the lock; a receiver unregistered in between still gets
                    // the queued intent.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            receiver.onReceive(mAppContext, intent);
                        }
                    });
                    matched = true;
                }
            }
        }
        return matched;
    }

    /**
     * 注册记录
     */
    private static class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
