/*
 * Bridges an Android GATT server's events to a uni-app JavaScript layer. Each overridden handler
 * reads the remote device's name through BluetoothDevicePermissionWrapper and its address, packs
 * them with the event's arguments into a fastjson JSONObject, and hands it to a UniJSCallback that
 * JS stored through the matching setter. Characteristic read and write requests also register the
 * requesting device with BlePeripheralCore under the service UUID and request id, so a later reply
 * from JS can find it; write requests that need a reply get one through the same core. Callbacks
 * for service-added and notification-sent are cleared after each use, so JS must set them again
 * before each such event. If the wrapper throws UniAppPlugInException, that event reaches no JS
 * callback and only an error is logged.
 */
package com.sellaren.ble_advertise;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.sellaren.UniAppPlugInException;
import com.sellaren.ble_advertise.wrapper.BluetoothDevicePermissionWrapper;
import com.sellaren.utils.ByteTools;
import com.sellaren.utils.UniAppPlugInTools;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 *
 * onConnectionStateChange (BluetoothDevice device, int status, int newState)
 * 当gatt服务端当连接状态该表时调用
 * onServiceAdded (int status, BluetoothGattService service)
 * 添加服务
 * onCharacteristicReadRequest ( BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic)
 * 当服务端收到特征读的请求时调用
 * onCharacteristicWriteRequest ( BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value)
 * 服务端收到特征写的请求时调用
 *  onDescriptorReadRequest (BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor)
 * 当服务端收到描述读的请求时调用
 * onDescriptorWriteRequest ( BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value)
 * 服务端收到描述写的请求时调用
 * onExecuteWrite ( BluetoothDevice device, int requestId, boolean execute)
 * 执行写的请求时调用
 * onNotificationSent (BluetoothDevice device, int status)
 * 当服务端能够再次发送通知时调用
 * onMtuChanged (BluetoothDevice device, int mtu)
 * 当mtu的大小改变时调用
 *
 */

public class BlePeripheralCallback extends BluetoothGattServerCallback {

    private static final String TAG =  BlePeripheralCallback.class.getSimpleName();

    /**
     * Used only to build a BluetoothDevicePermissionWrapper for the device in each event handler.
     */
    private final Context mContext;

    /**
     * Sends GATT responses and keeps the requesting device per service UUID and request id, so
     * replies given later from JS can reach the right device.
     */
    private final BlePeripheralCore mCore;

    /**
     * One JS callback per event kind, each stored by its setter below. The service-added and
     * notification-sent callbacks are taken and reset to null when their event fires; the others
     * stay until they are replaced.
     */
    private UniJSCallback mCallbackForConnectionStateChange;
    private UniJSCallback mCallbackForServiceAdded;
    private UniJSCallback mCallbackForCharacteristicReadRequest;
    private UniJSCallback mCallbackForCharacteristicWriteRequest;
    private UniJSCallback mCallbackForDescriptorReadRequest;
    private UniJSCallback mCallbackForDescriptorWriteRequest;
    private UniJSCallback mCallbackForNotificationSent;

    public BlePeripheralCallback(Context context, BlePeripheralCore core) {
        this.mContext = context;
        this.mCore = core;
    }


    /**
     * Only STATE_CONNECTED and STATE_DISCONNECTED reach JS, with "connected" set to true or false.
     * Connecting and disconnecting states return early, which also skips the super call at the
     * end. For example, newState 2 (STATE_CONNECTED) with status 0 gives
     * {"status":0,"newState":2,"connected":true} plus the name and address.
     */
    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        UniAppPlugInTools.i(TAG,String.format("onConnectionStateChange, %s, %s",status, newState));
        try {
            final String deviceName = new BluetoothDevicePermissionWrapper(mContext, device).getName();
            final String deviceAddress=device.getAddress();
            UniAppPlugInTools.i(TAG,String.format("onConnectionStateChange, %s, %s", deviceName, deviceAddress));
            JSONObject resultJson = new JSONObject();
            // The "deviceId" key carries the name from the wrapper, not the address; the address
            // goes under "address".
            resultJson.put("deviceId", deviceName);
            resultJson.put("address", deviceAddress);
            resultJson.put("status", status);
            resultJson.put("newState", newState);
            // serverId is always the literal "temp", both here and in the characteristic write
            // event.
            resultJson.put("serverId", "temp");

            if(newState == BluetoothProfile.STATE_DISCONNECTED){
                resultJson.put("connected", false);
            }
            else if(newState == BluetoothProfile.STATE_CONNECTED){
                resultJson.put("connected", true);
            }
            else{
                UniAppPlugInTools.i(TAG,"onConnectionStateChange, ignore new state");
                return;
            }

            // Passed true, as every request-style event in this class is, while the two one-shot
            // events pass false.
            UniAppPlugInTools.callback(resultJson, mCallbackForConnectionStateChange, true);
        } catch (UniAppPlugInException e) {
            UniAppPlugInTools.e(TAG, "onConnectionStateChange, exception: " + e.getMessage());
        }

        // Reached after the JS callback or after a logged exception, but not after an ignored
        // state.
        super.onConnectionStateChange(device, status, newState);
    }

    /**
     * Takes the pending callback and clears the field before invoking it, so each addService
     * result is reported once to the callback set for it. A later result finds the field null
     * unless JS set a new one. No device is involved, so this handler cannot hit the wrapper
     * exception.
     */
    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        UniAppPlugInTools.i(TAG,String.format("onServiceAdded： %s",status));
        super.onServiceAdded(status, service);

        UniJSCallback callback = mCallbackForServiceAdded;
        mCallbackForServiceAdded = null;
        JSONObject resultJson = new JSONObject();
        resultJson.put("status", status);
        UniAppPlugInTools.callback(resultJson, callback, false);
    }

    /**
     * Sends no GATT response itself; JS gets the request details and answers later through the
     * core. Example: requestId 7 on a characteristic of service S gives "requestId":7,
     * "callbackId":7, "serviceId":"S", and an entry for (S, 7) in the core.
     */
    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        UniAppPlugInTools.i(TAG,String.format("onCharacteristicReadRequest, %s, %s",requestId, offset));
        try {
            final BluetoothDevicePermissionWrapper deviceWrapper = new BluetoothDevicePermissionWrapper(mContext, device);
            final String deviceName = deviceWrapper.getName();
            final String deviceAddress = device.getAddress();
            final String characteristicId = characteristic.getUuid().toString();
            UniAppPlugInTools.i(TAG,String.format("onCharacteristicReadRequest, %s, %s, %s", deviceName, deviceAddress, characteristicId));
            JSONObject resultJson = new JSONObject();
            resultJson.put("deviceId", deviceName);
            resultJson.put("address", deviceAddress);
            resultJson.put("characteristicId", characteristicId);
            resultJson.put("requestId", requestId);
            resultJson.put("offset", offset);
            // Recorded as the write request is, so that JS can answer with writeCharacteristicValue.
            final String serviceId = characteristic.getService().getUuid().toString();
            resultJson.put("serviceId", serviceId);
            // callbackId repeats requestId, the same value the core is given as its key in the
            // next line.
            resultJson.put("callbackId", requestId);
            mCore.updateDeviceForResponse(serviceId, requestId, deviceWrapper);

            UniAppPlugInTools.callback(resultJson, mCallbackForCharacteristicReadRequest, true);
        } catch (UniAppPlugInException e) {
            UniAppPlugInTools.e(TAG, "onCharacteristicReadRequest, exception: " + e.getMessage());
        }
    }

    /**
     * When the remote asks for a reply, it is sent at once, before JS hears of the write. The
     * reply echoes the received bytes and offset with status 0, so JS is not asked for a status.
     * Example: requestId 3, offset 0, value {0x01,0x02} and responseNeeded true call
     * sendResponse(device, 3, 0, 0, {0x01,0x02}).
     */
    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        UniAppPlugInTools.i(TAG,String.format("onCharacteristicWriteRequest, %s, %s, %s, %s",requestId, preparedWrite, responseNeeded, offset));
        try {
            final BluetoothDevicePermissionWrapper deviceWrapper = new BluetoothDevicePermissionWrapper(mContext, device);
            final String deviceName = deviceWrapper.getName();
            final String deviceAddress = device.getAddress();
            final String characteristicId = characteristic.getUuid().toString();
            // The hex form is used only for logging here; the JSON gets the raw byte array under
            // "value".
            final String hexValue = ByteTools.bytesToHexString(value);
            UniAppPlugInTools.i(TAG,String.format("onCharacteristicWriteRequest, %s, %s, %s, %s", deviceName, deviceAddress, characteristicId, hexValue));
            // If getName throws above, this line is never reached and no reply is sent.
            if(responseNeeded){
                mCore.sendResponse(device, requestId, 0, offset, value);
            }

            JSONObject resultJson = new JSONObject();
            resultJson.put("deviceId", deviceName);
            resultJson.put("address", deviceAddress);
            resultJson.put("requestId", requestId);
            resultJson.put("characteristicId", characteristicId);
            resultJson.put("preparedWrite", preparedWrite);
            resultJson.put("responseNeeded", responseNeeded);
            resultJson.put("offset", offset);
            resultJson.put("value", value);

            resultJson.put("serverId", "temp");
            final String serviceId = characteristic.getService().getUuid().toString();
            resultJson.put("serviceId", serviceId);
            resultJson.put("callbackId", requestId);

            // Recorded whether or not a reply was already sent above, under the same service UUID
            // and request id that JS receives as serviceId and callbackId.
            mCore.updateDeviceForResponse(serviceId, requestId, deviceWrapper);

            UniAppPlugInTools.callback(resultJson, mCallbackForCharacteristicWriteRequest, true);
        } catch (UniAppPlugInException e) {
            UniAppPlugInTools.e(TAG, "onCharacteristicWriteRequest, exception: " + e.getMessage());
        }
    }

    /**
     * Sends no GATT response and records no device in the core. The JSON holds only who asked,
     * requestId and offset, with no descriptor UUID.
     */
    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        UniAppPlugInTools.i(TAG,String.format("onDescriptorReadRequest, %s, %s",requestId, offset));
        try {
            final String deviceName = new BluetoothDevicePermissionWrapper(mContext, device).getName();
            final String deviceAddress = device.getAddress();
            UniAppPlugInTools.i(TAG,String.format("onDescriptorReadRequest, %s, %s", deviceName, deviceAddress));
            JSONObject resultJson = new JSONObject();
            resultJson.put("deviceId", deviceName);
            resultJson.put("address", deviceAddress);
            resultJson.put("requestId", requestId);
            resultJson.put("offset", offset);

            UniAppPlugInTools.callback(resultJson, mCallbackForDescriptorReadRequest, true);
        } catch (UniAppPlugInException e) {
            UniAppPlugInTools.e(TAG, "onDescriptorReadRequest, exception: " + e.getMessage());
        }
    }

    /**
     * Unlike the characteristic write, the value goes to JS as a hex string under "data", and
     * neither a descriptor UUID nor a service id is included.
     */
    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        UniAppPlugInTools.i(TAG,String.format("onDescriptorWriteRequest, %s, %s, %s, %s",requestId, preparedWrite, responseNeeded, offset));
        try {
            final String deviceName = new BluetoothDevicePermissionWrapper(mContext, device).getName();
            final String deviceAddress = device.getAddress();
            final String dataHexString = ByteTools.bytesToHexString(value);
            UniAppPlugInTools.i(TAG,String.format("onDescriptorWriteRequest, %s, %s, %s", deviceName, deviceAddress, dataHexString));
            JSONObject resultJson = new JSONObject();
            resultJson.put("deviceId", deviceName);
            resultJson.put("address", deviceAddress);
            resultJson.put("requestId", requestId);
            resultJson.put("preparedWrite", preparedWrite);
            resultJson.put("responseNeeded", responseNeeded);
            resultJson.put("offset", offset);
            resultJson.put("data", dataHexString);

            UniAppPlugInTools.callback(resultJson, mCallbackForDescriptorWriteRequest, true);

            // The reply comes after the JS callback, only when the remote asked for one. It always
            // echoes the received bytes with status 0. If the device lookup throws, no reply is
            // sent.
            if (responseNeeded) {
                mCore.sendResponse(device, requestId, 0, offset, value);
            }

        } catch (UniAppPlugInException e) {
            UniAppPlugInTools.e(TAG, "onDescriptorWriteRequest, exception: " + e.getMessage());
        }
    }

    /**
     * One-shot like onServiceAdded: the pending callback is taken and cleared. Here that happens
     * only after the name lookup succeeds, so on a wrapper exception the callback stays set for
     * the next notification.
     */
    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        UniAppPlugInTools.i(TAG,String.format("onNotificationSent, %s",status));
        super.onNotificationSent(device, status);
        try {
            final String deviceName = new BluetoothDevicePermissionWrapper(mContext, device).getName();
            final String deviceAddress = device.getAddress();
            UniAppPlugInTools.i(TAG, String.format("onNotificationSent, %s, %s",deviceName,deviceAddress));
            UniJSCallback callback = mCallbackForNotificationSent;
            mCallbackForNotificationSent = null;
            JSONObject resultJson = new JSONObject();
            // The same status value is passed through unchanged, so JS can compare it with the
            // GATT status codes itself.
            resultJson.put("status", status);// 0 success
            resultJson.put("deviceName", deviceName);
            resultJson.put("deviceAddress", deviceAddress);
            UniAppPlugInTools.callback(resultJson, callback, false);
        } catch (UniAppPlugInException e) {
            UniAppPlugInTools.e(TAG, "onNotificationSent, exception: " + e.getMessage());
        }
    }

    /**
     * Only logs the new MTU and the device; the size is passed neither to JS nor to the core. The
     * wrapper is built solely to read the name for the log line.
     */
    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        super.onMtuChanged(device, mtu);
        UniAppPlugInTools.i(TAG,String.format("onMtuChanged：mtu = %s",mtu));
        try {
            final BluetoothDevicePermissionWrapper deviceWrapper = new BluetoothDevicePermissionWrapper(mContext, device);
            final String deviceName = deviceWrapper.getName();
            final String deviceAddress = device.getAddress();
            UniAppPlugInTools.i(TAG, String.format("onMtuChanged, %s, %s",deviceName,deviceAddress));

        } catch (UniAppPlugInException e) {
            UniAppPlugInTools.e(TAG, "onMtuChanged, exception: " + e.getMessage());
        }
    }

    /**
     * Only logs the request id and the execute flag with the device; nothing is forwarded to JS or
     * sent through the core.
     */
    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        super.onExecuteWrite(device, requestId, execute);
        UniAppPlugInTools.i(TAG,String.format("onExecuteWrite：%s, %s",requestId, execute));
        try {
            final BluetoothDevicePermissionWrapper deviceWrapper = new BluetoothDevicePermissionWrapper(mContext, device);
            final String deviceName = deviceWrapper.getName();
            final String deviceAddress = device.getAddress();
            UniAppPlugInTools.i(TAG, String.format("onExecuteWrite, %s, %s",deviceName,deviceAddress));

        } catch (UniAppPlugInException e) {
            UniAppPlugInTools.e(TAG, "onExecuteWrite, exception: " + e.getMessage());
        }



    }

    /**
     * Each setter replaces the stored callback at once, so later events of that kind go to the new
     * one.
     */
    public void setCallbackForConnectionStateChange(UniJSCallback callback) {
        this.mCallbackForConnectionStateChange = callback;
    }

    /**
     * Set this before adding a service so that onServiceAdded finds it; it must be set again for
     * each further service, since the handler clears it.
     */
    public void setCallbackForServiceAdded(UniJSCallback callback) {
        this.mCallbackForServiceAdded = callback;
    }

    /**
     * Set this before each notification whose delivery JS wants to hear about, because
     * onNotificationSent clears it after a successful lookup.
     */
    public void setCallbackForNotificationSent(UniJSCallback callback) {
        this.mCallbackForNotificationSent = callback;
    }

    /**
     * This callback stays set across requests; every characteristic read is forwarded to it, and
     * the device is registered in the core for the reply.
     */
    public void setCallbackForCharacteristicReadRequest(UniJSCallback callback) {
        this.mCallbackForCharacteristicReadRequest = callback;
    }

    /**
     * This callback stays set across requests; every characteristic write is forwarded to it after
     * any reply has already been sent.
     */
    public void setCallbackForCharacteristicWriteRequest(UniJSCallback callback) {
        this.mCallbackForCharacteristicWriteRequest = callback;
    }

    public void setCallbackForDescriptorReadRequest(UniJSCallback callback) {
        this.mCallbackForDescriptorReadRequest = callback;
    }

    /**
     * This callback stays set across requests; the descriptor write reply, when needed, is sent
     * only after this callback returns.
     */
    public void setCallbackForDescriptorWriteRequest(UniJSCallback callback) {
        this.mCallbackForDescriptorWriteRequest = callback;
    }
}
