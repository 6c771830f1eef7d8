/*
 * Runs an Android BLE peripheral: it opens a GATT server through wrapper objects, registers one
 * primary service built from JSON, advertises it, and answers or notifies connected centrals,
 * reporting results through UniJSCallback success, fail and complete callbacks. Calls must follow
 * an order: the constructor, then createGATTServer, addService and startAdvertising;
 * stopAdvertising, closeGATTServer and close tear it down, and release does all three.
 * mServerWrapper gates most public methods, and mCallbackForCurrentAdvertising marks an
 * advertisement that is starting or running. A lock-guarded map records which device sent each
 * request, keyed by service and request id and stamped with the time, so entries older than ten
 * minutes can be purged.
 */
package com.sellaren.ble_advertise;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellaren.UniAppPlugInException;
import com.sellaren.ble_advertise.wrapper.BluetoothDevicePermissionWrapper;
import com.sellaren.ble_advertise.wrapper.BluetoothGattServerPermissionWrapper;
import com.sellaren.ble_advertise.wrapper.BluetoothLeAdvertiserPermissionWrapper;
import com.sellaren.ble_advertise.wrapper.BluetoothManagerPermissionWrapper;
import com.sellaren.utils.ByteTools;
import com.sellaren.utils.Pair;
import com.sellaren.utils.UniAppPlugInTools;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 蓝牙 Peripheral 外设的核心业务处理
 */
public class BlePeripheralCore {

    private static final String TAG = "BlePeripheralCore";

    /**
     * Set by the constructor and used to build every wrapper; close sets it to null.
     */
    private Context mContext;
    /**
     * Source of the LE advertiser and the target of the optional rename in startAdvertising.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Opens the GATT server; set once in the constructor and cleared by close.
     */
    private BluetoothManagerPermissionWrapper mManagerWrapper;
    /**
     * Non-null from createGATTServer until closeGATTServer, and every public operation except the
     * device-map methods and getCharacteristicById throws "no server" while it is null.
     */
    private BluetoothGattServerPermissionWrapper mServerWrapper;
    /**
     * Replaced on each startAdvertising and cleared by the stop timer; after a failed start it
     * keeps the old advertiser while the callback is null.
     */
    private BluetoothLeAdvertiserPermissionWrapper mAdvertiserWrapper;

    /**
     * Holds only the service from the most recent addService, so characteristic lookups see that
     * service alone.
     */
    private BlePeripheralService mBlePeripheralService;
    /**
     * Non-null once startAdvertising has built its payloads. While it is set, another start is
     * rejected. The same object must be handed to stopAdvertising, because the advertiser
     * identifies the running advertisement by its callback. A completed stop or a failed start
     * clears it.
     */
    private AdvertiseCallback mCallbackForCurrentAdvertising;

    /**
     * This lock guards only the device map below; the other fields are read and written without
     * it.
     */
    private final Object mDeviceMapForResponseMutex = new Object();
    // value 的 right 是记录时的时间戳
    private final Map<String, Pair<BluetoothDevicePermissionWrapper, Long>> mDeviceMapForResponse;

    /**
     * 10 * 60 * 1000 = 600,000 ms, the age at which clearExpiredDevices drops an entry.
     */
    public static final long CONNECTION_VALID_TIME_LENGTH = 10 * 60 * 1000; // 10分钟

    /**
     * 创建核心实例
     *
     * @param context 上下文
     * @throws UniAppPlugInException 如果异常，会抛出对应的异常
     */
    public BlePeripheralCore(Context context) throws UniAppPlugInException {
        mContext = context;
        mDeviceMapForResponse = new HashMap<>();

        // A null system service means there is nothing to build on, so construction fails before
        // any wrapper exists.
        BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            UniAppPlugInTools.e(TAG, "[BLE-Advertiser Core] no bluetoothManager");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "no bluetoothManager");
        }

        // 获取 bluetoothManager
        mManagerWrapper = new BluetoothManagerPermissionWrapper(mContext, bluetoothManager);
        // Without an adapter neither advertising nor renaming can work, so construction fails here
        // as well.
        mBluetoothAdapter = mManagerWrapper.getAdapter();
        if (mBluetoothAdapter == null) {
            UniAppPlugInTools.e(TAG, "[BLE-Advertiser Core] no BluetoothAdapter");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "no BluetoothAdapter");
        } else {
            UniAppPlugInTools.i(TAG, "[BLE-Advertiser Core] succeed to get BluetoothAdapter");
        }
    }

    /**
     * 创建服务端（GATT server）
     *
     * @param callback 服务的通信（如连接、断开、读写等）回调函数
     * @throws UniAppPlugInException 如果异常，会抛出对应的异常
     */
    public void createGATTServer(Context context, BlePeripheralCallback callback)
            throws UniAppPlugInException {
        UniAppPlugInTools.i(TAG, "createGATTServer");
        // The caller's context opens the server, while the wrapper below is built with the context
        // stored at construction; the callback receives the server's connection, read and write
        // events.
        BluetoothGattServer server = mManagerWrapper.openGattServer(context, callback);
        if (server == null) {
            UniAppPlugInTools.e(TAG, "createGATTServer, bluetoothGattServer is null, please check whether bluetooth feature is enabled.");
            throw new UniAppPlugInException(Codes.CODE_ERROR,
                    "bluetoothGattServer is null, please check whether bluetooth feature is enabled.");
        }

        mServerWrapper = new BluetoothGattServerPermissionWrapper(mContext, server);
    }

    /**
     * 关闭服务端（GATT server）
     *
     * @throws UniAppPlugInException 如果异常，会抛出对应的异常
     */
    public void closeGATTServer() throws UniAppPlugInException {
        UniAppPlugInTools.i(TAG, "closeGATTServer");
        if (mServerWrapper == null) {
            UniAppPlugInTools.e(TAG, "closeGATTServer, no server");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "no server");
        }

        // Clearing the field after closing makes any later call that needs a server fail with "no
        // server" until createGATTServer runs again.
        mServerWrapper.close();
        mServerWrapper = null;

        UniAppPlugInTools.i(TAG, "closeGATTServer, success.");
    }

    /**
     * 添加一个服务，并设置这个服务的特征及特征值描述等
     *
     * @throws UniAppPlugInException 如果异常，会抛出对应的异常
     */
    public void addService(JSONObject params) throws UniAppPlugInException {
        UniAppPlugInTools.i(TAG, "addService");
        if (mServerWrapper == null) {
            UniAppPlugInTools.e(TAG, "addService, no server");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "no server");
        }

        // Expects params shaped as {service: {uuid, characteristics: [...]}}, and UUID.fromString
        // rejects a service uuid that is not in full 128-bit form.
        JSONObject serviceObj = params.getJSONObject("service");
        String serviceUuid = serviceObj.getString("uuid");
        UUID uuidVal = UUID.fromString(serviceUuid);

        // 创建一个蓝牙服务
        BluetoothGattService bluetoothGattService = new BluetoothGattService(uuidVal,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        UniAppPlugInTools.i(TAG, "addService, service created, " + serviceUuid);

        // 将特征值添加到服务中
        mBlePeripheralService = new BlePeripheralService(serviceUuid, bluetoothGattService);
        JSONArray characteristics = serviceObj.getJSONArray("characteristics");
        for (int index = 0; index < characteristics.size(); index++) {
            JSONObject characteristic = characteristics.getJSONObject(index);
            mBlePeripheralService.addCharacteristic(characteristic);
        }
        // The service goes to the server only after all its characteristics and descriptors are
        // attached, because the server publishes the service as it stands when addService is
        // called.
        UniAppPlugInTools.i(TAG, "addService, characteristics added, " + characteristics.size());

        // 将服务添加到 server 中
        if (!mServerWrapper.addService(bluetoothGattService)) {
            UniAppPlugInTools.e(TAG, "addService, fail to add service");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "fail to add service");
        }
    }

    /**
     * 持续发送广播
     *
     * @param success  成功回调函数
     * @param fail     失败回调函数
     * @param complete 完成回调函数
     * @throws UniAppPlugInException 如果异常，会抛出对应的异常
     */
    public void startAdvertising(JSONObject params, UniJSCallback success,
                                 UniJSCallback fail, UniJSCallback complete)
            throws UniAppPlugInException {
        UniAppPlugInTools.i(TAG, "startAdvertising");
        // Advertising is built as connectable, so the GATT server must exist before anything is
        // advertised.
        if (mServerWrapper == null) {
            UniAppPlugInTools.e(TAG, "startAdvertising, no server");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "no server");
        }

        // 如果已经有广播，则抛出异常提示
        if (mCallbackForCurrentAdvertising != null) {
            UniAppPlugInTools.e(TAG, "startAdvertising, it is advertising now");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "it is advertising now");
        }

        // Settings come from the top-level params (powerLevel), while both payloads come from the
        // nested advertiseRequest object.
        JSONObject advertiseRequestObj = params.getJSONObject("advertiseRequest");

        // All three builders run before the callback is stored, so a malformed request throws here
        // without marking anything as advertising.
        AdvertiseSettings settings = getAdvertiseSettings(params);
        AdvertiseData advertiseData = getAdvertiseData(advertiseRequestObj);
        AdvertiseData scanResponseData = getScanResponseData(advertiseRequestObj);
        // The same callback object reports the asynchronous start result and later identifies this
        // advertisement to stopAdvertising.
        mCallbackForCurrentAdvertising = createAdvertiseCallback(success, fail, complete);
        // A missing, null or empty deviceName leaves the adapter name unchanged; a given name
        // renames the adapter itself, and the advertise payload includes the device name.
        if (advertiseRequestObj.containsKey("deviceName")) {
            String deviceName = advertiseRequestObj.getString("deviceName");
            if (deviceName != null && !deviceName.isEmpty()) {
                mBluetoothAdapter.setName(deviceName);
                UniAppPlugInTools.i(TAG, "startAdvertising, use device name: " + deviceName);
            }
        } else {
            UniAppPlugInTools.i(TAG, "startAdvertising, no specified device name");
        }

        BluetoothLeAdvertiser bluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        mAdvertiserWrapper = new BluetoothLeAdvertiserPermissionWrapper(mContext, bluetoothLeAdvertiser);
        // The platform reports success or failure later through the callback; only a synchronous
        // refusal reaches the catch below.
        try {
            mAdvertiserWrapper.startAdvertising(settings, advertiseData, scanResponseData,
                    mCallbackForCurrentAdvertising);
        } catch (UniAppPlugInException | RuntimeException e) {
            // A refused start leaves nothing advertising, so a later call can try again.
            mCallbackForCurrentAdvertising = null;
            throw e;
        }
    }

    private AdvertiseSettings getAdvertiseSettings(JSONObject params) {
        UniAppPlugInTools.i(TAG, "getAdvertiseSettings");
        // ADVERTISE_MODE_LOW_LATENCY advertises most often, and connectable is required so
        // centrals can reach the GATT server.
        int powerLevel = getPowerLevel(params);
        UniAppPlugInTools.i(TAG, "getAdvertiseSettings, power level: " + powerLevel);
        return new AdvertiseSettings.Builder()
                // 设置广播模式
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                // 设置是否可连接
                .setConnectable(true)
                // 设置广播的信号强度
                .setTxPowerLevel(powerLevel)
                .build();
    }

    private int getPowerLevel(JSONObject params) {
        // A null params object or one without powerLevel selects high power, and so does any
        // string other than medium, low or ultraLow; for example, "ultraLow" maps to
        // ADVERTISE_TX_POWER_ULTRA_LOW, while "Low" falls through to high because the match is
        // case-sensitive.
        if (params == null) {
            return AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
        }
        if (!params.containsKey("powerLevel")) {
            return AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
        }

        String powerLevelStr = params.getString("powerLevel");
        int level;
        if (powerLevelStr.equals("medium")) {
            level = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
        } else if (powerLevelStr.equals("low")) {
            level = AdvertiseSettings.ADVERTISE_TX_POWER_LOW;
        } else if (powerLevelStr.equals("ultraLow")) {
            level = AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW;
        } else {
            level = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
        }
        return level;
    }

    private AdvertiseData getAdvertiseData(JSONObject advertiseRequestObj) throws UniAppPlugInException {
        UniAppPlugInTools.i(TAG, "getAdvertiseData");
        // Any exception from parsing is logged and rethrown as UniAppPlugInException with
        // CODE_ERROR, so startAdvertising sees one exception type.
        try {
            AdvertiseData.Builder builder = new AdvertiseData.Builder();
            if (advertiseRequestObj.containsKey("manufacturerData")) {
                JSONArray manufacturerData = advertiseRequestObj.getJSONArray("manufacturerData");
                for (int index = 0; index < manufacturerData.size(); index++) {
                    // Entries without manufacturerId are skipped silently, and every entry that
                    // has one adds its own manufacturer data block.
                    JSONObject data = manufacturerData.getJSONObject(index);
                    if (data.containsKey("manufacturerId")) {
                        String manufacturerId = data.getString("manufacturerId");
                        // The first two characters are dropped before hex parsing, so an id
                        // written as "0x1234" is parsed from "1234".
                        manufacturerId = manufacturerId.substring(2);
                        byte[] idBytes = ByteTools.hexStringToBytes(manufacturerId);
                        int idValue = ByteTools.bytesToInt(idBytes);
                        UniAppPlugInTools.i(TAG, "getAdvertiseData, manufacturerId: " + manufacturerId);

                        // manufacturerSpecificData 需要是 byte 数组，先使用 0 传入。
                        byte[] manufacturerSpecificData = new byte[]{0};
                        UniAppPlugInTools.i(TAG, "getAdvertiseData, use default manufacturerSpecificData");

                        // The payload for each id is a single byte {0}; no data from the request
                        // is carried.
                        builder.addManufacturerData(idValue, manufacturerSpecificData);
                    }
                }
            } else {
                UniAppPlugInTools.i(TAG, "getAdvertiseData, no manufacturerData");
            }

            // The main packet carries the device name and TX power; the service UUIDs go in the
            // scan response instead.
            builder.setIncludeDeviceName(true);
            builder.setIncludeTxPowerLevel(true);
            return builder.build();
        } catch (Exception ex) {
            String message = "exception: " + ex.getMessage();
            UniAppPlugInTools.e(TAG, "getAdvertiseData, " + message);
            throw new UniAppPlugInException(Codes.CODE_ERROR, message);
        }
    }

    private AdvertiseData getScanResponseData(JSONObject advertiseRequestObj) throws UniAppPlugInException {
        UniAppPlugInTools.i(TAG, "getScanResponseData");
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        // The scan response needs serviceUuids, so a request without it fails the whole start.
        if (!advertiseRequestObj.containsKey("serviceUuids")) {
            UniAppPlugInTools.e(TAG, "getScanResponseData, no serviceUuids");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "no serviceUuids");
        }

        try {
            JSONArray serviceUuids = advertiseRequestObj.getJSONArray("serviceUuids");
            for (int index = 0; index < serviceUuids.size(); index++) {
                String uuidStr = serviceUuids.getString(index);
                // 16位的 UUID 补全为 128 位的标准 UUID
                if (uuidStr.length() == 4) {
                    uuidStr = "0000" + uuidStr + "-0000-1000-8000-00805F9B34FB";
                }
                UUID uuid = UUID.fromString(uuidStr);
                builder.addServiceUuid(new ParcelUuid(uuid));
                UniAppPlugInTools.i(TAG, "getScanResponseData, serviceUuid: " + uuid);
            }
            builder.setIncludeTxPowerLevel(true);
            return builder.build();
        } catch (Exception ex) {
            String message = "exception: " + ex.getMessage();
            UniAppPlugInTools.e(TAG, "getScanResponseData, " + message);
            throw new UniAppPlugInException(Codes.CODE_ERROR, message);
        }
    }

    /**
     * The returned callback captures the JS callbacks of one start request, so each start reports
     * to its own caller.
     */
    private AdvertiseCallback createAdvertiseCallback(final UniJSCallback success,
                                                      final UniJSCallback fail,
                                                      final UniJSCallback complete) {
        UniAppPlugInTools.i(TAG, "createAdvertiseCallback");
        return new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                // 广播启动成功
                UniAppPlugInTools.i(TAG, "startAdvertising, onStartSuccess, " + settingsInEffect.toString());

                // On success the callback stays stored, because it now identifies the running
                // advertisement for stopAdvertising.
                JSONObject successData = new JSONObject();
                successData.put("errMsg", "startBLEPeripheralAdvertising:ok");
                UniAppPlugInTools.callbackWithSuccess(successData, success, complete);
            }

            @Override
            public void onStartFailure(int errorCode) {
                // 广播启动失败
                String message;
                // Each known platform error code gets a readable suffix; any other code is
                // reported as unknown with its number kept in the message.
                if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
                    message = "onStartFailure: " + errorCode + ", internal error";
                } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                    message = "onStartFailure: " + errorCode + ", already started";
                } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
                    message = "onStartFailure: " + errorCode + ", data too large";
                } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                    message = "onStartFailure: " + errorCode + ", too many advertisers";
                } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                    message = "onStartFailure: " + errorCode + ", feature not supported";
                } else {
                    message = "onStartFailure: " + errorCode + ", unknown";
                }
                UniAppPlugInTools.e(TAG, "startAdvertising, " + message);
                // Nothing is advertising after a failed start, so a later call can try again.
                mCallbackForCurrentAdvertising = null;
                UniAppPlugInTools.callbackWithFailure(Codes.CODE_ERROR, message, fail, complete);
            }
        };
    }

    /**
     * 停止广播
     *
     * @param success  成功回调函数
     * @param fail     失败回调函数
     * @param complete 完成回调函数
     * @throws UniAppPlugInException 如果异常，会抛出对应的异常
     */
    public void stopAdvertising(UniJSCallback success, UniJSCallback fail, UniJSCallback complete) throws UniAppPlugInException {
        UniAppPlugInTools.i(TAG, "stopAdvertising");
        if (mServerWrapper == null) {
            UniAppPlugInTools.e(TAG, "stopAdvertising, no server");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "no server");
        }

        // An advertiser that never started, or one already stopped by the timer, is reported
        // through the fail callback rather than thrown.
        if (mAdvertiserWrapper == null) {
            UniAppPlugInTools.e(TAG, "stopAdvertising, no advertiser");
            UniAppPlugInTools.callbackWithFailure(Codes.CODE_ERROR, "no advertiser", fail, complete);
            return;
        }

        // Reached after a failed start, which clears the callback but keeps the advertiser
        // wrapper.
        if (mCallbackForCurrentAdvertising == null) {
            UniAppPlugInTools.e(TAG, "stopAdvertising, no callback for existing advertising");
            UniAppPlugInTools.callbackWithFailure(Codes.CODE_ERROR, "no callback for existing advertising", fail, complete);
            return;
        }

        // The stop request goes to the platform immediately. Success is reported 100 ms later from
        // a Timer thread, not the caller's thread. mAdvertiserWrapper and the callback stay set
        // until then.
        mAdvertiserWrapper.stopAdvertising(mCallbackForCurrentAdvertising);
        // Until this task runs, the callback stays set, so startAdvertising is still refused
        // during those 100 ms.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer has done its one task, and its thread ends with it.
                timer.cancel();
                // 先将广播置为 null
                mAdvertiserWrapper = null;
                mCallbackForCurrentAdvertising = null;

                UniAppPlugInTools.w(TAG, "stopAdvertising, call by timer");
                UniAppPlugInTools.callbackWithSuccess(success, complete);
            }
        };

        // Delay in milliseconds before the fields are cleared and success is reported.
        timer.schedule(timerTask, 100);
        UniAppPlugInTools.i(TAG, "stopAdvertising, timer scheduled");
    }


    /**
     * 响应特征值
     *
     * @param device    设备实例
     * @param requestId 请求ID
     * @param status    特征的状态
     * @param offset    偏移
     * @param value     值
     * @throws UniAppPlugInException 如果异常，会抛出对应的异常
     */
    public void sendResponse(BluetoothDevice device, int requestId, int status,
                             int offset, byte[] value) throws UniAppPlugInException {
        UniAppPlugInTools.i(TAG, "sendResponse: " + requestId + ", " + status);

        // Forwards the reply for a request the server callback received; requestId must be the one
        // from that request.
        if (mServerWrapper == null) {
            UniAppPlugInTools.e(TAG, "sendResponse, no server");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "no server");
        }
        mServerWrapper.sendResponse(device, requestId, status, offset, value);
    }

    /**
     * 发送消息给指定设备
     *
     * @param device         设备实例
     * @param characteristic 特征值实例
     * @param value          特征值
     * @throws UniAppPlugInException 如果异常，会抛出对应的异常
     */
    public void notifyCharacteristicChanged(BluetoothDevice device,
                                            BluetoothGattCharacteristic characteristic,
                                            byte[] value) throws UniAppPlugInException {
        UniAppPlugInTools.i(TAG, "notifyCharacteristicChanged");
        if (mServerWrapper == null) {
            UniAppPlugInTools.e(TAG, "notifyCharacteristicChanged, no server");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "no server");
        }

        // The value is stored on the characteristic first because the notification sends the
        // characteristic's current value.
        characteristic.setValue(value);
        // false is passed as the confirm flag, which on BluetoothGattServer sends a notification
        // rather than an indication; a false return becomes an exception.
        if (!mServerWrapper.notifyCharacteristicChanged(device, characteristic, false)) {
            UniAppPlugInTools.e(TAG, "notifyCharacteristicChanged, fail to notify");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "fail to notify");
        }
    }

    /**
     * (线程安全)根据服务 UUID 和请求的 ID 获取一个 deivce 实例
     *
     * @param serviceId 服务 UUID
     * @param requestId 请求ID
     * @return 设备实例，没有记录时返回 null
     */
    public BluetoothDevicePermissionWrapper getDeviceForResponse(String serviceId, int requestId) {
        synchronized (mDeviceMapForResponseMutex) {
            // Keys join the service UUID and request id with "-", so service "180D" and request 7
            // give "180D-7"; it must match the key used by updateDeviceForResponse.
            String key = serviceId + "-" + requestId;
            UniAppPlugInTools.i(TAG, "getDeviceForResponse, " + key);

            Pair<BluetoothDevicePermissionWrapper, Long> found = mDeviceMapForResponse.get(key);
            // Unknown keys, entries already purged, and any lookup after close return null.
            if (found == null) {
                return null;
            }

            return found.left;
        }
    }

    /**
     * (线程安全)用于更新设备信息
     *
     * @param serviceId       服务 UUID
     * @param requestId       请求ID
     * @param devicePermissionWrapper 设备实例
     */
    public void updateDeviceForResponse(String serviceId, int requestId, BluetoothDevicePermissionWrapper devicePermissionWrapper) {
        // A repeated service and request pair overwrites the older device and refreshes its
        // timestamp.
        synchronized (mDeviceMapForResponseMutex) {
            String key = serviceId + "-" + requestId;
            UniAppPlugInTools.i(TAG, "updateDeviceForResponse, " + key);

            // 保存记录时的时间戳
            Pair<BluetoothDevicePermissionWrapper, Long> toPut = new Pair<>();
            toPut.left = devicePermissionWrapper;
            // The wall-clock time in ms at storage; clearExpiredDevices compares against it.
            toPut.right = System.currentTimeMillis();

            mDeviceMapForResponse.put(key, toPut);
        }
    }

    /**
     * (线程安全)清除无效的链接
     */
    public void clearExpiredDevices() {
        // 只保留近10分钟通信的设备
        long maxTimeStamp = System.currentTimeMillis() - CONNECTION_VALID_TIME_LENGTH;

        // The cutoff is fixed before the lock is taken; for example, at now = 1,000,000 the cutoff
        // is 400,000, so an entry stored at 400,000 is removed (<=) and one stored at 400,001 is
        // kept.
        synchronized (mDeviceMapForResponseMutex) {
            Iterator<Map.Entry<String, Pair<BluetoothDevicePermissionWrapper, Long>>> iterator =
                    mDeviceMapForResponse.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Pair<BluetoothDevicePermissionWrapper, Long>> entry = iterator.next();
                long currentTimeStamp = entry.getValue().right;
                if (currentTimeStamp <= maxTimeStamp) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Looks up only the service from the latest addService, by the exact UUID string used when the
     * characteristic was added, so addService must have run first.
     */
    public BluetoothGattCharacteristic getCharacteristicById(String uuid) {
        return mBlePeripheralService.getCharacteristicById(uuid);
    }

    /**
     * Stops the advertising and closes the server that are still running, then closes this core.
     */
    public void release() throws UniAppPlugInException {
        // The advertisement is stopped right away, with no timer and no JS callbacks, and the
        // callback is cleared so a later start is not refused.
        if (mAdvertiserWrapper != null && mCallbackForCurrentAdvertising != null) {
            mAdvertiserWrapper.stopAdvertising(mCallbackForCurrentAdvertising);
            mCallbackForCurrentAdvertising = null;
        }
        // The server must be closed before close(), which throws while a server is still open.
        if (mServerWrapper != null) {
            closeGATTServer();
        }
        close();
    }

    /**
     * 关闭当前核心
     *
     * @throws UniAppPlugInException 如果异常，会抛出对应的异常
     */
    public void close() throws UniAppPlugInException {
        UniAppPlugInTools.i(TAG, "[BLE-Advertiser Core] close");
        // Refuses to run while a GATT server is open, so callers close the server first or use
        // release.
        if (mServerWrapper != null) {
            UniAppPlugInTools.e(TAG, "close, please close BluetoothGattServer first");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "please close BluetoothGattServer first");
        }

        // 清空各种资源
        mContext = null;
        mBluetoothAdapter = null;
        mManagerWrapper = null;
        // The map is cleared under its lock because other threads may still read or update it.
        synchronized (mDeviceMapForResponseMutex) {
            mDeviceMapForResponse.clear();
        }
    }
}
