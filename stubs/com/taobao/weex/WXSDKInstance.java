package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in for the Weex runtime's SDK instance (a host program served by no registry): it hands
 * the modules the Context that the host gave it.
 */
public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
