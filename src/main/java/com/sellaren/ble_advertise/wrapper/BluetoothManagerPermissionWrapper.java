/*
 * Wraps a BluetoothManager so that opening a GATT server depends on a stored context and, on
 * Android 12 (API 31) and later, on BLUETOOTH_CONNECT being granted, throwing
 * UniAppPlugInException otherwise. Looking up the adapter passes straight through.
 */
package com.sellaren.ble_advertise.wrapper;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.sellaren.UniAppPlugInException;
import com.sellaren.ble_advertise.Codes;
import com.sellaren.utils.UniAppPlugInTools;

public class BluetoothManagerPermissionWrapper {
    private static final String TAG = BluetoothManagerPermissionWrapper.class.getSimpleName();

    private final Context mContext;

    private final BluetoothManager mBluetoothManager;


    public BluetoothManagerPermissionWrapper(Context context, BluetoothManager bluetoothManager) {
        mContext = context;
        mBluetoothManager = bluetoothManager;
    }

    /**
     * Returned without any context or permission check.
     */
    public BluetoothAdapter getAdapter() {
        return mBluetoothManager.getAdapter();
    }

    /**
     * The permission is checked against the context given to the constructor, while the server is
     * opened with the context argument, so the two can differ; a null context argument is not
     * rejected here.
     */
    public BluetoothGattServer openGattServer(Context context, BluetoothGattServerCallback callback) throws UniAppPlugInException {
        if (mContext == null) {
            UniAppPlugInTools.e(TAG, "openGattServer, no context info");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "no context info");
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                UniAppPlugInTools.e(TAG, "openGattServer, need permission: android.permission.BLUETOOTH_CONNECT");
                throw new UniAppPlugInException(Codes.CODE_NEED_PERMISSION, "need permission: android.permission.BLUETOOTH_CONNECT");
            }
        }

        return mBluetoothManager.openGattServer(context, callback);
    }

}
