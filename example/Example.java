/*
 * Drives the library from a Robolectric test. It initializes CmfHelper with the string from the
 * cmf.params system property and registers a local broadcast receiver for the init, start and auth
 * outcomes plus a status listener. It then starts the helper and polls its completion flags while
 * pumping the main looper. Once the flags are set, or after about 30 seconds, it prints the
 * versions and one cache URL and stops the helper. Outcomes are only printed, so the test passes
 * whenever nothing throws.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.utils.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, with Robolectric as the app: init with the params given on the command line
 * (-Dcmf.params=...), listen, start, wait for init to end, print the versions and a cache URL, stop.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // System.getProperty gives null when -Dcmf.params is not passed, and that null is handed
        // on unchanged.
        CmfHelper.init(context, System.getProperty("cmf.params"));
        IntentFilter filter = new IntentFilter(CmfHelper.ACTION_CORE_INIT_SUCCESS);
        for (String action : new String[] {CmfHelper.ACTION_CORE_INIT_FAILED, CmfHelper.ACTION_CDE_START_SUCCESS,
                CmfHelper.ACTION_CDE_START_FAILED, CmfHelper.ACTION_LINKSHELL_AUTH_SUCCESS,
                CmfHelper.ACTION_LINKSHELL_AUTH_FAILED, CmfHelper.ACTION_MEDIASERVICE_DISCONNECTED}) {
            filter.addAction(action);
        }
        // The receiver and listener are registered before start so that outcomes reported while
        // starting are not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("example: broadcast " + intent.getAction() + " "
                        + intent.getStringExtra(CmfHelper.KEY_FAILED_REASON));
            }
        }, filter);
        CmfHelper helper = CmfHelper.getInstance();
        helper.setOnStartStatusChangeListener(new CmfHelper.OnStartStatusChangeListener() {
            public void onLinkShellStartComplete(int statusCode) {
                System.out.println("example: onLinkShellStartComplete " + statusCode);
            }

            public void onCdeStartComplete(int statusCode) {
                System.out.println("example: onCdeStartComplete " + statusCode);
            }

            public void onMediaServiceDisconnected() {
                System.out.println("example: onMediaServiceDisconnected");
            }
        });
        helper.start();
        // At most 600 rounds of 50 ms, about 30 seconds. The wait ends early once core init is
        // complete and either the helper is player-only or both the CDE start and the LinkShell
        // auth have completed.
        for (int i = 0; i < 600 && !(helper.coreInitComplete()
                && (helper.isOnlyPlayer() || helper.cdeStartComplete() && helper.linkShellAuthComplete())); i++) {
            // Under Robolectric, tasks posted to the main looper run only when it is idled, so
            // this lets broadcasts and callbacks be delivered between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle delivers anything posted after the final poll, including after a timeout.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("example: versions " + helper.getAllVersion());
        System.out.println("example: cache url " + helper.getCacheUrlWithData("1001", "hd", "http://cdn.invalid/a.ts", "0"));
        helper.stop(true);
    }
}
