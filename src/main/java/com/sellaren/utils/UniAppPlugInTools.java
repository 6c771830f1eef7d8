/*
 * Connects native plugin code to uni-app JavaScript callbacks. Log calls go to a registered JS log
 * callback, if there is one, and are always written to the uni-app log. The result helpers send a
 * success or failure payload to the JS side and then fire a completion callback. The only shared
 * state is the static log callback, so setting it redirects every later log call. Each result
 * helper invokes at most one of success or fail, then calls complete with an empty object.
 */
package com.sellaren.utils;

import com.alibaba.fastjson.JSONObject;
import com.sellaren.UniAppPlugInException;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

public class UniAppPlugInTools {
    /**
     * Null by default, so logging goes only to UniLogUtils until this is set. invokeAndKeepAlive
     * lets the same JS callback receive many log entries.
     */
    public static UniJSCallback callbackForLog = null;

    /**
     * Sends a {level, tag, message} object to the JS callback before writing the native log. w and
     * e differ only in the level string and the UniLogUtils method they call.
     */
    public static void i(String TAG, String message) {
        if (callbackForLog != null) {
            JSONObject object = new JSONObject();
            object.put("level", "INFO");
            object.put("tag", TAG);
            object.put("message", message);
            callbackForLog.invokeAndKeepAlive(object);
        }
        UniLogUtils.i(TAG, message);
    }

    public static void w(String TAG, String message) {
        if (callbackForLog != null) {
            JSONObject object = new JSONObject();
            object.put("level", "WARN");
            object.put("tag", TAG);
            object.put("message", message);
            callbackForLog.invokeAndKeepAlive(object);
        }
        UniLogUtils.w(TAG, message);
    }

    public static void e(String TAG, String message) {
        if (callbackForLog != null) {
            JSONObject object = new JSONObject();
            object.put("level", "ERROR");
            object.put("tag", TAG);
            object.put("message", message);
            callbackForLog.invokeAndKeepAlive(object);
        }
        UniLogUtils.e(TAG, message);
    }

    public static void callback(UniJSCallback callback) {
        // A null callback is silently ignored, so callers need not check it first.
        if (callback == null) return;
        callback.invoke(new JSONObject());
    }

    public static void callback(JSONObject data, UniJSCallback callback, boolean keepAlive) {
        if (callback == null) return;
        // keepAlive selects invokeAndKeepAlive so the JS side can be called again later; with
        // false the callback is invoked once.
        if (keepAlive) {
            callback.invokeAndKeepAlive(data);
        } else {
            callback.invoke(data);
        }
    }

    public static void callbackWithSuccess(UniJSCallback success, UniJSCallback complete) {
        // With no success callback, the payload is dropped but complete still fires.
        if (success == null) {
            if (complete != null) {
                complete.invoke(new JSONObject());
            }
            return;
        }
        success.invoke(new JSONObject());
        if (complete != null) {
            complete.invoke(new JSONObject());
        }
    }

    public static void callbackWithSuccess(JSONObject info, UniJSCallback success, UniJSCallback complete) {
        if (success == null) {
            if (complete != null) {
                complete.invoke(new JSONObject());
            }
            return;
        }
        success.invoke(info);
        if (complete != null) {
            complete.invoke(new JSONObject());
        }
    }

    public static void callbackWithFailure(int code, String message, UniJSCallback fail, UniJSCallback complete) {
        if (fail == null) {
            if (complete != null) {
                complete.invoke(new JSONObject());
            }
            return;
        }
        // The failure payload is {code, message}. For example, code 404 with "not found" gives
        // {"code":404,"message":"not found"}.
        JSONObject object = new JSONObject();
        object.put("code", code);
        object.put("message", message);
        fail.invoke(object);
        if (complete != null) {
            complete.invoke(new JSONObject());
        }
    }

    public static void callbackWithFailure(Exception e, UniJSCallback fail, UniJSCallback complete) {
        // Plugin exceptions are routed to the overload below so their own toJson payload is used
        // instead of the generic code 2.
        if (e instanceof UniAppPlugInException) {
            callbackWithFailure((UniAppPlugInException) e, fail, complete);
            return;
        }
        if (fail == null) {
            if (complete != null) {
                complete.invoke(new JSONObject());
            }
            return;
        }
        JSONObject object = new JSONObject();
        // Any other exception reports code 2 with its message, which is null if the exception
        // carries none.
        object.put("code", 2);
        object.put("message", e.getMessage());
        fail.invoke(object);
        if (complete != null) {
            complete.invoke(new JSONObject());
        }
    }

    public static void callbackWithFailure(UniAppPlugInException e, UniJSCallback fail, UniJSCallback complete) {
        if (fail == null) {
            if (complete != null) {
                complete.invoke(new JSONObject());
            }
            return;
        }
        // The payload shape comes entirely from the exception's toJson.
        fail.invoke(e.toJson());
        if (complete != null) {
            complete.invoke(new JSONObject());
        }
    }

}
