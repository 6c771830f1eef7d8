/*
 * Tests NrfDfuModule's startDfu, stopDfu and registerDfuProgressCallback under Robolectric,
 * recording progress events in one callback and each call's result in another. Starting DFU only
 * queues an NrfDfuService intent in the shadow application; runStartedService builds and runs that
 * service itself, and with no target device present the DFU library ends with an error event.
 * setDfuServiceRunning fakes the ActivityManager's running-service list so stopDfu takes its
 * running branch. tearDown reads the module's private progress listener by reflection and
 * unregisters it, so it does not hear later tests' broadcasts.
 */
package com.sellaren.nrf_dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellaren.RecordingCallback;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NrfDfuModuleTest {
    /**
     * Kept upper case; the zip test passes it in lower case and expects this form back in the
     * intent.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";

    /**
     * Progress events are sent kept alive, except for a terminal one, which arrives with keptAlive
     * false; the waiting loop and several assertions depend on that.
     */
    private final RecordingCallback mProgress = new RecordingCallback();
    private final RecordingCallback mResult = new RecordingCallback();
    private Context mApplication;
    private NrfDfuModule mModule;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        mModule = new NrfDfuModule();
        mModule.mUniSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        DfuProgressListener listener = ReflectionHelpers.getField(mModule, "mDfuProgressListener");
        DfuServiceListenerHelper.unregisterProgressListener(mModule.mUniSDKInstance.getContext(), listener);
    }

    private JSONObject info(String fileLocation) {
        return JSON.parseObject("{deviceName: 'Lock', deviceAddress: '" + ADDRESS + "', fileLocation: '"
                + fileLocation + "'}");
    }

    /**
     * Both suffixes get the same two-record Intel HEX content; only the file name's extension
     * decides the DFU file type.
     */
    private String writeFile(String suffix) throws Exception {
        File file = File.createTempFile("firmware", suffix);
        Files.write(file.toPath(), ":0400000001020304F2\n:00000001FF\n".getBytes());
        return file.getAbsolutePath();
    }

    /** Runs the service that Android would start, until the progress callback hears a terminal event. */
    private void runStartedService() throws Exception {
        // getNextStartedService removes the queued intent, so each test can run the started
        // service once.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(NrfDfuService.class, started).create().startCommand(0, 1);
        // The library works on a background thread: the loop sleeps and then idles the main looper
        // so broadcasts reach the listener, for up to 250 × 20 ms = 5 s.
        for (int i = 0; i < 250 && !mProgress.keptAlive.contains(false); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void setDfuServiceRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(mApplication, NrfDfuService.class);
        shadowOf(mApplication.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
    }

    @Test
    public void startDfuWithHexStartsTheServiceWhoseEventsReachTheProgressCallback() throws Exception {
        mModule.registerDfuProgressCallback(mProgress);
        // Registering answers at once with an onRegistered event, which is why stopDfu's terminal
        // event is at index 1 in the test further down.
        assertEquals("onRegistered", mProgress.last().getString("event"));
        String hex = writeFile(".hex");
        mModule.startDfu(info(hex), mResult);

        assertEquals(0, mResult.last().getIntValue("code"));
        assertEquals(hex, mResult.last().getString("fileLocation"));
        assertEquals("Success", mResult.last().getString("message"));
        // startDfu creates the library's DFU notification channel before starting the service.
        assertNotNull(mApplication.getSystemService(NotificationManager.class)
                .getNotificationChannel(DfuBaseService.NOTIFICATION_CHANNEL_DFU));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(NrfDfuService.class.getName(), started.getComponent().getClassName());
        assertEquals(ADDRESS, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("Lock", started.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertEquals(hex, started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // A .hex file is sent as TYPE_APPLICATION, while the zip test expects TYPE_AUTO.
        assertEquals(DfuBaseService.TYPE_APPLICATION, started.getIntExtra(DfuBaseService.EXTRA_FILE_TYPE, -1));

        runStartedService();
        JSONObject error = mProgress.last();
        assertEquals("onError", error.getString("event"));
        assertEquals(ADDRESS, error.getString("deviceAddress"));
        // The error is reported with the device address and code 4106 as a terminal event.
        assertEquals(4106, error.getIntValue("error"));
        assertEquals(Boolean.FALSE, mProgress.keptAlive.get(mProgress.keptAlive.size() - 1));
    }

    @Test
    public void startDfuWithZipStartsTheServiceWithThePackage() throws Exception {
        String zip = writeFile(".zip");
        JSONObject info = info(zip);
        // The lower-case address comes out upper case in the intent extra.
        info.put("deviceAddress", ADDRESS.toLowerCase());
        mModule.startDfu(info, mResult);

        assertEquals(0, mResult.last().getIntValue("code"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ADDRESS, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(zip, started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEquals(DfuBaseService.TYPE_AUTO, started.getIntExtra(DfuBaseService.EXTRA_FILE_TYPE, -1));
    }

    @Test
    public void startDfuRefusesMissingParametersAndOtherFileTypes() {
        String[][] cases = {
                {"{deviceAddress: 'AA:BB:CC:DD:EE:FF', fileLocation: 'a.zip'}", "no device name"},
                {"{deviceName: 'Lock', fileLocation: 'a.zip'}", "no device address"},
                {"{deviceName: 'Lock', deviceAddress: 'AA:BB:CC:DD:EE:FF'}", "no file location"},
                {"{deviceName: 'Lock', deviceAddress: 'AA:BB:CC:DD:EE:FF', fileLocation: 'a.bin'}",
                        "not supported file type"},
        };
        // Each case lacks one field or uses a .bin file, and each fails with code 2 and its own
        // message.
        for (String[] refused : cases) {
            mModule.startDfu(JSON.parseObject(refused[0]), mResult);
            assertEquals(2, mResult.last().getIntValue("code"));
            assertEquals(refused[1], mResult.last().getString("message"));
        }
        // No refused call queues a service start.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void stopDfuWhileNotRunningSucceedsAndEndsTheProgressCallback() {
        mModule.registerDfuProgressCallback(mProgress);
        mModule.stopDfu(mResult);

        assertEquals(0, mResult.last().getIntValue("code"));
        assertEquals("DFU service is not running", mResult.last().getString("message"));
        assertEquals("onDfuServiceNotRunning", mProgress.last().getString("event"));
        // With the service not running, stopDfu still succeeds and ends the progress callback with
        // a terminal event.
        assertEquals(Boolean.FALSE, mProgress.keptAlive.get(1));
    }

    @Test
    public void stopDfuWhileRunningAbortsStopsUnregistersAndReportsSuccess() throws Exception {
        List<Integer> actions = new ArrayList<>();
        // This receiver listens where the DFU service takes control actions, to capture what
        // stopDfu broadcasts.
        BroadcastReceiver controller = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, -1));
            }
        };
        LocalBroadcastManager.getInstance(mApplication).registerReceiver(controller,
                new IntentFilter(DfuBaseService.BROADCAST_ACTION));
        mModule.registerDfuProgressCallback(mProgress);
        mModule.startDfu(info(writeFile(".hex")), mResult);
        setDfuServiceRunning();
        mModule.stopDfu(mResult);
        // Local broadcasts are delivered when the main looper runs, so the abort is only recorded
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(mApplication).unregisterReceiver(controller);

        assertEquals(0, mResult.last().getIntValue("code"));
        // Two results: one from startDfu and one from stopDfu.
        assertEquals(2, mResult.received.size());
        // Exactly one ACTION_ABORT was broadcast, and a stop of NrfDfuService was requested.
        assertEquals(Collections.singletonList(DfuBaseService.ACTION_ABORT), actions);
        assertEquals(NrfDfuService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        Intent progress = new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS).putExtra(DfuBaseService.EXTRA_DATA, 50);
        LocalBroadcastManager.getInstance(mApplication).sendBroadcastSync(progress);
        // The listener was unregistered on stop, so this progress broadcast adds nothing beyond
        // onRegistered.
        assertEquals(1, mProgress.received.size());

        mModule.stopDfu(mResult);
        // A second stop finds no service controller info and reports it.
        assertEquals("no service controller info", mResult.last().getString("message"));
    }

    @Test
    public void dfuNotificationOpensNrfDfuNotificationActivity() throws Exception {
        mModule.registerDfuProgressCallback(mProgress);
        mModule.startDfu(info(writeFile(".hex")), mResult);
        runStartedService();

        Notification notification = shadowOf(mApplication.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        // The notification's content intent targets NrfDfuNotificationActivity, which opens with a
        // support action bar.
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NrfDfuNotificationActivity.class.getName(), target.getComponent().getClassName());
        AppCompatActivity screen = Robolectric.buildActivity(NrfDfuNotificationActivity.class, target).setup().get();
        assertFalse(screen.isFinishing());
        assertNotNull(screen.getSupportActionBar());
    }
}
