/*
 * Starts the helper from a resource zip holding cmf.json and a plug-in, with a parent class loader
 * that records the class names it is asked for. The test checks the order of broadcasts and
 * listener calls, the parameters the plug-in receives, and that helper calls reach the plug-in. It
 * also checks that stop() leaves no receivers registered with the context.
 */
package com.braroto.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.braroto.cmf.core.utils.CmfHelperImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A start with the plug-in bundled in a resource file, logging into a folder. */
@RunWith(RobolectricTestRunner.class)
public class BundledStartTest extends CmfTestSupport {

    @Test
    public void startLoadsBundledPluginAndReportsToListenerAndBroadcasts() throws Exception {
        File plugin = new File("stubs/server-data/plugin/cmf-sn-0001");
        // cmf.json gives version 1.0.0 and PLUGIN_MD5 as the md5, and the plug-in goes in as
        // cmf.plugin.
        File resource = bundle("{\"version\":\"1.0.0\",\"md5\":\"" + PLUGIN_MD5 + "\"}", plugin);
        File logDir = new File(Files.createTempDirectory("cmf-log").toFile(), "logs");
        // log_dir should reach the plug-in as a log_file ending in cde.log, while cmf.log is
        // written in the same folder; custom=x must be passed through, and resource_file_path must
        // not.
        CmfHelper helper = initAndListen("app_id=42&log_level=10&log_type=7&log_dir=" + logDir
                + "&resource_file_path=" + resource + "&manual_start_upgrade_detect=1&custom=x");
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        CmfHelper.setParentClassLoader(new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                asked.add(name);
                return super.loadClass(name, resolve);
            }
        });
        helper.startUpgradeDetect();// before the plug-in is loaded: handed on after it loads
        helper.start();
        // Broadcasts are posted to the main looper, so waitFor() has to idle it for them to reach
        // events; five entries mark the last expected event.
        waitFor("linkshell result", () -> events.size() == 5);

        assertEquals(Arrays.asList("CORE_INIT_SUCCESS", "onCdeStartComplete:0", "CDE_START_SUCCESS",
                "onLinkShellStartComplete:-6", "LINKSHELL_AUTH_FAILED:app not certified"), events);
        assertTrue(helper.coreReady() && helper.coreInitComplete() && helper.cdeReady());
        assertFalse(helper.linkShellReady());
        assertEquals("app not certified", helper.linkShellAuthFailedReason());

        assertTrue(asked.contains("com.braroto.cmf.core.utils.CmfHelperImpl"));

        // the plug-in got the normalised params once each, and the custom ones
        CmfHelperImpl plugin1 = CmfHelperImpl.getInstance();
        String expected = "log_level=10&log_type=7&log_file=" + logDir.getAbsolutePath() + File.separator
                + "cde.log&log_size_capacity=2097152&app_id=42";
        assertTrue(plugin1.getParams(), plugin1.getParams().startsWith(expected));
        assertTrue(plugin1.getParams().endsWith("&cmfid=" + helper.getCmfId()));
        assertTrue(plugin1.getParams().contains("&custom=x&") && !plugin1.getParams().contains("resource_file_path"));
        // split with limit -1 keeps trailing empty parts, so n occurrences give n+1 parts; this
        // asserts that log_level appears exactly once.
        assertEquals(1, plugin1.getParams().split("log_level=", -1).length - 1);
        assertTrue(new File(logDir, "cmf.log").length() > 0);

        // the plug-in's calls reach it
        assertEquals(1, plugin1.getUpgradeDetectCount());
        helper.startUpgradeDetect();
        assertEquals(1, plugin1.getUpgradeDetectCount());
        assertEquals("1.0.0(CDE: stand-in-cde-" + helper.getCdePort() + " / LEC: stand-in-player)",
                helper.getAllVersion());
        assertTrue(helper.getCdePort() > 0);
        assertTrue(helper.getCacheUrlWithData("7", "hd", "g3", "m").contains("/cache/7/hd?url=g3"));
        assertTrue(helper.preload(new MediaSource("http://127.0.0.1/a.m3u8")));
        assertFalse(helper.openFreeFlowMode());

        helper.stop(false);
        waitFor("p2p port closed", () -> !helper.cdeReady());
        // Counts only receivers registered with the platform context; the test's own receiver is
        // in LocalBroadcastManager's list and is not included.
        assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
    }
}
