package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/**
 * Stand-in for the Weex runtime's module base class: the host sets mWXSDKInstance and forwards
 * its Activity's lifecycle.
 */
public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }
}
