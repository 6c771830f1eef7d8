/*
 * Lets uni-app JavaScript run Nordic DFU firmware updates through three JS methods. startDfu
 * builds a DfuServiceInitiator from a JSON object and launches NrfDfuService. stopDfu aborts the
 * run and stops the service. registerDfuProgressCallback stores a callback, and one shared
 * listener forwards library events to it as JSON objects with an "event" key. The listener stays
 * registered from startDfu until a terminal event (completed, aborted, error) or stopDfu. Terminal
 * events invoke the callback once and then clear it, so the callback must be registered again
 * before each run to receive its events.
 */
package com.sellaren.nrf_dfu;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class NrfDfuModule extends UniModule {

    private static String TAG = "NrfDfuModule";

    /**
     * Label of the step in progress. Failure messages from a caught exception are prefixed with
     * it, so the JS side can tell which step threw.
     */
    private String mProgress;
    private String mDeviceName;
    private String mDeviceAddress;
    private String mFileLocation;
    /**
     * Set by startDfu and used by stopDfu to abort. It is null before the first start and after a
     * stop.
     */
    private DfuServiceController mServiceController;

    /**
     * Non-terminal events use invokeAndKeepAlive so this callback keeps receiving events. Terminal
     * events use invoke and then set it to null.
     */
    private UniJSCallback mDfuProgressCallback = null;
    /**
     * Registered with the library's helper in startDfu. Every handler returns early when no
     * callback is set, so events with no listener on the JS side are dropped.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            if (mDfuProgressCallback == null) {
                return;
            }
            JSONObject ret = new JSONObject();
            ret.put("event", "onDeviceConnecting");
            ret.put("deviceAddress", deviceAddress);
            // Kept alive because more events follow in the same run.
            mDfuProgressCallback.invokeAndKeepAlive(ret);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            if (mDfuProgressCallback == null) {
                return;
            }
            JSONObject ret = new JSONObject();
            ret.put("event", "onDfuProcessStarting");
            ret.put("deviceAddress", deviceAddress);
            mDfuProgressCallback.invokeAndKeepAlive(ret);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            if (mDfuProgressCallback == null) {
                return;
            }
            JSONObject ret = new JSONObject();
            ret.put("event", "onEnablingDfuMode");
            ret.put("deviceAddress", deviceAddress);
            mDfuProgressCallback.invokeAndKeepAlive(ret);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            if (mDfuProgressCallback == null) {
                return;
            }
            JSONObject ret = new JSONObject();
            ret.put("event", "onFirmwareValidating");
            ret.put("deviceAddress", deviceAddress);
            mDfuProgressCallback.invokeAndKeepAlive(ret);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            if (mDfuProgressCallback == null) {
                return;
            }
            JSONObject ret = new JSONObject();
            ret.put("event", "onDeviceDisconnecting");
            ret.put("deviceAddress", deviceAddress);
            mDfuProgressCallback.invokeAndKeepAlive(ret);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // The DFU notification is cancelled 200 ms later on every terminal event, even when no
            // JS callback is registered. The run is over, so the listener is unregistered; the next
            // startDfu registers it again.
            new Handler().postDelayed(cancelNotificationRunner, 200);
            DfuServiceListenerHelper.unregisterProgressListener(mUniSDKInstance.getContext(), this);
            if (mDfuProgressCallback == null) {
                return;
            }
            JSONObject ret = new JSONObject();
            ret.put("event", "onDfuCompleted");
            ret.put("deviceAddress", deviceAddress);
            // This is the last event of the run, so the callback is invoked once and dropped. The
            // JS side must register again for the next run.
            mDfuProgressCallback.invoke(ret);
            mDfuProgressCallback = null;
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            // An abort ends the run the same way completion does.
            new Handler().postDelayed(cancelNotificationRunner, 200);
            DfuServiceListenerHelper.unregisterProgressListener(mUniSDKInstance.getContext(), this);
            if (mDfuProgressCallback == null) {
                return;
            }
            JSONObject ret = new JSONObject();
            ret.put("event", "onDfuAborted");
            ret.put("deviceAddress", deviceAddress);
            mDfuProgressCallback.invoke(ret);
            mDfuProgressCallback = null;
        }

        // The library's figures are passed on unchanged, one JSON key per parameter.
        @Override
        public void onProgressChanged(String deviceAddress,
                                      int percent,
                                      float speed,
                                      float avgSpeed,
                                      int currentPart,
                                      int partsTotal) {
            if (mDfuProgressCallback == null) {
                return;
            }
            JSONObject ret = new JSONObject();
            ret.put("event", "onProgressChanged");
            ret.put("deviceAddress", deviceAddress);
            ret.put("percent", percent);
            ret.put("speed", speed);
            ret.put("avgSpeed", avgSpeed);
            ret.put("currentPart", currentPart);
            ret.put("partsTotal", partsTotal);
            mDfuProgressCallback.invokeAndKeepAlive(ret);
        }

        @Override
        public void onError(String deviceAddress,
                            int error,
                            int errorType,
                            String message) {
            // An error also ends the run, with the same notification cleanup and unregistration.
            new Handler().postDelayed(cancelNotificationRunner, 200);
            DfuServiceListenerHelper.unregisterProgressListener(mUniSDKInstance.getContext(), this);
            if (mDfuProgressCallback == null) {
                return;
            }
            JSONObject ret = new JSONObject();
            ret.put("event", "onError");
            ret.put("deviceAddress", deviceAddress);
            ret.put("error", error);
            ret.put("errorType", errorType);
            ret.put("message", message);
            // The error code, type and message come straight from the library without mapping.
            mDfuProgressCallback.invoke(ret);
            mDfuProgressCallback = null;
        }
    };

    /**
     * Cancels the DFU library's notification by its fixed NOTIFICATION_ID; terminal events post
     * this with a delay. Exceptions are only logged because no JS callback is at hand here.
     */
    private Runnable cancelNotificationRunner = new Runnable() {
        @Override
        public void run() {
            try {
                mProgress = "getting notification manager";
                NotificationManager notificationManager =
                        (NotificationManager) mUniSDKInstance.getContext()
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                mProgress = "cancelling notification";
                notificationManager.cancel(DfuBaseService.NOTIFICATION_ID);
            } catch (Exception e) {
                UniLogUtils.i(TAG, "[NRF-DFU] exception: " + e.getMessage());
            }
        }
    };

    /**
     * Reports code 2 with a message on any failure. Reports code 0 with fileLocation once the
     * service has been launched; the update's own outcome arrives later through the progress
     * callback. The three string keys deviceName, deviceAddress and fileLocation are required.
     */
    @UniJSMethod(uiThread = false)
    public void startDfu(JSONObject info, UniJSCallback callback) {
        UniLogUtils.i(TAG, "[NRF-DFU] start: " + info);
        try {
            mProgress = "checking parameters";
            // getString gives null for a missing key, which is rejected. An empty string passes
            // this check.
            mDeviceName = info.getString("deviceName");
            if (mDeviceName == null) {
                callbackWithFailure("no device name", callback);
                return;
            }

            mDeviceAddress = info.getString("deviceAddress");
            if (mDeviceAddress == null) {
                callbackWithFailure("no device address", callback);
                return;
            }

            mFileLocation = info.getString("fileLocation");
            if (mFileLocation == null) {
                callbackWithFailure("no file location", callback);
                return;
            }

            // Notification channels exist only from Android O (API 26); on older versions the step
            // is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mProgress = "creating DFU notification channel";
                DfuServiceInitiator.createDfuNotificationChannel(
                        mUniSDKInstance.getContext());
            }

            mProgress = "creating DFU service initiator";
            // The address is upper-cased before use. The bond is not kept, forced DFU is off, and
            // packet receipt notifications are disabled.
            final DfuServiceInitiator starter =
                    new DfuServiceInitiator(mDeviceAddress.toUpperCase())
                            .setDeviceName(mDeviceName)
                            .setKeepBond(false)
                            .setForceDfu(false)
                            .setPacketsReceiptNotificationsEnabled(false);

            mProgress = "setting file";
            // The file type is chosen by suffix alone. A name ending in "zip" is treated as a
            // package with buttonless secure DFU enabled. One ending in "hex" is sent as an
            // application image with no init file. For example, "fw.zip" takes the first branch
            // and "fw.bin" is rejected.
            if (mFileLocation.endsWith("zip")) {
                starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                starter.setZip(mFileLocation);
            } else if (mFileLocation.endsWith("hex")) {
                starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, mFileLocation);
                starter.setInitFile(null, null);
            } else {
                callbackWithFailure("not supported file type", callback);
                return;
            }

            mProgress = "checking sdk instance";
            if (mUniSDKInstance == null
                    || mUniSDKInstance.getContext() == null) {
                callbackWithFailure("no context info", callback);
                return;
            }

            mProgress = "registering progress listener";
            // The listener is registered before the service starts, so events from the beginning
            // of the run reach it.
            DfuServiceListenerHelper.registerProgressListener(
                    mUniSDKInstance.getContext(),
                    mDfuProgressListener
            );

            mProgress = "starting DFU service";
            mServiceController = starter.start(
                    mUniSDKInstance.getContext(),
                    NrfDfuService.class
            );
            // A null controller undoes the listener registration before failing.
            if (mServiceController == null) {
                DfuServiceListenerHelper.unregisterProgressListener(
                        mUniSDKInstance.getContext(),
                        mDfuProgressListener
                );
                callbackWithFailure("no service controller info", callback);
                return;
            }

            // With no callback the method ends here, because the success result below invokes the
            // callback directly.
            if (callback == null) {
                return;
            }
        } catch(Exception e) {
            // mProgress names the failing step, e.g. "setting file exception: ...".
            callbackWithFailure(mProgress + " exception: " + e.getMessage(), callback);
            return;
        }

        JSONObject ret = new JSONObject();
        ret.put("code", 0);
        ret.put("fileLocation", mFileLocation);
        ret.put("message", "Success");
        callback.invoke(ret);
    }

    /**
     * Reports code 0 when the service is not running. Reports code 2 when it is running but no
     * controller is held. Otherwise it aborts, stops the service, unregisters the listener and
     * reports code 0 "Success". With a null callback, the invoke calls throw inside the try, and
     * the failure is only logged.
     */
    @UniJSMethod(uiThread = false)
    public void stopDfu(UniJSCallback callback) {
        try {
            mProgress = "checking DFU service running status";
            // When the service is not found, this check also sends a final onDfuServiceNotRunning
            // event to the progress callback and clears it.
            if (!isDfuServiceRunning()) {
                JSONObject ret = new JSONObject();
                ret.put("code", 0);
                ret.put("message", "DFU service is not running");
                callback.invoke(ret);
                return;
            }

            mProgress = "checking DFU service controller";
            if (mServiceController == null) {
                callbackWithFailure("no service controller info", callback);
                return;
            }

            mProgress = "aborting DFU service";
            // Clearing the controller means a later stopDfu without a new startDfu fails with "no
            // service controller info" if the service is still running.
            mServiceController.abort();
            mServiceController = null;

            mProgress = "stopping DFU service";
            // The service is stopped explicitly as well as being asked to abort.
            mUniSDKInstance.getContext().stopService(
                    new Intent(mUniSDKInstance.getContext(), NrfDfuService.class));

            mProgress = "unregistering progress listener";
            // The listener is unregistered before the result is reported. The next startDfu registers
            // it again.
            DfuServiceListenerHelper.unregisterProgressListener(
                    mUniSDKInstance.getContext(),
                    mDfuProgressListener
            );

            JSONObject ret = new JSONObject();
            ret.put("code", 0);
            ret.put("message", "Success");
            callback.invoke(ret);
        } catch(Exception e) {
            callbackWithFailure(mProgress + " exception: " + e.getMessage(), callback);
        }
    }

    /**
     * Replaces any earlier callback; passing null clears it, so later events are dropped. A
     * non-null callback gets an immediate "onRegistered" event and is kept alive for the events
     * that follow.
     */
    @UniJSMethod(uiThread = false)
    public void registerDfuProgressCallback(UniJSCallback callback) {
        mDfuProgressCallback = callback;
        if (mDfuProgressCallback == null) {
            return;
        }
        JSONObject ret = new JSONObject();
        ret.put("event", "onRegistered");
        mDfuProgressCallback.invokeAndKeepAlive(ret);
    }

    /**
     * Logs the failure, then invokes the callback, if one exists, with code 2 and the text.
     * Successes in this module use code 0.
     */
    private void callbackWithFailure(String text, UniJSCallback callback) {
        UniLogUtils.e(TAG, "[NRF-DFU] failure: " + text);

        if (callback == null) {
            return;
        }
        JSONObject ret = new JSONObject();
        ret.put("code", 2);
        ret.put("message", text);
        callback.invoke(ret);
    }

    /**
     * Scans running services for NrfDfuService by class name. When it is absent, this also ends
     * the progress callback with a one-time onDfuServiceNotRunning event.
     */
    private boolean isDfuServiceRunning() {
        mProgress = "getting activity manager";
        ActivityManager activityManager = (ActivityManager) mUniSDKInstance.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String serviceName = NrfDfuService.class.getName();
        mProgress = "checking service name";
        for (ActivityManager.RunningServiceInfo runningServiceInfo
                : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }

        if (mDfuProgressCallback == null) {
            return false;
        }
        JSONObject ret = new JSONObject();
        ret.put("event", "onDfuServiceNotRunning");
        mDfuProgressCallback.invoke(ret);
        mDfuProgressCallback = null;

        return false;
    }
}
