/*
 * Checks that a bundle whose config text is cut off stops core init. Both start callbacks report
 * -1 and the core reports a config-file failure. The plug-in core is never created. Logging still
 * works: it goes next to the given log file, whose name is saved in shared preferences.
 */
package com.braroto.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braroto.cmf.core.utils.CmfHelperImpl;
import com.braroto.cmf.utils.SPHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A broken cmf.json ends init; an existing log file names the folder and the cde log. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFileTest extends CmfTestSupport {

    @Test
    public void brokenConfigFileEndsInConfigFileAbnormal() throws Exception {
        // The JSON ends right after its first key, so it cannot be parsed.
        File resource = bundle("{\"version\":", new File("stubs/server-data/plugin/cmf-sn-0001"));
        File logFile = new File(Files.createTempDirectory("cmf-log").toFile(), "player.log");
        // The file must exist but may be empty. The checks below expect cmf.log to appear in its
        // folder and its name to be stored as cde_log_name.
        Files.write(logFile.toPath(), new byte[0]);
        CmfHelper helper = initAndListen("log_type=4&log_file=" + logFile + "&resource_file_path=" + resource);
        helper.start();
        // The failure follows both start callbacks, so the list is complete once it holds three
        // entries.
        waitFor("init failure", () -> events.size() == 3);
        assertEquals(Arrays.asList("onLinkShellStartComplete:-1", "onCdeStartComplete:-1",
                "CORE_INIT_FAILED:config file abnormal"), events);
        assertFalse(helper.coreReady());
        // Null here means init of the plug-in core never ran in this test.
        assertEquals(null, CmfHelperImpl.getInstance());
        assertTrue(new File(logFile.getParentFile(), "cmf.log").length() > 0);
        assertEquals(logFile.getName(), SPHelper.getInstance(context).getString("cde_log_name"));
    }
}
