/*
 * Gives each test its own server and recording hooks. startServer() copies stubs/server-data into
 * a fresh temp folder and serves it on a free port, and stopServer() stops it after every test.
 * initAndListen() initialises CmfHelper and records broadcasts and listener calls into events.
 * waitFor() polls while idling the main looper so posted broadcasts get delivered, and posted()
 * and postedBody() read back the numbered .query and .body files the server stored under outDir.
 * bundle() builds the resource zips.
 */
package com.braroto.cmf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.braroto.cmf.server.StubServer;
import com.braroto.cmf.utils.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the stand-in server on a free port with a data folder of its own, the
 * broadcasts and listener calls an app receives, and a bounded wait that idles the main looper.
 * Each test class runs in its own JVM, since CmfHelper is initialised once per process.
 */
abstract class CmfTestSupport {

    /**
     * Placed as the md5 in cmf.json by tests that bundle the plug-in.
     */
    static final String PLUGIN_MD5 = "1e27400d805a096b08cbfe4ad13d2a73";
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Synchronised because entries are appended from callbacks while the test thread reads the
     * list in waitFor().
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    File dataDir;
    File outDir;
    StubServer server;

    /** Starts the stand-in server over a copy of stubs/server-data. */
    String startServer() throws IOException {
        Path tmp = Files.createTempDirectory("cmf-server");
        dataDir = tmp.resolve("data").toFile();
        outDir = tmp.resolve("out").toFile();
        Path from = new File("stubs/server-data").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Resolving the relative path as a string mirrors the tree under dataDir.
                // Files.walk yields the root first, and it relativizes to the empty path, so
                // dataDir itself is created before anything is copied into it.
                Path to = dataDir.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    // Files.copy fails when the target exists, which cannot happen in the fresh
                    // temp folder.
                    Files.copy(path, to);
                }
            }
        }
        // Port 0 lets the system choose, and getPort() reports the port actually bound.
        server = new StubServer(0, dataDir, outDir);
        return "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Records the ACTION_* broadcasts ("action" or "action:reason") and the listener calls. */
    CmfHelper initAndListen(String params) {
        CmfHelper.init(context, params);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {CmfHelper.ACTION_CORE_INIT_SUCCESS, CmfHelper.ACTION_CORE_INIT_FAILED,
                CmfHelper.ACTION_CDE_START_SUCCESS, CmfHelper.ACTION_CDE_START_FAILED,
                CmfHelper.ACTION_LINKSHELL_AUTH_SUCCESS, CmfHelper.ACTION_LINKSHELL_AUTH_FAILED,
                CmfHelper.ACTION_MEDIASERVICE_DISCONNECTED}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra(CmfHelper.KEY_FAILED_REASON);
                // Strips the common action prefix so an entry reads like CORE_INIT_SUCCESS, with
                // ":reason" added when the failed-reason extra is present.
                events.add(intent.getAction().replace("com.lecloud.cmf.", "") + (reason == null ? "" : ":" + reason));
            }
        }, filter);
        CmfHelper helper = CmfHelper.getInstance();
        helper.setOnStartStatusChangeListener(new CmfHelper.OnStartStatusChangeListener() {
            @Override
            public void onLinkShellStartComplete(int statusCode) {
                events.add("onLinkShellStartComplete:" + statusCode);
            }

            @Override
            public void onCdeStartComplete(int statusCode) {
                events.add("onCdeStartComplete:" + statusCode);
            }

            @Override
            public void onMediaServiceDisconnected() {
                events.add("onMediaServiceDisconnected");
            }
        });
        return helper;
    }

    /** Waits, idling the main looper, until the condition holds; fails after 30 seconds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 600 rounds of 50 ms cap the wait at 30 s, and each round idles the main looper so posted
        // callbacks can change the condition.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle delivers anything queued during the final sleep before the condition is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The queries of the POSTs the server stored for a path such as "report", in order. */
    List<String> posted(String path) {
        File[] files = new File(outDir, path).listFiles((dir, name) -> name.endsWith(".query"));
        List<String> queries = new ArrayList<String>();
        if (files != null) {
            // Sorted by the numeric prefix, so 10.query follows 9.query; plain name order would
            // put it first.
            Arrays.sort(files, (a, b) -> Integer.compare(number(a), number(b)));
            for (File file : files) {
                try {
                    queries.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return queries;
    }

    /** The body of a POST: the server stores it before the query, so it is whole once posted() lists it. */
    byte[] postedBody(String path, int index) throws IOException {
        File[] files = new File(outDir, path).listFiles((dir, name) -> name.endsWith(".body"));
        // Sorted the same way as in posted(), so index n pairs the body with the n-th query.
        Arrays.sort(files, (a, b) -> Integer.compare(number(a), number(b)));
        return Files.readAllBytes(files[index].toPath());
    }

    private static int number(File file) {
        // Takes the digits before the first '.', e.g. "12.query" gives 12; the suffix filters
        // guarantee that a '.' exists.
        return Integer.parseInt(file.getName().substring(0, file.getName().indexOf('.')));
    }

    /** A resource file: a zip holding cmf.json and, when given, the plug-in as cmf.plugin. */
    static File bundle(String cmfJson, File plugin) throws IOException {
        File zip = File.createTempFile("cmf-resource", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // cmf.json is always the first entry; with a null plug-in, the zip holds only that
            // entry.
            out.putNextEntry(new ZipEntry("cmf.json"));
            out.write(cmfJson.getBytes(StandardCharsets.UTF_8));
            if (plugin != null) {
                out.putNextEntry(new ZipEntry("cmf.plugin"));
                out.write(Files.readAllBytes(plugin.toPath()));
            }
        }
        // try-with-resources has closed the zip by this return, which writes its central directory
        // so that ZipFile can read it.
        return zip;
    }
}
