/*
 * Formats messages and drops those whose priority is below the current level. Each kept line is
 * prefixed with the git ID and thread name, then sent to logcat when that output is enabled and to
 * the LogWriter file when one has been initialised. LogWriter is a replaceable singleton that
 * appends to one file and truncates it when the next line would exceed its capacity.
 */
package com.braroto.cmf.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志，输出到logcat和日志文件
 */
public class Logger {

    private static final String TAG = "CMF";
    // 优先级，低于日志级别的消息被丢弃
    private static final int PRIORITY_INFO = 30;
    private static final int PRIORITY_ERROR = 50;
    /**
     * With the default level 30, both info (30) and error (50) pass; a level of 40 would drop info
     * lines, and 60 would drop everything.
     */
    private static volatile int sLogLevel = 30;// 默认
    private static volatile boolean sOutputToLogcat = true;// 默认
    private static volatile String sGitId = "";

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void setOutputToLogcat(boolean output) {
        sOutputToLogcat = output;
    }

    /**
     * 设置git ID，每行日志都带上它
     */
    public static void setGitId(String gitId) {
        sGitId = gitId;
    }

    public static void i(String format, Object... args) {
        log(PRIORITY_INFO, Log.INFO, format(format, args));
    }

    public static void e(String format, Object... args) {
        log(PRIORITY_ERROR, Log.ERROR, format(format, args));
    }

    public static void e(Throwable t, String message) {
        log(PRIORITY_ERROR, Log.ERROR, (message == null ? "" : message + "\n")
                + Log.getStackTraceString(t));
    }

    // 只有带参数时才格式化，消息中可能含有"%"
    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    private static void log(int priority, int logcatPriority, String message) {
        if (priority < sLogLevel) {
            return;
        }
        String line = "[" + sGitId + "][" + Thread.currentThread().getName() + "] " + message;
        if (sOutputToLogcat) {
            Log.println(logcatPriority, TAG, line);
        }
        // Read into a local once, so a concurrent LogWriter.init() or close() cannot change it
        // between the null check and the write.
        LogWriter writer = LogWriter.sInstance;
        if (writer != null) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + (priority == PRIORITY_ERROR ? " E " : " I ") + line + "\n");
        }
    }

    /**
     * 日志文件写入者，文件将超过容量时重新开始
     */
    public static class LogWriter {

        private static volatile LogWriter sInstance;
        private final File mFile;
        private final int mCapacity;
        private FileOutputStream mStream;

        private LogWriter(String path, int capacity) {
            mFile = new File(path);
            mCapacity = capacity;
        }

        public static void init(String path, int capacity) {
            LogWriter old = sInstance;
            // The new writer is published before the old one closes, so close() sees that the old
            // one is no longer current and leaves sInstance alone.
            sInstance = new LogWriter(path, capacity);
            if (old != null) {
                old.close();
            }
        }

        public static LogWriter getInstance() {
            return sInstance;
        }

        private synchronized void write(String line) {
            byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
            try {
                // Example: with capacity 100, a file at 90 bytes and a 20-byte line, 110 > 100, so
                // the file is reopened without append, truncated, and starts with this line;
                // otherwise the first write opens in append mode.
                boolean restart = mFile.length() + bytes.length > mCapacity;
                if (mStream == null || restart) {
                    if (mStream != null) {
                        mStream.close();
                    }
                    mFile.getParentFile().mkdirs();
                    mStream = new FileOutputStream(mFile, !restart);
                }
                mStream.write(bytes);
                mStream.flush();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }

        public synchronized void close() {
            // Clears the shared instance only when it is still this one, so closing a replaced
            // writer never removes its successor.
            if (sInstance == this) {
                sInstance = null;
            }
            try {
                if (mStream != null) {
                    mStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
            mStream = null;
        }
    }
}
