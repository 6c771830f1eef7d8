/*
 * Exposes a JavaScript-callable dfu method that checks a Bluetooth address and a zip path, then
 * starts NrfDfuService through DfuServiceInitiator. One progress listener is built lazily and kept
 * in a field. It turns each library event into a map holding a method name and a data map, and
 * passes that map to the stored JavaScript callback, which is kept alive for repeated calls. The
 * dfu method sets the context, the callback and the listener. Activity resume and pause register
 * and unregister the listener, and destroy unregisters it and clears all three fields.
 */
package uni.uucoder.io.uniplugin_nrf_dfu;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.WXLogUtils;

import java.util.HashMap;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class NrfDfuWxModule extends WXSDKEngine.DestroyableModule {
    /**
     * Built once by initListener and reused by later dfu calls; null before the first accepted
     * call and again after destroy.
     */
    DfuProgressListener mDfuProgressListener;
    /**
     * Taken from the Weex instance on each dfu call and kept only when it is an Activity; the
     * listener guards below skip their work while it is null.
     */
    Context mContext;
    /**
     * Receives every forwarded event and is replaced by each accepted dfu call, so events go to
     * the most recent caller only.
     */
    JSCallback mCallback;

    /**
     * Re-registers the listener that onActivityPause removed; does nothing before the first
     * accepted dfu call or after destroy.
     */
    public void onActivityResume() {
        super.onActivityResume();
        if (mContext != null && mDfuProgressListener != null) {
            DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);
        }
    }

    /**
     * While unregistered, library events are not forwarded to the JavaScript callback.
     */
    public void onActivityPause() {
        super.onActivityPause();
        if (mContext != null && mDfuProgressListener != null) {
            DfuServiceListenerHelper.unregisterProgressListener(mContext, mDfuProgressListener);
        }
    }

    /**
     * Unregisters before the field is cleared, so the helper no longer holds the listener; the
     * next dfu call then builds and registers a new one.
     */
    public void destroy() {
        if (mContext != null && mDfuProgressListener != null) {
            DfuServiceListenerHelper.unregisterProgressListener(mContext, mDfuProgressListener);
        }
        mDfuProgressListener = null;
        mCallback = null;
        mContext = null;
    }

    /**
     * Returns false without starting anything on a bad argument, a non-Activity context, or when
     * NrfDfuService is already running. True only means the start was requested; results arrive as
     * events on callback. deviceId must be six colon-separated hex pairs in either case, such as
     * "aB:01:23:45:67:Cd", and is started in upper case.
     */
    @JSMethod(uiThread = false)
    public boolean dfu(String deviceId, String packagePath, JSCallback callback) {

        /**
         * start DFU check
         **/

        // check deviceId
        if (deviceId == null || deviceId.equals("") || !deviceId.matches("^[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}$")) {
            WXLogUtils.e("deviceId is illegal: " + deviceId);
            return false;
        }
        // check packagePath
        if (packagePath == null) {
            WXLogUtils.e("packagePath is illegal: " + packagePath);
            return false;
        }
        packagePath = packagePath.replaceAll("(?i)^file://", "");
        if (packagePath.equals("")) {
            WXLogUtils.e("packagePath is illegal: " + packagePath);
            return false;
        }
        // check context
        mContext = mWXSDKInstance.getContext();
        // The field is assigned before this check and reset to null on failure, so the listener
        // guards and isDfuServiceRunning never see a non-Activity context.
        if (!(mContext instanceof Activity)) {
            WXLogUtils.e( "Context is not instanceof Activity: "+mContext);
            mContext = null;
            return false;
        }
        // check if DFU Service is running
        if (isDfuServiceRunning()) {
            WXLogUtils.e("DFU service is running");
            // Returning here leaves the running job's callback in place, because this call's
            // callback has not been stored yet.
            return false;
        }

        /**
         * All check completed, start run DFU
         **/

        mCallback = callback;
        // The listener is registered before the service is started, so the earliest events of the
        // run, such as connecting, can reach the callback.
        initListener();
        // The platform takes Bluetooth addresses in upper case only.
        startDfu(deviceId.toUpperCase(), packagePath);
        return true;
    }

    /**
     * An existing listener is not registered again here; it relies on the registration from its
     * first creation or from onActivityResume.
     */
    private void initListener() {
        if (mDfuProgressListener != null) {
            WXLogUtils.w("init DFU progress Listener completed");
            return;
        }
        WXLogUtils.w("init DFU progress Listener");
        // Each override calls the adapter's method and then forwards the event under its own
        // method name, always with deviceAddress in the data map.
        mDfuProgressListener = new DfuProgressListenerAdapter() {
            @Override
            public void onDeviceConnecting(String deviceAddress) {
                super.onDeviceConnecting(deviceAddress);
                Map data = new HashMap();
                data.put("deviceAddress", deviceAddress);
                invokeCallback("onDeviceConnecting", data);
            }

            @Override
            public void onDeviceConnected(String deviceAddress) {
                super.onDeviceConnected(deviceAddress);
                Map data = new HashMap();
                data.put("deviceAddress", deviceAddress);
                invokeCallback("onDeviceConnected", data);
            }

            @Override
            public void onDeviceDisconnecting(String deviceAddress) {
                super.onDeviceDisconnecting(deviceAddress);
                Map data = new HashMap();
                data.put("deviceAddress", deviceAddress);
                invokeCallback("onDeviceDisconnecting", data);
            }

            @Override
            public void onDeviceDisconnected(String deviceAddress) {
                super.onDeviceDisconnected(deviceAddress);
                Map data = new HashMap();
                data.put("deviceAddress", deviceAddress);
                invokeCallback("onDeviceDisconnected", data);
            }

            @Override
            public void onDfuProcessStarting(String deviceAddress) {
                super.onDfuProcessStarting(deviceAddress);
                Map data = new HashMap();
                data.put("deviceAddress", deviceAddress);
                invokeCallback("onDfuProcessStarting", data);
            }

            @Override
            public void onDfuProcessStarted(String deviceAddress) {
                super.onDfuProcessStarted(deviceAddress);
                Map data = new HashMap();
                data.put("deviceAddress", deviceAddress);
                invokeCallback("onDfuProcessStarted", data);
            }

            @Override
            public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
                super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
                // For percent 40 in part 1 of 2, the callback receives method "onProgressChanged"
                // with data holding deviceAddress, percent 40, speed, avgSpeed, currentPart 1 and
                // partsTotal 2.
                Map data = new HashMap();
                data.put("deviceAddress", deviceAddress);
                data.put("percent", percent);
                data.put("speed", speed);
                data.put("avgSpeed", avgSpeed);
                data.put("currentPart", currentPart);
                data.put("partsTotal", partsTotal);
                invokeCallback("onProgressChanged", data);
            }

            @Override
            public void onDfuCompleted(String deviceAddress) {
                super.onDfuCompleted(deviceAddress);
                Map data = new HashMap();
                data.put("deviceAddress", deviceAddress);
                invokeCallback("onDfuCompleted", data);
            }

            @Override
            public void onDfuAborted(String deviceAddress) {
                super.onDfuAborted(deviceAddress);
                Map data = new HashMap();
                data.put("deviceAddress", deviceAddress);
                invokeCallback("onDfuAborted", data);
            }

            @Override
            public void onError(String deviceAddress, int error, int errorType, String message) {
                super.onError(deviceAddress, error, errorType, message);
                // Carries the library's numeric error, its error type and its message text
                // alongside the address.
                Map data = new HashMap();
                data.put("deviceAddress", deviceAddress);
                data.put("error", error);
                data.put("errorType", errorType);
                data.put("message", message);
                invokeCallback("onError", data);
            }
        };
        // Registered with mContext, which dfu has just confirmed is an Activity.
        DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);
        WXLogUtils.w("init DFU progress Listener completed");
    }

    /**
     * The zip path is handed to the initiator as given after the scheme was stripped; this method
     * does not check that the file exists.
     */
    private void startDfu(String deviceAddress, String packagePath) {
        final DfuServiceInitiator starter = new DfuServiceInitiator(deviceAddress)
                .setZip(packagePath)
                //保存配对
                .setKeepBond(true)
                //不显示 DFU notification
                .setDisableNotification(true)
                //非前台 Service
                .setForeground(false);
        // Starts NrfDfuService, the same class name that isDfuServiceRunning searches for.
        starter.start(mContext, NrfDfuService.class);
    }

    @JSMethod(uiThread = false)
    public void log(String message) {
        // Writes the JavaScript-supplied text at warning level with a "log: " prefix.
        WXLogUtils.w("log: " + message);
    }

    private void invokeCallback(String method, Map data) {
        // Events that arrive after destroy, or before any callback was stored, are dropped and
        // only logged.
        if (mCallback == null) {
            WXLogUtils.w("can not invoke callback: " + mCallback);
            return;
        }
        if (method == null || method.equals("")) {
            WXLogUtils.w("can not invoke callback method: " + method);
            return;
        }
        Map params = new HashMap();
        params.put("method", method);
        // Every caller in this class passes a map, so data is present in each event sent from
        // here.
        if (data != null) {
            params.put("data", data);
        }
        // invokeAndKeepAlive keeps the JavaScript callback usable for the many events of one run,
        // where a plain invoke would allow only one call.
        mCallback.invokeAndKeepAlive(params);
    }

    private boolean isDfuServiceRunning() {
        // Needs a non-null mContext, which dfu provides by checking the Activity context first.
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE as the limit asks for every running service the system reports, and
        // the loop stops at the first one whose class name matches.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NrfDfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
