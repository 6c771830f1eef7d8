/*
 * Wraps a BLE advertiser so that starting and stopping advertising first check that a context is
 * present and, on Android 12 (API 31) and later, that BLUETOOTH_ADVERTISE is granted, logging and
 * throwing UniAppPlugInException with a code from Codes otherwise. The callback object ties the
 * two calls together: the one passed to startAdvertising is the one stopAdvertising must receive
 * to stop that advertisement.
 */
package com.sellaren.ble_advertise.wrapper;

import android.Manifest;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.sellaren.UniAppPlugInException;
import com.sellaren.ble_advertise.Codes;
import com.sellaren.utils.UniAppPlugInTools;

public class BluetoothLeAdvertiserPermissionWrapper {

    private static final String TAG = BluetoothLeAdvertiserPermissionWrapper.class.getSimpleName();

    private final Context mContext;

    private final BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    public BluetoothLeAdvertiserPermissionWrapper(Context context, BluetoothLeAdvertiser bluetoothLeAdvertiser) {
        mContext = context;
        mBluetoothLeAdvertiser = bluetoothLeAdvertiser;
    }

    /**
     * Results of starting arrive asynchronously on callback; returning without an exception only
     * means the request passed the checks and was handed to the platform.
     */
    public void startAdvertising(final AdvertiseSettings settings,
                                 final AdvertiseData advertiseData,
                                 final AdvertiseData scanResponse,
                                 final AdvertiseCallback callback) throws UniAppPlugInException {
        if (mContext == null) {
            UniAppPlugInTools.e(TAG, "startAdvertising, no context info");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "no context info");
        }
        // Advertising needs BLUETOOTH_ADVERTISE rather than the BLUETOOTH_CONNECT checked by the
        // other wrappers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                UniAppPlugInTools.e(TAG, "startAdvertising, need permission: android.permission.BLUETOOTH_ADVERTISE");
                throw new UniAppPlugInException(Codes.CODE_NEED_PERMISSION, "need permission: android.permission.BLUETOOTH_ADVERTISE");
            }
        }
        mBluetoothLeAdvertiser.startAdvertising(settings, advertiseData, scanResponse, callback);
    }

    public void stopAdvertising(final AdvertiseCallback callback) throws UniAppPlugInException {
        // Logged at info level on every call, before any check, so a stop attempt shows in the log
        // even when it is then rejected.
        UniAppPlugInTools.i(TAG, "stopAdvertising");
        if (mContext == null) {
            UniAppPlugInTools.e(TAG, "stopAdvertising, no context info");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "no context info");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                UniAppPlugInTools.e(TAG, "stopAdvertising, need permission: android.permission.BLUETOOTH_ADVERTISE");
                throw new UniAppPlugInException(Codes.CODE_NEED_PERMISSION, "need permission: android.permission.BLUETOOTH_ADVERTISE");
            }
        }

        mBluetoothLeAdvertiser.stopAdvertising(callback);
    }
}
