/*
 * Runs a start with start_after_upgrade=1 against the local server. It checks that plug-in 1.1.0
 * loads over SDK 1.0.0 and that the downloaded APK is kept. It also checks that a crash dump left
 * in the play-log root is posted and then deleted. A log-task file for the uid makes the SDK
 * upload logs by itself. A user-started upload completes with code 200 and sends a zip holding
 * cmf.log plus the contact and feedback fields. Stopping with true leaves no log writer.
 */
package com.braroto.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.utils.Logger;
import com.lecloud.uploadservice.UploadStatusListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** start_after_upgrade=1 loads the newer plug-in; crash dumps and logs reach the server. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends CmfTestSupport {

    @Test
    public void startAfterUpgradeLoadsNewerPluginAndUploadsCrashesAndLogs() throws Exception {
        String domain = startServer();
        new File(dataDir, "logtask").mkdirs();
        // The file name must equal the uid given to setUid below.
        Files.write(new File(dataDir, "logtask/u1").toPath(), new byte[] {1});
        // The dump goes under crash in the play-log root, and the test later waits for this file
        // to vanish.
        File dump = new File(PluginManager.getPlayLogRootPath(context) + "crash", "1.dmp");
        dump.getParentFile().mkdirs();
        Files.write(dump.toPath(), "crash dump".getBytes(StandardCharsets.UTF_8));

        CmfHelper helper = initAndListen("app_id=9&log_type=7&start_after_upgrade=1&domain=" + domain);
        // The uid is set before start, so the log-task query after init uses it.
        helper.setUid("u1");
        helper.start();
        waitFor("start", () -> events.size() == 5);
        assertEquals("CORE_INIT_SUCCESS", events.get(0));
        // getVersion gives the loaded plug-in's version and getSdkVersion the host's, so 1.1.0
        // shows the upgraded plug-in was loaded.
        assertEquals("1.1.0", helper.getVersion());
        assertEquals("1.0.0", helper.getSdkVersion());
        assertTrue(new File(PluginManager.getApkRootPath(context), "cmf-download.apk").isFile());

        // the crash dump is sent, then removed
        waitFor("crash report", () -> !dump.exists());
        assertEquals("crash dump", new String(postedBody("crash", 0), StandardCharsets.UTF_8));
        // The crash post's query marks it as a dump.
        assertTrue(posted("crash").get(0).contains("type=dump"));

        // the server has a log task for the uid: the query after init uploads the logs
        waitFor("queried log upload", () -> posted("log").size() == 1);
        // This first log post comes from the query after init, since startLogUpload has not been
        // called yet.
        assertTrue(posted("log").get(0).startsWith("uid=u1&appid=9&cmfid=" + helper.getCmfId()));

        // A one-element array lets the anonymous listener store its result. Null means no callback
        // has come yet.
        final String[] completed = new String[1];
        String id = helper.startLogUpload("me@example.org", "it stalls", new UploadStatusListener() {
            public void onProgress(String uploadId, int progress) {
            }

            public void onError(String uploadId, Exception exception) {
                completed[0] = exception.toString();
            }

            public void onCompleted(String uploadId, int serverResponseCode) {
                completed[0] = uploadId + ":" + serverResponseCode;
            }
        });
        // Waits for both the callback and a second stored log post before checking either.
        waitFor("log upload", () -> completed[0] != null && posted("log").size() == 2);
        assertEquals(id + ":200", completed[0]);
        List<String> logs = posted("log");
        // The query is form-encoded, so @ becomes %40 in the contact and the space in the feedback
        // becomes +.
        assertTrue(logs.get(1).endsWith("&clientid=" + URLEncoder.encode("me@example.org", "UTF-8")
                + "&feedback=it+stalls"));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(postedBody("log", 1)))) {
            // The uploaded body is a zip whose first entry is cmf.log.
            assertEquals("cmf.log", zip.getNextEntry().getName());
        }
        helper.stop(true);// also closes the log file
        // The writer's static instance is polled until stop clears it.
        waitFor("log file closed", () -> Logger.LogWriter.getInstance() == null);
    }
}
