package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app runtime's module base class: the host creates the module and sets
 * mUniSDKInstance before it calls the module's JS methods.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
