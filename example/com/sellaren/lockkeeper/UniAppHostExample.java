package com.sellaren.lockkeeper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGattServer;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.sellaren.ble_advertise.BleAdvertiserModule;
import com.sellaren.nrf_dfu.NrfDfuModule;
import com.sellaren.nrf_dfu.NrfDfuService;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uni.uucoder.io.uniplugin_nrf_dfu.NrfDfuWxModule;

/**
 * The start: plays the uni-app host under Robolectric. It creates the host Activity and the SDK
 * instances, the real modules, and calls their JS methods in a page's order with callbacks that
 * print the JSON they receive. Run: mvn -B test -Dtest=UniAppHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {

    /** A JS callback of the page: prints what it receives; the latch counts its calls. */
    private static class Printed implements UniJSCallback, JSCallback {
        private final String mName;
        private final CountDownLatch mCalled;

        Printed(String name) {
            this(name, 1);
        }

        Printed(String name, int calls) {
            mName = name;
            mCalled = new CountDownLatch(calls);
        }

        @Override
        public void invoke(Object data) {
            System.out.println(mName + " <- " + JSON.toJSONString(data));
            mCalled.countDown();
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        void await() throws InterruptedException {
            for (int i = 0; i < 250 && !mCalled.await(20, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void run() throws Exception {
        // the user grants the Bluetooth permissions that the page asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        BleAdvertiserModule ble = new BleAdvertiserModule();
        ble.mUniSDKInstance = new UniSDKInstance(host);
        ble.openBluetoothAdapter(null, new Printed("openBluetoothAdapter.success"),
                new Printed("openBluetoothAdapter.fail"), null);
        ble.createBLEPeripheralServer(new Printed("createBLEPeripheralServer.success"),
                new Printed("createBLEPeripheralServer.fail"), null);
        ble.addService(JSON.parseObject("{service: {uuid: '0000fff0-0000-1000-8000-00805f9b34fb', characteristics: "
                + "[{uuid: '0000fff1-0000-1000-8000-00805f9b34fb', properties: {read: true, write: true, notify: true}, "
                + "permission: {readable: true, writeable: true}}]}}"), new Printed("addService.success"),
                new Printed("addService.fail"), null);
        // Robolectric's stack never reports the added service: tell the server callback as a phone's stack does
        Object core = ReflectionHelpers.getField(ble, "mCore");
        BluetoothGattServer server = ReflectionHelpers.getField(
                ReflectionHelpers.getField(core, "mServerWrapper"), "mBluetoothGattServer");
        shadowOf(server).getGattServerCallback().onServiceAdded(0, server.getServices().get(0));
        Printed started = new Printed("startAdvertising.success");
        ble.startAdvertising(JSON.parseObject("{advertiseRequest: {deviceName: 'LockKeeper', manufacturerData: "
                + "[{manufacturerId: '0x1234'}], serviceUuids: ['fff0']}, powerLevel: 'medium'}"), started,
                new Printed("startAdvertising.fail"), null);
        started.await();
        Printed stopped = new Printed("stopAdvertising.success");
        ble.stopAdvertising(stopped, new Printed("stopAdvertising.fail"), null);
        stopped.await();
        ble.close(new Printed("close.success"), new Printed("close.fail"), null);
        ble.closeBluetoothAdapter(new Printed("closeBluetoothAdapter.success"),
                new Printed("closeBluetoothAdapter.fail"), null);

        NrfDfuModule dfu = new NrfDfuModule();
        dfu.mUniSDKInstance = new UniSDKInstance(host);
        Printed progress = new Printed("registerDfuProgressCallback", 2);
        dfu.registerDfuProgressCallback(progress);
        File hex = File.createTempFile("firmware", ".hex");
        Files.write(hex.toPath(), ":0400000001020304F2\n:00000001FF\n".getBytes());
        dfu.startDfu(JSON.parseObject("{deviceName: 'Lock', deviceAddress: 'AA:BB:CC:DD:EE:FF', fileLocation: '"
                + hex.getAbsolutePath() + "'}"), new Printed("startDfu"));
        // Android would start the DFU service now; Robolectric only records the request
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(NrfDfuService.class, service).create().startCommand(0, 1);
        // no DFU target device answers: the library reports its error to the progress callback
        progress.await();
        dfu.stopDfu(new Printed("stopDfu"));

        NrfDfuWxModule weex = new NrfDfuWxModule();
        weex.mWXSDKInstance = new WXSDKInstance(host);
        System.out.println("dfu -> " + weex.dfu("AA:BB:CC:DD:EE:FF", "file:///sdcard/firmware.zip",
                new Printed("dfu")));
        weex.destroy();
    }
}
