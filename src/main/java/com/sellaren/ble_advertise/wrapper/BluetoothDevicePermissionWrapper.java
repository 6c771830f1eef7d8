/*
 * Guards reading a Bluetooth device's name behind a runtime permission check. On Android 12 (API
 * 31) and later, the name is read only once BLUETOOTH_CONNECT has been granted to the stored
 * context; otherwise the error is logged and a UniAppPlugInException carrying a code from Codes is
 * thrown. The wrapped device is also handed back unchanged.
 */
package com.sellaren.ble_advertise.wrapper;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.sellaren.UniAppPlugInException;
import com.sellaren.ble_advertise.Codes;
import com.sellaren.utils.UniAppPlugInTools;

public class BluetoothDevicePermissionWrapper {
    private static final String TAG = BluetoothDevicePermissionWrapper.class.getSimpleName();

    private final Context mContext;
    private final BluetoothDevice mDevice;

    public BluetoothDevicePermissionWrapper(Context context, BluetoothDevice device) {
        mContext = context;
        mDevice = device;
    }

    public String getName() throws UniAppPlugInException {
        // A null context is rejected before the permission check, because checkSelfPermission
        // needs a context to query.
        if (mContext == null) {
            UniAppPlugInTools.e(TAG, "getName, no context info");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "no context info");
        }

        // Below API 31 no runtime check is made, so the name is read directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                UniAppPlugInTools.e(TAG, "getName, need permission: android.permission.BLUETOOTH_CONNECT");
                throw new UniAppPlugInException(Codes.CODE_NEED_PERMISSION, "need permission: android.permission.BLUETOOTH_CONNECT");
            }
        }
        return mDevice.getName();
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }
}
