/*
 * Follows a start that has no bundled plug-in and must pull one from the server. With no active
 * network it only registers a connectivity receiver. A connectivity broadcast then lets the pull
 * run, and because the served file is replaced the pull fails: both callbacks report -2 and the
 * init report is posted once. After the real plug-in is written back, a second start succeeds
 * without adding a report.
 */
package com.braroto.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A remote version (no cmf.plugin asset): the plug-in is pulled from the server. */
@RunWith(RobolectricTestRunner.class)
public class RemotePullTest extends CmfTestSupport {

    @Test
    public void pullWaitsForNetworkFailsOnMd5AndPullsAgainOnNextStart() throws Exception {
        String domain = startServer();
        File served = new File(dataDir, "plugin/cmf-sn-0001");
        // The real plug-in bytes are kept here and written back before the second start.
        byte[] plugin = Files.readAllBytes(served.toPath());
        Files.write(served.toPath(), "not the plug-in".getBytes(StandardCharsets.UTF_8));
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = manager.getActiveNetworkInfo();
        // With no active network the start has to wait instead of pulling.
        shadowOf(manager).setActiveNetworkInfo(null);

        CmfHelper helper = initAndListen("app_id=7&app_channel=store&domain=" + domain);
        helper.start();
        // One registered receiver shows the start is waiting for connectivity, and nothing has
        // been reported yet.
        waitFor("network receiver", () -> shadowOf(context).getRegisteredReceivers().size() == 1);
        assertTrue(events.isEmpty());// waiting for a network

        shadowOf(manager).setActiveNetworkInfo(mobile);
        // The broadcast is what lets the waiting receiver see that the network has come back.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("pull failure", () -> events.size() == 3);
        assertEquals(Arrays.asList("onLinkShellStartComplete:-2", "onCdeStartComplete:-2",
                "CORE_INIT_FAILED:plugin pull failed"), events);
        assertEquals("plugin pull failed", helper.coreInitFailedReason());

        // the init report, once per process, after init ended
        waitFor("init report", () -> posted("report").size() == 1);
        String report = new String(postedBody("report", 0), StandardCharsets.UTF_8);
        // nt=mobile matches the network info restored above. dccn is the host's processor count.
        for (String field : new String[] {"act=init", "appid=7", "cmfid=" + helper.getCmfId(), "cmfv=1.0.0",
                "nt=mobile", "pkg=" + context.getPackageName(), "dccn=" + Runtime.getRuntime().availableProcessors()}) {
            // Wrapping both sides in & makes every field match whole, including the first and last
            // ones, so appid=7 cannot match appid=70.
            assertTrue(report, ("&" + report + "&").contains("&" + field + "&"));
        }

        Files.write(served.toPath(), plugin);
        events.clear();
        helper.start();
        // A successful start gives five events, and the first is checked as core success.
        waitFor("second start", () -> events.size() == 5);
        assertEquals("CORE_INIT_SUCCESS", events.get(0));
        assertTrue(helper.coreReady());
        // The second, successful start adds no init report.
        assertEquals(1, posted("report").size());
    }
}
