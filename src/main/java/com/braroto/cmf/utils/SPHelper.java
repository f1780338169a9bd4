/*
 * Wraps one SharedPreferences file as a process-wide singleton whose writes collect in a single
 * shared Editor. Put and remove calls from any caller pile up until commit() writes them all
 * synchronously and drops the editor, so the next write starts a fresh one. Reads go straight to
 * the preferences and see pending changes only after commit().
 */
package com.braroto.cmf.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences助手，修改暂存在同一个Editor中，直到commit
 */
public class SPHelper {

    private static final String PREFERENCES_NAME = "cmf_preferences";
    private static SPHelper sInstance;
    private final SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    private SPHelper(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    public static synchronized SPHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SPHelper(context);
        }
        return sInstance;
    }

    private synchronized SharedPreferences.Editor editor() {
        // Created lazily, so a commit() with nothing pending does nothing.
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        return mEditor;
    }

    public boolean contains(String key) {
        return mPreferences.contains(key);
    }

    public void remove(String key) {
        editor().remove(key);
    }

    public void removeAndCommit(String key) {
        remove(key);
        commit();
    }

    public void putInt(String key, int value) {
        editor().putInt(key, value);
    }

    public void putString(String key, String value) {
        editor().putString(key, value);
    }

    public void putStringAndCommit(String key, String value) {
        putString(key, value);
        commit();
    }

    /**
     * 提交暂存的修改
     */
    public synchronized void commit() {
        if (mEditor != null) {
            // commit() returns only after the write finishes; the editor is then discarded so
            // later edits don't re-commit the old ones.
            mEditor.commit();
            mEditor = null;
        }
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }
}
