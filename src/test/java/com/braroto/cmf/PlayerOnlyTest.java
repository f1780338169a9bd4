/*
 * Starts with a bundle whose sdktype is 1 and whose md5 matches the plug-in. The core reports
 * success with no CDE or LinkShell start callback. The params handed to the plug-in core carry the
 * log settings and the player-only flag.
 */
package com.braroto.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braroto.cmf.core.utils.CmfHelperImpl;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** sdktype 1: only the player; init is reported at once; log_type 3 writes no log file. */
@RunWith(RobolectricTestRunner.class)
public class PlayerOnlyTest extends CmfTestSupport {

    @Test
    public void playerOnlyReportsInitAtOnce() throws Exception {
        String domain = startServer();
        File resource = bundle("{\"version\":\"1.0.0\",\"sdktype\":1,\"md5\":\"" + PLUGIN_MD5 + "\"}",
                new File("stubs/server-data/plugin/cmf-sn-0001"));
        CmfHelper helper = initAndListen("log_type=3&domain=" + domain + "&resource_file_path=" + resource);
        helper.start();
        // The wait is on the posted init report, not on events, because success arrives without
        // any start callback.
        waitFor("init report", () -> posted("report").size() == 1);
        assertEquals(Arrays.asList("CORE_INIT_SUCCESS"), events);
        assertTrue(helper.isOnlyPlayer());
        assertFalse(helper.cdeStartComplete());
        String params = CmfHelperImpl.getInstance().getParams();
        // The init string gives no app_id, yet the params still carry app_id=0 right after the log
        // settings.
        assertTrue(params, params.startsWith("log_level=30&log_type=3&app_id=0&"));
        assertTrue(params, params.endsWith("&only_lecplayer=1"));
    }
}
