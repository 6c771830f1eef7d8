/*
 * Robolectric tests of NrfDfuWxModule. They check that dfu validates the address and file path,
 * then starts NrfDfuService with fixed extras. They also check that DfuBaseService progress
 * broadcasts sent through LocalBroadcastManager reach the JS callback as objects with method and
 * data fields. Each test builds a module around an Activity-backed WXSDKInstance and destroys it
 * afterwards, and the last test shows that pause and resume drop and restore the progress
 * listener.
 */
package uni.uucoder.io.uniplugin_nrf_dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sellaren.RecordingCallback;
import com.taobao.weex.WXSDKInstance;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NrfDfuWxModuleTest {
    /**
     * A well-formed six-octet address in upper case; one test passes its lower-case form to check
     * what the started intent carries.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";

    /**
     * The tests read back what the module delivered through last(), received and keptAlive.
     */
    private final RecordingCallback mEvents = new RecordingCallback();
    private Context mApplication;
    private NrfDfuWxModule mModule;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        mModule = new NrfDfuWxModule();
        // The instance wraps a set-up Activity; the bad-input test shows dfu refuses when the
        // context is the bare application instead.
        mModule.mWXSDKInstance = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        // Destroying after each test stops progress delivery, so a listener from one test cannot
        // record events in another.
        mModule.destroy();
    }

    private void sendProgress(int percent) {
        Intent progress = new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS).putExtra(DfuBaseService.EXTRA_DATA, percent);
        // sendBroadcastSync runs registered receivers before returning, so the assertions right
        // after a send already see its effect.
        LocalBroadcastManager.getInstance(mApplication).sendBroadcastSync(progress);
    }

    @Test
    public void dfuStartsTheServiceAndHandsEventsOnAsMethodAndData() {
        assertTrue(mModule.dfu(ADDRESS, "file:///data/firmware.zip", mEvents));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NrfDfuService.class.getName(), started.getComponent().getClassName());
        assertEquals("/data/firmware.zip", started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // The service is asked to keep the bond, to run without a notification and not as a
        // foreground service.
        assertTrue(started.getBooleanExtra(DfuBaseService.EXTRA_KEEP_BOND, false));
        assertTrue(started.getBooleanExtra(DfuBaseService.EXTRA_DISABLE_NOTIFICATION, false));
        assertFalse(started.getBooleanExtra(DfuBaseService.EXTRA_FOREGROUND_SERVICE, true));

        sendProgress(42);
        assertEquals("onProgressChanged", mEvents.last().getString("method"));
        assertEquals(42, mEvents.last().getJSONObject("data").getIntValue("percent"));
        assertEquals(ADDRESS, mEvents.last().getJSONObject("data").getString("deviceAddress"));
        // Progress is delivered with invokeAndKeepAlive, so the callback stays usable for later
        // events.
        assertTrue(mEvents.keptAlive.get(0));

        // The lower-case address is accepted, and the started intent carries it in upper case.
        assertTrue(mModule.dfu(ADDRESS.toLowerCase(), "/data/firmware.zip", mEvents));
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ADDRESS, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void dfuRefusesBadInputAndARunningService() {
        // Only five colon-separated octets, so the address is rejected.
        assertFalse(mModule.dfu("AA:BB:CC:DD:EE", "/data/firmware.zip", mEvents));
        assertFalse(mModule.dfu(ADDRESS, null, mEvents));
        assertFalse(mModule.dfu(ADDRESS, "file://", mEvents));
        // A context that is the application rather than an Activity makes dfu refuse.
        mModule.mWXSDKInstance = new WXSDKInstance(mApplication);
        assertFalse(mModule.dfu(ADDRESS, "/data/firmware.zip", mEvents));

        mModule.mWXSDKInstance = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        // Reporting NrfDfuService as already running makes dfu refuse, and no new service start is
        // recorded.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(mApplication, NrfDfuService.class);
        shadowOf(mApplication.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        assertFalse(mModule.dfu(ADDRESS, "/data/firmware.zip", mEvents));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void logWritesTheMessage() {
        mModule.log("hello");
        // The message goes to the "weex" log tag, prefixed with "log: ".
        assertEquals("log: hello", ShadowLog.getLogsForTag("weex").get(0).msg);
    }

    @Test
    public void pauseResumeAndDestroyDropAndRestoreTheListener() {
        mModule.dfu(ADDRESS, "/data/firmware.zip", mEvents);
        // 10 is sent while paused and 30 after destroy, so only 20 arrives, leaving exactly one
        // recorded event.
        mModule.onActivityPause();
        sendProgress(10);
        mModule.onActivityResume();
        sendProgress(20);
        mModule.destroy();
        sendProgress(30);

        assertEquals(1, mEvents.received.size());
        assertEquals(20, mEvents.last().getJSONObject("data").getIntValue("percent"));
    }
}
