/*
 * Exposes Bluetooth LE peripheral operations as uni-app JS methods. Each method passes work to a
 * BlePeripheralCore and reports results through the success, fail and complete callbacks, using
 * the helpers in UniAppPlugInTools. openBluetoothAdapter must run first, because it takes the
 * context and builds the core and the BlePeripheralCallback that the later methods share. The
 * calls build on one another: open the adapter, create the server, add services, advertise, then
 * call writeCharacteristicValue to notify clients or answer requests. Asynchronous outcomes, such
 * as a service being added or a notification being sent, reach script through listeners stored on
 * the callback object rather than through the method that started them.
 */
package com.sellaren.ble_advertise;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.sellaren.ble_advertise.wrapper.BluetoothDevicePermissionWrapper;
import com.sellaren.utils.ByteTools;
import com.sellaren.utils.UniAppPlugInTools;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class BleAdvertiserModule extends UniModule {

    /**
     * Log tag for every message this module writes through UniAppPlugInTools.
     */
    private static final String TAG = BleAdvertiserModule.class.getSimpleName();

    /**
     * Taken from the SDK instance on each openBluetoothAdapter; when no instance is present, the
     * context from an earlier open stays in use.
     */
    private Context mContext;
    /**
     * Created by openBluetoothAdapter and set to null by closeBluetoothAdapter. Every method that
     * uses it calls it inside a try block, so a call before an open or after a close ends in a
     * NullPointerException that is reported through fail and complete.
     */
    private BlePeripheralCore mCore;
    /**
     * Built together with mCore and bound to it. It holds the script listeners set by the on/off
     * methods, addService and writeCharacteristicValue. The on/off methods call it without a try
     * block, so on a module that was never opened their NullPointerException escapes the method.
     */
    private BlePeripheralCallback mBlePeripheralCallback;

    @UniJSMethod(uiThread = false)
    public void setLogCallback(UniJSCallback callback) {
        // The log callback lives in a static field of UniAppPlugInTools, so it is shared by every
        // module instance rather than kept per module.
        UniAppPlugInTools.callbackForLog = callback;
        UniAppPlugInTools.i(TAG, "setLogCallback");
    }

    @UniJSMethod(uiThread = false)
    public void clearLogCallback() {
        UniAppPlugInTools.i(TAG, "clearLogCallback");
        UniAppPlugInTools.callbackForLog = null;
    }

    @UniJSMethod(uiThread = false)
    public void openBluetoothAdapter(
            JSONObject options,
            UniJSCallback success,
            UniJSCallback fail,
            UniJSCallback complete
    ) {
        UniAppPlugInTools.i(TAG, "openBluetoothAdapter");

        if (mUniSDKInstance != null) {
            mContext = mUniSDKInstance.getContext();
        }
        // Fails only when neither this call nor an earlier open supplied a context. It reports
        // Codes.CODE_NO_CONTEXT before any core is built.
        if (mContext == null) {
            UniAppPlugInTools.e(TAG, "openBluetoothAdapter, no context");
            UniAppPlugInTools.callbackWithFailure(Codes.CODE_NO_CONTEXT, "no context", fail, complete);
            return;
        }

        try {
            // Each open builds a new core and callback. A core held from an earlier open is released
            // first, with its advertising and server.
            if (mCore != null) {
                mCore.release();
            }
            mCore = new BlePeripheralCore(mContext);
            // The callback is handed the new core, so it must be built after mCore is replaced;
            // building it first would bind it to the core just released.
            mBlePeripheralCallback = new BlePeripheralCallback(mContext, mCore);

            UniAppPlugInTools.i(TAG, "openBluetoothAdapter, success");

            UniAppPlugInTools.callbackWithSuccess(success, complete);
        } catch (Exception e) {
            UniAppPlugInTools.e(TAG, "openBluetoothAdapter, exception: " + e.getMessage());

            // Exceptions from releasing the old core or building the new one go to fail and
            // complete instead of success.
            UniAppPlugInTools.callbackWithFailure(e, fail, complete);
        }
    }

    @UniJSMethod(uiThread = false)
    public void closeBluetoothAdapter(
            UniJSCallback success,
            UniJSCallback fail,
            UniJSCallback complete
    ) {
        UniAppPlugInTools.i(TAG, "closeBluetoothAdapter");

        try {
            // Both references are dropped, so later calls need a fresh openBluetoothAdapter. If no
            // adapter was opened, mCore.close() throws and the failure goes to fail and complete.
            mBlePeripheralCallback = null;
            mCore.close();
            mCore = null;

            UniAppPlugInTools.i(TAG, "closeBluetoothAdapter, members are released.");

            UniAppPlugInTools.callbackWithSuccess(success, complete);
        } catch (Exception e) {
            UniAppPlugInTools.e(TAG, "closeBluetoothAdapter, exception: " + e.getMessage());

            UniAppPlugInTools.callbackWithFailure(e, fail, complete);
        }
    }

    // Not supported: always reports failure
    @UniJSMethod(uiThread = false)
    public void getBluetoothAdapterState(
            UniJSCallback success,
            UniJSCallback fail,
            UniJSCallback complete
    ) {
        UniAppPlugInTools.w(TAG, "getBluetoothAdapterState, not supported.");
        UniAppPlugInTools.callbackWithFailure(Codes.CODE_ERROR, "do nothing now", fail, complete);
    }



    @UniJSMethod(uiThread = false)
    public void onBLEPeripheralConnectionStateChanged(UniJSCallback callback) {
        UniAppPlugInTools.i(TAG, "onBLEPeripheralConnectionStateChanged");
        // Needs an earlier openBluetoothAdapter, since the listener is stored on
        // mBlePeripheralCallback.
        mBlePeripheralCallback.setCallbackForConnectionStateChange(callback);
    }

    @UniJSMethod(uiThread = false)
    public void offBLEPeripheralConnectionStateChanged() {
        UniAppPlugInTools.i(TAG, "offBLEPeripheralConnectionStateChanged");
        // Unregisters by passing null to the same setter the on method uses.
        mBlePeripheralCallback.setCallbackForConnectionStateChange(null);
    }


    @UniJSMethod(uiThread = false)
    public void createBLEPeripheralServer(
            UniJSCallback success,
            UniJSCallback fail,
            UniJSCallback complete
    ) {
        // Must be called before addService
        try {
            // The server is handed mBlePeripheralCallback, the object whose listeners the on/off
            // methods of this module set.
            mCore.createGATTServer(mContext, mBlePeripheralCallback);

            UniAppPlugInTools.i(TAG, "createBLEPeripheralServer, success");

            // The success payload carries errMsg "createBLEPeripheralServer:ok" and an empty
            // server object; script receives no handle to the native server.
            JSONObject serverResult = new JSONObject();
            serverResult.put("errMsg", "createBLEPeripheralServer:ok");
            serverResult.put("server", new JSONObject());
            UniAppPlugInTools.callbackWithSuccess(serverResult, success, complete);
        } catch (Exception e) {
            UniAppPlugInTools.e(TAG, "createBLEPeripheralServer, exception: " + e.getMessage());

            UniAppPlugInTools.callbackWithFailure(e, fail, complete);
        }
    }

    @UniJSMethod(uiThread = false)
    public void close(
            UniJSCallback success,
            UniJSCallback fail,
            UniJSCallback complete
    ) {
        UniAppPlugInTools.i(TAG, "close");

        try {
            // Only the GATT server is closed. mCore and mBlePeripheralCallback are kept, unlike
            // closeBluetoothAdapter, which drops both.
            mCore.closeGATTServer();

            UniAppPlugInTools.i(TAG, "close, server is closed.");

            UniAppPlugInTools.callbackWithSuccess(success, complete);
        } catch (Exception e) {
            UniAppPlugInTools.e(TAG, "close, exception: " + e.getMessage());

            UniAppPlugInTools.callbackWithFailure(e, fail, complete);
        }
    }


    // success is invoked later, once the service has been added
    @UniJSMethod(uiThread = false)
    public void addService(
            JSONObject options,
            UniJSCallback success,
            UniJSCallback fail,
            UniJSCallback complete
    ) {
        try {
            // success is stored on the callback before mCore.addService runs, so it is already
            // registered when the service-added event arrives. fail and complete fire here only
            // for exceptions thrown during the call.
            mBlePeripheralCallback.setCallbackForServiceAdded(success);
            mCore.addService(options);

            UniAppPlugInTools.i(TAG, "addService, please wait");
        } catch (Exception e) {
            UniAppPlugInTools.e(TAG, "addService, exception: " + e.getMessage());
            UniAppPlugInTools.callbackWithFailure(e, fail, complete);
        }
    }

    // Not supported: always reports failure
    @UniJSMethod(uiThread = false)
    public void removeService(
            UniJSCallback success,
            UniJSCallback fail,
            UniJSCallback complete
    ) {
        UniAppPlugInTools.w(TAG, "removeService, not supported.");
        UniAppPlugInTools.callbackWithFailure(Codes.CODE_ERROR, "do nothing now", fail, complete);
    }

    @UniJSMethod(uiThread = false)
    public void startAdvertising(
            JSONObject options,
            UniJSCallback success,
            UniJSCallback fail,
            UniJSCallback complete
    ) {
        UniAppPlugInTools.i(TAG, "startAdvertising");

        try {
            // The core receives all three callbacks and decides when to invoke them; this catch
            // covers only exceptions thrown before the call returns.
            mCore.startAdvertising(options, success, fail, complete);
        } catch (Exception e) {
            UniAppPlugInTools.e(TAG, "startAdvertising, exception: " + e.getMessage());

            UniAppPlugInTools.callbackWithFailure(e, fail, complete);
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopAdvertising(
            UniJSCallback success,
            UniJSCallback fail,
            UniJSCallback complete
    ) {
        UniAppPlugInTools.i(TAG, "stopAdvertising");

        try {
            // As with startAdvertising, the core owns the callbacks, and only a synchronous
            // exception is reported from here.
            mCore.stopAdvertising(success, fail, complete);
        } catch (Exception e) {
            UniAppPlugInTools.e(TAG, "stopAdvertising, exception: " + e.getMessage());

            UniAppPlugInTools.callbackWithFailure(e, fail, complete);
        }
    }

    @UniJSMethod(uiThread = false)
    public void writeCharacteristicValue(
            JSONObject options,
            UniJSCallback success,
            UniJSCallback fail,
            UniJSCallback complete
    ) {
        // Either notifies the client of a characteristic change (default),
        // or answers a pending read/write request when needNotify is false.
        try {
            UniAppPlugInTools.i(TAG, "writeCharacteristicValue, params: " + options.toJSONString());

            // valueHex is converted to bytes once, and the same bytes are used by both the
            // notification path and the response path.
            String valueHex = options.getString("valueHex");
            UniAppPlugInTools.i(TAG, "writeCharacteristicValue, " + valueHex);
            byte[] notifyValue = ByteTools.hexStringToBytes(valueHex);

            String serviceId = options.getString("serviceId");
            int callbackId = options.getIntValue("callbackId");
            String deviceInfo = serviceId + ", " + callbackId;
            // The target device is found by the pair serviceId and callbackId, which is also
            // logged. For example, serviceId "abc" with callbackId 3 logs "abc, 3"; a missing
            // callbackId is read as 0.
            BluetoothDevicePermissionWrapper wrapper = mCore.getDeviceForResponse(serviceId, callbackId);
            if (wrapper == null) {
                String errorMessage = "device not found: " + deviceInfo;
                UniAppPlugInTools.e(TAG, "writeCharacteristicValue, " + errorMessage);
                UniAppPlugInTools.callbackWithFailure(Codes.CODE_ERROR, errorMessage, fail, complete);
                return;
            } else {
                UniAppPlugInTools.i(TAG, "writeCharacteristicValue, device found: " + deviceInfo);
            }

            boolean needNotify;
            // containsKey separates an absent key, which means notify, from an explicit value. A
            // present key holding false or null reads as false and takes the response path.
            if (options.containsKey("needNotify")) {
                needNotify = options.getBooleanValue("needNotify");
            } else {
                needNotify = true;
            }

            if (needNotify) {
                String characteristicId = options.getString("characteristicId");
                // Only the notification path looks up the characteristic; the response path
                // answers by requestId without one.
                BluetoothGattCharacteristic characteristic = mCore.getCharacteristicById(characteristicId);
                if (characteristic == null) {
                    String errorMessage = "characteristic not found: " + characteristicId;
                    UniAppPlugInTools.e(TAG, "writeCharacteristicValue, " + errorMessage);
                    UniAppPlugInTools.callbackWithFailure(Codes.CODE_ERROR, errorMessage, fail, complete);
                    return;
                } else {
                    UniAppPlugInTools.i(TAG, "writeCharacteristicValue, characteristic found: " + characteristicId);
                }

                // success is stored before notifyCharacteristicChanged, so it is in place for the
                // notification-sent event. complete is not passed on this path.
                mBlePeripheralCallback.setCallbackForNotificationSent(success);

                mCore.notifyCharacteristicChanged(wrapper.getDevice(), characteristic, notifyValue);
            } else {
                // getIntValue returns 0 for a missing key, so an absent requestId, status or
                // offset is sent as 0. For status, 0 is the GATT_SUCCESS value noted below.
                int requestId = options.getIntValue("requestId");

                // Response code to send back to the remote device
                // 0: GATT_SUCCESS
                int status = options.getIntValue("status");

                // Offset into the value of the characteristic
                int offset = options.getIntValue("offset");

                UniAppPlugInTools.i(TAG, "writeCharacteristicValue, not notify: " + requestId + ", " + status + ", " + offset);

                // The response is sent here, so success and complete follow at once.
                mCore.sendResponse(wrapper.getDevice(), requestId, status, offset, notifyValue);
                UniAppPlugInTools.callbackWithSuccess(success, complete);
            }
        } catch (Exception e) {
            UniAppPlugInTools.e(TAG, "writeCharacteristicValue, exception: " + e.getMessage());
            UniAppPlugInTools.callbackWithFailure(e, fail, complete);
        }
    }

    @UniJSMethod(uiThread = false)
    public void onCharacteristicReadRequest(UniJSCallback callback) {
        UniAppPlugInTools.i(TAG, "onCharacteristicReadRequest");
        // Read and write requests reach script through these listeners; script answers them by
        // calling writeCharacteristicValue with needNotify set to false.
        mBlePeripheralCallback.setCallbackForCharacteristicReadRequest(callback);
    }

    @UniJSMethod(uiThread = false)
    public void offCharacteristicReadRequest() {
        UniAppPlugInTools.i(TAG, "offCharacteristicReadRequest");
        // Clears the read-request listener by passing null to the same setter.
        mBlePeripheralCallback.setCallbackForCharacteristicReadRequest(null);
    }

    @UniJSMethod(uiThread = false)
    public void onCharacteristicWriteRequest(UniJSCallback callback) {
        UniAppPlugInTools.i(TAG, "onCharacteristicWriteRequest");
        // Same registration as for read requests, but on the write-request listener.
        mBlePeripheralCallback.setCallbackForCharacteristicWriteRequest(callback);
    }

    @UniJSMethod(uiThread = false)
    public void offCharacteristicWriteRequest() {
        UniAppPlugInTools.i(TAG, "offCharacteristicWriteRequest");
        // Clears the write-request listener by passing null.
        mBlePeripheralCallback.setCallbackForCharacteristicWriteRequest(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Adds nothing beyond the handling in UniModule.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
