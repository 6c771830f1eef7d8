/*
 * Wraps a GATT server so that each operation first checks that a context is present and, on
 * Android 12 (API 31) and later, that BLUETOOTH_CONNECT is granted, logging and throwing
 * UniAppPlugInException when either check fails. All four operations share the same two fields and
 * the same order of steps: context, then permission, then the platform call.
 * notifyCharacteristicChanged and sendResponse also turn any exception from the platform call into
 * a UniAppPlugInException with Codes.CODE_ERROR, so callers see a single exception type there.
 */
package com.sellaren.ble_advertise.wrapper;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.sellaren.UniAppPlugInException;
import com.sellaren.ble_advertise.Codes;
import com.sellaren.utils.UniAppPlugInTools;

public class BluetoothGattServerPermissionWrapper {
    private static final String TAG = BluetoothGattServerPermissionWrapper.class.getSimpleName();

    private final Context mContext;
    private final BluetoothGattServer mBluetoothGattServer;

    public BluetoothGattServerPermissionWrapper(Context context, BluetoothGattServer server) {
        mContext = context;
        mBluetoothGattServer = server;
    }

    public boolean addService(BluetoothGattService service) throws UniAppPlugInException {
        if (mContext == null) {
            UniAppPlugInTools.e(TAG, "addService, no context info");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "no context info");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                UniAppPlugInTools.e(TAG, "addService, need permission: android.permission.BLUETOOTH_CONNECT");
                throw new UniAppPlugInException(Codes.CODE_NEED_PERMISSION, "need permission: android.permission.BLUETOOTH_CONNECT");
            }
        }
        // The platform's boolean is returned as is; unlike notifyCharacteristicChanged and
        // sendResponse, an exception from this call is not converted and reaches the caller as
        // thrown.
        return mBluetoothGattServer.addService(service);
    }


    public boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) throws UniAppPlugInException {
        if (mContext == null) {
            UniAppPlugInTools.e(TAG, "notifyCharacteristicChanged, no context info");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "no context info");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                UniAppPlugInTools.e(TAG, "notifyCharacteristicChanged, need permission: android.permission.BLUETOOTH_CONNECT");
                throw new UniAppPlugInException(Codes.CODE_NEED_PERMISSION, "need permission: android.permission.BLUETOOTH_CONNECT");
            }
        }
        try {
            // confirm selects an indication (true) or a plain notification (false); the platform's
            // boolean result is returned unchanged.
            return mBluetoothGattServer.notifyCharacteristicChanged(device, characteristic, confirm);
        } catch (Exception e) {
            // For example, an exception with message "x" becomes CODE_ERROR with info "exception:
            // x"; only the message is kept, and the original exception is not attached as a cause.
            String errorInfo = "exception: " + e.getMessage();
            UniAppPlugInTools.e(TAG, "notifyCharacteristicChanged, " + errorInfo);
            throw new UniAppPlugInException(Codes.CODE_ERROR, errorInfo);
        }
    }

    public void sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) throws UniAppPlugInException {
        if (mContext == null) {
            UniAppPlugInTools.e(TAG, "sendResponse, no context info");
            // Here a missing context is reported as Codes.CODE_NO_CONTEXT, whereas the other three
            // methods use Codes.CODE_ERROR for the same case, so callers matching on the code must
            // expect both.
            throw new UniAppPlugInException(Codes.CODE_NO_CONTEXT, "no context info");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                UniAppPlugInTools.e(TAG, "sendResponse, need permission: android.permission.BLUETOOTH_CONNECT");
                throw new UniAppPlugInException(Codes.CODE_NEED_PERMISSION, "need permission: android.permission.BLUETOOTH_CONNECT");
            }
        }
        try {
            // The platform's boolean result is not passed on, so a failure reaches the caller only
            // as a thrown exception, rethrown with CODE_ERROR.
            mBluetoothGattServer.sendResponse(device, requestId, status, offset, value);
        } catch (Exception e) {
            String errorInfo = "exception: " + e.getMessage();
            UniAppPlugInTools.e(TAG, "sendResponse, " + errorInfo);
            throw new UniAppPlugInException(Codes.CODE_ERROR, errorInfo);
        }
    }

    public void close() throws UniAppPlugInException {
        if (mContext == null) {
            UniAppPlugInTools.e(TAG, "close, no context info");
            throw new UniAppPlugInException(Codes.CODE_ERROR, "no context info");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                UniAppPlugInTools.e(TAG, "close, need permission: android.permission.BLUETOOTH_CONNECT");
                throw new UniAppPlugInException(Codes.CODE_NEED_PERMISSION, "need permission: android.permission.BLUETOOTH_CONNECT");
            }
        }

        // Services are removed first and the server is closed after that; exceptions from either
        // call propagate unconverted.
        mBluetoothGattServer.clearServices();
        mBluetoothGattServer.close();
    }


}
