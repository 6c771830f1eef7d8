/*
 * Drives BleAdvertiserModule through its JS-facing methods under Robolectric, with recording
 * callbacks standing where the page's success, fail and complete functions would be. setUp grants
 * both Bluetooth permissions and builds a fresh module bound to an Activity-backed UniSDKInstance.
 * The helpers open the adapter, create a GATT server with one service, and reach the module's
 * private server through reflection. Stack events that Robolectric never raises by itself, such as
 * a service being added or a read request, are delivered by calling the server's registered
 * callback directly. The RecordingAdvertiser shadow keeps the arguments of the last
 * advertising-set request so tests can check what the stack was asked to send.
 */
package com.sellaren.ble_advertise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.PeriodicAdvertisingParameters;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellaren.RecordingCallback;
import com.sellaren.utils.UniAppPlugInTools;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.UUID;

/**
 * Putting RecordingAdvertiser in the Config makes it the shadow for BluetoothLeAdvertiser in every
 * test of this class, in place of Robolectric's default one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleAdvertiserModuleTest.RecordingAdvertiser.class)
public class BleAdvertiserModuleTest {
    private static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * This is the standard client characteristic configuration descriptor UUID;
     * createServerWithService attaches it to the characteristic so descriptor permissions can be
     * checked.
     */
    private static final String DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    /** Records what the stack is asked to advertise beyond Robolectric's own shadow. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class RecordingAdvertiser extends ShadowBluetoothLeAdvertiser {
        /**
         * These static fields hold only the last request and are never reset, so a test that reads
         * them must first start advertising itself.
         */
        static AdvertisingSetParameters sParameters;
        static AdvertiseData sAdvertiseData;
        static AdvertiseData sScanResponse;

        /**
         * The tests rely on the normal advertising result still reaching the module after this
         * method records the arguments; startStopAndStartAdvertisingAgain gets its success
         * callback only that way.
         */
        @Filter
        protected void startAdvertisingSet(AdvertisingSetParameters parameters, AdvertiseData advertiseData,
                AdvertiseData scanResponse, PeriodicAdvertisingParameters periodicParameters,
                AdvertiseData periodicData, int duration, int maxExtendedAdvertisingEvents,
                BluetoothGattServer gattServer, AdvertisingSetCallback callback, Handler handler) {
            // Only the parameters, the advertise data and the scan response are kept; none of the
            // other seven arguments is checked by any test.
            sParameters = parameters;
            sAdvertiseData = advertiseData;
            sScanResponse = scanResponse;
        }
    }

    /**
     * JUnit builds a new test instance for each test, so these three recorders start empty in
     * every test.
     */
    private final RecordingCallback mSuccess = new RecordingCallback();
    private final RecordingCallback mFail = new RecordingCallback();
    private final RecordingCallback mComplete = new RecordingCallback();
    private Context mApplication;
    private BleAdvertiserModule mModule;
    private BluetoothAdapter mAdapter;
    private BluetoothDevice mCentral;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        // Both permissions start granted; tests that need a refusal deny one afterwards and may
        // grant it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        // The Activity is built through setup so UniSDKInstance gets a created and resumed
        // Activity as its context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mModule = new BleAdvertiserModule();
        mModule.mUniSDKInstance = new UniSDKInstance(activity);
        mAdapter = mApplication.getSystemService(BluetoothManager.class).getAdapter();
        // This remote device acts as the connecting central in every event test; its name
        // "central" is what comes back as deviceId, and its address as address or deviceAddress.
        mCentral = mAdapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(mCentral).setName("central");
    }

    @After
    public void tearDown() {
        // callbackForLog is static and outlives the module; clearing it stops a log recorder left
        // by one test from receiving the next test's lines.
        UniAppPlugInTools.callbackForLog = null;
    }

    private void openAdapter() {
        // Success and complete are null here, so only failures are recorded, and they go to the
        // shared mFail.
        mModule.openBluetoothAdapter(null, null, mFail, null);
    }

    /**
     * Order matters: the adapter must be open before the server is created, and the server must
     * exist before addService; each step reports into mFail. The service has one characteristic
     * with read, write and notify plus the descriptor, and it is returned before any
     * onServiceAdded is delivered.
     */
    private BluetoothGattServer createServerWithService() {
        openAdapter();
        mModule.createBLEPeripheralServer(null, mFail, null);
        mModule.addService(JSON.parseObject("{service: {uuid: '" + SERVICE + "', characteristics: [{uuid: '"
                + CHARACTERISTIC + "', properties: {read: true, write: true, notify: true}, permission: "
                + "{readable: true, writeable: true}, descriptors: [{uuid: '" + DESCRIPTOR
                + "', permission: {read: true, write: true}}]}]}}"), null, mFail, null);
        // A failure in any of the three setup calls surfaces here instead of as a confusing
        // assertion later.
        assertTrue(mFail.received.isEmpty());
        return server();
    }

    private BluetoothGattServer server() {
        // This walks the private fields mCore, mServerWrapper and mBluetoothGattServer; renaming
        // any of them breaks every test that uses this helper.
        Object core = ReflectionHelpers.getField(mModule, "mCore");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(core, "mServerWrapper"), "mBluetoothGattServer");
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattServer server) {
        // Throws a NullPointerException if the service was not added to the server, because
        // getService then returns null.
        return server.getService(UUID.fromString(SERVICE)).getCharacteristic(UUID.fromString(CHARACTERISTIC));
    }

    private static BluetoothGattServerCallback stackCallback(BluetoothGattServer server) {
        // The shadow hands back the callback the module registered, so tests can raise stack
        // events on the module's behalf.
        return shadowOf(server).getGattServerCallback();
    }

    /**
     * Only the latest failure is checked; earlier entries in the same recorder are left
     * unexamined.
     */
    private static void assertFailure(RecordingCallback fail, int code, String message) {
        JSONObject failure = fail.last();
        assertNotNull(failure);
        assertEquals(code, failure.getIntValue("code"));
        assertEquals(message, failure.getString("message"));
    }

    private void idleMainLooper() {
        // Advertising results arrive as tasks posted to the main looper, so tests run them here
        // before checking callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logCallbackReceivesEachLineUntilCleared() {
        RecordingCallback log = new RecordingCallback();
        mModule.setLogCallback(log);
        mModule.getBluetoothAdapterState(null, null, null);
        mModule.clearLogCallback();
        mModule.getBluetoothAdapterState(null, null, null);

        // Three lines: INFO for setLogCallback, a WARN from the first getBluetoothAdapterState,
        // and one for clearLogCallback; the call after clearing adds nothing.
        assertEquals(3, log.received.size());
        assertEquals("INFO", log.received.get(0).getString("level"));
        assertEquals("BleAdvertiserModule", log.received.get(0).getString("tag"));
        assertEquals("setLogCallback", log.received.get(0).getString("message"));
        assertEquals("WARN", log.received.get(1).getString("level"));
        assertEquals("clearLogCallback", log.received.get(2).getString("message"));
        // Every log line is sent kept alive, so the page can keep receiving lines on the same
        // callback.
        assertEquals(Arrays.asList(true, true, true), log.keptAlive);
    }

    @Test
    public void openAndCloseAdapterCallSuccessThenComplete() {
        mModule.openBluetoothAdapter(new JSONObject(), mSuccess, mFail, mComplete);
        mModule.closeBluetoothAdapter(mSuccess, mFail, mComplete);

        // Two each: both open and close call success and then complete, and neither calls fail.
        assertEquals(2, mSuccess.received.size());
        assertEquals(2, mComplete.received.size());
        assertTrue(mFail.received.isEmpty());
    }

    @Test
    public void adapterFailuresReachFailWithTheirCodes() {
        // With no SDK instance the module has no context and answers with code 11 before touching
        // Bluetooth.
        mModule.mUniSDKInstance = null;
        mModule.openBluetoothAdapter(null, mSuccess, mFail, mComplete);
        assertFailure(mFail, 11, "no context");

        // The application context is enough here; only the missing adapter should make this open
        // fail.
        mModule.mUniSDKInstance = new UniSDKInstance(mApplication);
        // Turning Bluetooth support off makes the adapter lookup come back empty, giving code 2;
        // support is switched back on before the next step.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        mModule.openBluetoothAdapter(null, mSuccess, mFail, mComplete);
        assertFailure(mFail, 2, "no BluetoothAdapter");
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        openAdapter();
        // The server is created with every callback null, only so that closing the adapter meets
        // an open server.
        mModule.createBLEPeripheralServer(null, null, null);
        mModule.closeBluetoothAdapter(mSuccess, mFail, mComplete);
        assertFailure(mFail, 2, "please close BluetoothGattServer first");
        assertTrue(mSuccess.received.isEmpty());
        // Complete runs after each of the three failures too, so it counts every call, not only
        // successes.
        assertEquals(3, mComplete.received.size());
    }

    @Test
    public void createAndCloseServer() {
        openAdapter();
        mModule.createBLEPeripheralServer(mSuccess, mFail, mComplete);
        assertEquals("createBLEPeripheralServer:ok", mSuccess.last().getString("errMsg"));
        // The success payload carries an empty server object next to the errMsg.
        assertEquals(new JSONObject(), mSuccess.last().getJSONObject("server"));
        BluetoothGattServer server = server();
        assertFalse(shadowOf(server).isClosed());

        // close shuts the real GATT server, as the shadow's isClosed flag shows.
        mModule.close(mSuccess, mFail, mComplete);
        assertTrue(shadowOf(server).isClosed());
        assertEquals(2, mSuccess.received.size());

        // A second close finds no server and fails, rather than closing anything twice.
        mModule.close(mSuccess, mFail, mComplete);
        assertFailure(mFail, 2, "no server");
    }

    @Test
    public void createServerWithoutConnectPermissionFailsWithCode4() {
        // Denying BLUETOOTH_CONNECT after setUp makes server creation fail with code 4, and the
        // message names the missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        openAdapter();
        mModule.createBLEPeripheralServer(mSuccess, mFail, mComplete);

        assertFailure(mFail, 4, "need permission: android.permission.BLUETOOTH_CONNECT");
        assertTrue(mSuccess.received.isEmpty());
    }

    @Test
    public void addServiceBuildsTheServiceAndSucceedsOnServiceAdded() {
        openAdapter();
        RecordingCallback noServer = new RecordingCallback();
        // addService is tried before any server exists and fails with "no server" into its own
        // recorder, so mFail stays empty for createServerWithService's check.
        mModule.addService(JSON.parseObject("{service: {uuid: '" + SERVICE + "', characteristics: []}}"),
                mSuccess, noServer, mComplete);
        assertFailure(noServer, 2, "no server");

        BluetoothGattServer server = createServerWithService();
        BluetoothGattService service = server.getService(UUID.fromString(SERVICE));
        BluetoothGattCharacteristic characteristic = characteristic(server);
        // The JSON flags map bit by bit: read, write and notify become PROPERTY_READ,
        // PROPERTY_WRITE and PROPERTY_NOTIFY.
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, characteristic.getProperties());
        // readable and writeable become PERMISSION_READ and PERMISSION_WRITE on the
        // characteristic; the descriptor's read and write map to the same two bits.
        assertEquals(BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE,
                characteristic.getPermissions());
        assertEquals(BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE,
                characteristic.getDescriptor(UUID.fromString(DESCRIPTOR)).getPermissions());

        RecordingCallback added = new RecordingCallback();
        mModule.addService(JSON.parseObject("{service: {uuid: '0000fff2-0000-1000-8000-00805f9b34fb', "
                + "characteristics: [{uuid: '0000fff3-0000-1000-8000-00805f9b34fb', properties: "
                + "{writeNoResponse: true, extendedProperties: true}, permission: {}}]}}"), added, mFail, null);
        // addService answers only when the stack reports the service added, so nothing has arrived
        // yet.
        assertTrue(added.received.isEmpty());
        stackCallback(server).onServiceAdded(0, service);
        // The event is delivered twice, but success comes once, with the status of the first
        // report; a repeated report adds nothing.
        stackCallback(server).onServiceAdded(0, service);
        assertEquals(1, added.received.size());
        assertEquals(0, added.last().getIntValue("status"));
        // writeNoResponse and extendedProperties become PROPERTY_WRITE_NO_RESPONSE and
        // PROPERTY_EXTENDED_PROPS; the empty permission object is also accepted.
        assertEquals(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS,
                server.getService(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"))
                        .getCharacteristic(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")).getProperties());
    }

    /**
     * serviceUuids is pasted in as a JSON array literal; manufacturerId is given as the hex string
     * "0x1234", and powerLevel is always "low".
     */
    private static JSONObject advertiseRequest(String name, String serviceUuids) {
        return JSON.parseObject("{advertiseRequest: {deviceName: '" + name + "', manufacturerData: "
                + "[{manufacturerId: '0x1234'}], serviceUuids: " + serviceUuids + "}, powerLevel: 'low'}");
    }

    @Test
    public void startStopAndStartAdvertisingAgain() throws Exception {
        createServerWithService();
        mModule.startAdvertising(advertiseRequest("LockKeeper", "['180D', '" + SERVICE + "']"),
                mSuccess, mFail, mComplete);
        // The success callback is posted to the main looper and only arrives once these tasks run.
        idleMainLooper();

        assertEquals("startBLEPeripheralAdvertising:ok", mSuccess.last().getString("errMsg"));
        // deviceName is applied by renaming the local adapter, and the advertise data then
        // includes that device name.
        assertEquals("LockKeeper", mAdapter.getName());
        AdvertiseData data = RecordingAdvertiser.sAdvertiseData;
        // "0x1234" is read as hex, so the data is keyed by 4660; with no data given, the payload
        // is a single zero byte.
        assertArrayEquals(new byte[]{0}, data.getManufacturerSpecificData().get(0x1234));
        assertTrue(data.getIncludeDeviceName());
        // The 16-bit "180D" is expanded onto the Bluetooth base UUID, and the service UUIDs go
        // into the scan response, not the main advertise data.
        assertEquals(Arrays.asList(ParcelUuid.fromString("0000180D-0000-1000-8000-00805F9B34FB"),
                ParcelUuid.fromString(SERVICE)), RecordingAdvertiser.sScanResponse.getServiceUuids());
        // powerLevel "low" selects TX_POWER_LOW, and the set is made connectable so centrals can
        // reach the GATT server.
        assertEquals(AdvertisingSetParameters.TX_POWER_LOW, RecordingAdvertiser.sParameters.getTxPowerLevel());
        assertTrue(RecordingAdvertiser.sParameters.isConnectable());

        RecordingCallback stopped = new RecordingCallback();
        mModule.stopAdvertising(stopped, mFail, null);
        // The stop result comes from another thread, so the test polls for up to 100 × 20 ms = 2 s
        // instead of idling the main looper.
        for (int i = 0; i < 100 && stopped.received.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, stopped.received.size());
        // A request count of zero means no advertisement is left registered with the stack.
        assertEquals(0, shadowOf(mAdapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        // A second start succeeding shows that stopping cleared the module's advertising state.
        mModule.startAdvertising(advertiseRequest("LockKeeper", "['180D']"), mSuccess, mFail, mComplete);
        idleMainLooper();
        assertEquals(2, mSuccess.received.size());
        assertTrue(mFail.received.isEmpty());
    }

    @Test
    public void advertisingFailures() {
        createServerWithService();
        // Stopping before any start fails with "no advertiser".
        mModule.stopAdvertising(mSuccess, mFail, mComplete);
        assertFailure(mFail, 2, "no advertiser");

        // A request without serviceUuids is refused before anything reaches the stack.
        mModule.startAdvertising(JSON.parseObject("{advertiseRequest: {deviceName: 'x'}}"), mSuccess, mFail, mComplete);
        assertFailure(mFail, 2, "no serviceUuids");

        mModule.startAdvertising(advertiseRequest("LockKeeper", "['180D']"), mSuccess, mFail, mComplete);
        // The second start comes before the looper runs, so the first is still in progress and the
        // module refuses it.
        mModule.startAdvertising(advertiseRequest("LockKeeper", "['180D']"), mSuccess, mFail, mComplete);
        assertFailure(mFail, 2, "it is advertising now");
        idleMainLooper();
        // Only the first start produces a success.
        assertEquals(1, mSuccess.received.size());
    }

    @Test
    public void advertisingRefusedWithoutPermissionCanStartOnceGranted() {
        createServerWithService();
        // Only BLUETOOTH_ADVERTISE is denied; the server and service were already set up with both
        // permissions granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        mModule.startAdvertising(advertiseRequest("LockKeeper", "['180D']"), mSuccess, mFail, mComplete);
        assertFailure(mFail, 4, "need permission: android.permission.BLUETOOTH_ADVERTISE");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        mModule.startAdvertising(advertiseRequest("LockKeeper", "['180D']"), mSuccess, mFail, mComplete);
        idleMainLooper();
        assertEquals(1, mSuccess.received.size());
        // Granting the permission again lets the next start succeed without rebuilding anything;
        // the one failure stays the only one.
        assertEquals(1, mFail.received.size());
    }

    @Test
    public void tooLargeAdvertisementFailsFromTheStack() {
        createServerWithService();
        // The 27-character name, carried in the advertise data with the manufacturer data, is more
        // than the stack accepts.
        mModule.startAdvertising(advertiseRequest("A-name-much-too-long-to-fit", "['180D']"),
                mSuccess, mFail, mComplete);
        idleMainLooper();

        // The stack's failure code and text are passed to fail as "onStartFailure: <code>, <text>"
        // with the module's code 2.
        assertFailure(mFail, 2, "onStartFailure: 1, data too large");
        assertTrue(mSuccess.received.isEmpty());
        assertEquals(1, mComplete.received.size());

        // A failed start leaves no advertising flagged, so a correct request straight after it
        // succeeds.
        mModule.startAdvertising(advertiseRequest("LockKeeper", "['180D']"), mSuccess, mFail, mComplete);
        idleMainLooper();
        assertEquals(1, mSuccess.received.size());
    }

    @Test
    public void connectionStateChangesReachJsUntilOff() {
        BluetoothGattServer server = createServerWithService();
        RecordingCallback events = new RecordingCallback();
        // Connection events flow only between the on and off calls; the third notification arrives
        // after off and must not be recorded.
        mModule.onBLEPeripheralConnectionStateChanged(events);
        shadowOf(server).notifyConnection(mCentral);
        shadowOf(server).notifyDisconnection(mCentral);
        mModule.offBLEPeripheralConnectionStateChanged();
        shadowOf(server).notifyConnection(mCentral);

        assertEquals(2, events.received.size());
        JSONObject connected = events.received.get(0);
        assertEquals("central", connected.getString("deviceId"));
        assertEquals("AA:BB:CC:DD:EE:FF", connected.getString("address"));
        // newState is passed through unchanged; 2 is BluetoothProfile.STATE_CONNECTED, and
        // connected is derived from it.
        assertEquals(2, connected.getIntValue("newState"));
        assertTrue(connected.getBooleanValue("connected"));
        assertFalse(events.received.get(1).getBooleanValue("connected"));
    }

    @Test
    public void writeRequestIsAnsweredRecordedAndReachesJsUntilOff() {
        BluetoothGattServer server = createServerWithService();
        BluetoothGattCharacteristic characteristic = characteristic(server);
        RecordingCallback events = new RecordingCallback();
        mModule.onCharacteristicWriteRequest(events);
        // The arguments are requestId 7, not a prepared write, response needed, offset 0 and value
        // {1, 2}; the module answers at once by echoing the written bytes.
        shadowOf(server).notifyOnCharacteristicWriteRequest(mCentral, 7, characteristic, false, true, 0,
                new byte[]{1, 2});

        assertArrayEquals(new byte[]{1, 2}, shadowOf(server).getResponses().get(0));
        JSONObject event = events.last();
        assertEquals(SERVICE, event.getString("serviceId"));
        // callbackId carries the request id of the write, and it is the key that
        // writeCharacteristicValue uses to find this central again.
        assertEquals(7, event.getIntValue("callbackId"));
        assertEquals(CHARACTERISTIC, event.getString("characteristicId"));
        assertEquals("central", event.getString("deviceId"));

        // With requestId given and needNotify false the value is sent as a request response;
        // valueHex "abcd" becomes {0xAB, 0xCD}.
        mModule.writeCharacteristicValue(JSON.parseObject("{serviceId: '" + SERVICE + "', callbackId: 7, "
                + "needNotify: false, requestId: 7, valueHex: 'abcd'}"), mSuccess, mFail, mComplete);
        assertArrayEquals(new byte[]{(byte) 0xAB, (byte) 0xCD}, shadowOf(server).getResponses().get(1));
        assertTrue(mFail.received.isEmpty());
        assertEquals(1, mSuccess.received.size());
        assertEquals(1, mComplete.received.size());

        mModule.offCharacteristicWriteRequest();
        // After off, a write that needs no response gives neither a JS event nor a new recorded
        // response.
        shadowOf(server).notifyOnCharacteristicWriteRequest(mCentral, 8, characteristic, false, false, 0,
                new byte[]{3});
        assertEquals(1, events.received.size());
        assertEquals(2, shadowOf(server).getResponses().size());
    }

    @Test
    public void readRequestReachesJsAndCanBeAnswered() {
        BluetoothGattServer server = createServerWithService();
        BluetoothGattCharacteristic characteristic = characteristic(server);
        RecordingCallback events = new RecordingCallback();
        mModule.onCharacteristicReadRequest(events);
        // Robolectric has no helper for read requests, so the registered callback is called
        // directly with requestId 5 and offset 0.
        stackCallback(server).onCharacteristicReadRequest(mCentral, 5, 0, characteristic);

        JSONObject event = events.last();
        assertEquals(CHARACTERISTIC, event.getString("characteristicId"));
        assertEquals(5, event.getIntValue("requestId"));
        // The answer is built from the event's own serviceId, callbackId and requestId, as a page
        // would do.
        JSONObject answer = new JSONObject();
        answer.put("serviceId", event.getString("serviceId"));
        answer.put("callbackId", event.getIntValue("callbackId"));
        answer.put("requestId", event.getIntValue("requestId"));
        answer.put("needNotify", false);
        answer.put("valueHex", "0102");
        mModule.writeCharacteristicValue(answer, mSuccess, mFail, mComplete);
        // "0102" is sent back as the response bytes {1, 2}.
        assertArrayEquals(new byte[]{1, 2}, shadowOf(server).getResponses().get(0));

        mModule.offCharacteristicReadRequest();
        // After off, a second read request reaches nothing in JS.
        stackCallback(server).onCharacteristicReadRequest(mCentral, 6, 0, characteristic);
        assertEquals(1, events.received.size());
    }

    @Test
    public void notifySetsTheValueAndSucceedsOnNotificationSent() {
        BluetoothGattServer server = createServerWithService();
        ReflectionHelpers.setField(server, "mServerIf", 1);
        BluetoothGattCharacteristic characteristic = characteristic(server);
        // This write registers the central under the service and callback id 3, so the later
        // notify can find the device.
        shadowOf(server).notifyOnCharacteristicWriteRequest(mCentral, 3, characteristic, false, false, 0,
                new byte[]{0});

        String request = "{serviceId: '" + SERVICE + "', callbackId: 3, characteristicId: '";
        // Without requestId the value goes out as a notification: the characteristic value is set
        // to FF46 right away, but success waits for onNotificationSent.
        mModule.writeCharacteristicValue(JSON.parseObject(request + CHARACTERISTIC + "', valueHex: 'FF46'}"),
                mSuccess, mFail, mComplete);
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x46}, characteristic.getValue());
        assertTrue(mSuccess.received.isEmpty());
        assertTrue(mFail.received.isEmpty());
        stackCallback(server).onNotificationSent(mCentral, 0);
        // Success carries the reported status together with the central's name and address.
        assertEquals(0, mSuccess.last().getIntValue("status"));
        assertEquals("central", mSuccess.last().getString("deviceName"));
        assertEquals("AA:BB:CC:DD:EE:FF", mSuccess.last().getString("deviceAddress"));

        mModule.writeCharacteristicValue(JSON.parseObject(request + "0000ffff-0000-1000-8000-00805f9b34fb', "
                + "valueHex: '00'}"), mSuccess, mFail, mComplete);
        // An unknown characteristic fails, and the message contains its UUID.
        assertFailure(mFail, 2, "characteristic not found: 0000ffff-0000-1000-8000-00805f9b34fb");
        mModule.writeCharacteristicValue(JSON.parseObject("{serviceId: '" + SERVICE + "', callbackId: 4, "
                + "valueHex: '00'}"), mSuccess, mFail, mComplete);
        // Callback id 4 was never seen in a request, so the device lookup fails and the message
        // gives the service and id it searched for.
        assertFailure(mFail, 2, "device not found: " + SERVICE + ", 4");
    }

    @Test
    public void unsupportedMethodsReportDoNothingNow() {
        mModule.getBluetoothAdapterState(mSuccess, mFail, mComplete);
        // Both unsupported methods fail with "do nothing now" and never call success.
        assertFailure(mFail, 2, "do nothing now");
        mModule.removeService(mSuccess, mFail, mComplete);
        assertFailure(mFail, 2, "do nothing now");
        assertEquals(2, mFail.received.size());
        assertTrue(mSuccess.received.isEmpty());
    }
}
